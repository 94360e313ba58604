package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.swing.JMultiLineLabel;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanelSwingImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class GSUserInputPanelSwingImpl extends UserInputPanelSwingImpl
{
	private static final String FIELD_PROPERTY = "field";

	private static final String DIRECTORY_ACTION_COMMAND = "directory";
	private static final String FILE_ACTION_COMMAND = "file";

    // Mac path utils service
    private GSService m_mfService;

	// editing by the user only is permitted
	// since the textfield can feed-back setPathFieldValue with a datamodell update
	private boolean m_editing;

	 /**
	 * This is called once when the wizard is built. It adds the required classes
	 * and services to the archive file.
	 *
	 * @param support
	 *            used to add classes and services to the build process
	 */
	public void build(WizardBuilderSupport support)
	{
		super.build(support);

		// An IOException from any putClass skips the remaining classes and the services. It is
		// logged, not rethrown.
		try
		{
			support.putClass(UserInputPanelSwingImpl.class.getName());
			support.putClass(DirectoryDialog.class.getName());
			support.putClass(DirectoryFileChooser.class.getName());
			support.putClass(DirectoryFileFilter.class.getName());
			support.putClass(JMultiLineLabel.class.getName());
			support.putClass(OS.class.getName());

            GSServiceManager.putClasses(support);

            // The Mac file utils service is packaged only when the build itself runs on Mac OS X.
            // A failure to add it is logged and the build carries on.
            if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
                }
                catch (GSServiceException gssex)
                {
                    support.logEvent(this, "err", gssex);
                }
            }
		}
		catch (IOException ioex)
		{
			support.logEvent(this, "err", ioex);
		}
	}

	/**
	 * From the WizardComponent interface.
	 */
	public void initialize(WizardBeanEvent event)
	{
		super.initialize(event);

		Component c = null;

		int cc = getContentPane().getComponentCount();

		for (int i = 0; i < cc; i++)
		{
			if ((c = getContentPane().getComponent(i)) instanceof JScrollPane)
			{
				((JScrollPane)c).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				// Only the first scroll pane in the content pane gets the etched border.
				break;
			}
		}
	}

 	/**
	 * Called when a user steps to the panel.
	 *
	 * @param	event the wizard bean event
	 */
	public void entering(WizardBeanEvent event)
	{
		super.entering(event);

		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
		{
		    gsLogAll = (GSLogAll)wizardBean;
		}

		if (gsLogAll != null)
		{
			gsLogAll.log("GSUserInputPanelSwingImpl entering (id:"+getPanel().getBeanId()+")");
		}
        
        GSUserInputPanel panel = (GSUserInputPanel)getPanel();

        UserInputField[] fields = panel.getFields();
        boolean changed = false;
        for (int i = 0; i < fields.length; i++)
        {
            // list fields
            if (fields[i].getType() == UserInputField.LIST)
            {
                JList jList = (JList)getComponentForField(fields[i]);
                if (jList != null)
                {
                    jList.setEnabled(panel.getListFieldsEnabled());
                    jList.setVisibleRowCount(panel.getListFieldsVisibleRowCount());
                    changed = true;
                }
            }
        }
        // The panel is laid out again only when at least one list was changed.
        if (changed)
        {
            revalidate();
            repaint();
        }
        
		// Only from here on do document changes reach the fields. Text set while the components
		// were built, before this point, is not written back.
		m_editing = true;
	}

	/**
	 * This method provides the components for the UserInputField of type <code>DIRECTORY</code>.
	 *
	 * @return The directory field component.
	 */
	protected JComponent createDirectory(UserInputField field)
	{
		JPanel jDirectoryPanel = new JPanel(new ColumnLayout(getBrowseButtonSpacing()));

		JTextField jDirectoryTextField = new JTextField();

		// The caption is padded with two spaces on each side. If the resource string marks a
		// mnemonic it sets the key; otherwise setMnemonic(0) clears it.
		MnemonicString mnemonic = new MnemonicString(resolveString("  " + LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "browseWithMn") + "  "));

		JButton jDirectoryBrowseButton = new JButton(mnemonic.toString());
		if (mnemonic.isMnemonicSpecified())
		{
			jDirectoryBrowseButton.setMnemonic(mnemonic.getMnemonicChar());
	    }
	    else
	    {
			jDirectoryBrowseButton.setMnemonic(0);
	    }

		jDirectoryTextField.getAccessibleContext().setAccessibleName(resolveString(field.getCaption()));
		// The listener is added before the initial setText below. That text is not written back,
		// because editing stays off until entering.
		jDirectoryTextField.getDocument().addDocumentListener(this);
		// The document carries its field so that the shared listener methods can tell which field
		// changed.
		jDirectoryTextField.getDocument().putProperty(FIELD_PROPERTY, field);

		String dir = resolveString(field.getValue());
		if (dir != null && dir.trim().length() > 0)
		{
			// A relative directory value is shown as an absolute path, resolved against the
			// working directory. File values below are shown as given.
			dir = (new File(dir)).getAbsolutePath();

			if (OS.isMacOSX())
			{
				// On Mac OS X the text field shows an HFS style path while the field value keeps
				// the UNIX style path. Typed text is converted back by
				// setPathFieldValueImplMac(String).
				dir = toHfsPath(dir);
			}
			jDirectoryTextField.setText(dir);
		}

		jDirectoryBrowseButton.addActionListener(this);
		jDirectoryBrowseButton.getAccessibleContext().setAccessibleName(
			LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "UserInputPanelSwingImpl.directoryBrowseName"));
		jDirectoryBrowseButton.setActionCommand(DIRECTORY_ACTION_COMMAND);

		jDirectoryPanel.add(jDirectoryTextField, ColumnConstraints.createHorizontalFill());
		jDirectoryPanel.add(jDirectoryBrowseButton, ColumnConstraints.createRightAlign());

		setComponentPerField(jDirectoryTextField, field);
		setFieldPerComponent(field, jDirectoryTextField);
		// The browse button maps to the same field so that actionPerformed can find the field from
		// the event source.
		setFieldPerComponent(field, jDirectoryBrowseButton);

		return jDirectoryPanel;
	}

	/**
	 * This method provides the components for the UserInputField of type <code>FILE</code>.
	 *
	 * @return The file field component.
	 */
	protected JComponent createFile(UserInputField field)
	{
		JPanel jFilePanel = new JPanel(new ColumnLayout(getBrowseButtonSpacing()));

		JTextField jFileTextField = new JTextField();

		JButton jFileBrowseButton = new JButton("  " + LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "browse") + "  ");

		jFileTextField.getAccessibleContext().setAccessibleName(resolveString(field.getCaption()));
		jFileTextField.getDocument().addDocumentListener(this);
		jFileTextField.getDocument().putProperty(FIELD_PROPERTY, field);

		String file = resolveString(field.getValue());
		if (file != null && file.trim().length() > 0)
		{
			if (OS.isMacOSX())
			{
				file = toHfsPath(file);
			}
			jFileTextField.setText(file);
		}

		jFileBrowseButton.addActionListener(this);
		jFileBrowseButton.getAccessibleContext().setAccessibleName(
			LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "UserInputPanelSwingImpl.fileBrowseName"));
		jFileBrowseButton.setActionCommand(FILE_ACTION_COMMAND);

		jFilePanel.add(jFileTextField, ColumnConstraints.createHorizontalFill());
		jFilePanel.add(jFileBrowseButton, ColumnConstraints.createRightAlign());

		setComponentPerField(jFileTextField, field);
		setFieldPerComponent(field, jFileTextField);
		setFieldPerComponent(field, jFileBrowseButton);

		return jFilePanel;
	}

	/**
	 * This method uses a JMultiLineLabel instead of a plain JLabel,
	 * or an image label for the "labelForImage" field when the image is found.
	 *
	 * @return The label field component.
	 */
	protected JComponent createLabel(UserInputField field)
	{
		if (field.getName().equals("labelForImage"))
		{
            GSUserInputPanel panel = (GSUserInputPanel)getPanel();

        	String imageInLabel = panel.getImageInLabel();

        	// Only the name after the last '/' is used to look up the resource, e.g.
        	// "images/setup.gif" becomes "setup.gif". Without a '/', lastIndexOf gives -1 and the
        	// whole string is kept.
        	int pos = imageInLabel.lastIndexOf('/');
			imageInLabel = imageInLabel.substring(pos + 1);

			URL u;
			try
			{
			    u = panel.getResource(imageInLabel);
			}
			catch (IOException ex)
			{
			    // An unreadable resource is treated like a missing one, and the caption text is
			    // shown instead of the image.
			    u = null;
			}

			if (u != null)
			{
				Image image = Toolkit.getDefaultToolkit().createImage(u);

				JLabel jLabel = new JLabel(new ImageIcon(image));

				setComponentPerField(jLabel, field);
				setFieldPerComponent(field, jLabel);

				return jLabel;
			}
			else
			{
				JMultiLineLabel jLabel = new JMultiLineLabel(resolveString(field.getValue()));

				jLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

				setComponentPerField(jLabel, field);
				setFieldPerComponent(field, jLabel);

				return jLabel;
			}
		}
		
		JMultiLineLabel jLabel = new JMultiLineLabel(resolveString(field.getValue()));

		jLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		setComponentPerField(jLabel, field);
		setFieldPerComponent(field, jLabel);
		// Red applies only to plain labels; "labelForImage" never gets it.
		if (field.getName().equals("redNote"))
		{
			jLabel.setForeground(Color.red);
		}

		return jLabel;
	}

	/**
	 * Handles the browse buttons of the directory and file fields.
	 *
	 * @param event
	 */
	public void actionPerformed(ActionEvent event)
	{
		UserInputField field = getFieldForComponent((JComponent)event.getSource());

		if (field != null)
		{
			SwingWizardUI wi = (SwingWizardUI)getPanel().getWizard().getUI();
			if (wi != null)
			{
			    // The dialog is shown with the default colors. The wizard colors are set again
			    // once it closes, whether or not a path was chosen.
			    wi.restoreDefaultColors();
		    }

			File selected = null;
			File result = null;

			// A missing or blank value opens the dialog with no preselection.
			if (field.getValue() != null && field.getValue().trim().length() > 0)
			{
				selected = new File(resolveString(field.getValue()));
			}

			if (event.getActionCommand().equals(DIRECTORY_ACTION_COMMAND))
			{
				result = browseForDirectory(selected);
			}
			else
			{
				result = browseForFile(selected);
			}

			// Cancelling the dialog leaves the field and its text unchanged.
			if (result != null)
			{
				setPathFieldValue(field, result);
			}

			if (wi != null)
			{
			    wi.setWizardColors();
		    }
		}
	}

	/**
     * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent event)
	{
		if (m_editing)
		{
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);

			// directory or file fields
			if (field.getType() == UserInputField.DIRECTORY || field.getType() == UserInputField.FILE)
			{
				// On every change the whole document text, from offset 0 to its length, becomes
				// the value, not only the changed part.
				try
				{
					setPathFieldValue(field, event.getDocument().getText(0, event.getDocument().getLength()));
				}
				catch (BadLocationException blex)
				{
					// ignore
				}
			}
			else
			{
				super.changedUpdate(event);
			}
		}
	}

	/**
     * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent event)
	{
		if (m_editing)
		{
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);

			// directory or file fields
			if (field.getType() == UserInputField.DIRECTORY || field.getType() == UserInputField.FILE)
			{
				try
				{
					setPathFieldValue(field, event.getDocument().getText(0, event.getDocument().getLength()));
				}
				catch (BadLocationException blex)
				{
					// ignore
				}
			}
			else
			{
				super.changedUpdate(event);
			}
		}
	}

	/**
     * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent event)
	{
		if (m_editing)
		{
			UserInputField field = (UserInputField)event.getDocument().getProperty(FIELD_PROPERTY);

			// directory or file fields
			if (field.getType() == UserInputField.DIRECTORY || field.getType() == UserInputField.FILE)
			{
				try
				{
					setPathFieldValue(field, event.getDocument().getText(0, event.getDocument().getLength()));
				}
				catch (BadLocationException blex)
				{
					// ignore
				}
			}
			else
			{
				super.changedUpdate(event);
			}
		}
	}


   	private GSService getMacFileUtilsService()
	{
		// The service is looked up once and cached. A failed lookup is logged, leaves the cache
		// null and is tried again on the next call.
		if (m_mfService == null)
		{
			try
			{
				m_mfService = GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
		}
		return m_mfService;
	}

	/**
	 * Convert UNIX style path to "classic" HFS style path
	 * @param	path	UNIX style path or null
	 * @return	HFS style path (with a ":"<BR>or null if <B>path</B> was null or on error,
	 *			<B>path</B> unchanged if the service is unavailable
	 */
	private String toHfsPath(String path)
	{
	    GSMacFileUtilsService mfService = (GSMacFileUtilsService)getMacFileUtilsService();
		if (mfService != null)
		{
		    return mfService.toHfsStylePath(path);
		}
		return path;
	}

	/**
	 * Convert "classic" HFS style path to UNIX style path
	 * @param	path	HFS style path or null
	 * @return	UNIX style path or null if <B>path</B> was null or on error,
	 *			<B>path</B> unchanged if the service is unavailable
	 */
	private String toUnxPath(String path)
	{
	    GSMacFileUtilsService mfService = (GSMacFileUtilsService)getMacFileUtilsService();
		if (mfService != null)
		{
		    return mfService.toUnxStylePath(path);
		}
		return path;
	}

	/**
	* Browse for a directory
	*
	* @param	selected the selected file
	* @return	selected directory
	*/
	private File browseForDirectory(File selected)
	{
	    if (OS.isMacOSX())
	    {
	        return browseForDirectoryImplMac(selected);
	   	}
	   	return browseForDirectoryImpl(selected);
	}
	
	private File browseForDirectoryImplMac(File selected)
	{
	    GSMacUtilsService muService = null;
		try
		{
		    muService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}

	    if (muService != null)
	    {
			String ret = muService.getFolder(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
			if (ret != null)
			{
				return new File(ret);
			}
	    }

	    return null;
	}
	
	/**
	* Browse for a directory
	*
	* @param	selected the selected file
	* @return	selected directory
	*/
	private File browseForDirectoryImpl(File selected)
	{
		DirectoryFileChooser jFileChooser = new DirectoryFileChooser();

		// Only directories can be listed and chosen. The all-files filter is removed so the user
		// cannot switch back to it.
		jFileChooser.setAcceptAllFileFilterUsed(false);
		jFileChooser.setApproveButtonText(LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.FileChooser.choose"));
		jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
		jFileChooser.setFileFilter(new DirectoryFileFilter());
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (selected != null)
		{
			jFileChooser.setSelectedFile(selected);
		}

		if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			return jFileChooser.getSelectedFile();
		}

		return null;
	}

	/**
	* Browse for a file
	*
	* @param	selected the selected file
	* @return	selected file
	*/
	private File browseForFile(File selected)
	{
	    if (OS.isMacOSX())
	    {
	        return browseForFileImplMac(selected);
	   	}
	   	return browseForFileImpl(selected);
	}
	
	private File browseForFileImplMac(File selected)
	{
        // The AWT FileDialog needs a Frame owner. Without one, no dialog is shown and null is
        // returned.
        Frame parent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
        if (parent != null)
        {
            FileDialog fd = new FileDialog(parent);
            fd.setTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
            if (selected != null)
            {
                fd.setFile(selected.getAbsolutePath());
            }

            // FileDialog is modal by default, so this returns only after the user closes it.
            fd.show();

            // A null or empty file name is taken as cancel. Otherwise the result joins the chosen
            // directory and file name.
            if (fd.getFile() != null && fd.getFile().length() > 0)
            {
                return new File(fd.getDirectory(), fd.getFile());
            }
        }
        return null;
	}

	/**
	* Browse for a file
	*
	* @param	selected the selected file
	* @return	selected file
	*/
	private File browseForFileImpl(File selected)
	{
		JFileChooser jFileChooser = new JFileChooser();

		jFileChooser.setApproveButtonText(LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.FileChooser.choose"));
		jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		if (selected != null)
		{
			jFileChooser.setSelectedFile(selected);
		}

		if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			return jFileChooser.getSelectedFile();
		}

		return null;
	}


	/**
	* Set a field's value and the text in its text component.
	*
	* @param field field to update
	* @param f data to use to update
	*/
	private void setPathFieldValue(UserInputField field, File f)
	{
		// Listener updates are off while the text component is rewritten. Otherwise its setText
		// would call back into setPathFieldValue(String), and the displayed text (an HFS path on
		// Mac OS X) would be stored again after a second conversion. The finally turns updates
		// back on even when the update throws, and leaves them on even if they were off before.
		m_editing = false;
		try
		{
			if (OS.isMacOSX())
			{
				setPathFieldValueImplMac(field, f);
			}
			else
			{
				setPathFieldValueImpl(field, f);
			}
		}
		finally
		{
			m_editing = true;
		}
	}

	/**
	* Set a field's value and the text in its text component.
	*
	* @param field field to update
	* @param f data to use to update
	*/
	private void setPathFieldValueImplMac(UserInputField field, File f)
	{
    	field.setValue(f.getAbsolutePath());

    	// Update new value to dialog too:
		if (getComponentForField(field) instanceof JTextComponent)
		{
			JTextComponent jTextComponent = (JTextComponent)getComponentForField(field);

    		// On Mac OS X the value stays UNIX style and only the shown text is HFS style.
    		jTextComponent.setText(toHfsPath(field.getValue()));
    		// The new path is selected and focused so the user can overwrite it at once.
    		jTextComponent.selectAll();
    		jTextComponent.requestFocus();
		}
    }

	/**
	* Set a field's value and the text in its text component.
	*
	* @param field field to update
	* @param f data to use to update
	*/
	private void setPathFieldValueImpl(UserInputField field, File f)
	{
    	field.setValue(f.getAbsolutePath());

		// Update new value to dialog too:
		if (getComponentForField(field) instanceof JTextComponent)
		{
			JTextComponent jTextComponent = (JTextComponent)getComponentForField(field);

    		jTextComponent.setText(field.getValue());
    		jTextComponent.selectAll();
    		jTextComponent.requestFocus();
		}
	}

	/**
	* Set a file field value from text component.
	*
	* @param field field to update
	* @param text data to use to update
	*/
	private void setPathFieldValue(UserInputField field, String text)
	{
	    if (OS.isMacOSX())
	    {
		    setPathFieldValueImplMac(field, text);
		}
		else
		{
		    setPathFieldValueImpl(field, text);
		}
	}

	/**
	* Set a file field value from text component.
	*
	* @param field field to update
	* @param text data to use to update
	*/
	private void setPathFieldValueImplMac(UserInputField field, String text)
	{
    	// If the text cannot be converted, an empty value is stored rather than keeping the old one.
    	String path = toUnxPath(text);
    	if (path != null)
    	{
    	    field.setValue(path);
    	}
    	else
    	{
    	    field.setValue("");
    	}
	}

	/**
	* Set a file field value from text component.
	*
	* @param field field to update
	* @param text data to use to update
	*/
	private void setPathFieldValueImpl(UserInputField field, String text)
	{
    	// The typed text is stored as is, without being made absolute.
    	field.setValue(text);
	}
}
