package com.installshield.wizard;

/**
 * Stand-in for the installer framework's user interface of a wizard.
 */
public interface WizardUI {

    Wizard getWizard();

    void setWizard(Wizard wizard);

    void displayUserMessage(String title, String message, int type);

    Object getUserInput(String title, String message, Object[] choices, Object defaultChoice);

    void setBusy(String message);
}
