package com.bellano.swing;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only text area styled as a label, so long text wraps.
 */
public class JMultiLineLabel extends JTextArea {
	
	public JMultiLineLabel() {
		this("");
	}
	
	public JMultiLineLabel(String str) {
		super(str);
		setBackground((Color)UIManager.getDefaults().get("Label.background"));

		// make this document look like a label, not a text field
		setOpaque(false);
		setEditable(false);
		setLineWrap(true);
		// Wrap between words instead of mid-word.
		setWrapStyleWord(true);
	}
	
}
