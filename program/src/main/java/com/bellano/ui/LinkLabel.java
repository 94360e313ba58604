package com.bellano.ui;

import java.awt.Color;
import java.awt.Font;

public final class LinkLabel
extends javax.swing.JTextPane
{
	private static Color linkColor = Color.blue;
	
	public LinkLabel(String text, String link) {
		this.setContentType("text/html");
		
		setText("<html><body><a href=\""+link+"\">"+text+"</a></body></html>");
		
		setFont((Font)javax.swing.UIManager.getDefaults().get("Label.font"));

		setForeground(linkColor);
		setEditable(false);
		setOpaque(false);
		setToolTipText(link);
		addMouseListener(new LinkMouseListener(this,link));
	}
}
