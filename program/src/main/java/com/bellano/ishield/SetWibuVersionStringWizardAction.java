/*
 * Wizard action that logs its configured wibuVersion string to the optional gslogall bean and then
 * hands the string to the bean with id setinstallpreviewtextwizardaction.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetWibuVersionStringWizardAction  extends WizardAction {
	/**
	 * Defaults to empty, so unless it is set, an empty string is passed on.
	 */
	private String wibuVersion = "";

	public void execute(WizardBeanEvent event) {
		
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("SetWibuVersionStringWizardAction (" + getBeanId() + "): " + wibuVersion);
		}
		// The target bean is looked up and cast on every run, so it must be in the tree as a
		// SetInstallPreviewTextWizardAction.
		WizardBean mywizard = getWizardTree().findWizardBean("setinstallpreviewtextwizardaction");
		SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction)mywizard;

		setInstallPreviewTextWizardAction.setWibuVersion(this.wibuVersion);
	}
	
	public void setWibuVersion(String wibuVersion) {
		this.wibuVersion = wibuVersion;
	}

	public String getWibuVersion() {
		return this.wibuVersion;
	}
}
