package com.installshield.wizard.swing;

import java.beans.SimpleBeanInfo;

/**
 * Stand-in for the installer framework's bean info of its Swing user interface.
 */
public class SwingWizardUIBeanInfo extends SimpleBeanInfo {
}
