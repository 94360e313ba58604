/*
 * Looks up the welcome panel in the wizard tree and swaps its field array for a one-element array,
 * so later uses of the panel see a single field.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

// Keeps only the first input field of the welcome panel
public class DeleteWelcomeLicenseCheckboxWizardAction extends WizardAction 
{
	public void execute(WizardBeanEvent event) 
	{
		GSLogAll gsLogAll = null;		
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll) wizardBean;
		if (gsLogAll != null)
            gsLogAll.log("DeleteWelcomeLicenseCheckboxWizardAction");
        
		wizardBean = getWizardTree().findWizardBean("welcome");
		if (wizardBean == null)
			return;
		// The bean found under welcome is cast to UserInputPanelBellanoWelcome; a bean of another
		// type would throw ClassCastException.
		UserInputPanelBellanoWelcome welcomePanel = (UserInputPanelBellanoWelcome) wizardBean;
		int fieldNum = welcomePanel.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = welcomePanel.getFields();
		UserInputField[] userInputFieldNew = new UserInputField[1];
		userInputFieldNew[0] = userInputField[0];
		// Fields after index 0 are dropped, so a panel with three fields keeps only the first.
		welcomePanel.setFields(userInputFieldNew);
	}
}
