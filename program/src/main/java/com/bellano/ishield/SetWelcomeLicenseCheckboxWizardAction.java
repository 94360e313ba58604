/*
 * Logs its run when a gslogall bean exists and then, if the wizard tree holds a welcome bean, sets
 * that panel's second input field to "set"; without the welcome bean it does nothing more.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetWelcomeLicenseCheckboxWizardAction extends WizardAction {

	public void execute(WizardBeanEvent event) {

		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if ( gsLogAll != null ) {
			gsLogAll.log( "SetWelcomeLicenseCheckboxWizardAction" );
		}

		wizardBean = getWizardTree().findWizardBean("welcome");
		if (wizardBean == null) {
			return;
		}

		UserInputPanelBellanoWelcome welcomePanel = (UserInputPanelBellanoWelcome)wizardBean ;

		int fieldNum = (welcomePanel.getFields()).length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = welcomePanel.getFields();

		// Index 1 requires the welcome panel to have at least two fields.
		userInputField[1].setValue("set");

	}

}
