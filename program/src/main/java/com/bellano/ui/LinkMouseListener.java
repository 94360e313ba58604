package com.bellano.ui;

final class LinkMouseListener
extends java.awt.event.MouseAdapter
{
	private final String link;
	private final LinkLabel label;

	LinkMouseListener(LinkLabel label, String link) {
		this.label = label;
		this.link = link;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(java.awt.event.MouseEvent e) {
		com.bellano.util.BrowserLauncher.openURL(link);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(java.awt.event.MouseEvent e) {
		label.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(java.awt.event.MouseEvent e) {
		label.setCursor(java.awt.Cursor.getDefaultCursor());
	}	
}
