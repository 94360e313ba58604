/*
 * Builds and runs the Swing page of an install wizard where the user picks the destination folder,
 * sees required and free disk space, and is blocked from going on when the choice fails a check.
 * On macOS without the Windows style, the page splits the destination into an installation folder
 * and an application folder, shown as quoted colon-separated paths with Browse and Change buttons;
 * everywhere else it shows one text field with a Browse button. Text changes reach the class
 * through its own document listener, which recomputes free space, then the status message and Next
 * button, then pushes the edited destination back to the panel bean. Free-space results are kept
 * in fields that the status step reads, so free space must be computed before status. The
 * m_editing flag stops the listener from reacting while initialize and entering fill the fields
 * themselves.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.swing.CenterLayout;
import com.bellano.swing.JMultiLineLabel;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileUtils;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as its own listener for both buttons and for the documents of the text field and the two
 * folder labels. It reaches the panel bean's properties through getDestinationPanel.
 */
public class GSDestinationPanelSwingImpl extends GSDefaultSwingWizardPanelImpl
    implements ActionListener, DocumentListener
{
    /**
     * Holds only the caption label and its spacing; setDestinationCaption empties and refills it
     * on each call.
     */
    private JPanel        m_jCaptionPane;
    private JLabel        m_jCaptionLabel;
    /**
     * Created in every layout but added to the page only in the single-field layout. In the split
     * macOS layout only its accessible name is set, and getDestination does not read it there.
     */
    private JTextField    m_jDestinationTextField;
    /**
     * Exists only in the split macOS layout. Its text is stored wrapped in double quotes, which
     * getInstallationFolder strips again.
     */
    private JMultiLineLabel    m_jInstallFolderLabel;
    private JButton       m_jBrowseButton;
    private JMultiLineLabel    m_jAppFolderLabel;
    /**
     * Created only in the split macOS layout and null otherwise, so in other layouts no event
     * source can match it in actionPerformed.
     */
    private JButton       m_jChangeButton;
    /**
     * Shows either an error in red or, in the split macOS layout, an informational line in the
     * normal label colour; setDestinationStatus decides which and whether it is visible.
     */
    private JMultiLineLabel    m_jMessageLabel;
    private JLabel        m_jRequiredDiskSpaceLabel;
    private JLabel        m_jFreeDiskSpaceLabel;
    /**
     * False while the page fills its own fields, so that the document callbacks skip the recompute
     * they would otherwise run for each programmatic setText.
     */
    private boolean       m_editing;
    /**
     * Free bytes on the destination's volume or partition from the last setFreeDiskSpace call;
     * setDestinationStatus compares it with the required bytes.
     */
    private long          m_free;
    /**
     * Set by setFreeDiskSpace when the destination's volume or partition cannot be found. It picks
     * the invalid-path message over the insufficient-space message.
     */
    private boolean       m_invalidPath;


    /**
     * Registers with the builder the classes this page loads at runtime, including the nested
     * dialog, the layout helpers, the directory chooser classes and the TableLayout package. On
     * macOS it also registers the Mac file-utils service. An IOException is logged, not rethrown.
     */
    public void build(WizardBuilderSupport builder)
    {
        super.build(builder);

        try
        {
            builder.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
            builder.putClass(ChangeApplicationFolderDialog.class.getName());
            builder.putClass(CenterLayout.class.getName());
            builder.putClass(JMultiLineLabel.class.getName());
            builder.putClass(OS.class.getName());
            builder.putClass(DirectoryDialog.class.getName());
            builder.putClass(DirectoryFileChooser.class.getName());
            builder.putClass(DirectoryFileFilter.class.getName());
            builder.putPackage("info.clearthought.layout", true);

            GSServiceManager.putClasses(builder);
            // The service is wrapped in its own try, so a service failure is logged without
            // undoing the class registrations above it.
            if (OS.isMacOSX())
            {
                try {
                   GSServiceManager.getServiceManager().putService(
                               GSMacFileUtilsService.class.getName(), builder);
                }
                catch (GSServiceException gssex) {
                    builder.logEvent(this, "err", gssex);
                }
            }
        }
        catch (IOException ioex)
        {
            builder.logEvent(this, "err", ioex);
        }
    }

    /**
     * Builds the component tree for the chosen layout, sets the accessible name and possibly the
     * panel description, and then fills every field once with m_editing off.
     */
    public void initialize(WizardBeanEvent event)
    {
        super.initialize(event);

        JPanel jDestinationPanel = new JPanel();
        JPanel jInfoPanel = new JPanel();
        JPanel jInfoPanelL;
        JPanel jInfoPanelR;

        m_jCaptionPane = new JPanel();
        m_jCaptionPane.setLayout(new ColumnLayout());
        m_jCaptionLabel = new JLabel();
        m_jMessageLabel = new JMultiLineLabel();
        
        m_jDestinationTextField = new JTextField();
        m_jDestinationTextField.getDocument().addDocumentListener(this);
        // An editable destination uses the panel description as is. A read-only one first looks
        // for a module-information bean and then for an EBS bean, and may replace the description
        // with a localized read-only text.
        if (!getDestinationPanel().getReadOnly())
            m_jDestinationTextField.getAccessibleContext().setAccessibleName(
                resolveString(getDestinationPanel().getDescription()));
        else {
            WizardBean wizardbean =
                  getWizard().getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
            if (wizardbean != null) {
                GetModuleBIMServerInformationWizardAction moduleInfo = (GetModuleBIMServerInformationWizardAction)wizardbean;
                // The module bean reports its flags as strings, and only the literal "found"
                // counts. A newer module selects the readOnlyModuleDescription key, while an older
                // or equal one selects readOnlyDescription.
                if (moduleInfo.getOtherModuleFound().equals("found")) {
                    if (moduleInfo.getOtherNewerModuleFound().equals("found")) {
                        m_jDestinationTextField.getAccessibleContext().setAccessibleName(
                          resolveString("$L(GR_Strings, GSDestinationPanel.readOnlyModuleDescription, " + moduleInfo.getVersion() + ")"));
                        getDestinationPanel().setDescription(
                          resolveString("$L(GR_Strings, GSDestinationPanel.readOnlyModuleDescription, " + moduleInfo.getVersion() + ")"));
                    }
                    else {
                        m_jDestinationTextField.getAccessibleContext().setAccessibleName(
                          resolveString("$L(GR_Strings, GSDestinationPanel.readOnlyDescription, " + moduleInfo.getVersion() + ")"));
                        getDestinationPanel().setDescription(
                          resolveString("$L(GR_Strings, GSDestinationPanel.readOnlyDescription, " + moduleInfo.getVersion() + ")"));
                    }
                }
                else {
                    m_jDestinationTextField.getAccessibleContext().setAccessibleName(resolveString(getDestinationPanel().getDescription()));
                }
            }
            else {
                // Reached only when no module-information bean exists. With an EBS bean, the text
                // uses the resolved displayName property instead of a version.
                wizardbean = getWizard().getWizardTree().findWizardBean("getebsinformationwizardaction");
                if (wizardbean != null) {
                   m_jDestinationTextField.getAccessibleContext().setAccessibleName(
                          resolveString("$L(GR_Strings, GSDestinationPanel.EBS.readOnlyDescription, $P(displayName))"));                  
                   getDestinationPanel().setDescription(
                          resolveString("$L(GR_Strings, GSDestinationPanel.EBS.readOnlyDescription, $P(displayName))"));                  
                }
                // Runs for both outcomes of the EBS lookup. With the EBS bean the description is now
                // the EBS text, so the accessible name always matches the description.
                m_jDestinationTextField.getAccessibleContext().setAccessibleName(resolveString(getDestinationPanel().getDescription()));                    
            }
        }
        
        m_jBrowseButton = new JButton();
        m_jBrowseButton.addActionListener(this);
        m_jBrowseButton.getAccessibleContext().setAccessibleName(
            LocalizedStringResolver.resolve(
                "com.installshield.product.i18n.ProductResources",
                "DestinationPanelSwingImpl.browse"));
        // The Change button is created only for the split macOS layout. An alignmentY of 1.0
        // aligns it to its bottom edge.
        if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
        {
            m_jChangeButton = new JButton(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.change"));
            m_jChangeButton.addActionListener(this);
            m_jChangeButton.setAlignmentY(1.0f);
        }

        // Split layout, built on a TableLayout grid.
        if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
        {
            JPanel jBrowsePanel = new JPanel();
            JPanel jChangePanel = new JPanel();
            jBrowsePanel.setLayout(new BorderLayout());
            jBrowsePanel.add(m_jBrowseButton, BorderLayout.SOUTH);
            jChangePanel.setLayout(new BorderLayout());
            jChangePanel.add(m_jChangeButton, BorderLayout.SOUTH);

            final int border = 0;
            final int gap = 2;
            // Columns are a zero border, a FILL column for the folder texts, a 6-pixel gap, a
            // PREFERRED column for the buttons and a zero border. Constraint strings such as "3,
            // 1, 3, 3" give column then row, or a first and a last cell.
            double[] columns = {border, TableLayout.FILL, 3 * gap,
                                TableLayout.PREFERRED, border};
            // Rows 1, 3, 5, 7 and 9 hold the installation caption, installation folder,
            // application caption, application folder and message. The gaps between them are 2, 8,
            // 2 and 12 pixels, since gap is 2.
            double[] rows =    {border, TableLayout.PREFERRED, gap,
                                TableLayout.PREFERRED, 4 * gap,
                                TableLayout.PREFERRED, gap,
                                TableLayout.PREFERRED, 6 * gap,
                                TableLayout.PREFERRED, border};
            jDestinationPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
            jDestinationPanel.setLayout(new TableLayout(columns, rows));
            jDestinationPanel.add(new JLabel(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.installationFolderLabel")), "1, 1");
            jDestinationPanel.add(
                m_jInstallFolderLabel = new JMultiLineLabel(), "1, 3");
            jDestinationPanel.add(new JLabel(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.applicationFolderLabel")), "1, 5");
            jDestinationPanel.add(
                m_jAppFolderLabel = new JMultiLineLabel(), "1, 7");
            // Each button panel spans the caption row and the value row. With the button at the
            // SOUTH edge, Browse lines up with the installation folder and Change lines up with
            // the application folder.
            jDestinationPanel.add(jBrowsePanel, "3, 1, 3, 3");
            jDestinationPanel.add(jChangePanel, "3, 5, 3, 7");
            // The message spans both the text and the button columns on the last row.
            jDestinationPanel.add(m_jMessageLabel, "1, 9, 3, 9");

            // Listening on the label documents makes Browse and Change updates recompute space and
            // status in the same way typing does in the text field.
            m_jInstallFolderLabel.getDocument().addDocumentListener(this);
            // A 10-pixel left inset indents each folder value under its caption.
            m_jInstallFolderLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            m_jAppFolderLabel.getDocument().addDocumentListener(this);
            m_jAppFolderLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        }
        else
        {
            // Single-field layout: caption, text field, right-aligned Browse button, then the
            // message, separated by spacers of 6, 4 and 8 pixels.
            jDestinationPanel.setLayout(new ColumnLayout());
            jDestinationPanel.add(Spacing.createVerticalSpacing(6));
            jDestinationPanel.add(m_jCaptionPane, ColumnConstraints.createHorizontalFill());
            jDestinationPanel.add(m_jDestinationTextField, ColumnConstraints.createHorizontalFill());
            jDestinationPanel.add(Spacing.createVerticalSpacing(4));
            jDestinationPanel.add(m_jBrowseButton, ColumnConstraints.createRightAlign());
            jDestinationPanel.add(Spacing.createVerticalSpacing(8));
            jDestinationPanel.add(m_jMessageLabel, ColumnConstraints.createHorizontalFill());
        }
        // Read-only destinations hide the buttons. Outside the macOS split layout the text field
        // is disabled as well.
        if (getDestinationPanel().getReadOnly()) {
           m_jBrowseButton.setVisible(false);
           if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
                m_jChangeButton.setVisible(false);
           else
                m_jDestinationTextField.setEnabled(false);
        }

        // Disk-space box: the left column holds the two fixed captions and the right column holds
        // the required and free values, right-aligned. The box sits at the SOUTH edge of the page.
        jInfoPanelL = new JPanel();
        jInfoPanelR = new JPanel();
        jInfoPanelL.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 0));
        jInfoPanelL.setLayout(new ColumnLayout());
        jInfoPanelL.add(
            new JLabel(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.requiredDiskSpaceForFullInstall")),
                ColumnConstraints.createLeftAlign());
        jInfoPanelL.add(
            new JLabel(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.currentFreeDiskSpace")),
                ColumnConstraints.createLeftAlign());
        jInfoPanelR.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 4));
        jInfoPanelR.setLayout(new ColumnLayout());
        jInfoPanelR.add(
            m_jRequiredDiskSpaceLabel = new JLabel(),
            ColumnConstraints.createRightAlign());
        jInfoPanelR.add(
            m_jFreeDiskSpaceLabel = new JLabel(),
            ColumnConstraints.createRightAlign());
        jInfoPanel.setBorder(BorderFactory.createEtchedBorder());
        jInfoPanel.setLayout(new BorderLayout());
        jInfoPanel.add(jInfoPanelL, BorderLayout.CENTER);
        jInfoPanel.add(jInfoPanelR, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jDestinationPanel, BorderLayout.CENTER);
        getContentPane().add(jInfoPanel, BorderLayout.SOUTH);

        // The order below matters. setDestination fills the text, setFreeDiskSpace sets m_free and
        // m_invalidPath, and only then does setDestinationStatus read them.
        m_editing = false;

        setDestination();
        setRequiredDiskSpace();
        setFreeDiskSpace();
        setDestinationStatus();
        setDestinationCaption();
        setBrowseCaption();

        // From here on, every user edit runs the recompute in the document callbacks.
        m_editing = true;

        revalidate();
    }

    /**
     * Runs each time the page is shown. It re-activates visible features, reloads the destination
     * from the panel bean, and recomputes space and status, since an earlier step may have changed
     * them.
     */
    public void entering(WizardBeanEvent event)
    {
      // Logging goes through the "gslogall" bean only when the wizard tree contains it; otherwise
      // nothing is logged.
      GSLogAll log = null;
      WizardBean wizardBean =(getPanel().getWizardTree().findWizardBean("gslogall"));
      if (wizardBean != null)
          log = (GSLogAll)wizardBean;
      if (log != null)
         log.log ("GSDestinationPanelSwingImpl entering (id:" +
                         getPanel().getBeanId() + ")");  
    
        // Runs before the required space is computed, so the product tree totals include the
        // features it switches back on.
        resetFeaturesSelection();
        m_editing = false;

        setDestination();
        // Redraw the free and required disk space labels, since the
        // selectedbcproductsactionswizardaction may have changed the
        // required space.
        setRequiredDiskSpace();
        setFreeDiskSpace();
        setDestinationStatus();

        m_editing = true;

        // Runs after m_editing is back on, because the callbacks were skipped while the
        // destination text was being replaced.
        setDestinationProperty();

        revalidate();
    }

    /**
     * Only the two caption properties are rebuilt here; every property is first passed to the
     * superclass.
     */
    public void propertyChanged(String propertyName)
    {
        super.propertyChanged(propertyName);

        if (propertyName.equals("destinationCaption"))
            setDestinationCaption();
        else if (propertyName.equals("browseCaption"))
            setBrowseCaption();
    }

    /**
     * Re-lays out the page once it is attached to a displayable parent.
     */
    public void addNotify()
    {
        super.addNotify();
        revalidate();
    }

    /**
     * Handles Browse and Change. The dialog each one opens is shown between restoreDefaultColors
     * and setWizardColors on the wizard UI, when one exists.
     */
    public void actionPerformed(ActionEvent event)
    {
        SwingWizardUI wizardUI =
            (SwingWizardUI)getPanel().getWizard().getUI();
        if (wizardUI != null)
            wizardUI.restoreDefaultColors();

        if (event.getSource() == m_jBrowseButton)
        {
            File destination;
            if ((destination = browseForDestinationDirectory()) != null)
            {
                // In the split layout a browsed folder replaces only the installation folder and
                // keeps the application folder. The canonical path is preferred, and getPath is
                // the fallback when canonicalisation throws IOException.
                if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
                {
                    try
                    {
                        setInstallationFolder(destination.getCanonicalPath());
                    }
                    catch (IOException ioex)
                    {
                        setInstallationFolder(destination.getPath());
                    }
                }
                else
                {
                    try
                    {
                        setDestination(destination.getCanonicalPath());
                    }
                    catch (IOException ioex)
                    {
                        setDestination(destination.getPath());
                    }
                    // Focusing and selecting the new text lets the user retype it at once.
                    m_jDestinationTextField.requestFocus();
                    m_jDestinationTextField.selectAll();
                }
                // The label documents have already triggered the inline status update. This call
                // adds a modal error dialog, which only the split macOS layout shows.
                checkDestinationStatus();
            }
        }
        else if (event.getSource() == m_jChangeButton)
        {
            String appFolder;
            // The dialog is owned by the nearest Frame ancestor. A null result means the user
            // cancelled, and then nothing changes.
            if ((appFolder = ChangeApplicationFolderDialog.showChangeApplicationFolderDialog((Frame)SwingUtilities.getAncestorOfClass(Frame.class,  this), getApplicationFolder())) != null)
            {
                setApplicationFolder(appFolder);
                checkDestinationStatus();
            }
        }

        if (wizardUI != null)
            wizardUI.setWizardColors();
    }

    /**
     * Attribute changes, insertions and removals all run the same three steps, in this order: free
     * space, then status, then the panel property.
     */
    public void changedUpdate(DocumentEvent event)
    {
        if (m_editing)
        {
            setFreeDiskSpace();
            setDestinationStatus();
            setDestinationProperty();
        }
    }

    public void insertUpdate(DocumentEvent event)
    {
        if (m_editing)
        {
            setFreeDiskSpace();
            setDestinationStatus();
            setDestinationProperty();
        }
    }

    public void removeUpdate(DocumentEvent event)
    {
        if (m_editing)
        {
            setFreeDiskSpace();
            setDestinationStatus();
            setDestinationProperty();
        }
    }

    /**
     * The cast assumes the wizard bean behind this page is a GSDestinationPanel; every property
     * read in this class goes through it.
     */
    private GSDestinationPanel getDestinationPanel()
    {
        return (GSDestinationPanel)getPanel();
    }

    /**
     * Returns the destination as a path the platform's file APIs accept. Off macOS this is the
     * trimmed text field. On macOS the colon-separated HFS text is converted to a Unix-style path
     * by the Mac file-utils service, and "" is returned when the service is unavailable or the
     * text is blank.
     */
    private String getDestination()
    {
        if (OS.isMacOSX())
        {
            String destination;
            if (!getDestinationPanel().getWindowsStyle())
            {
                destination = getInstallationFolder();
                // A colon is inserted only when the installation folder lacks a trailing one and
                // an application folder exists. For example, "Disk:Apps" and "Tool" become
                // "Disk:Apps:Tool", and "Disk:" with "Tool" becomes "Disk:Tool".
                if ((!destination.endsWith(":"))  &&  (getApplicationFolder().length() > 0))
                    destination += (":");
                destination += getApplicationFolder();
                if (destination.trim().length() > 0)
                {
                    GSMacFileUtilsService mfService = null;
                    try	{
                        mfService = (GSMacFileUtilsService)
                                  GSServiceManager.getServiceManager().getService(
                                   GSMacFileUtilsService.NAME, getDestinationPanel());
                    }
                    catch (GSServiceException gssex) {
                        logEvent(this, "err", gssex);
                    }
                    if (mfService != null)
                        return mfService.toUnxStylePath(destination);
                }        
                return "";
            }
            else
            {
                // The Windows-style field on macOS always gets a trailing colon, so "Disk:Apps" is
                // converted as "Disk:Apps:".
                destination = m_jDestinationTextField.getText().trim();
                if (!destination.endsWith(":"))
                    destination += (":");
                if (destination.trim().length() > 0)
                {
                    GSMacFileUtilsService mfService = null;
                    try {
                        mfService = 
                            (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                                  GSMacFileUtilsService.NAME, getDestinationPanel());
                    } catch (GSServiceException gssex) {
                        logEvent(this, "err", gssex);
                    }
                    if (mfService != null)
                        return mfService.toUnxStylePath(destination);
                }
                return "";
            }  
        }
        else
            return m_jDestinationTextField.getText().trim();
    }

    /**
     * Loads the panel bean's destination property and resolves any $-expressions in it before
     * display.
     */
    private void setDestination()
    {
        setDestination(resolveString(getDestinationPanel().getDestination()));
    }

    /**
     * Writes a destination into whichever controls the layout uses. On macOS, a path containing
     * File.separatorChar is converted to HFS style first. Every other input is put into the text
     * field unchanged, including a macOS path with no separator.
     */
    private void setDestination(String destination)
    {
        String dest = destination;

        if ((OS.isMacOSX())  &&
            (dest.indexOf(File.separatorChar) != -1))
        {
            if (!getDestinationPanel().getWindowsStyle())
            {
                try
                {
                    // If the service lookup fails, dest keeps the unconverted input. A null
                    // service would raise a NullPointerException, which the Throwable clause
                    // catches and prints.
                    dest = ((GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                                       GSMacFileUtilsService.class.getName(),
                                       getPanel())).toHfsStylePath(destination);
                }
                catch (GSServiceException gssex){}
                catch (Throwable th)
                {
                    th.printStackTrace();
                }
                String installFolder = dest;
                String appFolder = "";
                int index;
                // Splits at the last colon. For example, "Disk:Apps:Tool" gives the installation
                // folder "Disk:Apps" and the application folder "Tool". With no colon, the whole
                // text becomes the installation folder and the application folder is empty.
                if ((index = dest.lastIndexOf(':')) != -1)
                {
                    installFolder = dest.substring(0, index);
                    appFolder = dest.substring(index + 1);
                }
                // Both values are stored quoted; the getters below remove the quotes again.
                m_jInstallFolderLabel.setText(
                    "\"" + installFolder + "\"");
                m_jAppFolderLabel.setText(
                    "\"" + appFolder + "\"");
            }
            else
            {
                try
                {
                    dest = ((GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                                       GSMacFileUtilsService.class.getName(),
                                       getPanel())).toHfsStylePath(destination);
                }
                catch (GSServiceException gssex){}
                catch (Throwable th)
                {
                    th.printStackTrace();
                }
                m_jDestinationTextField.setText(dest);
            }
        }
        else
        {
            m_jDestinationTextField.setText(dest);
        }
    }

    /**
     * Removes the first and last characters when the text starts with a quote, so "\"Disk:Apps\""
     * becomes Disk:Apps. This relies on the setters always adding the closing quote.
     */
    private String getInstallationFolder()
    {
        String installFolder = m_jInstallFolderLabel.getText();
        if (installFolder.startsWith("\""))
            return installFolder.substring(1, installFolder.length() - 1);
        else
            return installFolder;
    }

    /**
     * Converts a browsed path to HFS style before showing it quoted. If the service lookup throws
     * GSServiceException, the path is shown as given.
     */
    private void setInstallationFolder(String installFolder)
    {
        try
        {
            installFolder = ((GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                               GSMacFileUtilsService.class.getName(),
                               getPanel())).toHfsStylePath(installFolder);
        } 
        catch (GSServiceException gssex){}

        m_jInstallFolderLabel.setText(
            "\"" + installFolder + "\"");
        // The multi-line label may change height, so the layout is redone.
        revalidate();
        repaint();
    }

    private String getApplicationFolder()
    {
        String appFolder = m_jAppFolderLabel.getText();
        if (appFolder.startsWith("\""))
            return appFolder.substring(1, appFolder.length() - 1);
        else
            return appFolder;
    }

    /**
     * Unlike the installation folder, the typed application folder is stored quoted without any
     * path conversion.
     */
    private void setApplicationFolder(String appFolder)
    {
        m_jAppFolderLabel.setText(
            "\"" + appFolder + "\"");
        revalidate();
        repaint();
    }

    /**
     * Shows at most one modal error after Browse or Change, and only in the split macOS layout. A
     * failed system-volume check returns before the empty-directory check runs.
     */
    private void checkDestinationStatus()
    {
        if (getDestinationPanel().getOnlySystemVolume()  &&
            !systemVolumeSelected())
        {
            if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
            {
                showErrorMessage(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                        "GSDestinationPanel.destinationNonSystemVolumeMac"));
            }
            return;
        }

        if ((getDestinationPanel().getCheckEmptyDestinationDirectory())  &&
            (!isDestinationDirectoryEmpty()))
        {
            if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
            {
                showErrorMessage(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                                 "GSDestinationPanel.destinationNonEmptyErrorMessageMac",
                                 new String[] {
                                     "\"" + getApplicationFolder() + "\"",
                             "\"" + getInstallationFolder() + "\"" }));
            }
        }
    }

    /**
     * Decides the message and the Next button in stages: system volume, then disk space, then the
     * empty-directory check. Each stage that fails shows its message and disables Next; the first
     * two also return early.
     */
    private void setDestinationStatus()
    {
        setNextButtonEnabled(true);
        revalidate();
        repaint();

        if (getDestinationPanel().getOnlySystemVolume()  &&
            !systemVolumeSelected())
        {
            if (OS.isMacOSX())
            {
                // The folder labels exist only in the split layout; the Windows-style layout names
                // its text field instead.
                boolean split = !getDestinationPanel().getWindowsStyle();
                m_jMessageLabel.setForeground(Color.red);
                m_jMessageLabel.setText(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                        "GSDestinationPanel.destinationNonSystemVolumeMac",
                        new String[] {
                            split ? m_jAppFolderLabel.getText() : m_jDestinationTextField.getText(),
                                    split ? m_jInstallFolderLabel.getText() : "" }));
                m_jMessageLabel.setVisible(true);
            }
            setNextButtonEnabled(false);
            revalidate();
            repaint();
            return;
        }
        // Required bytes are the product tree total plus any extra product sizes. Without the
        // selection bean, all three extra sizes are added; with it, only those whose getter
        // returns "selected". For example, sizes 100, 200 and 300 with only BCS selected add 200.
        long requiredSpace = 0;
        ProductService ps = null;
        try
        {
            ps = (ProductService) getDestinationPanel().getServices().getService("productService");
        }
        catch (ServiceException sex)
        {
            logEvent(this, "err", sex);
        }

        try
        {
            long sizeToAdd = 0;
            WizardBean selectionBean = getPanel().getWizardTree().findWizardBean("selectedbcproductsactionswizardaction");
            if (selectionBean == null) {
                sizeToAdd = getDestinationPanel().getSizeBCM() + getDestinationPanel().getSizeBCS() + getDestinationPanel().getSizeBCP();
            }
            else {
                SelectedBCProductsActionsWizardAction selection = (SelectedBCProductsActionsWizardAction)selectionBean;
                if (selection.getProductBCM().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCM();
                if (selection.getProductBCS().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCS();
                if (selection.getProductBCP().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCP();
            }
            // A ServiceException is logged and leaves requiredSpace at 0, so the space check below
            // then passes.
            requiredSpace =
                ps.getRequiredBytes(
                    "/product.xml",
                    ps.getProductTreeRoot("/product.xml")).getTotalBytes() +
                                             sizeToAdd;

        }
        catch (ServiceException sex)
        {
            logEvent(this, "err", sex);
        } 

        // Read from the field, so it is only as fresh as the last setFreeDiskSpace call.
        long freeSpace = m_free;
        
        GSLogAll log = null;
        WizardBean wizardBean =(getPanel().getWizardTree().findWizardBean("gslogall"));
        if (wizardBean != null)
            log = (GSLogAll)wizardBean;
        if (log != null)
           log.log ("GSDestinationPanelSwingImpl (id:" +
                           getPanel().getBeanId() + ") freeSpace: " + Long.toString(freeSpace));
        if (log != null)
           log.log ("GSDestinationPanelSwingImpl (id:" +
                           getPanel().getBeanId() + ") requiredSpace: " + Long.toString(requiredSpace));
  
        // Clears the earlier state before the space check, so a message from a previous edit does
        // not remain.
        m_jMessageLabel.setVisible(false);
        setNextButtonEnabled(true);
        revalidate();
        repaint();

        // An invalid path always leaves m_free at 0, so any positive requirement lands here. For
        // example, 1,000,000 required bytes on an unknown volume shows InvalidPath.message rather
        // than the insufficient-space text.
        if (freeSpace < requiredSpace)
        {
            m_jMessageLabel.setForeground(Color.red);
            String displayName = resolveString("$P(displayName)");
            if (m_invalidPath)
            {
                m_jMessageLabel.setText(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                        "InvalidPath.message",
                        new String[] { displayName }));
            }
            else
            {
                m_jMessageLabel.setText(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                        "InsufficientDiskSpace.message",
                        new String[] { displayName }));
            }
            setNextButtonEnabled(false);
            m_jMessageLabel.setVisible(true);
            revalidate();
            repaint();
            return;
        }

        // Read-only destinations skip the empty-directory check and keep the message hidden.
        if (!getDestinationPanel().getReadOnly())
        {
            boolean empty = isDestinationDirectoryEmpty();
            // In the split macOS layout an acceptable folder still gets a message, in the normal
            // label colour, naming the product and the quoted full HFS destination. In the other
            // layouts an acceptable folder hides the message.
            if ((OS.isMacOSX())  &&  (!getDestinationPanel().getWindowsStyle()))
            {
                if ((getDestinationPanel().getCheckEmptyDestinationDirectory())  &&  (!empty))
                {
                    m_jMessageLabel.setForeground(Color.red);
                    m_jMessageLabel.setText(
                        LocalizedStringResolver.resolve(
                            "GR_Strings",
                    "GSDestinationPanel.destinationNonEmptyMessageMac",
                    new String[] {
                        m_jAppFolderLabel.getText(),
                        m_jInstallFolderLabel.getText() }));
                    m_jMessageLabel.setVisible(true);
        
                }
                else
                {
                    m_jMessageLabel.setForeground(
                        UIManager.getColor("Label.foreground"));
                    String displayName = resolveString("$P(displayName)");
                    m_jMessageLabel.setText(
                        LocalizedStringResolver.resolve(
                            "GR_Strings",
                            "GSDestinationPanel.destinationMessage",
                            new String[] {
                                displayName,
                                           "\"" + getInstallationFolder() + ":" + getApplicationFolder() + "\"" }));
                    m_jMessageLabel.setVisible(true);
                }
            }
            else
            {
                if ((getDestinationPanel().getCheckEmptyDestinationDirectory())  &&  (!empty))
                {
                    m_jMessageLabel.setForeground(Color.red);
                    m_jMessageLabel.setText(
                        LocalizedStringResolver.resolve(
                           "GR_Strings",
                           "GSDestinationPanel.destinationNonEmptyMessageWin"));
                    m_jMessageLabel.setVisible(true);
                }
                else
                {
                    m_jMessageLabel.setVisible(false);
                }
            }
            // When the check is enabled, Next follows the emptiness result even in the branches
            // that showed no error.
            if (getDestinationPanel().getCheckEmptyDestinationDirectory())
                setNextButtonEnabled(empty);
        }
        revalidate();
        repaint();
    }

    /**
     * Returns true only on macOS when the Unix-style destination does not start with /Volumes; on
     * any other platform it returns false.
     */
    private boolean systemVolumeSelected()
    {
        String destination = getDestination();
        if  ((OS.isMacOSX()) && (!destination.startsWith("/Volumes")))
        {
            return true;
        }
        return false;
    }

    /**
     * Fills the required-space label using the same product-total-plus-extras formula as
     * setDestinationStatus. The label is left unchanged when the product service is missing or
     * throws.
     */
    private void setRequiredDiskSpace()
    {
        ProductService ps = null;
        try
        {
            ps = (ProductService) getDestinationPanel().getServices().getService("productService");
        }
        catch (ServiceException sex)
        {
            logEvent(this, "err", sex);
        }


        long sizeToAdd = 0;
        WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("selectedbcproductsactionswizardaction");
        if (wizardBean == null) {
            sizeToAdd = getDestinationPanel().getSizeBCM() + getDestinationPanel().getSizeBCS() + getDestinationPanel().getSizeBCP();
        }
        else {
            SelectedBCProductsActionsWizardAction selectedBCProductsActionsWizardAction = (SelectedBCProductsActionsWizardAction)wizardBean;
            if (selectedBCProductsActionsWizardAction.getProductBCM().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCM();
            if (selectedBCProductsActionsWizardAction.getProductBCS().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCS();
            if (selectedBCProductsActionsWizardAction.getProductBCP().equals("selected")) sizeToAdd += getDestinationPanel().getSizeBCP();
        }

        if (ps != null)
        {
            try
            {
                m_jRequiredDiskSpaceLabel.setText(
                    FileUtils.formatSizeAsBytes(
                        ps.getRequiredBytes("/product.xml",
                                            ps.getProductTreeRoot("/product.xml")).getTotalBytes() +
                                               sizeToAdd));
            }
            catch (ServiceException sex)
            {
                logEvent(this, "err", sex);
            }
        }
    }

    /**
     * Both implementations reset m_free and m_invalidPath before measuring.
     */
    private void setFreeDiskSpace()
    {
        if (OS.isMacOSX())
            setFreeDiskSpaceImplMac();
        else
            setFreeDiskSpaceImpl();
    }

    /**
     * Builds the HFS destination in the same way as getDestination, but from the trimmed
     * installation folder, and finds its volume through the Mac file-utils service. A blank
     * destination or a missing service gives 0 free bytes without marking the path invalid.
     */
    private void setFreeDiskSpaceImplMac()
    {
        m_free = 0;
        m_invalidPath = false;
        String destination;
        if  (!getDestinationPanel().getWindowsStyle())
        {
            destination = getInstallationFolder().trim();
            if ((!destination.endsWith(":"))  &&  (getApplicationFolder().trim().length() > 0))
                destination += (":");
            destination += getApplicationFolder();
        }
        else
        {
          destination = m_jDestinationTextField.getText();
        }
        long free = 0;
        if ((destination != null)  &&  (destination.trim().length() > 0))
        {
            GSMacFileUtilsService mfService = null;
            try {
                mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                               GSMacFileUtilsService.NAME, getDestinationPanel());
            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
            if (mfService != null)
            {
                String volume;
                // A null volume means the service could not read a volume from the path, which
                // marks it invalid. A volume that is found but matches no listed name gives 0 free
                // bytes and is still treated as valid.
                if ((volume = mfService.getVolumeFromHfsPath(destination)) != null)
                {
                    String[] volumes = mfService.listVolumes();
                    String[] volumesNormalized = mfService.listVolumesNormalized();
                    // Both arrays are read by the same index, so they must list the same volumes
                    // in the same order. The match is made on the normalized name,
                    // case-insensitively, and the free bytes are asked for by the raw name.
                    for (int i = 0; i < volumes.length; ++i)
                    {
                        if (volumesNormalized[i].equalsIgnoreCase(volume))
                        {
                            free = mfService.getVolumeFreeBytes(volumes[i]);
                            break;
                        }
                    }
                    m_free = free;
                    m_jFreeDiskSpaceLabel.setText(FileUtils.formatSizeAsBytes(free));
                    return;
                }
                else
                {
                    m_invalidPath = true;
                }
            }
        }
        m_free = free;
        m_jFreeDiskSpaceLabel.setText(FileUtils.formatSizeAsBytes(free));
        return;
    }
    
    

    /**
     * Finds which partition holds the typed path through the file service and reads its free
     * space. A blank or unknown partition, or a ServiceException, gives 0 free bytes and marks the
     * path invalid. A blank field gives 0 without marking it invalid.
     */
    private void setFreeDiskSpaceImpl()
    {
        m_free = 0;
        m_invalidPath = false;
        String destination = m_jDestinationTextField.getText();
        long free = 0;
        if ((destination != null)  &&  (destination.trim().length() > 0))
        {
            FileService fs = null;
            try
            {
                fs = (FileService)getDestinationPanel().getServices().getService("fileService");
            }
            catch (ServiceException sex)
            {
                logEvent(this, "err", sex);
            }
            if (fs != null)
            {
                try
                {
                    String[] partitionNames = fs.getPartitionNames();
                    String partitionName = fs.getPartitionName(destination, partitionNames);
                    if ((partitionName != null)  &&  (partitionName.trim().length() > 0))
                    {
                        free = fs.getPartitionFreeSpace(partitionName);
                    }
                    else
                    {
                        free = 0;
                        m_invalidPath = true;
                    }
                }
                catch (ServiceException sex)
                {
                    free = 0;
                    m_invalidPath = true;
                }
            }
        }
        m_free = free;
        m_jFreeDiskSpaceLabel.setText(FileUtils.formatSizeAsBytes(free));
        return;
    }

    /**
     * Parses the caption for a mnemonic marker. When one is present, the label shows it and is
     * linked to the text field, so the mnemonic key moves focus there; otherwise both links are
     * cleared.
     */
    private void setDestinationCaption()
    {
        MnemonicString mnemonic = new MnemonicString(
            resolveString(getDestinationPanel().getDestinationCaption()));
        m_jCaptionLabel.setText(mnemonic.toString());
        if (mnemonic.isMnemonicSpecified())
        {
            m_jCaptionLabel.setDisplayedMnemonic(mnemonic.getMnemonicChar());
            m_jCaptionLabel.setLabelFor(m_jDestinationTextField);
        }
        else
        {
            m_jCaptionLabel.setDisplayedMnemonic(0);
            m_jCaptionLabel.setLabelFor(null);
        }

        // The pane is emptied before being refilled, so repeated property changes do not stack
        // extra labels.
        m_jCaptionPane.removeAll();
        m_jCaptionPane.add(m_jCaptionLabel, ColumnConstraints.createHorizontalFill());
        m_jCaptionPane.add(Spacing.createVerticalSpacing(4));
        m_jCaptionPane.revalidate();
        m_jCaptionPane.repaint();
    }

    /**
     * The button text is padded with two spaces on each side. A mnemonic of 0 clears any earlier
     * one.
     */
    private void setBrowseCaption()
    {
        MnemonicString mnemonic = new MnemonicString(
             resolveString(getDestinationPanel().getBrowseCaption()));
        m_jBrowseButton.setText("  " + mnemonic.toString() + "  ");
        if (mnemonic.isMnemonicSpecified())
            m_jBrowseButton.setMnemonic(mnemonic.getMnemonicChar());
        else
            m_jBrowseButton.setMnemonic(0);
    }

    /**
     * Stores the converted destination, which is Unix-style on macOS, as the panel bean's edited
     * destination.
     */
    private void setDestinationProperty()
    {
        getDestinationPanel().setEditedDestination(getDestination());
    }

    /**
     * Works only with a Swing wizard UI that has a Next component. It changes and repaints the
     * component only when its enabled state actually differs.
     */
    private void setNextButtonEnabled(boolean enable)
    {
        if (getDestinationPanel().getWizard().getUI() instanceof SwingWizardUI)
        {
            SwingWizardUI wizardUI =
                (SwingWizardUI)getDestinationPanel().getWizard().getUI();

            if (wizardUI.getNavigationController().next() != null) {
                Component c = wizardUI.getNavigationController().next();
                if (c.isEnabled() != enable) {
                    c.setEnabled(enable);
                     c.repaint();
                }
            }
        }
    }

    private File browseForDestinationDirectory()
    {
        if (OS.isMacOSX())
            return browseForDestinationDirectoryImplMac();
        else
            return browseForDestinationDirectoryImpl();
    }

    /**
     * Asks the Mac utilities service for a folder, using localized title, open and cancel texts.
     * It returns null when the service is unavailable or the user cancels.
     */
    private File browseForDestinationDirectoryImplMac()
    {
        GSMacUtilsService mfService = null;
        try {
            mfService =
                (GSMacUtilsService)GSServiceManager.getServiceManager().getService(
                    GSMacUtilsService.NAME, getDestinationPanel());
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }

        if (mfService != null)
        {
            String ret = mfService.getFolder(
                LocalizedStringResolver.resolve(
                    "com.installshield.wizardx.i18n.WizardXResources",
                    "DirectoryInputComponent.selectDirectory"),
                          LocalizedStringResolver.resolve(
                     "com.installshield.wizard.i18n.WizardResources",
                     "FileChooser.directoryOpenButtonText"),
                          LocalizedStringResolver.resolve(
                     "com.installshield.wizard.i18n.WizardResources",
                     "FileChooser.cancelButtonText"));
            if (ret != null)
                return new File(ret);
        }
        return null;
    }

    /**
     * Opens a directories-only chooser without the accept-all filter. It starts at the parent of
     * the current destination, so "C:\Apps\Tool" preselects "C:\Apps". It returns null unless the
     * user approves.
     */
    private File browseForDestinationDirectoryImpl()
    {
        File destination = new File(getDestination());
        DirectoryFileChooser jFileChooser = new DirectoryFileChooser();

        jFileChooser.setAcceptAllFileFilterUsed(false);
        jFileChooser.setApproveButtonText(
            LocalizedStringResolver.resolve(
                "GR_Strings",
                "GSDestinationPanel.FileChooser.choose"));

        jFileChooser.setDialogTitle(
            LocalizedStringResolver.resolve(
                "com.installshield.wizardx.i18n.WizardXResources",
                "DirectoryInputComponent.selectDirectory"));
        jFileChooser.setFileFilter(new DirectoryFileFilter());
           jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setSelectedFile(destination.getParentFile());
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            return jFileChooser.getSelectedFile();
        else
            return null;
    }

    /**
     * Returns true whenever the empty-directory check is off. Otherwise a destination counts as
     * empty when it does not exist or is a directory with no entries, and an existing
     * non-directory counts as non-empty. Two properties add exceptions: a no-check directory, or a
     * list of same-product directories.
     */
    private boolean isDestinationDirectoryEmpty()
    {
        if (getDestinationPanel().getCheckEmptyDestinationDirectory())
        {
            String[] fileNames;
            if (getDestinationPanel().getNoCheckDirectory().length() > 0)
            {
                // The raw property is resolved first. Only a non-empty result enables the
                // exemption, under which a destination whose absolute path equals it, ignoring
                // case, counts as empty whatever it contains.
                String noCheckDirectory = resolveString(getDestinationPanel().getNoCheckDirectory());
                if  (noCheckDirectory.length() > 0)
                {
                    File f = new File(getDestination());
                    if (!f.exists())
                    {
                        return true;
                    }
                    if (f.isDirectory())
                    {
                        File noCheckDirectoryFile = new File(noCheckDirectory);
                        if (f.getAbsolutePath().compareToIgnoreCase(noCheckDirectoryFile.getAbsolutePath()) == 0)
                        {
                            return true;
                        }
                        fileNames = f.list();
                        return ((fileNames == null) || (fileNames.length == 0));
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                 {
                    File f = new File(getDestination());
                      if (!f.exists())
                      {
                          return true;
                      }
                      if (f.isDirectory())
                      {
                          fileNames = f.list();
                          return ((fileNames == null) || (fileNames.length == 0));
                      }
                      else
                      {
                          return false;
                      }
                }
            }
            else if ( getDestinationPanel().getAcceptSameProductInstallationDirectory())
            {
                System.out.println("acceptsameproductinstallation");
                if (getDestinationPanel().getSameProductInstallationDirectories().length > 0)
                {
                    String currentDestination = getDestination();
                    String[] sameProductInstallationDirectories = getDestinationPanel().getSameProductInstallationDirectories();
                    for (int i = 0; i < sameProductInstallationDirectories.length; i++)
                    {
                        System.out.println("sameProductInstallationDirectories[i]: "+sameProductInstallationDirectories[i]);
                        System.out.println("currentDestination: "+currentDestination);
                        
                        if (sameProductInstallationDirectories[i].compareToIgnoreCase(currentDestination) == 0)
                        {
                            return true;
                        }
                    }
                }
            }

            File f = new File(getDestination());
            if (!f.exists())
            {
                return true;
            }
            else if (f.isDirectory())
            {
                fileNames = f.list();
                return ((fileNames == null) || (fileNames.length == 0));
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a modal message titled with the destination-directory resource text. A
     * ServiceException becomes an unchecked Error, which the event handlers that call this do not
     * catch.
     */
    private void showErrorMessage(String message)
    {
        String title = LocalizedStringResolver.resolve(
            "com.installshield.product.i18n.ProductResources",
            "DestinationPanel.destinationDirectory");
        try
        {
            // 4: error message type
            getDestinationPanel().getWizard().getServices().displayUserMessage(
                title,
                message,
                4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Modal dialog for editing the application folder name. Its result stays CANCEL (0, the int
     * default) unless OK is pressed, so closing the window counts as a cancel.
     */
    private static class ChangeApplicationFolderDialog extends JDialog implements ActionListener
    {
        public static final int CANCEL = 0;
        public static final int OK = 1;

        private JTextField m_jApplicationFolderTextField;
        private JButton    m_jOkButton;
        private JButton    m_jCancelButton;
        private int        m_result;

        private ChangeApplicationFolderDialog(Frame owner)
        {
            // The true flag makes the dialog modal, which lets showChangeApplicationFolderDialog
            // read the result right after setVisible returns.
            super(owner, true);
            initComponents();
        }

        public String getApplicationFolder()
        {
            return m_jApplicationFolderTextField.getText();
        }

        public void setApplicationFolder(String appFolder)
        {
            m_jApplicationFolderTextField.setText(appFolder);
        }

        public int getResult()
        {
            return m_result;
        }

        private void initComponents()
        {
            setResizable(false);

            setTitle(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.ChangeApplicationFolderDialog.title"));

            JPanel jInnerButtonPanel = new JPanel();
            JPanel jOuterButtonPanel = new JPanel();

            m_jOkButton = new JButton(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.ChangeApplicationFolderDialog.ok"));
            m_jOkButton.addActionListener(this);
            m_jOkButton.setDefaultCapable(true);

            m_jCancelButton = new JButton(
                LocalizedStringResolver.resolve(
                    "GR_Strings",
                    "GSDestinationPanel.ChangeApplicationFolderDialog.cancel"));
            m_jCancelButton.addActionListener(this);
            m_jCancelButton.setDefaultCapable(false);

            // Cancel is placed to the left of OK in a two-cell grid with a 5-pixel gap, and the
            // grid is centred below the text field.
            jInnerButtonPanel.setLayout(new GridLayout(1, 2, 5, 0));
            jInnerButtonPanel.add(m_jCancelButton);
            jInnerButtonPanel.add(m_jOkButton);

            jOuterButtonPanel.setLayout(new CenterLayout());
            jOuterButtonPanel.add(jInnerButtonPanel);

            JPanel jEditPanel = new JPanel();
            JPanel jCenterPanel = new JPanel();

            jEditPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
            jEditPanel.setLayout(new BorderLayout());
            jEditPanel.add(m_jApplicationFolderTextField = new JTextField(), BorderLayout.CENTER);

            jCenterPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            jCenterPanel.setLayout(new BorderLayout());
            jCenterPanel.add(
                new JFlowLabel(
                    LocalizedStringResolver.resolve(
                        "GR_Strings",
                                     "GSDestinationPanel.ChangeApplicationFolderDialog.message")),
                        BorderLayout.NORTH);
            jCenterPanel.add(jEditPanel, BorderLayout.CENTER);
            jCenterPanel.add(jOuterButtonPanel, BorderLayout.SOUTH);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(jCenterPanel, BorderLayout.CENTER);

            // OK is the root pane's default button, so pressing Enter in the field confirms.
            getRootPane().setDefaultButton(m_jOkButton);

            pack();
        }

        /**
         * Any source other than the OK button counts as a cancel; both outcomes hide and dispose
         * the dialog.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (event.getSource() == m_jOkButton)
                m_result = OK;
            else
                m_result = CANCEL;

            setVisible(false);
            dispose();
        }

        /**
         * Pre-fills the field, sizes and centres the dialog, and blocks in setVisible until it
         * closes. It returns the untrimmed text on OK and null otherwise.
         */
        public static String showChangeApplicationFolderDialog(
            Frame owner,
            String appFolder)
        {
            ChangeApplicationFolderDialog dlg =
                new ChangeApplicationFolderDialog(owner);
            dlg.setApplicationFolder(appFolder);
            dlg.setSize(dlg.getPreferredSize());
            center(dlg);
            dlg.setVisible(true);
            if (dlg.getResult() == OK)
                return dlg.getApplicationFolder();
            else
                return null;
        }

        /**
         * Centres the window on its parent, or on the screen when it has none. For example, a
         * parent at (100, 50) sized 800x600 has its centre at (500, 350), so a 300x200 dialog is
         * placed at (350, 250).
         */
        private static void center(Window window)
        {
            Dimension  s = window.getSize();
            Point cp;

            if (window.getParent() == null)
            {
                Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
                cp = new Point(ss.width / 2, ss.height / 2);
            }
            else
            {
                Rectangle pb = window.getParent().getBounds();
                cp = new Point(pb.x + pb.width / 2, pb.y + pb.height / 2);
            }
            window.setBounds(cp.x - s.width / 2, cp.y - s.height / 2, s.width, s.height);
        }
    }

    /**
     * Walks the software object tree from its root. If getting the service or the tree throws
     * ServiceException, the walk is skipped and nothing is reported.
     */
    private void resetFeaturesSelection() {
        try {
            ProductService ps = (ProductService) getDestinationPanel().getServices().getService("productService");
            ProductTree  t = ps.getSoftwareObjectTree("/product.xml",null);
            ProductBean root = t.getRoot();
            ReadChildren(ps, t, root);

        } catch (ServiceException e) {
            return ;
        }
    }
    /**
     * Depth-first over every child, feature or not: each ProductFeature whose "visible" property
     * is true gets "active" set to "True". A ServiceException ends only this level's loop, and the
     * caller carries on with its next child.
     */
    private void ReadChildren(ProductService ps, ProductTree t, ProductBean root) {
      int c = t.getChildCount(root);
      for (int i = 0; i < c; i++) {
          try {
              ProductBean b = t.getChild(root, i);
              if (b instanceof ProductFeature) {
                  String beanId = b.getBeanId();
                  Boolean Visible = (Boolean)ps.getProductBeanProperty("/product.xml", beanId,"visible");
                  if (Visible == true) {
                     ps.setProductBeanProperty("/product.xml", beanId, "active", "True");
                  }
              }
              ReadChildren(ps,t,b);
          } catch (ServiceException e) {
              return ;
          }
      }
  }

}
