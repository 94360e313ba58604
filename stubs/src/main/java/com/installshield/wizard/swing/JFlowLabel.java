package com.installshield.wizard.swing;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Stand-in for the installer framework's flowing label: a text that wraps at word boundaries,
 * looking like a label.
 */
public class JFlowLabel extends JTextArea {

    public JFlowLabel() {
        this("");
    }

    public JFlowLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
    }
}
