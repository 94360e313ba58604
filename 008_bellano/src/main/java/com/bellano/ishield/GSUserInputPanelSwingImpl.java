package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.swing.JMultiLineLabel;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanelSwingImpl;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Extends the stock user input panel. File and directory fields keep a slash-separated path as
 * their value. On Mac OS X the text field shows the HFS (colon-separated) form, and the two are
 * converted whenever either one changes.
 */
public class GSUserInputPanelSwingImpl extends UserInputPanelSwingImpl {
	/**
	 * Constant used to determine what a JTextField is displaying.
	 */
	private static final String FIELD_PROPERTY = "field";

	/**
	 * Action commands for file buttons
	 */
	private static final String DIRECTORY_ACTION_COMMAND = "directory";
	private static final String FILE_ACTION_COMMAND = "file";

	private GSMacFileUtilsService m_mfService;
	/**
	 * Document events update field values only while this is true. It is false until entering()
	 * runs and while setPathFieldValue(field, File) writes into a text field. That keeps
	 * programmatic setText calls from being fed back into the value.
	 */
	private boolean m_editing;
	
	/**
	 * Called during the build to register beans and services.
	 */
	public void build(WizardBuilderSupport support) {

		super.build(support);
	    // An IOException from any registration skips every registration after it. The exception is
	    // only logged.
	    try {
	    	//register TIS classes
	        support.putClass((userInputPanelSwingImplClass == null ? (userInputPanelSwingImplClass = loadClass("com.installshield.wizardx.panels.UserInputPanelSwingImpl")) : userInputPanelSwingImplClass).getName());
		    //register GS classes
	        support.putClass((directoryDialogClass == null ? (directoryDialogClass = loadClass("com.bellano.ishield.DirectoryDialog")) : directoryDialogClass).getName());
	        support.putClass((directoryFileChooserClass == null ? (directoryFileChooserClass = loadClass("com.bellano.ishield.DirectoryFileChooser")) : directoryFileChooserClass).getName());
	        support.putClass((directoryFileFilterClass == null ? (directoryFileFilterClass = loadClass("com.bellano.ishield.DirectoryFileFilter")) : directoryFileFilterClass).getName());
	        support.putClass((jMultiLineLabelClass == null ? (jMultiLineLabelClass = loadClass("com.bellano.swing.JMultiLineLabel")) : jMultiLineLabelClass).getName());
	        
	        support.putClass((osClass == null ? (osClass = loadClass("com.bellano.util.OS")) : osClass).getName());
	        
	        GSServiceManager.putClasses(support);
	        
	        // This is checked on the machine running the build, so the Mac file utils service is
	        // registered only by builds made on Mac OS X.
	        if( OS.isMacOSX() ) {
		        // put mac related services
	        	//HFS file utils
		        try {
		        	GSServiceManager.getServiceManager().putService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), getPanel(), support);
		        }
		        catch( GSServiceException gssex ) {
		            support.logEvent(this, "err", gssex);
		        }
	        }
	        
	    }
	    catch( java.io.IOException ioex ) {
            support.logEvent(this, "err", ioex);
	    }
	}
	
	/**
	 * Called when the panel is initially visible.
	 */
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		Component c = null;
		int cc = getContentPane().getComponentCount();
		// Only the first JScrollPane in the content pane gets the etched border; any later ones
		// keep their default border.
		for( int i = 0; i < cc; i++ ) {
			c = getContentPane().getComponent(i);
			if( c instanceof JScrollPane ) {
				((JScrollPane)c).setBorder( BorderFactory.createEtchedBorder(EtchedBorder.LOWERED) );
				break;
			}
		}
	}
	
	/**
	 * Called when the panel is displayed.
	 */
	public void entering(WizardBeanEvent event) {
		super.entering(event);
		
		GSUserInputPanel panel = (GSUserInputPanel)getPanel();
				
		// process fields
		UserInputField[] fields = panel.getFields();
		UserInputField field = null;
		JList jList = null;
		
		boolean changed = false;
		
		for (int i = 0; i < fields.length; i++) {
			field = fields[i];
			
			// handle list fields
		    if( field.getType() == 9 ) {
		        jList = (JList)getComponentForField(field);
		        if (jList != null) {
		        	jList.setEnabled(panel.getListFieldsEnabled());
		        	jList.setVisibleRowCount(panel.getListFieldsVisibleRowCount());
			        changed = true;
		        }
		    }
		}
		
	    // Revalidate and repaint only when at least one list was reconfigured.
	    if (changed) {
	    	// make sure component is laid out properly
	    	revalidate();
	    	repaint();
	    }
		
		// Enabled last, so text set while the components were built or entered does not overwrite
		// field values.
		m_editing = true;
	}

	//
	// Field creation
	//
	
	/** 
	 * Creates the directory type user input field.
	 */
	protected JComponent createDirectory(UserInputField field) {
		JPanel jDirectoryPanel = new JPanel(new ColumnLayout(getBrowseButtonSpacing()));
		JTextField jDirectoryTextField = new JTextField();
		// The spaces around the label widen the button.
		JButton jDirectoryBrowseButton = new JButton("  " + LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources","browse") + "  ");
		jDirectoryTextField.getAccessibleContext().setAccessibleName(resolveString(field.getCaption()));
		jDirectoryTextField.getDocument().addDocumentListener(this);
		// The shared document listener reads the owning field back from this property.
		jDirectoryTextField.getDocument().putProperty(FIELD_PROPERTY, field);
    	String dir = resolveString(field.getValue());
    	if( dir != null && dir.trim().length() > 0 ) {
    		if( OS.isMacOSX() ) {
    			// The stored value is slash-separated. On the Mac the same path is shown in HFS
    			// form.
    			dir = toHfsPath(dir);
    		}
    		jDirectoryTextField.setText(dir);
    	}

		jDirectoryBrowseButton.addActionListener(this);
		jDirectoryBrowseButton.getAccessibleContext().setAccessibleName(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources","UserInputPanelSwingImpl.directoryBrowseName"));
		jDirectoryBrowseButton.setActionCommand(DIRECTORY_ACTION_COMMAND);

		jDirectoryPanel.add(jDirectoryTextField, ColumnConstraints.createHorizontalFill());
		jDirectoryPanel.add(jDirectoryBrowseButton, ColumnConstraints.createRightAlign());
	    
	    setComponentPerField(jDirectoryTextField, field);
	    // Both the text field and the button map to the field, so actionPerformed can find the
	    // field from the button that fired.
	    setFieldPerComponent(field, jDirectoryTextField);
	    setFieldPerComponent(field, jDirectoryBrowseButton);

		return jDirectoryPanel;
	}

	/** 
	 * Creates the file type user input field.
	 */
	protected JComponent createFile(UserInputField field) {
		JPanel jFilePanel = new JPanel(new ColumnLayout(getBrowseButtonSpacing()));
		JTextField jFileTextField = new JTextField();
		JButton jFileBrowseButton = new JButton("  " + LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources","browse") + "  ");
		jFileTextField.getAccessibleContext().setAccessibleName(resolveString(field.getCaption()));
		jFileTextField.getDocument().addDocumentListener(this);
		jFileTextField.getDocument().putProperty(FIELD_PROPERTY, field);
    	String file = resolveString(field.getValue());
    	if( file != null && file.trim().length() > 0 ) {
    		if( OS.isMacOSX() ) {
    			file = toHfsPath(file);
    		}
    		jFileTextField.setText(file);
    	}

		jFileBrowseButton.addActionListener(this);
		jFileBrowseButton.getAccessibleContext().setAccessibleName(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources","UserInputPanelSwingImpl.fileBrowseName"));
		jFileBrowseButton.setActionCommand(FILE_ACTION_COMMAND);

		jFilePanel.add(jFileTextField, ColumnConstraints.createHorizontalFill());
		jFilePanel.add(jFileBrowseButton, ColumnConstraints.createRightAlign());
	    
	    setComponentPerField(jFileTextField, field);
	    setFieldPerComponent(field, jFileTextField);
	    setFieldPerComponent(field, jFileBrowseButton);

		return jFilePanel;
	}
	
	/** 
	 * Creates a label for the given field.
	 */
	protected JComponent createLabel(UserInputField field) {
		JMultiLineLabel jLabel = new JMultiLineLabel(resolveString(field.getValue()));
		jLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		return jLabel;
	}

	//
	// ActionListener implementation
	//
	
	/** 
	 * Called when the user clicks any of the buttons.
	 */
	public void actionPerformed(ActionEvent event) {
		// Only components registered through setFieldPerComponent resolve to a field. Any other
		// source is ignored.
		UserInputField field = getFieldForComponent((JComponent)event.getSource());
		if( field != null ) {
			// use the default colors while the selection dialog is shown
			SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
			if( wizardUI != null ) {
				wizardUI.restoreDefaultColors();
			}
			
			// Get any previous value for the field; this is used to suggest 
			// a default directory/file when we display the selection dialog.
			File selected = null, result = null;
			// The stored value is always slash-separated, so it can be used directly as a File for
			// the dialog's starting point.
			if( field.getValue() != null && field.getValue().trim().length() > 0 ) {
				selected = new File(resolveString(field.getValue()));
			}

			// Call the appropriate browse method
			if( event.getActionCommand().equals(DIRECTORY_ACTION_COMMAND) ) {
				result = browseForDirectory(selected);
			}
			else {
				result = browseForFile(selected);
			}
			// A null result means the dialog was cancelled, and the field keeps its value.
			if (result != null) {
				setPathFieldValue(field, result);
			}
 
			if( wizardUI != null ) {
				wizardUI.setWizardColors();
			}
		}
	}	

	//
	// DocumentListener implementation methods
	//

	public void changedUpdate(DocumentEvent event) {
		// Ignored until entering() enables editing, or while a browse result is being written
		// back.
		if( m_editing ) {
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);
			// path fields (file and directory types)
			if( field.getType() == 5 || field.getType() == 4 ) {
				try {
					setPathFieldValue(field, event.getDocument().getText(0,event.getDocument().getLength()) );
				}
				catch( BadLocationException blex ) {
					// nothing to do
				}
			}
			else {
				super.changedUpdate(event);
			}
		}
	}
	
	public void insertUpdate(DocumentEvent event) {
		if( m_editing ) {
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);
			// path fields (file and directory types)
			if( field.getType() == 5 || field.getType() == 4 ) {
				try {
					setPathFieldValue(field, event.getDocument().getText(0,event.getDocument().getLength()) );
				}
				catch( BadLocationException blex ) {
					// nothing to do
				}
			}
			else {
				super.changedUpdate(event);
			}
		}
	}
	
	public void removeUpdate(DocumentEvent event) {
		if( m_editing ) {
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);
			// path fields (file and directory types)
			if( field.getType() == 5 || field.getType() == 4 ) {
				try {
					setPathFieldValue(field, event.getDocument().getText(0,event.getDocument().getLength()) );
				}
				catch( BadLocationException blex ) {
					// nothing to do
				}
			}
			else {
				super.changedUpdate(event);
			}
		}
	}

	//
	// File handling utility methods
	//
	
	/**
	 * Gets the Mac File Utils Service.
	 */
	private GSMacFileUtilsService getMacFileUtilsService() {
		// Lookup is lazy. After a failure the reference stays null, so every later call retries
		// the lookup and logs again.
		if( m_mfService == null ) {
	    	try {
	    		m_mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
	        }
	        catch( GSServiceException gssex ) {
	            logEvent(this, "err", gssex);
	        }
		}
		return m_mfService;
	}

	/**
	 * Returns an HFS style file path (i.e. colon separated)
	 * @param path	the unix style (i.e. slash separated) path to convert
	 * @return		the HFS style path, or path unchanged if the Mac service is unavailable
	 */
	private String toHfsPath(String path) {
		GSMacFileUtilsService mfService = getMacFileUtilsService();
		if( mfService != null ) {
			return mfService.toHfsStylePath(path);
		}
		return path;
	}
	
	/**
	 * Returns a slash separated file path.
	 * @param path	the colon separated (i.e. HFS style) path to convert
	 * @return		the unix style path, or path unchanged if the Mac service is unavailable
	 */
	private String toUnxPath(String path) {
		GSMacFileUtilsService mfService = getMacFileUtilsService();
		if( mfService != null ) {
			return mfService.toUnxStylePath(path);
		}
		return path;
	}

	/**
	 * Opens a directory browse dialog so the user can select the directory field value,
	 * using the given suggested directory. 
	 * @return	the new directory or <code>null</code> if the user cancelled the dialog
	 */
	private File browseForDirectory(File selected) {
		// create the directory file chooser
		if( OS.isMacOSX() ) {
			return browseForDirectoryImplMac(selected);
		}
		return browseForDirectoryImpl(selected);
	}
	
	/** 
	 * Handles the Mac specific part of the browseForDirectory method and returns the
	 * new directory chosen or <code>null</code>. 
	 */
	private File browseForDirectoryImplMac(File selected) {
		Frame parent = (Frame)SwingUtilities.getAncestorOfClass((frameClass == null ? (frameClass = loadClass("java.awt.Frame")) : frameClass), this);

		// Without a Frame ancestor no dialog is shown, and the call behaves like a cancel.
		if (parent != null) {
			DirectoryDialog dd = new DirectoryDialog(parent);
			dd.setFilenameFilter(new DirectoryFileFilter());
			dd.setTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources","DirectoryInputComponent.selectDirectory"));
			if( selected != null ) {
				dd.setDirectory(selected.getAbsolutePath());
			}
			
			dd.show();
			String result = dd.getDirectory();
			if (result != null) {
				return new File(result);
			}
		}
		return null;
	}

	/** 
	 * Handles the non-Mac specific part of the browseForDirectory method and returns the
	 * new directory chosen or <code>null</code>. 
	 */
	private File browseForDirectoryImpl(File selected) {
		DirectoryFileChooser jFileChooser = new DirectoryFileChooser();
		// Together with the directory filter and DIRECTORIES_ONLY, this hides the "all files"
		// choice so only folders can be picked.
		jFileChooser.setAcceptAllFileFilterUsed(false);
		jFileChooser.setApproveButtonText(LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.FileChooser.choose"));
		jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources","DirectoryInputComponent.selectDirectory"));
		jFileChooser.setFileFilter(new DirectoryFileFilter());
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if( selected != null ) {
			jFileChooser.setSelectedFile(selected);
		}

		int choice = jFileChooser.showOpenDialog(this);
		if (choice == JFileChooser.APPROVE_OPTION) {
			return jFileChooser.getSelectedFile();
		}
		return null;
	}


	
	/**
	 * Opens a file browse dialog so the user can select the file field value,
	 * using the given suggested file. 
	 * @return	the new file or <code>null</code> if the user cancelled the dialog
	 */
	private File browseForFile(File selected) {
		// create the file chooser
		if( OS.isMacOSX() ) {
			return browseForFileImplMac(selected);
		}
		return browseForFileImpl(selected);
	}
	
	/** 
	 * Handles the Mac specific part of the browseForFile method and returns the
	 * new file chosen or <code>null</code>. 
	 */
	private File browseForFileImplMac(File selected) {
		Frame parent = (Frame)SwingUtilities.getAncestorOfClass((frameClass == null ? (frameClass = loadClass("java.awt.Frame")) : frameClass), this);

		if (parent != null) {
			FileDialog fd = new FileDialog(parent);
			fd.setTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources","DirectoryInputComponent.selectDirectory"));
			if( selected != null ) {
				fd.setFile(selected.getAbsolutePath());
			}
			
			// show() blocks until the user closes the dialog.
			fd.show();
			String file = fd.getFile();
			// FileDialog returns a null file name when cancelled. An empty name is treated the
			// same way.
			if (file != null && file.length() > 0) {
				return new File(fd.getDirectory(), fd.getFile());
			}
		}
		return null;
	}

	/** 
	 * Handles the non-Mac specific part of the browseForFile method and returns the
	 * new file chosen or <code>null</code>. 
	 */
	private File browseForFileImpl(File selected) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setApproveButtonText(LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.FileChooser.choose"));
		jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources","DirectoryInputComponent.selectDirectory"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if( selected != null ) {
			jFileChooser.setSelectedFile(selected);
		}

		int choice = jFileChooser.showOpenDialog(this);
		if (choice == JFileChooser.APPROVE_OPTION) {
			return jFileChooser.getSelectedFile();
		}
		return null;
	}

	/** 
	 * Called when user browses for a new directory - updates the field's value to
	 * reflect the user choice. Document events are ignored while the text field is updated.
	 */
	private void setPathFieldValue(UserInputField field, File f) {
		// Suspends document handling so the setText below is not reconverted into the value. The
		// finally block re-enables it even if the update throws.
		m_editing = false;			
		try {
			if( OS.isMacOSX() ) {
				setPathFieldValueImplMac(field, f);
			}
			else {
				setPathFieldValueImpl(field, f);
			}
		}
		finally {
	    	m_editing = true;
		}
	}

	/** 
	 * Handles the Mac specific part of the setPathFieldValue method.
	 */
	private void setPathFieldValueImplMac(UserInputField field, File f) {
		// First change the field
		field.setValue(f.getAbsolutePath());
	    // now, if there is a JTextComponent already created for field, change the text field
	    if( getComponentForField(field) instanceof JTextComponent ) {
		    // The value is set before the text. That way the text shows the HFS form of the exact
		    // stored path.
		    JTextComponent jTextComponent = (JTextComponent)getComponentForField(field);
			// convert to HFS style and put in text field
			jTextComponent.setText(toHfsPath(field.getValue()));
			// The new text is selected and focused, so the user can type over it at once.
			jTextComponent.selectAll();
			jTextComponent.requestFocus();
	    }
	}

	/** 
	 * Handles the non-Mac specific part of the setPathFieldValue method.
	 */
	private void setPathFieldValueImpl(UserInputField field, File f) {
		// First change the field
		field.setValue(f.getAbsolutePath());
	    // now, if there is a JTextComponent already created for field, change the text field
	    if( getComponentForField(field) instanceof JTextComponent ) {
		    JTextComponent jTextComponent = (JTextComponent)getComponentForField(field);
			// in other cases the text will be the same as the value
			jTextComponent.setText(field.getValue());
			jTextComponent.selectAll();
			jTextComponent.requestFocus();
	    }
	}

	/** 
	 * Called when user types in directory field - translates the text to a value and updates the field to
	 * reflect the user input.
	 */
	private void setPathFieldValue(UserInputField field, String text) {
		if( OS.isMacOSX() ) {
			setPathFieldValueImplMac(field, text);
		}
		else {
			setPathFieldValueImpl(field, text);
		}
	}

	/** 
	 * Handles the Mac specific part of the setPathFieldValue method
	 * with a text argument.
	 */
	private void setPathFieldValueImplMac(UserInputField field, String text) {
		// When the conversion yields null, the value is cleared to an empty string.
		String path = toUnxPath(text);
		if( path != null ) {
			field.setValue(path);
		}
		else {
			field.setValue("");
		}
	}
	
	/** 
	 * Handles the non-Mac specific part of the setPathFieldValue method
	 * with a text argument.
	 */
	private void setPathFieldValueImpl(UserInputField field, String text) {
		field.setValue(text);
	}

	//
	// Class methods
	//
	
	// Loads a class by name, caching is done by the callers
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch( ClassNotFoundException cnfex ) {
			// This shouldn't happen, but convert to an Error just in case
			throw new NoClassDefFoundError(cnfex.getMessage());
		}
	}

	//
	// Class members
	//
	
	static Class userInputPanelSwingImplClass;
	static Class directoryDialogClass;
	static Class directoryFileChooserClass;
	static Class directoryFileFilterClass;
	static Class jMultiLineLabelClass;
	static Class osClass;
	static Class gsMacFileUtilsServiceClass;
	static Class frameClass;
}
