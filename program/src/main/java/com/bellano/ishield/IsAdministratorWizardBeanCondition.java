/*
 * Asks the wizard's securityService whether the current user is an administrator and logs YES or
 * NO through the gslogall bean when that bean exists. The build step declares the same service as
 * required, and describe words its text by the evaluate mode.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;

public class IsAdministratorWizardBeanCondition extends WizardBeanCondition {

	/**
	 * If the security service cannot be obtained or fails, the user counts as non-administrator,
	 * and the condition is false.
	 */
	public boolean evaluateTrueCondition() {
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			// Casts whatever bean has id gslogall; without one, nothing is logged.
			gsLogAll = (GSLogAll) wizardBean;
		}
		
		boolean isAdmin = false;
		try {
			SecurityService secService = (SecurityService)getWizardBean().getServices().getService("securityService");
			isAdmin = secService.isCurrentUserAdmin();
		} catch (ServiceException e) {
		}
		
		if (gsLogAll != null) {
			// Runs after the lookup, so a failed lookup is logged as NO.
			gsLogAll.log("ISAdministratorWizardBeanCondition: " + (isAdmin?"YES":"NO") );
		}

		return isAdmin;
	}
	
	/**
	 * @see com.installshield.wizard.WizardTreeObject#defaultName()
	 */	
	public String defaultName() {
		return "Is Administrator Condition";
	}

	/**
	 * @see com.installshield.wizard.WizardTreeObject#describe()
	 */
	public String describe() {
		String msg = "Standard Wizard must ";
		// Evaluate mode 2 gives "Standard Wizard must not be enabled."
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}

	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport)
	 */
	public void build(WizardBuilderSupport support) {
		// Matches the securityService lookup in evaluateTrueCondition.
		support.putRequiredService("securityService");
	}
}
