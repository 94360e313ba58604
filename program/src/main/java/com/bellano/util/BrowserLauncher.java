package com.bellano.util;

import com.installshield.wizard.service.WizardServices;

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

	public static void openURL(String url, WizardServices services) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			// Within the wizard the failure goes to the wizard's log.
			services.logEvent(BrowserLauncher.class.getName(), "err", ex);
		}
	}
}
