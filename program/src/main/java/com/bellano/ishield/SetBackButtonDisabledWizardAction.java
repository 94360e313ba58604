/*
 * Picks the first panel that applies and sets navigation options 6 on it. The order is the update
 * info panel if active, else the shortcut panel if active, else the reboot panel if the system
 * util service reports a reboot is required, else the advanced log panel when $W(log.record)
 * resolves to a non-empty string. At most one panel is changed per run, and build declares the
 * service used here.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizardx.panels.RebootPanel;

public class SetBackButtonDisabledWizardAction extends WizardAction 
{
	public void execute(WizardBeanEvent event)
	{
		WizardBean wizardBean;
		
		wizardBean = getWizardTree().findWizardBean("WEUpdateInfoPanel");
		
		GSUserInputPanel gsUserInputPanel;
		gsUserInputPanel = (GSUserInputPanel)wizardBean;

		if (gsUserInputPanel.isActive()) {
			gsUserInputPanel.setNavigationOptions(6);
		} else {
			wizardBean = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
			ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)wizardBean;
			
			if (shortcutPanelBellano.isActive()) {
				shortcutPanelBellano.setNavigationOptions(6);
			} else {
				// A ServiceException skips both the reboot branch and the log branch silently.
				try {
					SystemUtilService ss = (SystemUtilService)getService("systemUtilService");
					
					if (ss.isRebootRequired()) {
						wizardBean = getWizardTree().findWizardBean("rebootPanel");
						RebootPanel rebootPanel = (RebootPanel)wizardBean;
						rebootPanel.setNavigationOptions(6);
					} else {
						String log = resolveString("$W(log.record)");
						if (log.length() > 0) {
							wizardBean = getWizardTree().findWizardBean("advancedlogfilelocationuserinputpanel");
							gsUserInputPanel = (GSUserInputPanel)wizardBean;
							gsUserInputPanel.setNavigationOptions(6);
						}
					}
				} catch (ServiceException se) {
					// Do nothing
				}
			}
		}
	}
	
	public void build(WizardBuilderSupport wbs) {
		wbs.putRequiredService("systemUtilService");
	}

}
