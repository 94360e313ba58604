package com.bellano.ui;

import java.awt.Color;
import java.awt.Font;

public final class WrappingTextArea
extends javax.swing.JTextArea
{
	public WrappingTextArea() {
		this("");
	}

	public WrappingTextArea(String text) {
		super(text);

		Object od;
		od = javax.swing.UIManager.getDefaults().get("Label.background");
		setBackground((Color)od);

		od = javax.swing.UIManager.getDefaults().get("Label.foreground");
		setForeground((Color)od);

		od = javax.swing.UIManager.getDefaults().get("Label.font");
		setFont((Font)od);

		setDragEnabled(false);
		setEditable(false);
		setHighlighter(null);
		setLineWrap(true);
		setOpaque(false);
		setWrapStyleWord(true);
	}

}
