package com.bellano.ishield;

/**
 * Welcome page built as a user input panel: field 0 holds the welcome text, field 1 the licence
 * check box (see SetWelcomeLicenseCheckboxWizardAction, DeleteWelcomeLicenseCheckboxWizardAction).
 */
public class UserInputPanelBellanoWelcome extends UserInputPanelBellano {

}
