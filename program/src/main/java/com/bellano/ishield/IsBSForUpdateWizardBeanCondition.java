/*
 * True only when the bean registered as gsinstalledbimserverfinderaction exists and its found
 * status equals FOUNDSTATUS_HOTFIXABLEFOUND; a missing bean gives false. The build step adds
 * nothing, and describe() inserts "not" when getEvaluate() returns 2.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsBSForUpdateWizardBeanCondition extends WizardBeanCondition {


	public boolean evaluateTrueCondition() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
		if (wizardBean == null) {
			return false;
		}
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
		if (gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXABLEFOUND) {
			return true;
		}
		return false;
	}


	public void build(WizardBuilderSupport support) {
	}


	public String defaultName() {
		return "Is BS For Update Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}


}
