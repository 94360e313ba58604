package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardUI;

import javax.swing.JComponent;

/**
 * Stand-in for the installer framework's validator of a user input field: when the user leaves
 * the panel forward, validate() of each field's validator runs and a false result keeps the
 * panel. A subclass reads the field, may select it and tell the user why.
 */
public class UserInputFieldValidator {

    private UserInputField field;
    private UserInputPanel panel;
    private WizardUI userInterface;
    private JComponent component;

    /**
     * Ties the validator to the field it checks, before validate runs.
     */
    void setContext(UserInputField field, UserInputPanel panel, WizardUI userInterface, JComponent component) {
        this.field = field;
        this.panel = panel;
        this.userInterface = userInterface;
        this.component = component;
    }

    public boolean validate() {
        return true;
    }

    public UserInputField getField() {
        return field;
    }

    public WizardUI getUserInterface() {
        return userInterface;
    }

    /**
     * Gives the field's component the focus.
     */
    public void selectField() {
        if (component != null) {
            component.requestFocus();
        }
    }

    public String resolveString(String s) {
        return panel.resolveString(s);
    }
}
