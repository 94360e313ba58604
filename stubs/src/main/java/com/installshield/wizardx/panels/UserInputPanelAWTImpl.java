package com.installshield.wizardx.panels;

import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;

/**
 * Stand-in for the installer framework's AWT view of a user input panel. The stand-in's runner
 * shows panels with Swing only, so this view is never shown.
 */
public class UserInputPanelAWTImpl extends DefaultAWTWizardPanelImpl {
}
