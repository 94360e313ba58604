package com.bellano.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {

	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			// No browser could be started (no desktop support or a malformed URL).
			ex.printStackTrace();
		}
	}
}
