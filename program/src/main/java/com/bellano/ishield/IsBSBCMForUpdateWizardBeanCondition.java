/*
 * Wizard condition that is true exactly when GetEBSInformationWizardAction reports both
 * getSameBIMServerInstalledFound and getHotfixablePortalServerFound as "found". If that action
 * bean is not in the wizard tree, the result is false.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsBSBCMForUpdateWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (wizardBean == null) {
			return false;
		}
		GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction) wizardBean;

		boolean bimServerBIMcloudManagerHotfixableFound = false;
		// Values are compared with equals, so any value other than "found" counts as not found.
		if (
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found")
				&&
				getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found")
		   )
		{
			bimServerBIMcloudManagerHotfixableFound = true;
		}

		if (bimServerBIMcloudManagerHotfixableFound) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @see com.installshield.wizard.WizardBean#build(WizardBuilderSupport)
	 */
	public void build(WizardBuilderSupport support) {
	}

	/**
	 * @see com.installshield.wizard.WizardTreeObject#defaultName()
	 */	
	public String defaultName() {
		return "Is BS BCM For Update Condition";
	}

	/**
	 * @see com.installshield.wizard.WizardTreeObject#describe()
	 */
	public String describe() {
		String msg = "Standard Wizard must ";
		// An evaluate value of 2 inserts "not " into the description.
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}
}
