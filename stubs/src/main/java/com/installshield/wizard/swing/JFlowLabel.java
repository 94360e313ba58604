package com.installshield.wizard.swing;

public class JFlowLabel extends javax.swing.JComponent {
}
