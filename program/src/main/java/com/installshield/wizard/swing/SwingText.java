package com.installshield.wizard.swing;

import com.installshield.util.MD5;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**                                                                   
    The SwingText class is a text component that is capable of displaying simple
    HTML data.
*/
public class SwingText extends JPanel implements KeyListener {
	/**
	    Content type that will render as HTML.
	*/
	public static final int HTML = 1;
	/**
	    Content type that will render as plain text.
	*/
	public static final int PLAIN_TEXT = 2;

	private String text;
	private boolean showBorder;
	private int contentType;
	private JComponent ui;

/**
    Creates a SwingText with plain text and no border.
*/
public SwingText() {
	this("", PLAIN_TEXT, false);
}

/**                                                                   
    Creates a SwingText with the specified text.
    
    @param text the text the SwingText will render
*/
public SwingText(String text) {
	this(text, PLAIN_TEXT, false);
}

/**
    Creates a SwingText with the specified text, content type and border status.

    @param text the text the SwingText will render
    @param contentType the content type, either HTML or PLAIN_TEXT
    @param showBorder whether to show a border around the SwingText
*/
public SwingText(String text, int contentType, boolean showBorder) {
	this.text = text;
	verifyContentType(contentType);
	this.contentType = contentType;
	this.showBorder = showBorder;

	setLayout(new BorderLayout());
	// A null ui means not displayable; reset and setTextImpl do nothing until addNotify builds it.
	ui = null;
}

/**
    Notifies the SwingText that it has been added to a container.  This method
    chains up to super.addNotify() first, and then adds the GUI to the center
    of this panel.
*/
public void addNotify() {
	// The UI is built here, not in the constructor, because the color and font lookups walk the
	// parent chain, which only exists once added.
	super.addNotify();
	
	// add this on top
	add(ui = createUI(), BorderLayout.CENTER);

	// take care of the text
	setTextImpl(text);
}

/**
 * Builds a new component each call from the current type, border flag and inherited look; the
 * caller adds it.
 */
private JComponent createUI() {
	// html
	if (contentType == HTML) {
		
		JTextPane contentPane = new JTextPane() {
			// Lets the read-only pane still be reached by keyboard focus traversal.
			public boolean isFocusTraversable() {
				return true;
			}
		};
		JScrollPane scrollPane = new JScrollPane(contentPane);
		contentPane.setEditable(false);
		// Text components take Tab as input, so keyTyped moves focus instead.
		contentPane.addKeyListener(this);
		contentPane.setContentType("text/html");

		// internalize the color/font
		contentPane.setBackground(findBackground());
		contentPane.setForeground(findForeground());

		// associate the font and color with the document	
		StyleSheet css = ((HTMLEditorKit)contentPane.getEditorKit()).getStyleSheet();
		Font font = findFont();
		// Copies the inherited font into the HTML body so it matches the surrounding plain
		// components.
		css.addRule("body {font-size: " + font.getSize() + "pt; }");
		css.addRule("body {font-family: " + font.getFamily() + "; }");
		if (font.isPlain())
			css.addRule("body {font-style: normal; }");
		else {
			if (font.isItalic())
				css.addRule("body {font-style: italic; }");
			if (font.isBold())
				css.addRule("body {font-weight: bold; }");
		}

		// remove the border if asked
		if (!showBorder)
			scrollPane.setBorder(BorderFactory.createEmptyBorder());

		// never show horizontal scroll bar
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// return
		return scrollPane;
	}

	// plain text with a border: do scroll pane
	else {
		if (showBorder) {

			JTextArea contentPane = new JTextArea();
			JScrollPane scrollPane = new JScrollPane(contentPane);
			// Scrolls 20 pixels per arrow step in either direction.
			scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
			scrollPane.getVerticalScrollBar().setUnitIncrement(20);
			contentPane.setEditable(false);
			contentPane.addKeyListener(this);
			contentPane.setLineWrap(true);
			contentPane.setFont(findFont());
			contentPane.setWrapStyleWord(true);
			contentPane.setForeground(findForeground());
			contentPane.setBackground(findBackground());
			contentPane.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

			return scrollPane;
		}

		// if not, do label
		else
			return new JFlowLabel();
	}
}

/**
 * Walks up the parents until one has a color; white if none does.
 */
private Color findBackground() {
	Color color = getBackground();
	Container p = getParent();
	while (color == null && p != null) {
		color = p.getBackground();
		p = p.getParent();
	}	

	if (color != null)
		return color;
	else
		return Color.white;
}

/**
 * Unlike the color lookups there is no default: null if neither this panel nor any ancestor has a
 * font.
 */
private Font findFont() {
	Font font = getFont();
	Container p = getParent();
	while (font == null && p != null) {
		font = p.getFont();
		p = p.getParent();
	}	
	
	return font;
}

private Color findForeground() {
	Color color = getForeground();
	Container p = getParent();
	while (color == null && p != null) {
		color = p.getForeground();
		p = p.getParent();
	}	

	if (color != null)
		return color;
	else
		return Color.black;
}

private String formatColor(Color c) {
	// Each channel is 0 to 255, so the byte cast keeps all eight bits. The three bytes, red then
	// green then blue, are hex-encoded after the "#".
	return "#" + MD5.toHex(new byte[] { (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue() });
}

/**                                                                   
    Gets the content type of this SwingText.
    
    @return content type as an integer
*/
public int getContentType() {
	return contentType;
}

/**
    Gets whether a border is shown around this SwingText.
    
    @return boolean true if a border is shown, otherwise false
*/
public boolean getShowBorder() {
	return showBorder;
}

/**
    Gets the String value of this SwingText.
    
    @return the text as a String
*/
public String getText() {
	return text;
}

/**
    Callback for when a key is pressed.
    
    @param e a KeyEvent object describing the event source and the key that was pressed
*/
public void keyPressed(KeyEvent e) {}

/**
    Callback for when a key is released.
    
    @param e a KeyEvent object describing the event source and the key that was released
*/
public void keyReleased(KeyEvent e) {}

/**
    Callback for when a key is typed.  If a tab was typed the focus is shifted.
    
    @param e a KeyEvent object describing the event source and the key that was typed
*/
public void keyTyped(KeyEvent e) {
	// use tabs to move focus	
	if (e.getKeyChar() == '\t') {
	
		// go backward if shift down
		if ((e.getModifiers() & KeyEvent.SHIFT_MASK) != 0)
			FocusManager.getCurrentManager().focusPreviousComponent(e.getComponent());

		// or forward if shift is up
		else
			FocusManager.getCurrentManager().focusNextComponent(e.getComponent());
	}
}

/**
    Notifies the SwingText that it has been removed from a container.  This method
    chains up to super.removeNotify() first, and then removes the GUI from the container.
*/
public void removeNotify() {
	// Dropping ui makes the next addNotify rebuild with the current settings and parent.
	super.removeNotify();

	// clean up
	if (ui != null) {
		remove(ui);
		ui = null;
	}
}

private void reset() {
	// only do if displayable	
	if (ui != null) {
		remove(ui);
		add(ui = createUI(), BorderLayout.CENTER);
		validate();
		repaint();
	}
}

/**
    Sets the content type for this SwingText object.  If this SwingText is
    currently displayable the GUI is reloaded.
    
    @param type an integer value, either HTML or PLAIN_TEXT
*/
public void setContentType(int type) {
	// Checked before assignment so a bad type leaves the current type in place.
	verifyContentType(type);
	contentType = type;
	reset();
}

/**
    Sets whether this SwingText shows a border.  If this SwingText is currently
    displayable the GUI is reloaded.
    
    @param showBorder a boolean; if true, a border is drawn around this SwingText, otherwise not
*/
public void setShowBorder(boolean showBorder) {
	this.showBorder = showBorder;
	reset();
}

/**
    Sets the String displayed in this SwingText object.
    
    @param text a String value to be displayed in this SwingText
*/
public void setText(String text) {
	// Stored so addNotify can apply it later; setTextImpl is a no-op while ui is null.
	this.text = text;
	setTextImpl(text);
}

private void setTextImpl(String text) {
	// format text and set it
	if (ui instanceof JScrollPane) {
		Component view = ((JScrollPane)ui).getViewport().getView();
		if (view instanceof JTextPane) {
			JTextPane contentPane = (JTextPane)view;
			StringBuffer buf = new StringBuffer();
			// The body text attribute carries the foreground color, which the style sheet rules do
			// not set. The text is inserted as is, so any markup in it is rendered.
			buf.append("<html><body text=\"");
			buf.append(formatColor(findForeground()));
			buf.append("\">");
			buf.append(text);
			buf.append("</body></html>");
			contentPane.setText(buf.toString());
			// Caret at 1 rather than 0 keeps the view scrolled to the top; position 1 lies inside
			// the body that the wrapper above always adds.
			contentPane.setCaretPosition(1);
			// Gives the inner component this panel's accessible name.
			contentPane.getAccessibleContext().setAccessibleName(getAccessibleContext().getAccessibleName());
		}
		else if (view instanceof JTextArea) {
			((JTextArea)view).setText(text);
			((JTextArea)view).setCaretPosition(0);
			((JTextArea)view).getAccessibleContext().setAccessibleName(getAccessibleContext().getAccessibleName());
		}
	}
	else if (ui instanceof JFlowLabel)
		((JFlowLabel)ui).setText(text);
}

private void verifyContentType(int type) {
	if (type != HTML && type != PLAIN_TEXT)
		throw new IllegalArgumentException("illegal content type: " + type);
}



}
