package com.installshield.wizard.awt;

import java.awt.Panel;

/**
 * Stand-in for the installer framework's AWT view of a panel. The stand-in's runner shows the
 * Swing views only.
 */
public class DefaultAWTWizardPanelImpl extends Panel {
}
