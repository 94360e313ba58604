/*
 * Swing page of an installer wizard that asks for a user name and a four-part license key, and
 * enables the wizard's Next button only when the license service accepts the pair. Entering the
 * page copies the values stored on the panel bean into the fields, and leaving copies them back.
 * Edits to the name reach validateFields as document events. Edits to the key reach it as a
 * "licenseKey" property change fired by the nested JLicenseKeyField. That field holds one filtered
 * text field per key part, moves focus between parts as they fill or on Backspace, and can split a
 * pasted whole key across its parts.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSLicenseService;
import com.bellano.util.BrowserLauncher;
import com.bellano.util.JavaVm;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Acts as its own listener for the name document, the info pane's hyperlinks and the key field's
 * property changes, so all of them lead back to validateFields and setNextButtonEnabled.
 */
public class GSLicenseKeyInputPanelSwingImpl extends GSDefaultSwingWizardPanelImpl implements DocumentListener, HyperlinkListener, PropertyChangeListener {

	/**
	 * A key is 4 parts of LICENSE_KEY_PART_LENGTH characters, so getLicenseKey and setLicenseKey
	 * work with 4 * 5 = 20 characters.
	 */
	private static final int LICENSE_KEY_PART_COUNT = 4;
	private static final int LICENSE_KEY_PART_LENGTH = 5;
	private JLabel m_jNameLabel;
	private JTextField m_jNameTextField;
	private JLabel m_jLicenseKeyLabel;
	private JLicenseKeyField m_jLicenseKeyField;
	private JEditorPane m_jLicenseKeyGeneratorInfo;

	/** Build event. */
	public void build(WizardBuilderSupport support) {
		// Each putClass call below resolves its class once through classForName and caches it in
		// the matching static field before passing its name to the builder.
		super.build(support);
		try {
			support.putClass(((defaultSwingWizardPanelImplClass == null) ? (defaultSwingWizardPanelImplClass = classForName("com.bellano.ishield.GSDefaultSwingWizardPanelImpl")) : defaultSwingWizardPanelImplClass).getName());
			support.putClass(((jLicenseKeyFieldClass == null) ? (jLicenseKeyFieldClass = classForName("com.bellano.ishield.GSLicenseKeyInputPanelSwingImpl$JLicenseKeyField")) : jLicenseKeyFieldClass).getName());
			// The "$1" suffix names the first anonymous class of this class, which is the Runnable
			// created in setNextButtonEnabled.
			support.putClass(((licenseKeyInputPanelSwingImplClass == null) ? (licenseKeyInputPanelSwingImplClass = classForName("com.bellano.ishield.GSLicenseKeyInputPanelSwingImpl")) : licenseKeyInputPanelSwingImplClass).getName() + "$1");
			support.putClass(((jLicenseKeyPartTextFieldClass == null) ? (jLicenseKeyPartTextFieldClass = classForName("com.bellano.ishield.GSLicenseKeyInputPanelSwingImpl$JLicenseKeyField$JLicenseKeyPartTextField")) : jLicenseKeyPartTextFieldClass).getName());
			support.putClass(((licenseKeyPartDocumentClass == null) ? (licenseKeyPartDocumentClass = classForName("com.bellano.ishield.GSLicenseKeyInputPanelSwingImpl$JLicenseKeyField$LicenseKeyPartDocument")) : licenseKeyPartDocumentClass).getName());
			support.putClass(((browserLauncherClass == null) ? (browserLauncherClass = classForName("com.bellano.util.BrowserLauncher")) : browserLauncherClass).getName());
			support.putClass(((javaVmClass == null) ? (javaVmClass = classForName("com.bellano.util.JavaVm")) : javaVmClass).getName());
			support.putPackage("info.clearthought.layout", true);

			support.putResourceBundles("GR_Strings");

			GSServiceManager.putClasses(support);
			try {
				// A failure to register the license service is only logged, so the build still
				// completes with the classes and bundle already added.
				GSServiceManager.getServiceManager().putService(GSLicenseService.NAME, support);
			}
			catch (GSServiceException gssex) {
				support.logEvent(this, "err", gssex);
			}
		}
		catch (IOException ioex) {
			// An IOException from any earlier step skips the remaining registrations and is only
			// logged.
			support.logEvent(this, "err", ioex);
		}
	}

	/** BeanController method. */
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		// Components are created once here, while entering refills them on every visit to the
		// page.
		initComponents();
	}

	/** WizardPanelListener method. */
	public void entering(WizardBeanEvent event) {
		revalidate();
		initFields();
		// The Next state is recomputed on entry, because the fields may already hold a stored name
		// and key that pass or fail validation.
		setNextButtonEnabled(validateFields());
	}

	/** WizardPanelListener method. */
	public void exiting(WizardBeanEvent event) {
		saveFields();
		// Next is re-enabled on exit so that the shared navigation button is not left disabled for
		// the panels that follow.
		setNextButtonEnabled(true);
	}

	/** DocumentListener method. */
	public void changedUpdate(DocumentEvent event) {
		setNextButtonEnabled(validateFields());
	}

	/** DocumentListener method. */
	public void insertUpdate(DocumentEvent event) {
		setNextButtonEnabled(validateFields());
	}

	/** DocumentListener method. */
	public void removeUpdate(DocumentEvent event) {
		setNextButtonEnabled(validateFields());
	}

	/** HyperlinkListener method. */
	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only clicks (ACTIVATED) open the browser; hover ENTERED and EXITED events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			BrowserLauncher.openURL(event.getURL().toString());
	}

	/** PropertyChangeListener method. */
	public void propertyChange(PropertyChangeEvent event) {
		// An incomplete key disables Next at once without asking the license service; a complete
		// key runs the full validation.
		if (m_jLicenseKeyField == event.getSource() && event.getPropertyName().equals(JLicenseKeyField.LICENSE_KEY_PROPERTY))
			if (m_jLicenseKeyField.isLicenseKeyComplete())
				setNextButtonEnabled(validateFields());
			else
				setNextButtonEnabled(false);
	}

	private void initComponents() {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel) getPanel();

		m_jNameLabel = new JLabel(LocalizedStringResolver.resolve("GR_Strings", panel.getNameLabel()));
		m_jNameTextField = new JTextField();
		m_jNameTextField.getDocument().addDocumentListener(this);

		m_jLicenseKeyLabel = new JLabel(LocalizedStringResolver.resolve("GR_Strings", panel.getLicenseKeyLabel()));
		m_jLicenseKeyField = new JLicenseKeyField();
		m_jLicenseKeyField.addPropertyChangeListener(this);

		// The info text is rendered as HTML, so its links produce the hyperlink events handled by
		// hyperlinkUpdate.
		m_jLicenseKeyGeneratorInfo = new JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", panel.getInfoLabel()));
		m_jLicenseKeyGeneratorInfo.setEditable(false);
		m_jLicenseKeyGeneratorInfo.setOpaque(false);
		m_jLicenseKeyGeneratorInfo.addHyperlinkListener(this);
		// Disabling drag and removing the highlighter are applied only when JavaVm reports the VM
		// as compatible with the given version; without a highlighter, selected text in the pane
		// is not visibly highlighted.
		if (JavaVm.isCompatible("1.4"))
			m_jLicenseKeyGeneratorInfo.setDragEnabled(false);
		if (JavaVm.isCompatible("1.5"))
			m_jLicenseKeyGeneratorInfo.setHighlighter(null);

		double border = 10;
		double padding = 6;
		double[] columns = { border, TableLayout.PREFERRED, TableLayout.FILL, border };
		// Components sit in column 1 and on the odd rows 1, 3, 5, 7 and 9, separated by padding
		// rows. The FILL row 10 takes up the spare height so the content stays at the top.
		double[] rows = { border, TableLayout.PREFERRED, padding, TableLayout.PREFERRED, padding * 3, TableLayout.PREFERRED, padding, TableLayout.PREFERRED, padding * 3, TableLayout.PREFERRED, TableLayout.FILL, border };

		getContentPane().setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		getContentPane().setLayout(new TableLayout(columns, rows));
		getContentPane().add(m_jNameLabel, "1, 1");
		getContentPane().add(m_jNameTextField, "1, 3");
		getContentPane().add(m_jLicenseKeyLabel, "1, 5");
		getContentPane().add(m_jLicenseKeyField, "1, 7");
		// The info pane spans columns 1 to 2, so it also uses the FILL column and can take the
		// full width.
		getContentPane().add(m_jLicenseKeyGeneratorInfo, "1, 9, 2, 9");

		revalidate();
	}

	private void initFields() {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel) getPanel();

		// Null stored values leave the fields as they are. setLicenseKey also ignores a stored key
		// that is not exactly 20 characters long.
		if (panel.getUserName() != null)
			m_jNameTextField.setText(panel.getUserName());

		if (panel.getLicenseKey() != null)
			m_jLicenseKeyField.setLicenseKey(panel.getLicenseKey());
	}

	private void saveFields() {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel) getPanel();

		panel.setUserName(m_jNameTextField.getText());
		// The stored key is always 20 characters, with space padding for parts that are not full.
		panel.setLicenseKey(m_jLicenseKeyField.getLicenseKey());
	}

	private boolean validateFields() {
		GSLicenseService licService = null;

		// The license service is consulted only when the name is non-empty and all four parts are
		// full. In every other case, including a failed service lookup, the result is false.
		if (m_jNameTextField.getText().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete()) {
			try {
				licService = (GSLicenseService) GSServiceManager.getServiceManager().getService(GSLicenseService.NAME, getPanel());
			}
			catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}

			if (licService != null){
				boolean goodLicenseType;

				// a trial key needs license type 2, any other key needs license type 1
				goodLicenseType = (licService.isTrial(m_jLicenseKeyField.getLicenseKey()) && 
								   ((GSLicenseKeyInputPanel) getPanel()).getLicenseType()  == 2) ||
								  (!licService.isTrial(m_jLicenseKeyField.getLicenseKey()) && 
								   ((GSLicenseKeyInputPanel) getPanel()).getLicenseType()  == 1);				
				
				// Both conditions must hold: the service accepts the key for this name and
				// language code, and the trial status of the key matches the panel's license type.
				return licService.isValidLicenseKey(m_jLicenseKeyField.getLicenseKey(), m_jNameTextField.getText(), ((GSLicenseKeyInputPanel) getPanel()).getLanguageCode()) && goodLicenseType;
			}
		}

		return false;
	}

	private void setNextButtonEnabled(final boolean enable) {
		// Does nothing under a non-Swing wizard UI or when there is no Next button.
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			final SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			if (wizardUI.getNavigationController().next() != null) {
				// The Next button is fetched again inside run, and it is changed and repainted
				// only when its state actually differs. Calls made on the event thread apply at
				// once; calls from other threads are queued with invokeLater.
				Runnable enableTask = new Runnable() {
					public void run() {
						Component c = wizardUI.getNavigationController().next();
						if (c.isEnabled() != enable) {
							c.setEnabled(enable);
							c.repaint();
						}
					}
				};
				if (SwingUtilities.isEventDispatchThread())
					enableTask.run();
				else
					SwingUtilities.invokeLater(enableTask);
			}
		}
	}

	/**
	 * Lazily filled caches for the class lookups in build.
	 */
	static Class defaultSwingWizardPanelImplClass;
	static Class jLicenseKeyFieldClass;
	static Class licenseKeyInputPanelSwingImplClass;
	static Class jLicenseKeyPartTextFieldClass;
	static Class licenseKeyPartDocumentClass;
	static Class browserLauncherClass;
	static Class javaVmClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup
	 * expressions in build need no catch of their own.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Composite key editor made of four part fields joined by "-" labels. It re-publishes every
	 * edit in any part as a "licenseKey" property change carrying the padded whole key.
	 */
	private static class JLicenseKeyField extends JPanel implements CaretListener, DocumentListener, FocusListener, KeyListener {

		public static final String LICENSE_KEY_PROPERTY = "licenseKey";
		private JTextField[] m_jLicenseKeyParts;
		private JLabel[] m_jSeparators;
		/**
		 * Set when Backspace jumps to the previous part and cleared by the next focusGained. While
		 * it is set, the auto-advance checks do not move focus forward, and the receiving part
		 * gets its caret at the end instead of a full selection.
		 */
		private boolean m_backstep;

		private JLicenseKeyField() {
			initComponents();
		}

		public boolean isLicenseKeyComplete() {
			boolean complete = true;

			for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
				// Part documents cap each part at 5 characters, so a length below 5 is the only
				// way a part can be incomplete.
				if (m_jLicenseKeyParts[i].getText().length() < LICENSE_KEY_PART_LENGTH) {
					complete = false;
					break;
				}
			}

			return complete;
		}

		public String getLicenseKey() {
			// Missing characters are padded with spaces so the result is always 20 characters. For
			// example, parts "ABCDE", "FG", "" and "" give "ABCDEFG" followed by 13 spaces.
			StringBuffer sb = new StringBuffer(LICENSE_KEY_PART_COUNT * LICENSE_KEY_PART_LENGTH);

			for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
				String licenseKeyPart = m_jLicenseKeyParts[i].getText();

				sb.append(licenseKeyPart);
				// fill with white spaces, if needed
				if (licenseKeyPart.length() < LICENSE_KEY_PART_LENGTH) {
					for (int j = licenseKeyPart.length(); j < LICENSE_KEY_PART_LENGTH; j++)
						sb.append(' ');
				}
			}

			return sb.toString();
		}

		public void setLicenseKey(String licenseKey) {
			// Slices the key into 5-character pieces and trims the padding that getLicenseKey
			// added. The text still passes through each part's document filter.
			if (licenseKey != null && licenseKey.length() == LICENSE_KEY_PART_COUNT * LICENSE_KEY_PART_LENGTH) {
				for (int i = 0; i < m_jLicenseKeyParts.length; i++)
					m_jLicenseKeyParts[i].setText(licenseKey.substring(i * LICENSE_KEY_PART_LENGTH, (i + 1) * LICENSE_KEY_PART_LENGTH).trim());
			}
		}

		/** CaretListener method. */
		public void caretUpdate(CaretEvent event) {
			if (event.getSource() instanceof JTextField) {
				int index = indexOfLicenseKeyPart(event.getSource());

				// Auto-advance happens only for a non-last part that is full, with the caret at
				// its end, no selection and no backstep in progress.
				if (0 <= index && index < m_jLicenseKeyParts.length - 1 && m_jLicenseKeyParts[index].getText().length() == LICENSE_KEY_PART_LENGTH && m_jLicenseKeyParts[index].getCaretPosition() == LICENSE_KEY_PART_LENGTH && m_jLicenseKeyParts[index].getSelectedText() == null && !m_backstep) {
					m_jLicenseKeyParts[index].transferFocus();
				}
			}
		}

		/** DocumentListener method. */
		public void changedUpdate(DocumentEvent event) {
			// The old value is null, so the change is fired even when the key text is unchanged.
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		/** DocumentListener method. */
		public void insertUpdate(DocumentEvent event) {
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		/** DocumentListener method. */
		public void removeUpdate(DocumentEvent event) {
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		/** FocusListener method. */
		public void focusGained(FocusEvent event) {
			JTextField jLicenseKeyPart = (JTextField) event.getSource();

			if (jLicenseKeyPart != null) {
				// After a backstep, the caret goes to the end so further Backspaces keep deleting.
				// Otherwise the part is fully selected so that typing replaces it.
				if (m_backstep)
					jLicenseKeyPart.setCaretPosition(jLicenseKeyPart.getText().length());
				else
					jLicenseKeyPart.selectAll();
				m_backstep = false;
			}
		}

		/** FocusListener method. */
		public void focusLost(FocusEvent event) {
			// nothing to do...
		}

		/** KeyListener method. */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				if (event.getSource() instanceof JTextField) {
					int index = indexOfLicenseKeyPart(event.getSource());

					// Backspace at the very start of any part after the first moves focus to the
					// previous part and marks the jump as a backstep.
					if (index > 0 && m_jLicenseKeyParts[index].getCaretPosition() == 0) {
						m_backstep = true;
						m_jLicenseKeyParts[index - 1].grabFocus();
					}
				}
			}
			else if (event.getSource() instanceof JTextField && (Character.isLetterOrDigit(event.getKeyChar()) || event.getKeyCode() == KeyEvent.VK_RIGHT)) {
				int index = indexOfLicenseKeyPart(event.getSource());

				// Covers a letter, a digit or Right arrow pressed in a part that is already full,
				// with the caret at its end. The document rejects the extra character, so no caret
				// event follows to trigger caretUpdate.
				if (index < m_jLicenseKeyParts.length - 1 && m_jLicenseKeyParts[index].getText().length() == LICENSE_KEY_PART_LENGTH && m_jLicenseKeyParts[index].getCaretPosition() == LICENSE_KEY_PART_LENGTH && m_jLicenseKeyParts[index].getSelectedText() == null && !m_backstep) {
					m_jLicenseKeyParts[index].transferFocus();
				}
			}
		}

		/** KeyListener method. */
		public void keyReleased(KeyEvent event) {
			// nothing to do...
		}

		/** KeyListener method. */
		public void keyTyped(KeyEvent event) {
			// nothing to do...
		}

		private void initComponents() {
			m_jLicenseKeyParts = new JTextField[LICENSE_KEY_PART_COUNT];
			for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
				// Each part receives this field as its parent, so its paste override can call back
				// into paste.
				m_jLicenseKeyParts[i] = new JLicenseKeyPartTextField(this, LICENSE_KEY_PART_LENGTH);
				m_jLicenseKeyParts[i].setDocument(new LicenseKeyPartDocument());
				// Every part shares this object as its document, caret, focus and key listener;
				// indexOfLicenseKeyPart tells the parts apart.
				m_jLicenseKeyParts[i].getDocument().addDocumentListener(this);
				m_jLicenseKeyParts[i].addCaretListener(this);
				m_jLicenseKeyParts[i].addFocusListener(this);
				m_jLicenseKeyParts[i].addKeyListener(this);
			}

			m_jSeparators = new JLabel[LICENSE_KEY_PART_COUNT - 1];
			for (int i = 0; i < m_jSeparators.length; i++)
				m_jSeparators[i] = new JLabel("-");

			{
				double border = 0;
				double padding = 6;
				// With 4 parts there are 15 columns: parts at 1, 5, 9 and 13, separators at 3, 7
				// and 11, and 6-pixel padding in the even columns between them. The final column
				// keeps the array's default of 0.
				double[] columns = new double[4 * m_jLicenseKeyParts.length - 1];
				double[] rows = { border, TableLayout.PREFERRED, border };

				columns[0] = border;
				for (int i = 1; i < columns.length - 1; i++)
					columns[i] = (i % 2 == 1) ? TableLayout.PREFERRED : padding;

				setLayout(new TableLayout(columns, rows));

				if (m_jLicenseKeyParts.length > 0) {
					add(m_jLicenseKeyParts[0], "1, 1");
					for (int i = 0; i < m_jLicenseKeyParts.length - 1; i++) {
						add(m_jSeparators[i], Integer.toString(3 + i * 4) + ", 1");
						add(m_jLicenseKeyParts[i + 1], Integer.toString(5 + i * 4) + ", 1");
					}
				}
			}
		}

		private int indexOfLicenseKeyPart(Object licenseKeyPart) {
			// Matches by identity and returns -1 for a component that is not one of the parts.
			for (int i = 0; i < m_jLicenseKeyParts.length; i++)
				if (m_jLicenseKeyParts[i] == licenseKeyPart)
					return i;

			return -1;
		}

		/**
		 * Splits a whole key pasted into the first part and returns true when it has filled all
		 * parts. Pastes into any other part return false, so the caller falls back to a normal
		 * paste.
		 */
		private boolean paste(JTextField source, String text) {
			int index = indexOfLicenseKeyPart(source);

			if (index == 0) {
				String[] parts = null;

				if (text.indexOf('-') != -1) {
					int separators = 0;
					int length = text.length();

					for (int i = 0; i < length; i++) {
						if (text.charAt(i) == '-')
							separators++;
					}

					// Only text with exactly three dashes is split. For example,
					// "ABCDE-FGHIJ-KLMNO-PQRST" yields four pieces, while a trailing dash drops
					// the empty last piece and fails the count check.
					if (separators == LICENSE_KEY_PART_COUNT - 1) {
						ArrayList partList = new ArrayList();
						for (int i; (i = text.indexOf('-')) != -1; text = text.substring(i + 1))
							partList.add(text.substring(0, i));
						if (text.length() > 0)
							partList.add(text);

						parts = (String[]) partList.toArray(new String[partList.size()]);
					}
				}
				else {
					// Text without dashes is cut into 5-character chunks. A 20-character string
					// gives four chunks, while a 25-character string gives five and is rejected
					// below.
					if (text.length() > 0 && text.length() % LICENSE_KEY_PART_LENGTH == 0) {
						parts = new String[text.length() / LICENSE_KEY_PART_LENGTH];
						for (int i = 0; i < parts.length - 1; i++)
							parts[i] = text.substring(i * LICENSE_KEY_PART_LENGTH, (i + 1) * LICENSE_KEY_PART_LENGTH);
						parts[parts.length - 1] = text.substring((parts.length - 1) * LICENSE_KEY_PART_LENGTH);
					}
				}

				if (parts != null && parts.length == LICENSE_KEY_PART_COUNT) {
					boolean validParts = true;

					for (int i = 0; i < parts.length; i++) {
						if (parts[i].length() != LICENSE_KEY_PART_LENGTH) {
							validParts = false;
							break;
						}
					}

					if (validParts) {
						// setText sends each piece through the part document, so lowercase letters
						// are uppercased here as well.
						for (int i = 0; i < m_jLicenseKeyParts.length; i++)
							m_jLicenseKeyParts[i].setText(parts[i]);
						return true;
					}
					return false;
				}
			}

			return false;
		}

		private static class JLicenseKeyPartTextField extends JTextField {

			private JLicenseKeyField m_parent;

			public JLicenseKeyPartTextField(JLicenseKeyField parent, int columns) {
				super(columns);
				if (parent == null)
					throw new IllegalArgumentException("Invalid license key field.");
				m_parent = parent;
			}

			/**
			 * Non-string or empty clipboard contents paste nothing. When the parent cannot split
			 * the text, the ordinary paste applies, and the document filter rejects anything
			 * longer than one part.
			 */
			public void paste() {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable content = clipboard.getContents(this);

				if (content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						if (!m_parent.paste(this, (String) content.getTransferData(DataFlavor.stringFlavor)))
							super.paste();
					}
					catch (UnsupportedFlavorException ufex) {
						// this won't happen because we tested it before
					}
					catch (IOException ioex) {
						// don't paste on I/O errors...
					}
				}
			}
		}

		private static class LicenseKeyPartDocument extends PlainDocument {

			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				// An insertion that would push the part past 5 characters is dropped whole rather
				// than truncated.
				if (text == null || getLength() + text.length() > LICENSE_KEY_PART_LENGTH)
					return;

				// Locale.ENGLISH keeps the case mapping independent of the user's default locale,
				// so 'i' always becomes 'I'.
				text = text.toUpperCase(Locale.ENGLISH);

				boolean valid = true;
				// A single disallowed character rejects the entire inserted string, so a paste is
				// never partially accepted.
				for (int i = 0; i < text.length(); i++)
					if (!isValidLicenseKeyChar(text.charAt(i))) {
						valid = false;
						break;
					}

				if (valid)
					super.insertString(offset, text, attributes);
			}

			private static final boolean isValidLicenseKeyChar(char ch) {
				// we only allow A~Z and 0~9 in the license key
				return ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9');
			}
		}
	}
}
