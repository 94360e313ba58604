package com.bellano.archicad.studserialization.LicenseWriterApp;

// Callback through which the activation dialog performs the activation
// and reports the final result.
public interface ActivationCallback {
	public void ActivationFinished(boolean success);
	/**
	 * Returns 0 on success, 2 if the license could not be written, and any other value for an
	 * invalid serial.
	 */
	public long PerformActivate(String sn);
}
