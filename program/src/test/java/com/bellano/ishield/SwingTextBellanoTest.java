/*
 * Shows a SwingTextBellano with HTML text in a frame, adds a hyperlink listener through
 * getEditorPane once the frame is visible, and sends a click onto the link. The test checks that
 * the click reaches that listener as an ACTIVATED event carrying the link's URL. Both steps run on
 * the event thread, and a display is needed.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.junit.Test;

/**
 * The text display panels listen to the links of their text through getEditorPane (a click opens
 * the browser). Needs a display.
 */
public class SwingTextBellanoTest {

	@Test
	public void aClickOnALinkReachesTheListenerOfTheEditorPane() throws Exception {
		final List<String> activated = new ArrayList<String>();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingTextBellano text = new SwingTextBellano("", SwingTextBellano.HTML, true);
				frame.getContentPane().add(text);
				frame.setSize(400, 300);
				frame.setVisible(true);
				// As TextDisplayPanelBellanoSwingImpl does: the listener is added once the text is shown.
				text.getEditorPane().addHyperlinkListener(new HyperlinkListener() {
					public void hyperlinkUpdate(HyperlinkEvent e) {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
							activated.add(e.getURL().toString());
					}
				});
				// The text is set only after the listener is added, so the link exists only in the
				// HTML that is shown.
				text.setText("Read the <a href=\"http://localhost/notes.html\">release notes</a> first.");
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					JEditorPane pane = ((SwingTextBellano)frame.getContentPane().getComponent(0)).getEditorPane();
					String shown = pane.getDocument().getText(0, pane.getDocument().getLength());
					// Offset two past the start of release lies inside the link text; the click
					// lands one pixel right of that character's left edge, at half its height.
					Rectangle link = pane.modelToView(shown.indexOf("release") + 2);
					pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						link.x + 1, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// Disposing in finally takes the frame down even when finding the link throws.
					frame.dispose();
				}
			}
		});
		assertEquals("[http://localhost/notes.html]", activated.toString());
	}
}
