/*
 * A single license key segment field. On paste it first offers the clipboard text to its owning
 * panel as a whole key, and falls back to ordinary pasting into this field when the panel rejects
 * it.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTextField;

final class LicenseKeyField extends JTextField
{
	/**
	 * The panel that receives a whole-key paste; it is set once in the constructor.
	 */
	private LicenseKeyPanel owner;

	public LicenseKeyField (LicenseKeyPanel owner, int cols)
	{
		super (cols);
		// The owner is required, because paste passes it to pasteIntoPanel.
		if (owner == null) {
			throw new IllegalArgumentException ("Invalid license key field.");
		}
		this.owner = owner;
	}

	///////////////////////////////////////////////////////////////////////////
	// Paste of a whole license key into all fields
	///////////////////////////////////////////////////////////////////////////

	public final void paste ()
	{
		Clipboard cb;
		Transferable tb;
		cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
		if ((tb = cb.getContents (this)) != null) {
			if (tb.isDataFlavorSupported (DataFlavor.stringFlavor)) {
				// If the clipboard text cannot be read as a string, or reading it fails with an
				// I/O error, nothing is pasted.
				try {
					if (!LicenseKeyPanel.pasteIntoPanel (this.owner, this,
							(String) tb.getTransferData (DataFlavor.stringFlavor))) {
						super.paste ();
					}
				} catch (UnsupportedFlavorException ex) {
					return;
				} catch (IOException ex) {
					return;
				}
			}
		}
	}
}
