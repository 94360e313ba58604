/*
 * Callbacks to run an activation for a key and report its outcome.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

public interface ActivationHandler {
	public long PerformActivate (String key, String appName);
	public void ActivationFinished (boolean succeeded);
}
