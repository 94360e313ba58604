package com.installshield.wizard.awt;

public class DefaultAWTWizardPanelImpl extends java.awt.Panel {
}
