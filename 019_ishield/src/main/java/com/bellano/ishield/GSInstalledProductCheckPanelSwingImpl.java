package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.swing.JMultiLineRadioButton;
import com.bellano.swing.MultiLineRadioButtonGroup;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

/**
 * Checks the installed product and its version.
 * Makes decision on whether
 *   product to look for is installed or not,
 *   product version is hotfixable, already hotfixed or newer.
 * Displays the following statuses:
 *   PRODUCTSTATUS_NOTFOUND,
 *   PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE,
 *   PRODUCTSTATUS_FOUNDBUTOLDER,
 *   PRODUCTSTATUS_FOUNDBUTHOTFIXED,
 *   PRODUCTSTATUS_FOUNDBUTNEWER,
 *   PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND
 * Offers two actions to choose from depending on the status.
 **/
public class GSInstalledProductCheckPanelSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener, WindowListener, ComponentListener {
    
    // Constants of product installation status.
    private static final int PRODUCTSTATUS_NOTFOUND = 1;
    private static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
    private static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
    private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
    private static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5;    
    private static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
    
    // Constants of action to follow depending on installation status.    
    private static final int ACTION_FINISH = 1;
    private static final int ACTION_APPLY_HOTFIX = 2;
    private static final int ACTION_CHOOSE_ANOTHER = 3;
    
    // UI
    private JMultiLineRadioButton m_jRadioButton1;
    private JMultiLineRadioButton m_jRadioButton2;
                
    // Actions assigned to the radio buttons.
    private int m_action1;
    /**
     * Assigned together with m_action1 by setProductStatus, and stays 0 until a known status is
     * applied. For every known status the second button carries ACTION_CHOOSE_ANOTHER.
     */
    private int m_action2;
        
    // Cached class objects for registering classes at build time.
    static Class classGSDefaultSwingWizardPanelImpl;
    /**
     * Package-visible caches filled lazily by build(); null means not yet loaded.
     */
    static Class classJMultiLineRadioButton;
    static Class classMultiLineRadioButtonGroup;
    static Class classOS;

    /**
     * Build method.
     * Puts needed classes, service class.
     **/
    public void build(WizardBuilderSupport support) {
        
        super.build(support);
        
        try {
            // Each class object is looked up once and cached in its static field; later builds
            // reuse it.
            support.putClass( ( classGSDefaultSwingWizardPanelImpl != null ? classGSDefaultSwingWizardPanelImpl : (classGSDefaultSwingWizardPanelImpl = classForName("com.bellano.ishield.GSDefaultSwingWizardPanelImpl") ) ).getName() );
            support.putClass( ( classJMultiLineRadioButton != null ? classJMultiLineRadioButton : (classJMultiLineRadioButton = classForName("com.bellano.swing.JMultiLineRadioButton") ) ).getName() );
            support.putClass( ( classMultiLineRadioButtonGroup != null ? classMultiLineRadioButtonGroup : (classMultiLineRadioButtonGroup = classForName("com.bellano.swing.MultiLineRadioButtonGroup") ) ).getName() );
            support.putClass( ( classOS != null ? classOS : (classOS = classForName("com.bellano.util.OS") ) ).getName() );
            // setProductStatus resolves all of its texts from this bundle.
            support.putResourceBundles("GR_Strings");

            // Registers service classes in Builder.
            GSServiceManager.putClasses(support);
        
            // The macOS file service is created at build time with the builder support. A failure
            // is only logged and does not stop the build.
            if (OS.isMacOSX()) {
                // Instantiates service.
                try {
                    GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel(), support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) {
            // Covers the registration calls above; a failure there is logged and skips the
            // remaining registrations.
            logEvent(this, "err", ioex);
        }
    } // public void build(WizardBuilderSupport support)
    
    /**
     * Layouts the elements of the panel.
     **/
    public void initialize(WizardBeanEvent event) {
        
        super.initialize(event);

        m_jRadioButton1 = new JMultiLineRadioButton();
        // Every selection change recomputes the navigation buttons through actionPerformed.
        m_jRadioButton1.addActionListener(this);

        m_jRadioButton2 = new JMultiLineRadioButton();
        m_jRadioButton2.addActionListener(this);

        getContentPane().setLayout(new ColumnLayout());
        getContentPane().add(Spacing.createVerticalSpacing(6));
        getContentPane().add(m_jRadioButton1, ColumnConstraints.createHorizontalFill());
        getContentPane().add(Spacing.createVerticalSpacing(6));
        getContentPane().add(m_jRadioButton2, ColumnConstraints.createHorizontalFill());
        
        // Both buttons share one group, so at most one is selected. getSelectedAction() depends on
        // this.
        MultiLineRadioButtonGroup bg = new MultiLineRadioButtonGroup();
        bg.add(m_jRadioButton1);
        bg.add(m_jRadioButton2);
        
        // Needed for componentShown and componentHidden to swap the frame's window listener.
        addComponentListener(this);
    } // public void initialize(WizardBeanEvent event)

    /**
     * Checks the product stored in the panel and sets the product status
     *   according to its version and, for library hotfixes, its library folders.
     **/
    public void entering(WizardBeanEvent event) {

        // Gets the product to check.
        GSInstalledProduct product = getProduct();

        // Checks for hotfix library.
        WizardBean wizardBean = ((GSInstalledProductCheckPanel) getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
        // The hotfixlibrarywizardaction bean switches between two modes. Library mode checks
        // library folders before versions and may return early. The other branch compares versions
        // only.
        if (wizardBean != null)
        {
            if (product != null)
            {
                HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBean;
                int acLibFolderNamesNum = 0;
                String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
                acLibFolderNamesNum = acLibFolderNames.length;

                // Checks for "ArchiCAD Library.version" file.
                String libraryLocation = "";
                boolean archiCADLibraryVersionFileFound = false;
                for (int i = 0; i < acLibFolderNamesNum; i++)
                {
                    libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                    // The candidate folder path is the install location plus the folder name from
                    // the hotfix library action.
                    File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
                    // The version file must be a regular file; a directory with that name does not
                    // count. The first matching folder stops the search.
                    if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
                    {
                        archiCADLibraryVersionFileFound = true;
                        break;
                    } // if an ArchiCAD Library.version of the given library folder found
                } // for each possible library folders
                // With no version file in any candidate folder, the outcome depends on the
                // noshippedaclibversionfilewizardaction bean. Without that bean the result is
                // always PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND. An empty folder name list also ends
                // here, because neither loop runs.
                if (!archiCADLibraryVersionFileFound)
                {
                    WizardBean wizardBeanNoShippedACLibVersionFile = ((GSInstalledProductCheckPanel) getPanel()).getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
                    if (wizardBeanNoShippedACLibVersionFile == null)
                    {
                        // Status goes to two places: this object, which sets texts, actions and
                        // buttons, and the panel, which stores it. Every branch updates both
                        // before returning.
                        setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
                        ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
                        return;
                    }
                    else
                    {
                        // Without a version file, an existing library folder is enough.
                        boolean archiCADLibraryFolderFound = false;
                        for (int i = 0; i < acLibFolderNamesNum; i++)
                        {
                            libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                            File libraryLocationFile = new File(libraryLocation);
                            // Here a plain directory is enough. Files with a folder's name are
                            // ignored.
                            if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
                            {
                                archiCADLibraryFolderFound = true;
                                break;
                            } // if an ArchiCAD library folder found
                        } // for each possible library folders
                        if (!archiCADLibraryFolderFound)
                        {
                            setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
                            ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
                            return;
                        } // if no ArchiCAD library folder found
                    } // if there is a noShippedACLibVersionFile element
                    // Reached only when the version file is missing, a
                    // noshippedaclibversionfilewizardaction bean exists and at least one library
                    // folder exists. The product is then treated as hotfixable without any version
                    // comparison.
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                    return;
                } // if no ArchiCAD Library.version file found in any of the possible ArchiCAD library folders

                // Checks for version.
                GSProductVersion verMinimum = ((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion();
                GSProductVersion verHotfix = ((GSInstalledProductCheckPanel) getPanel()).getHotfixProductVersion();
                        
                // This is the version of the found product.
                GSProductVersion verFound = product.getProductVersion();
                        
                // Compares the found version with the minimum and the hotfix versions.
                GSProductVersionComparator comparator = new GSProductVersionComparator();
                // The minimum check runs first, so a version below the minimum is never reported
                // as hotfixed or newer. Example with minimum 10.0 and hotfix 10.3: 9.5 gives
                // NOTHOTFIXABLE, 10.0 and 10.2 give FOUNDBUTOLDER, 10.3 gives FOUNDBUTHOTFIXED,
                // and 10.4 gives FOUNDBUTNEWER.
                int cmpResultMinimum = comparator.compare(verFound, verMinimum);
                int cmpResultHotfix = comparator.compare(verFound, verHotfix);
                        
                // Based on the outcome of the comparison, sets appropriate action.
                if (cmpResultMinimum < 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
                }
                else if (cmpResultHotfix == 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
                }
                else if (cmpResultHotfix > 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
                }
                else
                {
                    // Reached when the version is at least the minimum but below the hotfix
                    // version, meaning the hotfix can be applied.
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                }
            } // if a product was found
            else
            {
                // Library mode without a product skips all folder checks.
                setProductStatus(PRODUCTSTATUS_NOTFOUND);
                ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
            } // if no product was found
        } // if there is a hotfix library wizard action
        else
        {
            // If there is no product found.
            if (product == null)
            {
                setProductStatus(PRODUCTSTATUS_NOTFOUND);
                ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
            }
            // In case the product found.
            else
            {
                // Checks for version.
                GSProductVersion verMinimum = ((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion();
                GSProductVersion verHotfix = ((GSInstalledProductCheckPanel) getPanel()).getHotfixProductVersion();
                        
                // This is the version of the found product.
                GSProductVersion verFound = product.getProductVersion();
                        
                // Compares the found version with the minimum and the hotfix versions.
                GSProductVersionComparator comparator = new GSProductVersionComparator();
                int cmpResultMinimum = comparator.compare(verFound, verMinimum);
                int cmpResultHotfix = comparator.compare(verFound, verHotfix);
                        
                // Based on the outcome of the comparison, sets appropriate action.
                if (cmpResultMinimum < 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
                }
                else if (cmpResultHotfix == 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
                }
                else if (cmpResultHotfix > 0)
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
                }
                else
                {
                    setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                    ((GSInstalledProductCheckPanel) getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
                }
            }
        }
    } // public void entering(WizardBeanEvent event)

    /**
     * Stores action taken within this panel.
     **/
    public void exiting(WizardBeanEvent event) {

        // Stores action.
        ((GSInstalledProductCheckPanel) getPanel()).setSelectedAction(getSelectedAction());

        // Removes previously found product in case of ACTION_CHOOSE_ANOTHER.
        if (getSelectedAction() == ACTION_CHOOSE_ANOTHER) {
            // The action is stored first, then the product is cleared. While no product is set
            // again, the next entering() reports PRODUCTSTATUS_NOTFOUND.
            setProduct(null);
        }
    } // public void exiting(WizardBeanEvent event)
    
    /**
     * Handles "actionPerformed" events.
     * In this step: sets the enabled status of the navigation buttons.
     **/
    public void actionPerformed(ActionEvent e) {
        
        // Re-derives navigation from whichever button is now selected.
        setNavigationStatus();
        
    } // public void actionPerformed(ActionEvent e)
    
    /**
     * Handles "componentMoved" events.
     * Does nothing.
     **/
    public void componentMoved(ComponentEvent e) {
    } // public void componentMoved(ComponentEvent e)
    
    /**
     * Handles "componentShown" events.
     * In case of finish action, this panel replaces the window listener
     *   of SwingWizardUI, so closing the window exits the wizard.
     **/
    public void componentShown(ComponentEvent e) {
        
        // The navigation state may already be set before the panel becomes visible. The listener
        // swap is repeated here so that closing the window on a finish action exits instead of
        // going through the wizard UI's handling.
        if (getSelectedAction() == ACTION_FINISH) {
            setWindowListener(false);
        }
        
    } // public void componentShown(ComponentEvent e)
    
    /**
     * Handles "componentResized" events.
     * Does nothing.
     **/
    public void componentResized(ComponentEvent e) {
    } // public void componentResized(ComponentEvent e)
    
    /**
     * Handles "componentHidden" events.
     * Puts back JFrame window listener.
     **/
    public void componentHidden(ComponentEvent e) {
        
        // Restores the wizard UI listener whenever this panel is hidden, so later panels never
        // inherit the exit-on-close behaviour.
        setWindowListener(true);
        
    } // public void componentHidden(ComponentEvent e)
    
    /**
     * Handles "windowActivated" events.
     * Does nothing.
     **/
    public void windowActivated(WindowEvent e) {
    } // public void windowActivated(WindowEvent e)
    
    /**
     * Handles "windowDeactivated" events.
     * Does nothing.
     **/
    public void windowDeactivated(WindowEvent e) {
    } // public void windowDeactivated(WindowEvent e)
    
    /**
     * Handles "windowDeiconified" events.
     * Does nothing.
     **/
    public void windowDeiconified(WindowEvent e) {
    } // public void windowDeiconified(WindowEvent e)
    
    /**
     * Handles "windowClosed" events.
     * Does nothing.
     **/
    public void windowClosed(WindowEvent e) {
    } // public void windowClosed(WindowEvent e)
    
    /**
     * Handles "windowClosing" events.
     * Exits the wizard.
     **/
    public void windowClosing(WindowEvent e) {
        
        // Only reached while this panel is registered on the frame in place of the wizard UI,
        // which happens when the finish action is selected.
        getPanel().getWizard().exit(0);
        
    } // public void windowClosing(WindowEvent e)
    
    /**
     * Handles "windowIconified" events.
     * Does nothing.
     **/
    public void windowIconified(WindowEvent e) {
    } // public void windowIconified(WindowEvent e)
    
    /**
     * Handles "windowOpened" events.
     * Does nothing.
     **/
    public void windowOpened(WindowEvent e) {
    } // public void windowOpened(WindowEvent e)
    
    /**
     * Gets product stored in the panel.
     **/
    private GSInstalledProduct getProduct() {
        
        return ((GSInstalledProductCheckPanel) getPanel()).getProduct();
        
    } // private GSInstalledProduct getProduct()
    
    /**
     * Sets product stored in the panel.
     **/
    private void setProduct(GSInstalledProduct product) {
        
        ((GSInstalledProductCheckPanel) getPanel()).setProduct(product);
        
    } // private void setProduct(GSInstalledProduct product)
    
    /**
     * Dispatches to product location getters
     *   appropriate of operation system.
     **/
    private String getProductLocation() {
        
        // Only the location string format depends on the platform; product lookup is the same.
        if (OS.isMacOSX()) {
            return getProductLocationImplMac();
        }
        else {
            return getProductLocationImpl();
        }
    } // private String getProductLocation()
    
    /**
     * Uses GSMacFileUtilsService to convert install location to HFS style.
     * Returns null if there is no product.
     **/
    private String getProductLocationImplMac() {
        
        GSInstalledProduct product = getProduct();
        if (product != null) {
            
            // Instantiates service.
            GSMacFileUtilsService mfService = null;
            try {
                // Runtime lookup without the builder support, unlike the lookup in build().
                mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
            
            // If the service could not be obtained, the error has been logged and the plain
            // absolute path is used instead of the HFS style one.
            if (mfService != null) {
                // Returns the install location as an HFS style path.
                return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
            }
            else {
                // Falls back to the default implementation if the service is unavailable.
                return getProductLocationImpl();
            }
        }
        
        return null;
        
    } // private String getProductLocationImplMac()
    
    /**
     * Gets install location of the product.
     **/
    private String getProductLocationImpl() {
        
        GSInstalledProduct product = getProduct();
        if (product != null) {
            return product.getProductInstallLocation().getAbsolutePath();
        }
        
        // Returns an empty string with no product, whereas the macOS variant returns null in that
        // case.
        return "";
        
    } // private String getProductLocationImpl()
    
    /**
     * Gets the action assigned to the selected radio button.
     **/
    private int getSelectedAction() {
        
        // Returns m_action2 whenever the first button is not selected, including when neither
        // button is selected.
        if (m_jRadioButton1.isSelected()) {
            return m_action1;
        }
        else {
            return m_action2;
        }
        
    } // private int getSelectedAction()
    
    /**
     * Sets descriptions and actions based on product status,
     *   and pre-selects the most suggested radio button.
     **/
    private void setProductStatus(int status) {

        String description = "";
        String option1 = "";
        String option2 = "";
        
        /**
         * Pre-selection of radio button.
         * Uses following convention:
         * 0 : No radio button selected.
         * 1 : 1st radio button selected.
         * 2 : 2nd radio button selected.
         **/
        int selected = 0;

        // Same bean lookup as in entering(), so the texts match the mode the status was computed
        // in.
        WizardBean wizardBean = ((GSInstalledProductCheckPanel) getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
        boolean hotfixLibrary = false;
        if (wizardBean != null)
        {
            hotfixLibrary = true;
        }

        switch (status) {
            
            // No product found.
            case PRODUCTSTATUS_NOTFOUND:
                
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                
                // In library mode the texts quote the minimum version's short string instead of
                // the searched product name. getMinimumProductVersion() must therefore return a
                // version even when no product was found.
                if (!hotfixLibrary)
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[]{resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                }
                else
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[]{resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                }
                
                // Default: radio button 2 selected.
                selected = 2;
                
                break;
                
            // There is a product found but it is older than the minimum version.
            case PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE:
                
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                
                // A product below the minimum version gets the same texts as no product at all.
                if (!hotfixLibrary)
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[]{resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                }
                else
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[]{resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                }
                
                // Default: radio button 2 selected.
                selected = 2;
                
                break;

            // There is a product found that can be hotfixed.
            case PRODUCTSTATUS_FOUNDBUTOLDER:
                
                m_action1 = ACTION_APPLY_HOTFIX;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                
                // getProductLocation() appears only in statuses that entering() sets with a
                // non-null product, so the location is never the no-product value here.
                if (!hotfixLibrary)
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlder", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfix", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                }
                else
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfixLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                }
                
                // Default: radio button 1 selected.
                selected = 1;
                
                break;
                
            // There is a product found already hotfixed.
            case PRODUCTSTATUS_FOUNDBUTHOTFIXED:
                
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;

                if (!hotfixLibrary)
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                }
                else
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                }
                
                // Default: radio button 1 selected.
                selected = 1;
                
                break;

            // There is a product found newer than the hotfix version.
            case PRODUCTSTATUS_FOUNDBUTNEWER:
                
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                
                if (!hotfixLibrary)
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewer", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{((GSInstalledProductCheckPanel) getPanel()).getSearchProduct()});
                }
                else
                {
                    // Sets message values.
                    description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                    option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                    option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});
                }
                
                // Default: radio button 1 selected.
                selected = 1;
                
                break;

            // There is a product found but its library is not found.
            case PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND:

                // Only entering()'s library mode sets this status, so there are no separate
                // non-library texts.
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;

                // Sets message values.
                description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButLibraryNotFound", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{((GSInstalledProductCheckPanel) getPanel()).getMinimumProductVersion().getShortVersionString()});

                // Default: radio button 1 selected.
                selected = 1;

                break;

            // An unknown status leaves m_action1, m_action2 and the radio selection unchanged, but
            // blanks the description and both button texts.
            default:
                break;
        }
        
        // Sets descriptions.
        setDescription(description);
        m_jRadioButton1.setText(option1);
        m_jRadioButton2.setText(option2);
        
        // Pre-selects most recommended radio button.
        if (selected != 0) {
            // selected is 0 only for an unknown status, and then the previous selection is kept.
            // Navigation is refreshed right after, as well as in actionPerformed, so the buttons
            // match the pre-selection before any click.
            if (selected == 1) {
                m_jRadioButton1.setSelected(true);
            }
            else {
                m_jRadioButton2.setSelected(true);
            }
        }
        
        // Sets navigation buttons status.
        setNavigationStatus();
        
    } // private void setProductStatus(int status)
    
    /**
     * Sets navigation buttons according to the selected action:
     *   finish action enables finishing, other actions enable the next button.
     **/
    private void setNavigationStatus() {
        
        // Decides on navigation button status.
        if (getSelectedAction() == ACTION_FINISH) {
            // Finishing is offered only for ACTION_FINISH. Every other action requires Next, so
            // the two buttons are never enabled at the same time.
            setNextButtonEnabled(false);
            setFinishButtonEnabled(true);
        }
        else {
            setNextButtonEnabled(true);
            setFinishButtonEnabled(false);
        }
        
    } // private void setNavigationStatus()
    
    /**
     * Enables/disables the next button of SwingWizardUI.
     **/
    private void setNextButtonEnabled(boolean enable) {
        
        // Only a SwingWizardUI is adjusted; other wizard UIs are left as they are.
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
            // The controller's next() is read twice; the component is changed and repainted only
            // when its enabled state differs.
            if (wizardUI.getNavigationController().next() != null) {
                // Repainting makes the enabled change show at once.
                Component c = wizardUI.getNavigationController().next();
                if (c.isEnabled() != enable) {
                    c.setEnabled(enable);
                    c.repaint();
                }
            }
        }
        
    } // private void setNextButtonEnabled(boolean enable)
    
    /**
     * Switches the cancel button of SwingWizardUI between finish (2) and cancel (1) type.
     **/
    private void setFinishButtonEnabled(boolean enable) {
        
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
            // Cancel type 2 shows the finish variant and 1 the plain cancel variant. The type is
            // only written when it differs from the current one.
            if (wizardUI.getNavigationController().getCancelType() != (enable ? 2 : 1)) {
                wizardUI.getNavigationController().setCancelType(enable ? 2 : 1);
            }
        }
        
        // The close-window behaviour follows the finish state. While finishing is enabled, this
        // panel handles closing and exits with status 0; otherwise the wizard UI's own listener is
        // restored.
        setWindowListener(!enable);
        
    } // private void setFinishButtonEnabled(boolean enable)
    
    /**
     * Removes previous and sets according JFrame window listener.
     **/
    private void setWindowListener(boolean original) {

        // Both listeners are removed before one is added back, so repeated calls never stack
        // duplicates and exactly one of wizardUI or this panel receives window events afterwards.
        // Removing a listener that is not registered has no effect in AWT, so the order of the two
        // removals does not matter.
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
            SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
            Frame frame = wizardUI.getFrame();
            if (frame != null) {
                frame.removeWindowListener(wizardUI);
                frame.removeWindowListener(this);
                frame.addWindowListener(original ? wizardUI : this);
            }
        }
        
    } // private void setWindowListener(boolean original)
    
    // Loads a class by name.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so the IOException handler in build() does
            // not catch a missing class and the build fails.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
} // public class GSInstalledProductCheckPanelSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener, WindowListener, ComponentListener
