/*
 * Wizard condition that reads the action chosen on the installed-product check panel and the found
 * flags gathered by GetEBSInformationWizardAction. It returns false when either bean is missing
 * from the wizard tree. Otherwise it returns true exactly when the selected action is
 * ACTION_APPLY_HOTFIX or ACTION_CHOOSE_ANOTHER; the hotfixable and hotfixed flags only choose
 * which message goes to the optional gslogall log bean.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsACForUpdateWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		GSLogAll gsLogAll = null;
		// The log bean is optional; every log call below is guarded by a null check.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll) wizardBean;
		}
		
		wizardBean = getWizardBean().getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		if (wizardBean == null) {
			if (gsLogAll != null) {
				gsLogAll.log("IsACForUpdateWizardBeanCondition: GSInstalledProductCheckPanel for ArchiCAD not found");
			}
			return false;
		}
		GSInstalledProductCheckPanel gsInstalledProductCheckPanelArchiCAD = (GSInstalledProductCheckPanel) wizardBean;

		wizardBean = getWizardBean().getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (wizardBean == null) {
			if (gsLogAll != null) {
				gsLogAll.log("IsACForUpdateWizardBeanCondition: GetEBSInformationWizardAction not found");
			}
			return false;
		}
		GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction) wizardBean;

		boolean bimServerHotfixableFound = false;
		// Hotfixable means the same-server flag is "found" and at least one of the two hotfixable
		// flags is "found"; each flag is compared with equals, so any other value counts as not
		// found.
		if (
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found")
				&&
				(
					getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found")
					||
					getEBSInformationWizardAction.getHotfixableBIMModelServerFound().equals("found")
				)
		    )
		{
			bimServerHotfixableFound = true;
		}

		boolean bimServerHotfixedFound = false;
		// Hotfixed needs the same-server flag and both hotfixed flags to be "found".
		if (
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found")
				&&
				getEBSInformationWizardAction.getHotfixedPortalServerFound().equals("found")
				&&
				getEBSInformationWizardAction.getHotfixedBIMModelServerFound().equals("found")
		    )
		{
			bimServerHotfixedFound = true;
		}

		// Example: action ACTION_APPLY_HOTFIX, all three flags for hotfixed "found", no hotfixable
		// flag "found" gives true here with the "Only AC" message; if a hotfixable flag were
		// "found", it falls through and still returns true below with the "selected" message.
		if (
				(
					(gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX) ||
					(gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER)
				)
				&&
				(!bimServerHotfixableFound && bimServerHotfixedFound)
			)
		{
			if (gsLogAll != null) {
				gsLogAll.log("IsACForUpdateWizardBeanCondition: Only AC found for update");
			}
			return true;
		}
		
		wizardBean = getWizardBean().getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		if (wizardBean == null) {
			if (gsLogAll != null) {
				gsLogAll.log("IsACForUpdateWizardBeanCondition: GSInstalledProductCheckPanel not found");
			}
			return false;
		}
		// Any action other than the two update actions yields false, whatever the found flags
		// hold.
		if (	(gsInstalledProductCheckPanelArchiCAD.getSelectedAction() != GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX) &&
				(gsInstalledProductCheckPanelArchiCAD.getSelectedAction() != GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER)
			)
		{
			if (gsLogAll != null) {
				gsLogAll.log("IsACForUpdateWizardBeanCondition: AC not selected for update");
			}
			return false;
		}
		
		if (gsLogAll != null) {
			gsLogAll.log("IsACForUpdateWizardBeanCondition: AC selected for update");
		}
		
		return true;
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
		return "Is AC For Update Condition";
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
