/*
 * If the system utility service reports that a reboot is required, changes the navigation options
 * of the bean with ID rebootPanel. A ServiceException ends the action quietly and leaves the panel
 * as it was.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizardx.panels.RebootPanel;

public class SetBackButtonDisabledUninstallWizardAction extends WizardAction{

	public void execute(WizardBeanEvent evt)	{
		try	{	
			SystemUtilService suService = (SystemUtilService) getService("systemUtilService");
			if (suService.isRebootRequired())	{
				WizardBean mywizard = getWizardTree().findWizardBean("rebootPanel");
				// Assumes the bean exists and is a RebootPanel; a different type throws
				// ClassCastException.
				RebootPanel rp = (RebootPanel) mywizard;
				// navigation options without the back button
				rp.setNavigationOptions(6);
			}
		}
		catch (ServiceException se)	{
			return;
		}
	}
	public void build (WizardBuilderSupport support)	{
		// Declares the service so that the getService call in execute can find it at runtime.
		support.putRequiredService( "systemUtilService" );
	}
}
