package com.installshield.wizard.console;

/**
 * Stand-in for the installer framework's console view of a panel. The stand-in's runner shows the
 * Swing views only.
 */
public class DefaultConsoleWizardPanelImpl {
}
