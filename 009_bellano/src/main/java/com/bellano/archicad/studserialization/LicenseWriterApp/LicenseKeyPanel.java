/*
 * Shows a license key as a row of text fields, one per segment, with dash labels between them, and
 * joins their text back into one key. Every field reports its document, caret, focus and key
 * events to the panel itself. When a segment is full and the caret is at its end, focus moves to
 * the next field. Backspace at the start of a segment moves back, and the shared movedBack flag
 * tells focusGained and the caret handlers that the move came from backspace. Each edit fires a
 * "licenseKey" property change carrying the joined key, and pasteKey can fill all segments at
 * once.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class LicenseKeyPanel extends JPanel
		implements FocusListener, KeyListener, CaretListener, DocumentListener
{
	/**
	 * One field per segment, in key order; neighbors are found by index through indexOfField.
	 */
	private JTextField[] fields;
	private JLabel[] dashes;
	/**
	 * Set just before backspace moves focus to the previous field and cleared at the end of
	 * focusGained; while it is set, focus is not pushed forward again.
	 */
	private boolean movedBack;
	/**
	 * With 5 characters per segment and 4 segments, the joined key is 20 characters long.
	 */
	private int segmentLength = 5;
	private int segmentCount = 4;

	/**
	 * A key of exactly segmentCount * segmentLength characters pre-fills the fields, any other
	 * length leaves them empty, and key must not be null.
	 */
	LicenseKeyPanel (int cols, int size, String key)
	{
		this.buildFields (key);
	}

	public final String getLicenseKey ()
	{
		StringBuffer licenseKey;
		String segment;
		licenseKey = new StringBuffer (this.segmentCount * this.segmentLength);
		for (int i = 0; i < this.fields.length; i++) {
			segment = this.fields[i].getText ();
			licenseKey.append (segment);
			// Short segments are padded with spaces; fields "ABCDE", "FG", "" and "HIJKL" give
			// ABCDE, FG and eight spaces, then HIJKL, 20 characters in all.
			if (segment.length () < this.segmentLength) {
				for (int j = segment.length (); j < this.segmentLength; j++) {
					licenseKey.append (' ');
				}
			}
		}
		return licenseKey.toString ();
	}

	/**
	 * The last field is excluded, so focus never leaves the row this way. A selection blocks the
	 * move, so the select-all done on focus does not skip a full field. movedBack blocks it while
	 * backspace is placing the caret at the end of the previous, full field.
	 */
	public final void caretUpdate (CaretEvent e)
	{
		int index;
		if (e.getSource () instanceof JTextField) {
			index = indexOfField (e.getSource ());
			if (index >= 0 && index < this.fields.length - 1 &&
					this.fields[index].getText ().length () == this.segmentLength &&
					this.fields[index].getCaretPosition () == this.segmentLength) {
				if (this.fields[index].getSelectedText () == null) {
					if (!this.movedBack) {
						this.fields[index].transferFocus ();
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// DocumentListener implementation
	///////////////////////////////////////////////////////////////////////////

	public final void changedUpdate (DocumentEvent e)
	{
		// An old value of null makes every document change fire, even when the joined key is
		// unchanged.
		this.firePropertyChange("licenseKey", null, this.getLicenseKey ());
	}

	public final void insertUpdate (DocumentEvent e)
	{
		this.firePropertyChange("licenseKey", null, this.getLicenseKey ());
	}

	public final void removeUpdate (DocumentEvent e)
	{
		this.firePropertyChange("licenseKey", null, this.getLicenseKey ());
	}

	///////////////////////////////////////////////////////////////////////////
	// FocusListener implementation
	///////////////////////////////////////////////////////////////////////////

	public final void focusGained (FocusEvent e)
	{
		JTextField field;
		if ((field = (JTextField) e.getSource ()) != null) {
			// After backspace the caret goes after the existing text so deletion continues there;
			// any other arrival selects the whole segment so typing replaces it.
			if (this.movedBack) {
				field.setCaretPosition (field.getText ().length ());
			} else {
				field.selectAll ();
			}
			// Cleared only after the caret is placed, so caret events raised by setCaretPosition
			// still see movedBack and do not send focus forward again.
			this.movedBack = false;
		}
	}

	public final void focusLost (FocusEvent e) { }

	///////////////////////////////////////////////////////////////////////////
	// KeyListener implementation
	///////////////////////////////////////////////////////////////////////////

	public final void keyPressed (KeyEvent e)
	{
		int index;
		// Backspace in the first field, or with the caret past position 0, is left to the field's
		// normal deletion.
		if (e.getKeyCode () == KeyEvent.VK_BACK_SPACE) {
			if (e.getSource () instanceof JTextField) {
				if ((index = indexOfField (e.getSource ())) > 0 &&
						this.fields[index].getCaretPosition () == 0) {
					this.movedBack = true;
					this.fields[index - 1].grabFocus ();
				}
			}
		} else {
			// Repeats the caretUpdate check on key presses, which also covers keys that leave the
			// caret where it is in a full segment.
			if (e.getSource () instanceof JTextField) {
				index = indexOfField (e.getSource ());
				if (index < this.fields.length - 1 &&
						this.fields[index].getText ().length () == this.segmentLength &&
						this.fields[index].getCaretPosition () == this.segmentLength) {
					if (this.fields[index].getSelectedText () == null) {
						if (!this.movedBack) {
							this.fields[index].transferFocus ();
						}
					}
				}
			}
		}
	}

	public final void keyReleased (KeyEvent e) { }

	public final void keyTyped (KeyEvent e) { }

	public final void setLocked (boolean locked)
	{
		for (int i = 0; i < this.fields.length; i++) {
			this.fields[i].setEditable (false);
		}
	}

	public final void setFieldsTransparent(boolean fieldsTransparent)
	{
		for (int i = 0; i < fields.length; i++) {
			fields[i].setOpaque(false);
		}
	}

	private void buildFields (String key)
	{
		// Listeners are attached before any text is set, so pre-filling from key already fires
		// property changes.
		this.fields = new JTextField[this.segmentCount];
		for (int i = 0; i < this.fields.length; i++) {
			this.fields[i] = new LicenseKeyField (this, this.segmentLength);
			this.fields[i].setDocument (new b(this.segmentLength));
			this.fields[i].getDocument ().addDocumentListener (this);
			this.fields[i].addCaretListener (this);
			this.fields[i].addFocusListener (this);
			this.fields[i].addKeyListener (this);
		}
		// Example: "ABCDEFGHIJKLMNOPQRST" splits into ABCDE, FGHIJ, KLMNO and PQRST.
		if (key.length () == this.segmentCount * this.segmentLength) {
			for (int i = 0; i < this.fields.length; i++) {
				this.fields[i].setText (key.substring (
						i * this.segmentLength,
						(i * this.segmentLength) + this.segmentLength));
			}
		}
		this.dashes = new JLabel[this.segmentCount - 1];
		for (int i = 0; i < this.dashes.length; i++) {
			this.dashes[i] = new JLabel ("-");
		}

		{
			// Fields and dashes at preferred size, separated by 6-pixel gaps
			double[] cols = new double[(this.segmentCount << 2) - 1];
			double[] rows = {
				0.0, -2.0, 0.0
			};
			cols[0] = 0.0;
			// With 4 segments, cols has 15 entries; interior odd columns get -2.0 and even ones 6,
			// while the first and last stay 0.0.
			for (int i = 1; i < cols.length - 1; i++) {
				cols[i] = i % 2 == 1 ? -2.0 : 6;
			}
			this.setLayout (new a.a.a.c (cols, rows));
		}
		if (this.fields.length > 0) {
			this.add (this.fields[0], "1, 1");
		}
		// Field 0 sits in column 1, dash i in column 4i+3 and field i+1 in column 4i+5, so fields
		// use columns 1, 5, 9 and 13 and dashes use 3, 7 and 11, all in row 1.
		for (int i = 0; i < this.fields.length - 1; i++) {
			this.add (this.dashes[i], Integer.toString (((i << 2) + 3)) + ", 1");
			this.add (this.fields[i + 1], Integer.toString (((i << 2) + 5)) + ", 1");
		}
	}

	/**
	 * Matches by identity and returns -1 for a source that is not one of the fields.
	 */
	private int indexOfField (Object source)
	{
		for (int i = 0; i < this.fields.length; i++) {
			if (this.fields[i] == source) {
				return i;
			}
		}
		return -1;
	}

	///////////////////////////////////////////////////////////////////////////
	// Paste support
	///////////////////////////////////////////////////////////////////////////

	static boolean pasteKey (LicenseKeyPanel panel, JTextField field, String text)
	{
		// Fills every segment only for text pasted into the first field that splits into exactly
		// segmentCount parts of segmentLength characters each. It returns false otherwise and
		// leaves all fields unchanged.
		int index;
		int dashes;
		String key, seg;
		ArrayList segs;
		String[] tokens;
		boolean acceptable;
		if ((index = panel.indexOfField (field)) == 0) {
			key = text;
			tokens = null;
			// Needs exactly segmentCount - 1 dashes, so "ABCDE-FGHIJ-KLMNO-PQRST" splits into four
			// tokens. A trailing dash leaves an empty last part that is dropped, and the count
			// check below then rejects the key.
			if (key.indexOf ('-') != -1) {
				// Accept dash-delimited key
				dashes = 0;
				for (int i = 0, count = key.length (); i < count; i++) {
					if (key.charAt (i) == '-') {
						dashes++;
					}
				}
				if (dashes == panel.segmentCount - 1) {
					segs = new ArrayList ();
					while ((index = key.indexOf ('-')) != -1) {
						seg = key.substring (0, index);
						key = key.substring (index + 1);
						segs.add (seg);
					}
					if (key.length () > 0) {
						segs.add (key);
					}
					tokens = (String[]) segs.toArray (new String[segs.size ()]);
				}
			} else {
				// Accept undelimited key, split into segments
				if (key.length () > 0 && key.length () % panel.segmentLength == 0) {
					// A 20-character string becomes four 5-character tokens; 25 characters would
					// give five tokens and fail the count check.
					tokens = new String[key.length () / panel.segmentLength];
					for (int i = 0; i < tokens.length - 1; i++) {
						tokens[i] = key.substring (
								i * panel.segmentLength,
								(i + 1) * panel.segmentLength);
					}
					tokens[tokens.length - 1] = key.substring (
							(tokens.length - 1) * panel.segmentLength);
				}
			}
			// tokens stays null when the dash count is wrong or the length is not a positive
			// multiple of segmentLength.
			if (tokens != null && tokens.length == panel.segmentCount) {
				acceptable = true;
				for (int i = 0; i < tokens.length; i++) {
					// A leading or doubled dash yields an empty token, which is rejected here.
					if (tokens[i].length () != panel.segmentLength) {
						acceptable = false;
						break;
					}
				}
				if (acceptable) {
					for (int i = 0; i < panel.fields.length; i++) {
						panel.fields[i].setText (tokens[i]);
					}
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
}
