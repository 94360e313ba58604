package com.installshield.wizardx.panels;

import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * Stand-in for the installer framework's console view of a user input panel. The stand-in's
 * runner shows panels with Swing only, so this view is never shown.
 */
public class UserInputPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {
}
