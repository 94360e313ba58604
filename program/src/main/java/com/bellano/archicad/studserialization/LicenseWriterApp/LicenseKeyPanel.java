/*
 * Presents a license key as a row of fixed-width text fields separated by dash labels, and joins
 * their contents into one string. Each field's document accepts only A–Z and 0–9, upper-cased, up
 * to the field length. Focus moves forward when a field is full and back when backspace is pressed
 * at the start of a field. The skipAutoAdvance flag is shared by the key, caret and focus handlers
 * so that a backward move is not undone at once by a forward one. Pasting into the first field can
 * spread a whole key across all fields, and every text change fires a "licenseKey" property
 * change.
 */
package com.bellano.archicad.studserialization.LicenseWriterApp;

import info.clearthought.layout.TableLayout;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LicenseKeyPanel extends JPanel
										implements CaretListener, DocumentListener, FocusListener, KeyListener {

    /**
     * Holds one field per key group, in left-to-right order; focus movement and key assembly both
     * rely on this index order.
     */
    private JTextField[] keyFields;
    private JLabel[] separatorLabels;
    /**
     * Set when backspace moves focus back, read by the caret and key handlers to suppress
     * advancing, and cleared in focusGained.
     */
    private boolean skipAutoAdvance;
	private int fieldLength;
    private int fieldCount;
    
	LicenseKeyPanel(
			int fieldLength
			,int fieldCount
											) {
		this.fieldLength = fieldLength;
		this.fieldCount = fieldCount;
		buildFields();
	}

    /**
     * Each field contributes exactly fieldLength characters, with missing positions padded by
     * spaces. With length 5 and count 4, fields ABCDE, FG, empty and HIJKL give ABCDE, then FG and
     * eight spaces, then HIJKL: 20 characters in all.
     */
    public String getLicenseKey() {
        StringBuffer sb = new StringBuffer(fieldCount * fieldLength);
        for (int i = 0; i < keyFields.length; i++) {
			String text = keyFields[i].getText();
            sb.append(text);
            if (text.length() < fieldLength) {
                for (int j = text.length(); j < fieldLength; ++j)
                    sb.append(' ');
            }
        }
        return sb.toString();
    }

    public void caretUpdate(CaretEvent e) {
        // We want to auto-advance focus when caret moves to end of field.
        if (e.getSource() instanceof JTextField) {
            // Yields -1 for a source that is not one of the key fields, and the range check below
            // excludes that case.
            int index = indexOfField(e.getSource());
            // The last field never advances. A full field also does not advance while
            // skipAutoAdvance is set, which is the case right after backspace moves focus into it
            // and focusGained puts the caret at its end.
            if (0 <= index && index < keyFields.length - 1
                    && keyFields[index].getText().length() == fieldLength // only when field is full
                    && keyFields[index].getCaretPosition() == fieldLength // only at end of text
                    && keyFields[index].getSelectedText() == null // only when nothing is selected
                    && !skipAutoAdvance)
            {
                // transferFocus moves to the next component in the focus traversal order, not
                // directly to keyFields[index + 1].
                keyFields[index].transferFocus();
            }
        }
    }

    public void changedUpdate(DocumentEvent dE) {
        // Because the old value is null, the event fires on every change, and listeners receive
        // the full padded key.
        firePropertyChange("licenseKey", null, getLicenseKey());
    }
    
    public void insertUpdate(DocumentEvent dE) {
        firePropertyChange("licenseKey", null, getLicenseKey());
    }
    
    public void removeUpdate(DocumentEvent dE) {
        firePropertyChange("licenseKey", null, getLicenseKey());
    }
    
    /**
     * Runs for every field and for any kind of focus change, so focus that arrives by mouse or tab
     * selects all text.
     */
    public void focusGained(FocusEvent e) {
        JTextField field = (JTextField)e.getSource();
        if (field != null) {
            // If we were not moved here by backspacing, select it all for
            // easy deletion.  Otherwise, just place the cursor at the end.
            if (skipAutoAdvance)
                field.setCaretPosition(field.getText().length());
            else
                field.selectAll();
                
            // Cleared here so that only the one focus change caused by backspace skips the
            // select-all and the auto-advance.
            skipAutoAdvance = false;
        }
    }
    public void focusLost(FocusEvent e) {}
    
    /**
     * Key listeners run before the keystroke edits the document, so the caret and text still show
     * the state before the key.
     */
    public void keyPressed(KeyEvent e) {
        // We want to auto-"backup" focus when we backspace at the start of a field.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (e.getSource() instanceof JTextField) {
                int index = indexOfField(e.getSource());
                // The first field has nowhere to go back to, so backspace there is handled
                // normally by the field.
                if (index > 0
                        && keyFields[index].getCaretPosition() == 0)
                { // only from begining of field
                    // Must be set before grabFocus so that focusGained places the caret at the end
                    // instead of selecting, and the caret move this causes does not advance again.
                    skipAutoAdvance = true;
                    keyFields[index - 1].grabFocus();
                }
            }
        }
        // We want to auto-advance focus when nothing is selected and we are at the end of the field.
        else if (e.getSource() instanceof JTextField && (Character.isLetterOrDigit(e.getKeyChar()) || e.getKeyCode() == KeyEvent.VK_RIGHT)) {
            // Covers a field that is already full with the caret at its end, where no caret event
            // comes from this keystroke to trigger caretUpdate.
            int index = indexOfField(e.getSource());
            if (index < keyFields.length - 1
                    && keyFields[index].getText().length() == fieldLength  // only when field is full
                    && keyFields[index].getCaretPosition() == fieldLength  // only at end of text
                    && keyFields[index].getSelectedText() == null          // only when nothing is selected
                    && !skipAutoAdvance)
            {
                keyFields[index].transferFocus();
            }
        }
    }
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    private void buildFields() {
        keyFields = new JTextField[fieldCount];
        for (int i = 0; i < keyFields.length; i++) {
            // Each field overrides paste so that a whole key on the clipboard can be spread over
            // all fields when it is pasted into the first one.
            keyFields[i] = new JTextField(fieldLength) {
									private LicenseKeyPanel panel;
									{
										if (LicenseKeyPanel.this == null) {
											throw new IllegalArgumentException("Invalid license key field.");
										}
										panel = LicenseKeyPanel.this;
									}
									// Reads the system clipboard as a string. If the clipboard
									// content is missing or not a string, or reading it fails,
									// nothing is pasted.
									public void paste() {
										Toolkit toolkit = Toolkit.getDefaultToolkit();
										Clipboard sysClipboard = toolkit.getSystemClipboard();
										Transferable contents =
											sysClipboard.getContents(this);
										if ( (contents != null) &&
												contents.isDataFlavorSupported(DataFlavor.stringFlavor)
											)
										{
											String pastedText;
											try {
												pastedText =
													(String)contents.getTransferData(DataFlavor.stringFlavor);
												// Falls back to the ordinary paste when the text is
												// not a complete key or this is not the first field;
												// that paste still goes through the field's
												// MaxLengthDocument.
												if (!pasteIntoPanel(panel,this,pastedText)) {
													super.paste();
												}
											} catch (UnsupportedFlavorException e) {
											} catch (IOException e) {
											}
										}
								}
            };
            // The length-limited document replaces the default one before the listeners are
            // attached, so the document listener is registered on it.
            keyFields[i].setDocument(new MaxLengthDocument(fieldLength));
            keyFields[i].getDocument().addDocumentListener(this);
            keyFields[i].addCaretListener(this);
            keyFields[i].addFocusListener(this);
            keyFields[i].addKeyListener(this);
        }

        separatorLabels = new JLabel[fieldCount - 1];
        for (int i = 0; i < separatorLabels.length; i++) {
            separatorLabels[i] = new JLabel("-");
        }

		final int   borderMargin = 0;
		final int   spacingMargin = 6;
        // One column per field and per dash, with spacer columns between them and a border at each
        // end: 4 * fieldCount - 1 entries, which is 15 for four fields.
        double[] colsAndRows = new double[fieldCount * 4 - 1];
        double[] horizRowSpec = {
            borderMargin
                ,TableLayout.PREFERRED
                ,borderMargin
        };
        colsAndRows[0] = borderMargin;
        // Odd indices become PREFERRED content columns and even ones 6-pixel spacers. The last
        // entry is never written and stays 0.0, which matches the zero border. For four fields,
        // the fields sit in columns 1, 5, 9 and 13 and the dashes in 3, 7 and 11.
        for (int i = 1; i < colsAndRows.length-1; i++) {
            colsAndRows[i] = 	( i % 2 == 1) ? TableLayout.PREFERRED : spacingMargin;
        }
        TableLayout layout = new TableLayout(colsAndRows, horizRowSpec);
        this.setLayout(layout);



        if (keyFields.length > 0) {
            add(keyFields[0], "1, 1");
            for (int i = 0; i < keyFields.length - 1; i++) {
                // Field i+1 goes to column 5 + 4i with its dash at 3 + 4i; for example, i = 0 puts
                // a dash at 3 and the second field at 5.
                add(separatorLabels[i], Integer.toString(3 + i * 4) + ", 1");
                add(keyFields[i + 1], Integer.toString(5 + i * 4) + ", 1");
            }
        }
    }

    /**
     * Compares by identity, so only this panel's own field instances match; anything else returns
     * -1.
     */
    private int indexOfField(Object o) {
        for (int i = 0; i < keyFields.length; i++) {
            if (keyFields[i] == o)
                return i;
        }
        return -1;
    }

    /**
     * Returns true only when the text is pasted into the first field and splits into exactly
     * fieldCount parts of fieldLength characters each; only then are all fields overwritten.
     */
    private boolean applyPastedKey(JTextField rootTextField,String pastedKey) {
        // The rootTextField must be the first field.
        if (indexOfField(rootTextField) == 0) {
            String[] keyParts = null;
            if (pastedKey.indexOf('-') != -1) {
                // Pasted key is separated by dashes.  Need to make sure
                // there are exactly fieldCount - 1 dashes.
                int dashCount = 0;
                for (int i = 0, len = pastedKey.length(); i < len; i++) {
                    if (pastedKey.charAt(i) == '-')
                        ++dashCount;
                }
                // The text is split at each dash. An empty middle part is kept and an empty last
                // part is dropped, and either one makes the checks below reject the paste. With
                // length 5 and count 4, ABCDE-FGHIJ-KLMNO-PQRST gives four 5-character parts.
                if (dashCount == fieldCount - 1) {
					ArrayList strings = new ArrayList ();
                    int iStart = 0,iDash;
					while ((iDash = pastedKey.indexOf('-'))!=-1) {
						strings.add (pastedKey.substring(0,iDash));
						pastedKey = pastedKey.substring(iDash+1);	
					}
					if (pastedKey.length()>0) 
						strings.add(pastedKey);
					keyParts = (String[])strings.toArray(new String[strings.size()]);

                }
            } else if (pastedKey.length() > 0 && pastedKey.length() % fieldLength == 0) {
                // Pasted key has no dashes.  We are just going to split
                // it up by fieldLength characters.
                keyParts = new String[pastedKey.length() / fieldLength];
                // Without dashes, the text is cut every fieldLength characters: 20 characters give
                // four parts, while 15 give three and fail the count check below.
                for (int i = 0; i < keyParts.length - 1; i++) {
                    keyParts[i] = pastedKey.substring(i * fieldLength,
                                        (i + 1) * fieldLength);
                }
                keyParts[keyParts.length - 1] =
                    pastedKey.substring((keyParts.length - 1) * fieldLength);
            }

            if (keyParts != null && keyParts.length == fieldCount) {
                // We have the pasted key separated into fields.  Make sure
                // they are all the correct length.
                boolean valid = true;
                for (int i = 0; i < keyParts.length; i++) {
                    if (keyParts[i].length() != fieldLength) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    // Go ahead and apply it to the field boxes.
                    for (int i = 0; i < keyFields.length; i++) {
                        // setText goes through MaxLengthDocument, which upper-cases letters and
                        // refuses a part that contains any other character, leaving that field
                        // empty.
                        keyFields[i].setText(keyParts[i]);
                    }

                }
                return valid;
            }
        }
        return false;
    }

	/**
	 * Static entry point that lets the anonymous field class reach the private applyPastedKey.
	 */
	static boolean pasteIntoPanel (LicenseKeyPanel panel, JTextField keyField, String pastedKey) {
		return panel.applyPastedKey(keyField,pastedKey);
	}

    private static class MaxLengthDocument extends PlainDocument {
        private int maxLength;
        private MaxLengthDocument(int maxLength) {
            this.maxLength = maxLength;
        }
        /**
         * Rejects an insertion as a whole rather than truncating it: with four characters present,
         * inserting two drops both. Text is upper-cased with the English locale so the result does
         * not depend on the default locale, and then every character must be A–Z or 0–9 or nothing
         * is inserted.
         */
        public void insertString(int offs, String str, AttributeSet a)
                                    throws BadLocationException {
            if (str == null
                || getLength() + str.length() > maxLength) {
                return;
            } else {
                str = str.toUpperCase(java.util.Locale.ENGLISH);
                boolean allValid = true;
                for (int i = 0; i < str.length(); ++i) {
                    if (!isAllowedChar(str.charAt(i))) {
                        allValid = false;
                        break;
                    }
                }
                if (allValid) {
                    super.insertString(offs, str, a);
                }
            }
        }
        private final static boolean isAllowedChar(char c) {
            return 'A' <= c && c <= 'Z'
                || '0' <= c && c <= '9';
        }
    }
}
