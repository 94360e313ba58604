package com.installshield.product.wizardbeans;

import com.installshield.wizardx.panels.TextDisplayPanel;

/**
 * Stand-in for the installer framework's welcome panel of a product wizard: a text display panel
 * (its Swing view is the text display panel's).
 */
public class WelcomePanel extends TextDisplayPanel {
}
