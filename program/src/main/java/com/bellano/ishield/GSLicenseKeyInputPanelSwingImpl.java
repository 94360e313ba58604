/*
 * Collects a user name and a four-part license key in an installer wizard panel, checks them
 * through the license service, and shows the result through the Next button, two status icons and
 * an info label. initialize must run before entering because it creates every component the other
 * methods use. entering loads the values saved on the panel bean and validates them. Each edit in
 * the name field or the key field validates again, and exiting writes the values back. The nested
 * JLicenseKeyField moves focus between the four parts, accepts a whole pasted key, and reports
 * every edit as a property change that this panel listens to.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSLicenseService;
import com.bellano.swing.JMultiLineLabel;
import com.bellano.util.BrowserLauncher;
import com.bellano.util.JavaVm;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Reacts to three sources: document edits in the name field, link clicks in the HTML labels, and
 * licenseKey property changes from the key field. All of them lead to validateFields and to the
 * shared button and icon updates.
 */
public class GSLicenseKeyInputPanelSwingImpl extends GSDefaultSwingWizardPanelImpl
		implements DocumentListener, HyperlinkListener, PropertyChangeListener {

	@Override
	public void build(WizardBuilderSupport support) {
		super.build(support);
		
		// The win32RegistryService is registered as required alongside the classes below.
		support.putRequiredService("win32RegistryService");
		
		try {
			support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
			support.putClass(JLicenseKeyField.class.getName());
			// "$1" names the anonymous Runnable created in setNextButtonEnabled, which is the only
			// anonymous class in the outer class.
			support.putClass(GSLicenseKeyInputPanelSwingImpl.class.getName() + "$1");
			support.putClass(JLicenseKeyField.JLicenseKeyPartTextField.class.getName());
			support.putClass(JLicenseKeyField.LicenseKeyPartDocument.class.getName());
			support.putClass(BrowserLauncher.class.getName());
			support.putClass(JavaVm.class.getName());
			
			support.putPackage("info.clearthought.layout", true);
			
			support.putResourceBundles("GR_Strings");
			
            GSServiceManager.putClasses(support);
            // The inner try keeps a failed service registration to a logged error, so it never
            // reaches the IOException handler below.
            try {
                GSServiceManager.getServiceManager().putService(GSLicenseService.NAME, support);
            }
            catch (GSServiceException gssex) {
                support.logEvent(this, "err", gssex);
            }
		}
		catch (IOException ioex) {
			support.logEvent(this, "err", ioex);
		}
	}

	@Override
	public void initialize(WizardBeanEvent event) {
        // Builds the components once per panel; entering and the listeners depend on the fields
        // being non-null.
        super.initialize(event);
        initComponents();
    }

    /**
     * fromEntering is passed as true so the icons update even before panel.isEntered() holds. The
     * not-valid icon appears only when the name is non-blank, all four parts are full and
     * validation still failed, so empty or partial input shows neither icon. For example, with
     * name "Ann" and four full parts that the service rejects, Next is disabled and only the
     * not-valid icon shows.
     */
    public void entering(WizardBeanEvent event) {
    	revalidate();
        initFields();
        boolean valid = validateFields();
        setNextButtonEnabled(valid);
        setValidImageVisible(valid, true);
        setNotValidImageVisible(!valid && m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete(), true);
		revalidate();
		repaint();
		GSLogAll gsLogAll = null;
		// Logging is optional; it happens only when a "gslogall" bean exists in the wizard tree.
		com.installshield.wizard.WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		if (wizardBean!=null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll!=null) {
			gsLogAll.log("GSLicenseKeyInputPanelSwingImpl entering (id:" + getPanel().getBeanId() +")");
		}
	}

	@Override
	public void exiting(WizardBeanEvent event) {
        // Saves before leaving, so going back to this panel restores what was typed.
        saveFields();
        // Next is re-enabled here, so a disabled state set by validation does not carry over to
        // other panels.
        setNextButtonEnabled(true);
        setValidImageVisible(false, false);
        setNotValidImageVisible(false, false);
    }

	/**
	 * The three document handlers for the name field share one body and should be kept in step.
	 * fromEntering is false, so the icons change only once the panel reports isEntered().
	 */
	@Override
	public void changedUpdate(DocumentEvent event) {
		boolean valid = validateFields();
        setNextButtonEnabled(valid);
        setValidImageVisible(valid, false);
        setNotValidImageVisible(!valid && m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete(), false);
    }

	@Override
    public void insertUpdate(DocumentEvent event) {
		boolean valid = validateFields();
        setNextButtonEnabled(valid);
        setValidImageVisible(valid, false);
        setNotValidImageVisible(!valid && m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete(), false);
    }

	@Override
    public void removeUpdate(DocumentEvent event) {
		boolean valid = validateFields();
        setNextButtonEnabled(valid);
        setValidImageVisible(valid, false);
        setNotValidImageVisible(!valid && m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete(), false);
    }

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only a click counts; hover events (ENTERED and EXITED) are ignored. This listener is
		// attached to the name label and the renew label.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			BrowserLauncher.openURL(event.getURL().toString(), getPanel().getServices());
		}
	}

	@Override
    public void propertyChange(PropertyChangeEvent event) {
		// Only licenseKey changes from this panel's own key field are handled. Name edits arrive
		// through the document handlers instead.
		if (m_jLicenseKeyField == event.getSource() && event.getPropertyName().equals(JLicenseKeyField.LICENSE_KEY_PROPERTY)) {
	        if (m_jLicenseKeyField.isLicenseKeyComplete()) {
		        boolean valid = validateFields();
	            setNextButtonEnabled(valid);
	            setValidImageVisible(valid, false);
	            setNotValidImageVisible(!valid && m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete(), false);
	        } else {
	        	GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
	        	m_jLicenseKeyGeneratorInfo.setText("");
	    		revalidate();
	    		repaint();
	            setNextButtonEnabled(false);
	            setValidImageVisible(false, false);
	            setNotValidImageVisible(false, false);
	        }
		}
    }

	private void initComponents() {
        GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
        
        // Label texts are keys on the panel bean, resolved against the GR_Strings bundle and shown
        // as HTML so they can carry links.
        this.m_jNameLabel = new javax.swing.JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", panel.getNameLabel()));
        this.m_jNameLabel.setEditable(false);
        this.m_jNameLabel.setOpaque(false);
        this.m_jNameLabel.addHyperlinkListener(this);

        this.m_jNameTextField = new javax.swing.JTextField();
        this.m_jNameTextField.getDocument().addDocumentListener(this);
        
        this.m_jNameNoteLabel = new javax.swing.JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", panel.getNameNoteLabel()));
        this.m_jNameNoteLabel.setEditable(false);
        this.m_jNameNoteLabel.setOpaque(false);

        this.m_jLicenseKeyLabel = new JMultiLineLabel(LocalizedStringResolver.resolve("GR_Strings", panel.getLicenseKeyLabel()));
        
        this.m_jLicenseKeyField = new JLicenseKeyField();
        this.m_jLicenseKeyField.addPropertyChangeListener(this);
        
        this.m_jLicenseKeyNoteLabel = new javax.swing.JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", panel.getLicenseKeyNoteLabel()));
        this.m_jLicenseKeyNoteLabel.setEditable(false);
        this.m_jLicenseKeyNoteLabel.setOpaque(false);

        this.m_jLicenseKeyGeneratorInfo = new JMultiLineLabel("");
        this.m_jLicenseKeyGeneratorInfo.setAlignmentY(0.5f);

		this.m_jLicenseKeyRenewLabel = new javax.swing.JEditorPane("text/html", LocalizedStringResolver.resolve("GR_Strings", panel.getLicenseKeyRenewLabel()));
        this.m_jLicenseKeyRenewLabel.setEditable(false);
        this.m_jLicenseKeyRenewLabel.setOpaque(false);
        this.m_jLicenseKeyRenewLabel.addHyperlinkListener(this);
        
        Image image = null;
        // A missing icon URL gives a JLabel with a null icon, which keeps the layout cell but
        // shows nothing.
        URL u = panel.getIconURL("validlicensekey");
        if (u != null) {
        	image = Toolkit.getDefaultToolkit().createImage(u);
        }
        m_jImageLabelValid = new javax.swing.JLabel(image != null ? new javax.swing.ImageIcon(image) : null);
        m_jImageLabelValid.setAlignmentX(0);
        
        image = null;
        u = panel.getIconURL("notvalidlicensekey");
        if (u != null) {
        	image = Toolkit.getDefaultToolkit().createImage(u);
        }
        m_jImageLabelNotValid = new javax.swing.JLabel(image != null ? new javax.swing.ImageIcon(image) : null);
        m_jImageLabelNotValid.setAlignmentX(0);

        // A compact panel shrinks the gap to 2, and a compact panel on Mac OS X also shrinks the
        // border to 6. In that case rows 12 and 14 are gap*2 = 4 px instead of gap*6 = 12 px.
        int border = 10;
        int gap = 3;
        if (panel.getCompactPanel() && OS.isMacOSX()) {
        	border = 6;
        }
        if (panel.getCompactPanel()) {
        	gap = 2;
        }

        // Column 1 (32 px) holds the status icons, column 3 (232 px) ends the input fields, and
        // column 4 fills the rest. Inputs spanning columns 1 to 3 are therefore 32+8+232 = 272 px
        // wide.
        double[] columns = {border, 32, 8, 232, TableLayout.FILL, border};
        // The components sit on odd rows 1 through 15. On a compact panel row 5 (the name note) is
        // fixed at gap*6 and row 6 is collapsed to 0.
        double[] rows = {border, TableLayout.PREFERRED, gap, TableLayout.PREFERRED, 1, (panel.getCompactPanel() ? gap*6 : TableLayout.PREFERRED), (panel.getCompactPanel() ? 0 : gap*3), TableLayout.PREFERRED, gap, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, (panel.getCompactPanel() && OS.isMacOSX() ? gap*2 : gap*6), TableLayout.PREFERRED, (panel.getCompactPanel() && OS.isMacOSX() ? gap*2 : gap*6), TableLayout.PREFERRED, TableLayout.FILL, border};
        
        this.getContentPane().setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
        this.getContentPane().setLayout(new info.clearthought.layout.TableLayout(columns, rows));
        this.getContentPane().add(this.m_jNameLabel, "1, 1, 4, 1");
        this.getContentPane().add(this.m_jNameTextField, "1, 3, 3, 3");
        this.getContentPane().add(this.m_jNameNoteLabel, "1, 5, 4, 5");
        this.getContentPane().add(this.m_jLicenseKeyLabel, "1, 7, 4, 7");
        this.getContentPane().add(this.m_jLicenseKeyField, "1, 9, 3, 9");
        this.getContentPane().add(this.m_jLicenseKeyNoteLabel, "1, 11, 4, 11");
        // The message shares row 13 with the icons, starting in column 3 beside them, and is
        // centred vertically (F, C).
        this.getContentPane().add(this.m_jLicenseKeyGeneratorInfo, "3, 13, 4, 13, F, C");
        // Both icons occupy the same cell. The update paths pass complementary conditions, so at
        // most one is visible after an update.
        this.getContentPane().add(this.m_jImageLabelValid, "1, 13");
        this.getContentPane().add(this.m_jImageLabelNotValid, "1, 13");
        this.getContentPane().add(this.m_jLicenseKeyRenewLabel, "1, 15, 4, 15");
        
        revalidate();
    }
	
	private void initFields() {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
		
		// Saved values replace the field contents only when present. setText fires the document
		// and property listeners, so validation also runs here.
		if (panel.getUserName() != null)
			m_jNameTextField.setText(panel.getUserName());

		if (panel.getLicenseKey() != null)
			m_jLicenseKeyField.setLicenseKey(panel.getLicenseKey());
	}
	
	private void saveFields() {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
		
		// The name is stored trimmed. The key is stored in its 20-character padded form, which is
		// the length setLicenseKey requires when it is read back.
		panel.setUserName(m_jNameTextField.getText().trim());
		panel.setLicenseKey(m_jLicenseKeyField.getLicenseKey());
	}
	
	/**
	 * Returns true only when the name is non-blank, the key is complete, the service is found, the
	 * service accepts the key for that name and country, the key type is allowed, and the key has
	 * not expired. Each call first clears the message and hides the renew link, so only the latest
	 * outcome is shown. On the non-type-3 path a valid key also changes the license type on the
	 * panel bean.
	 */
	private boolean validateFields() {
		GSLogAll gsLogAll = null;
		com.installshield.wizard.WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		if (wizardBean!=null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll!=null) {
			gsLogAll.log("GSLicenseKeyInputPanelSwingImpl (id:" + getPanel().getBeanId() +"): validateFields");
		}
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();

		m_jLicenseKeyGeneratorInfo.setText("");
		m_jLicenseKeyRenewLabel.setVisible(false);
		
		if (m_jNameTextField.getText().trim().length() > 0 && m_jLicenseKeyField.isLicenseKeyComplete()) {
			GSLicenseService licService = null;
			try {
				// If the service lookup fails, the error is logged, licService stays null and the
				// method falls through to return false.
				licService = (GSLicenseService)GSServiceManager.getServiceManager().getService(GSLicenseService.NAME, getPanel());
	        }
	        catch (GSServiceException gssex) {
	        	logEvent(this, "err", gssex);
	        }
	        if (licService != null) {

				if (((GSLicenseKeyInputPanel)getPanel()).getLicenseType() == 3) {
					//license type 3: only CAFE keys are accepted
					
					boolean goodLicenseType = licService.isCAFE(m_jLicenseKeyField.getLicenseKey());
					// Passes country code 0 when any serial country is accepted, otherwise the
					// panel's language code. Both the service check and the type check must hold.
					boolean ret = licService.isValidLicenseKey(m_jLicenseKeyField.getLicenseKey(), m_jNameTextField.getText().trim(), ((GSLicenseKeyInputPanel)getPanel()).isAcceptAnySerialCountry() ? 0 : ((GSLicenseKeyInputPanel)getPanel()).getLanguageCode()) && goodLicenseType;
					if (ret) { 
						String key = m_jLicenseKeyField.getLicenseKey();
						// An expired key that is otherwise valid is rejected with the expired
						// message and the renew link, instead of the invalid-values message.
						if (licService.hasExpired(key)) {
							ret = false;
							m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getExpiredSerialInfoLabel()));
							m_jLicenseKeyRenewLabel.setVisible(true);
						}
					} else {
						m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getInvalidValuesInfoLabel()));
					}
					
					return ret;
	
				} else {
					//original serial only accept trial or educational
					
					boolean goodLicenseType = licService.isTrial(m_jLicenseKeyField.getLicenseKey()) || licService.isEDU(m_jLicenseKeyField.getLicenseKey());
		            // For an add-on, educational keys are rejected and only trial keys pass.
		            if (((GSLicenseKeyInputPanel)getPanel()).isAddOn()) {
		            	goodLicenseType =licService.isTrial(m_jLicenseKeyField.getLicenseKey());
		            }
				
					boolean valid = licService.isValidLicenseKey(m_jLicenseKeyField.getLicenseKey(), m_jNameTextField.getText().trim(), ((GSLicenseKeyInputPanel)getPanel()).isAcceptAnySerialCountry() ? 0 : ((GSLicenseKeyInputPanel)getPanel()).getLanguageCode()) && goodLicenseType;
					if (valid) {
						String key = m_jLicenseKeyField.getLicenseKey();
						if (licService.hasExpired(key)) {
							valid = false;
							m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getExpiredSerialInfoLabel()));
							m_jLicenseKeyRenewLabel.setVisible(true);
						}
					} else {
						m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getInvalidValuesInfoLabel()));
					}
					// Trial is tested first, so a key that is both trial and educational records
					// type 2. Because type 3 selects the other branch, recording 1 or 2 keeps
					// later calls on this branch.
					if (valid) {
						if (licService.isTrial(m_jLicenseKeyField.getLicenseKey())) {
							m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getSelectedTrialInfoLabel()));
							((GSLicenseKeyInputPanel)getPanel()).setLicenseType(2);
						} else if (licService.isEDU(m_jLicenseKeyField.getLicenseKey())) {
							m_jLicenseKeyGeneratorInfo.setText(LocalizedStringResolver.resolve("GR_Strings", panel.getSelectedEducationalInfoLabel()));
							((GSLicenseKeyInputPanel)getPanel()).setLicenseType(1);
						}
					}
					// A repaint is needed because the message text and the renew link visibility
					// may have changed above.
					revalidate();
					repaint();
					return valid;
				}
	        }
		}
		// Reached when the name is blank, the key is incomplete, or no license service could be
		// obtained.
		revalidate();
		repaint();
        return false;
    }

    private void setNextButtonEnabled(final boolean enable) {
        // Does nothing unless the UI is Swing based and a Next component exists.
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
            final SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            if (wizardUI.getNavigationController().next() != null) {
                Runnable enableTask = new Runnable() {
                    public void run() {
                        Component c = wizardUI.getNavigationController().next();
                        // Comparing the states first avoids a needless repaint when nothing
                        // changes.
                        if (c.isEnabled() != enable) {
                            c.setEnabled(enable);
                            c.repaint();
                        }
                    }
                };
                // Swing components must be changed on the event dispatch thread, so the task runs
                // inline there and is queued with invokeLater otherwise.
                if (SwingUtilities.isEventDispatchThread())
                    enableTask.run();
                else
                    SwingUtilities.invokeLater(enableTask);
            }
        }
    }
    
    private void setValidImageVisible(boolean visible, boolean fromEntering) {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
    	// Document events that arrive while the panel is not entered leave the icon untouched,
    	// unless the call comes from entering.
    	if (panel.isEntered() || fromEntering) {
			m_jImageLabelValid.setVisible(visible);
		}
	}

    private void setNotValidImageVisible(boolean visible, boolean fromEntering) {
		GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)getPanel();
    	if (panel.isEntered() || fromEntering) {
			m_jImageLabelNotValid.setVisible(visible);
		}
	}
    
    private javax.swing.JEditorPane m_jNameLabel;
    private javax.swing.JTextField m_jNameTextField;
    private javax.swing.JEditorPane m_jNameNoteLabel;
    private com.bellano.swing.JMultiLineLabel m_jLicenseKeyLabel;
    private JLicenseKeyField m_jLicenseKeyField;
    private javax.swing.JEditorPane m_jLicenseKeyNoteLabel;
    /**
     * The status message: the invalid, expired, trial or educational text set by validateFields,
     * or empty.
     */
    private com.bellano.swing.JMultiLineLabel m_jLicenseKeyGeneratorInfo;
    /**
     * The renew link, hidden on every validation and shown only for an expired key.
     */
    private javax.swing.JEditorPane m_jLicenseKeyRenewLabel;
    private javax.swing.JLabel m_jImageLabelValid;
    private javax.swing.JLabel m_jImageLabelNotValid;
    
    /**
     * Four parts of five characters make the 20-character key that getLicenseKey builds and
     * setLicenseKey requires.
     */
    private static final int LICENSE_KEY_PART_COUNT = 4;
    private static final int LICENSE_KEY_PART_LENGTH = 5;

    /**
     * Four part fields with three dash labels between them. The field listens to its own parts and
     * republishes every part edit as one LICENSE_KEY_PROPERTY change. Because the old value is
     * passed as null, the change event is fired on every edit.
     */
    private static class JLicenseKeyField extends javax.swing.JPanel implements javax.swing.event.CaretListener,
    		javax.swing.event.DocumentListener, java.awt.event.FocusListener, java.awt.event.KeyListener {

    	public static final String LICENSE_KEY_PROPERTY = "licenseKey";

    	private JLicenseKeyField() {
    		super();

    		initComponents();
    	}

    	/**
    	 * Since LicenseKeyPartDocument caps each part at five characters, complete means every
    	 * part holds exactly five. Parts of 5, 5, 4 and 5 characters give false.
    	 */
    	public boolean isLicenseKeyComplete() {
    		boolean complete = true;

    		for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
    			if (m_jLicenseKeyParts[i].getText().length() < LICENSE_KEY_PART_LENGTH) {
    				complete = false;
    				break;
    			}
    		}

    		return complete;
    	}

    	/**
    	 * Short parts are padded with spaces, so each part keeps five positions. With parts
    	 * "ABCDE", "AB", "12345" and "67890", the result is "ABCDEAB   1234567890", 20 characters.
    	 */
    	public String getLicenseKey() {
    		StringBuffer sb = new StringBuffer(LICENSE_KEY_PART_COUNT * LICENSE_KEY_PART_LENGTH);

    		for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
    			String licenseKeyPart = m_jLicenseKeyParts[i].getText();

    			sb.append(licenseKeyPart);
        		if (licenseKeyPart.length() < LICENSE_KEY_PART_LENGTH) {
        			for (int j = licenseKeyPart.length(); j < LICENSE_KEY_PART_LENGTH; j++) {
        				sb.append(' ');
        			}
        		}
    		}

    		return sb.toString();
    	}

    	public void setLicenseKey(String licenseKey) {
			// Null input and any length other than 20 are ignored, leaving the fields as they
			// were. Each five-character slice is trimmed to drop padding, then passes through the
			// part document. A slice holding any other character, such as an inner space, leaves
			// that part empty.
			if (licenseKey != null && licenseKey.length() == LICENSE_KEY_PART_COUNT * LICENSE_KEY_PART_LENGTH) {
				for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
					m_jLicenseKeyParts[i].setText(licenseKey.substring(i * LICENSE_KEY_PART_LENGTH, (i + 1) * LICENSE_KEY_PART_LENGTH).trim());
				}
			}
    	}

		@Override
		public void caretUpdate(javax.swing.event.CaretEvent event) {
			if (event.getSource() instanceof JTextField) {
				int index = indexOfLicenseKeyPart(event.getSource());
				// Auto-advance happens only from a full part with the caret at its end and no
				// selection, never from the last part, and not during a backspace jump.
				if (0 <= index && index < m_jLicenseKeyParts.length - 1 &&
						m_jLicenseKeyParts[index].getText().length() == LICENSE_KEY_PART_LENGTH &&
						m_jLicenseKeyParts[index].getCaretPosition() == LICENSE_KEY_PART_LENGTH &&
						m_jLicenseKeyParts[index].getSelectedText() == null &&
						!m_backstep) {
					m_jLicenseKeyParts[index].transferFocus();
				}
			}
		}

		@Override
		public void changedUpdate(javax.swing.event.DocumentEvent event) {
			// Every part edit publishes the whole current key.
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		@Override
		public void insertUpdate(javax.swing.event.DocumentEvent event) {
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		@Override
		public void removeUpdate(javax.swing.event.DocumentEvent event) {
			firePropertyChange(LICENSE_KEY_PROPERTY, null, getLicenseKey());
		}

		@Override
		public void focusGained(java.awt.event.FocusEvent event) {
			JTextField jLicenseKeyPart = (JTextField)event.getSource();

			if (jLicenseKeyPart != null) {
				// After a backspace jump the caret goes to the end so deleting can continue into
				// the previous part. Otherwise the whole text is selected so typing replaces it.
				if (m_backstep) {
					jLicenseKeyPart.setCaretPosition(jLicenseKeyPart.getText().length());
				} else {
					jLicenseKeyPart.selectAll();
				}
				// The flag is cleared once focus has landed, so it only suppresses auto-advance
				// for a single jump.
				m_backstep = false;
			}
		}

		@Override
		public void focusLost(java.awt.event.FocusEvent event) {}

		@Override
		public void keyPressed(java.awt.event.KeyEvent event) {
			if (event.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE) {
				if (event.getSource() instanceof JTextField) {
					int index = indexOfLicenseKeyPart(event.getSource());
					// Backspace at the start of any part except the first moves to the previous
					// part and sets m_backstep, which blocks the caret listener from jumping
					// straight back.
					if (index > 0 && m_jLicenseKeyParts[index].getCaretPosition() == 0) {
						m_backstep = true;
						m_jLicenseKeyParts[index - 1].grabFocus();
					}
				}
			} else if (event.getSource() instanceof JTextField && (Character.isLetterOrDigit(event.getKeyChar()) || event.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT)) {
				int index = indexOfLicenseKeyPart(event.getSource());
				if (index < m_jLicenseKeyParts.length - 1 &&
						m_jLicenseKeyParts[index].getText().length() == LICENSE_KEY_PART_LENGTH &&
						m_jLicenseKeyParts[index].getCaretPosition() == LICENSE_KEY_PART_LENGTH &&
						m_jLicenseKeyParts[index].getSelectedText() == null &&
						!m_backstep) {
					m_jLicenseKeyParts[index].transferFocus();
				}
			}
		}

		@Override
		public void keyReleased(java.awt.event.KeyEvent event) {}

		@Override
		public void keyTyped(java.awt.event.KeyEvent event) {}

		private void initComponents() {
			m_jLicenseKeyParts = new javax.swing.JTextField[LICENSE_KEY_PART_COUNT];
			for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
				m_jLicenseKeyParts[i] = new JLicenseKeyPartTextField(this, LICENSE_KEY_PART_LENGTH);
				m_jLicenseKeyParts[i].setDocument(new LicenseKeyPartDocument());
				m_jLicenseKeyParts[i].getDocument().addDocumentListener(this);
				m_jLicenseKeyParts[i].addCaretListener(this);
				m_jLicenseKeyParts[i].addFocusListener(this);
				m_jLicenseKeyParts[i].addKeyListener(this);
			}

			m_jSeparators = new javax.swing.JLabel[LICENSE_KEY_PART_COUNT - 1];
			for (int i = 0; i < m_jSeparators.length; i++) {
				m_jSeparators[i] = new javax.swing.JLabel("-");
			}

			int border = 0;
			int gap = 6;

			// With four parts there are 15 columns. Parts sit in columns 1, 5, 9 and 13 (56 px
			// wide), the dashes in 3, 7 and 11 (4 px), with 6 px gaps between. The last column is
			// left at 0.
			double[] columns = new double[4 * m_jLicenseKeyParts.length - 1];
			double[] rows = {border, TableLayout.PREFERRED, border};

			columns[0] = border;
			for (int i = 1; i < columns.length - 1; i++) {
				// The stride is written as LICENSE_KEY_PART_LENGTH - 1, which equals the four
				// columns per part only while the part length is 5.
				columns[i] = (i % 2 == 1 ? (i % (LICENSE_KEY_PART_LENGTH - 1) == 1 ? 56 : 4) : gap);
			}

			this.setLayout(new info.clearthought.layout.TableLayout(columns, rows));

			if (m_jLicenseKeyParts.length > 0) {
				this.add(m_jLicenseKeyParts[0], "1, 1");
				for (int i = 0; i < m_jLicenseKeyParts.length - 1; i++) {
					// For i = 0, 1, 2, the dashes go to columns 3, 7 and 11 and the parts to
					// columns 5, 9 and 13.
					this.add(m_jSeparators[i], Integer.toString(LICENSE_KEY_PART_LENGTH - 2 + i * (LICENSE_KEY_PART_LENGTH - 1)) + ", 1");
		        	this.add(m_jLicenseKeyParts[i + 1], Integer.toString(LICENSE_KEY_PART_LENGTH + i * (LICENSE_KEY_PART_LENGTH - 1)) + ", 1");
				}
			}
		}

		private int indexOfLicenseKeyPart(Object licenseKeyPart) {
			for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
				// Compares by identity and returns -1 for a component that is not one of the
				// parts.
				if (m_jLicenseKeyParts[i] == licenseKeyPart) return i;
			}
			return -1;
		}

		/**
		 * Handles a whole-key paste into the first part only, and returns false so the caller
		 * falls back to a normal paste. Two formats are accepted: text with exactly three dashes,
		 * split at them, or dash-free text whose length is a multiple of 5, cut into
		 * five-character pieces. For example, "ABCDE-FGHIJ-KLMNO-PQRST" or a 20-character run
		 * gives four parts, while 15 characters give three and are rejected.
		 */
		private boolean paste(JTextField source, String text) {
			int index = indexOfLicenseKeyPart(source);
			if (index == 0) {
				String[] parts = null;
				if (text.indexOf('-') != -1) {
					int separators = 0;
					int length = text.length();
					for (int i = 0; i < length; i++) {
						if (text.charAt(i) == '-') separators++;
					}
					if (separators == LICENSE_KEY_PART_COUNT - 1) {
						ArrayList p = new ArrayList();
						int i = 0;
						while ((i = text.indexOf('-')) != -1) {
							p.add(text.substring(0, i));
							text = text.substring(i + 1);
						}
						// A trailing empty segment is skipped, so "ABCDE-FGHIJ-KLMNO-" yields
						// three parts and is rejected.
						if (text.length() > 0) p.add(text);
						parts = (String[])p.toArray(new String[p.size()]);
					}
				} else if (text.length() > 0 && text.length() % LICENSE_KEY_PART_LENGTH == 0) {
					parts = new String[text.length() / LICENSE_KEY_PART_LENGTH];
					for (int i = 0; i < parts.length - 1; i++) {
						parts[i] = text.substring(i * LICENSE_KEY_PART_LENGTH, (i + 1) * LICENSE_KEY_PART_LENGTH);
					}
					parts[parts.length - 1] = text.substring((parts.length - 1) * LICENSE_KEY_PART_LENGTH);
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
						// Lowercase letters pass the checks here and are uppercased by the part
						// document. A part with other characters passes the length check, but the
						// document rejects it and that field ends up empty.
						for (int i = 0; i < m_jLicenseKeyParts.length; i++) {
							m_jLicenseKeyParts[i].setText(parts[i]);
						}
						return true;
					} else {
						return false;
					}
				}
			}
			return false;
		}

		/**
		 * A five-column text field that sends clipboard pastes to its parent first. The
		 * constructor rejects a null parent because paste depends on it.
		 */
		private static class JLicenseKeyPartTextField extends javax.swing.JTextField {

			public JLicenseKeyPartTextField(JLicenseKeyField parent, int columns) {
				super(columns);

				if (parent == null) {
					throw new IllegalArgumentException("Invalid license key field.");
				}
				m_parent = parent;
			}

			@Override
			public void paste() {
	        	java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
	        	java.awt.datatransfer.Transferable content = clipboard.getContents(this);

	        	// Only string clipboard content is handled. If reading the clipboard fails, the
	        	// exception is swallowed and nothing is pasted.
	        	if (content != null && content.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
	        		try {
						if (!m_parent.paste(this, (String)content.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor))) {
							super.paste();
						}
	        		} catch (java.awt.datatransfer.UnsupportedFlavorException ufex) {
	        		} catch (IOException ioex) {
	        		}
	        	}
			}

    		private JLicenseKeyField m_parent;

		}

		private static class LicenseKeyPartDocument extends javax.swing.text.PlainDocument {

			@Override
			public void insertString(int offs, String str, javax.swing.text.AttributeSet attributes) throws javax.swing.text.BadLocationException {
				// An insertion that would make the part longer than five characters is dropped
				// entirely, not cut. Pasting six characters into an empty part inserts nothing.
				if (str == null || getLength() + str.length() > LICENSE_KEY_PART_LENGTH) return;

				// Uppercasing with a fixed English locale keeps the mapping the same whatever the
				// default locale is. "ab1" becomes "AB1", while "ab-1" is rejected as a whole
				// because of the dash.
				str = str.toUpperCase(java.util.Locale.ENGLISH);
				boolean valid = true;
				for (int i = 0; i < str.length(); i++) {
					if (!isValidLicenseKeyChar(str.charAt(i))) {
						valid = false;
						break;
					}
				}
				if (valid) {
					super.insertString(offs, str, attributes);
				}
			}

			private static final boolean isValidLicenseKeyChar(char ch) {
				return ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9');
			}

		}

		/**
		 * Created in initComponents; the layout, navigation and key assembly all go by the order
		 * of this array.
		 */
		private javax.swing.JTextField[] m_jLicenseKeyParts;
		private javax.swing.JLabel[] m_jSeparators;

    	/**
    	 * Set by a backspace jump; read by the caret and key handlers to block auto-advance;
    	 * cleared in focusGained.
    	 */
    	private boolean m_backstep;
    }
}
