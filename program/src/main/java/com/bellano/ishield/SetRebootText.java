/*
 * Wizard action that logs its bean id to the optional gslogall bean and then copies its configured
 * rebootText onto the panel bean with id rebootPanel.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.RebootPanel;

public class SetRebootText extends WizardAction {

	/**
	 * Defaults to empty, so unless it is set, the panel receives an empty text.
	 */
	private String rebootText = "";

	public void execute(WizardBeanEvent event) {
		
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("SetRebootText (" + getBeanId() + ")");
		}
		WizardBean mywizard = getWizardTree().findWizardBean("rebootPanel");
		// When the tree has no reboot panel, the action ends after logging.
		if (mywizard == null) {
			return;
		}
		RebootPanel rebootPanel= (RebootPanel) mywizard;
		rebootPanel.setText(rebootText);
	}

	public void setRebootText( String rebootText) {
		this.rebootText = rebootText;
		return;
	}

	public String getRebootText() {
		return this.rebootText;
	}

}
