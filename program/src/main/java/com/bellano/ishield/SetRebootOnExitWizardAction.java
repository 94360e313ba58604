/*
 * Asks the installer's system utility service to reboot on exit, then logs whether the service
 * reports a reboot as required. A ServiceException from either call is logged and the wizard
 * continues.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

public class SetRebootOnExitWizardAction extends WizardAction
{
	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

		if( wizardBean != null )
			gsLogAll = (GSLogAll)wizardBean;

		if( gsLogAll != null )
			gsLogAll.log( "SetRebootOnExitWizardAction (" + getBeanId() + ")" );

		try
		{
			SystemUtilService systemutilservice = (SystemUtilService)getService( "systemUtilService" );

			systemutilservice.setRebootOnExit( true );

			if( gsLogAll != null )
				gsLogAll.log( "SetRebootOnExitWizardAction (" + getBeanId() + ") set reboot to true" );
	
			// isRebootRequired is read only for the log and does not change the reboot request
			// made above.
			if( systemutilservice.isRebootRequired() )
			{
				if( gsLogAll != null )
					gsLogAll.log( "SetRebootOnExitWizardAction (" + getBeanId() + ") reboot is true" );
			}	
			else
			{
				if( gsLogAll != null )
					gsLogAll.log( "SetRebootOnExitWizardAction (" + getBeanId() + ") reboot is false" );
			}
		}
		catch( ServiceException serviceexception )
		{
			logEvent(this, "err", serviceexception);
		}
    }

	public void build(WizardBuilderSupport support)
	{
		// Adds systemUtilService to what the superclass declares, so getService can find it in
		// execute.
		super.build(support);
		support.putRequiredService( "systemUtilService" );
	}
}
