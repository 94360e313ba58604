/*
 * Wizard condition that finds the product check panel by its tree name and passes when the user's
 * chosen action there is applying a hotfix or choosing another. build adds nothing, and describe
 * returns fixed text.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsBMForUpdateWizardBeanCondition extends WizardBeanCondition {


	/**
	 * True only when the BIM Server Manager check panel exists and its selected action is 2 or 3.
	 * A missing panel gives false.
	 */
	public boolean evaluateTrueCondition() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "gsinstalledproductcheckpanelbimservermanager" );
		if (wizardBean == null) {
			return false;
		}
		// The cast assumes the bean under this name is a GSInstalledProductCheckPanel; a bean of
		// any other type throws ClassCastException here.
		GSInstalledProductCheckPanel gsInstalledProductCheckPanelBIMServerManager = (GSInstalledProductCheckPanel) wizardBean;
		if (gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() != GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX && gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() != GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER) {
			return false;
		}
		return true;
	}


	public void build(WizardBuilderSupport support) {
	}


	public String defaultName() {
		return "Is BM For Update Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		// An evaluate mode of 2 yields "Standard Wizard must not be enabled."; any other mode
		// drops the "not ".
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}


}
