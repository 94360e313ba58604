package com.installshield.wizard;

import java.util.EventObject;

/**
 * Stand-in for the installer framework's bean event, handed to actions and panels; it carries
 * the wizard's user interface (null when the wizard runs silently).
 */
public class WizardBeanEvent extends EventObject {

    private final WizardUI userInterface;

    public WizardBeanEvent(Object source, WizardUI userInterface) {
        super(source);
        this.userInterface = userInterface;
    }

    public WizardUI getUserInterface() {
        return userInterface;
    }
}
