package com.installshield.wizard.swing;

public class SwingWizardUIBeanInfo extends java.beans.SimpleBeanInfo {
}
