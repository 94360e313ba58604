package com.bellano.ishield;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Read-only text view of the text display panels, like SwingText, but its editor pane is made once
 * and handed out by getEditorPane, so a panel can listen to the hyperlinks of an HTML text.
 */
public class SwingTextBellano extends JPanel {

	/**
	 * Content type that will render as HTML.
	 */
	public static final int HTML = 1;
	/**
	 * Content type that will render as plain text.
	 */
	public static final int PLAIN_TEXT = 2;

	private JEditorPane editorPane;

	/**
	 * @param text the text to show
	 * @param contentType HTML or PLAIN_TEXT
	 * @param showBorder whether a border is drawn around the text
	 */
	public SwingTextBellano(String text, int contentType, boolean showBorder) {
		if (contentType != HTML && contentType != PLAIN_TEXT)
			throw new IllegalArgumentException("illegal content type: " + contentType);

		editorPane = new JTextPane() {
			// Lets the read-only pane still be reached by keyboard focus traversal.
			public boolean isFocusTraversable() {
				return true;
			}
		};
		// Only a pane that cannot be edited reports hyperlink events.
		editorPane.setEditable(false);
		editorPane.setContentType(contentType == HTML ? "text/html" : "text/plain");
		// HTML is drawn in the font and color of the pane, which addNotify takes from the panel.
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

		JScrollPane scrollPane = new JScrollPane(editorPane);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		if (!showBorder)
			scrollPane.setBorder(BorderFactory.createEmptyBorder());

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		setText(text);
	}

	/**
	 * The font and colors are taken over once the panel has a parent to inherit them from.
	 */
	public void addNotify() {
		super.addNotify();
		editorPane.setFont(getFont());
		editorPane.setForeground(getForeground());
		editorPane.setBackground(getBackground());
	}

	public JEditorPane getEditorPane() {
		return editorPane;
	}

	/**
	 * Shows text from its top; the pane gets this panel's accessible name.
	 */
	public void setText(String text) {
		editorPane.setText(text);
		editorPane.setCaretPosition(0);
		editorPane.getAccessibleContext().setAccessibleName(getAccessibleContext().getAccessibleName());
	}
}
