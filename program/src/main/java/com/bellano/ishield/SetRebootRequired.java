/*
 * Wizard action that logs its bean id to the optional gslogall logging bean and then tells the
 * system utility service that a reboot is required.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

public class SetRebootRequired extends WizardAction {

	public void execute(WizardBeanEvent event) {
		
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("SetRebootRequired (" + getBeanId() + ")");
		}
		// If the service can't be obtained, the exception is swallowed and the reboot flag is not
		// set.
		try {
			SystemUtilService ss = (SystemUtilService)getService("systemUtilService");
			ss.setRebootRequired( true );
		} catch ( ServiceException se ) {
		}
	}
	
	public void build(WizardBuilderSupport support) {
		// Declares systemUtilService as required, since execute looks it up by that name.
		support.putRequiredService("systemUtilService");
	}
}
