/*
 * Installer wizard page that finds an installed product, classifies it against the panel bean's
 * minimum and hotfix versions, and offers two or three radio choices whose meaning depends on that
 * class. On the first entering call the code picks a PRODUCTSTATUS code from library folder
 * checks, version comparisons, optional add-on build checks and other wizard beans looked up by
 * id. setProductStatus then turns that code into a description, row labels, an ACTION code per row
 * and a default row. Radio clicks refresh the location row and, when there is no third row, switch
 * between Next and a Finish-type cancel control and swap the frame's window listener. exiting
 * writes the chosen action and any typed location back to the panel bean, which also holds the
 * product and the status for other beans.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.swing.JMultiLineRadioButton;
import com.bellano.swing.MultiLineRadioButtonGroup;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The panel listens to its own radio and browse buttons (ActionListener) and can replace the
 * wizard UI as the frame's window listener (WindowListener). Showing or hiding it swaps those
 * listeners (ComponentListener). Apart from the fields below, every piece of data lives on the
 * GSInstalledProductCheckPanel bean returned by getPanel(): the product, the minimum and hotfix
 * versions, the flags and the results.
 */
public class GSInstalledProductCheckPanelSwingImpl extends GSDefaultSwingWizardPanelImpl
    implements ActionListener, WindowListener, ComponentListener
{
    // status of the searched product
    private static final int PRODUCTSTATUS_NOTFOUND = 1;
    /**
     * Status codes picked in entering. Each code goes both to the local setProductStatus, which
     * builds the texts, and to the panel bean's setProductStatus, so renumbering changes what the
     * panel records. Codes 1 to 9 are all different, and setProductStatus handles any other value
     * in its default branch with empty texts.
     */
    private static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
    private static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
    private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
    private static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5;
    private static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
    private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON = 7;
    /**
     * Picked only for the panel whose bean id is gsinstalledproductcheckpanelbimservermanager,
     * when no product was found and the server finder bean reports a status other than 1.
     */
    private static final int PRODUCTSTATUS_NOTFOUNDSEPARATED = 8;
    /**
     * Picked only outside the library-hotfix path, when the found version is above the hotfix
     * version and a bean with id applyhotfixtonewer exists in the wizard tree.
     */
    private static final int PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE = 9;

    // actions associated with the radio buttons
    private static final int ACTION_FINISH = 1;
    /**
     * setProductStatus puts these into m_action1 to m_action3, and getSelectedAction returns the
     * one for the selected row; getSelectedAction keeps 0 for no selection. componentShown
     * compares against the literal 1, which equals ACTION_FINISH.
     */
    private static final int ACTION_APPLY_HOTFIX = 2;
    private static final int ACTION_CHOOSE_ANOTHER = 3;
    private static final int ACTION_DO_NOT_UPDATE = 4;

    // add components
    private JMultiLineRadioButton m_jRadioButton1; // first row
    /**
     * Rows 1 and 2 always exist after initialize. The text field, browse button and third row are
     * created only when isShowDoNotUpdateOption is true and stay null otherwise, so each later use
     * checks that flag first.
     */
    private JMultiLineRadioButton m_jRadioButton2; // second row
    /**
     * Holds the alternative location. setDestination shows it in HFS style on Mac OS X, and
     * exiting converts it back before storing it on the panel bean.
     */
    private JTextField m_jDestinationTextField; // destination product
    private JButton m_jBrowseButton; // browse button
    private JMultiLineRadioButton m_jRadioButton3; // third row
    /**
     * Created and added only when the warning option is on. Its text is empty when
     * IsOnlyArchiCADFound returned true during initialize.
     */
    private SwingText m_TextWarning;

    /**
     * The actions behind rows 1 to 3 for the current status, rewritten by each setProductStatus
     * call. m_action3 stays 0 until a status fills the third row, and getSelectedAction reads it
     * only when that row exists.
     */
    private int m_action1; // actions of the radio buttons
    private int m_action2;
    private int m_action3;
    /**
     * Set at the end of the first entering call, so the product is classified and the texts are
     * built once. Later entries only reapply enabled states and keep the radio choice the user
     * already made.
     */
    private boolean m_init = false;

    /**
     * True only when a bean with id hotfixifcwizardaction exists. It makes setFinishButtonEnabled
     * relabel the cancel control and later restore m_CancelButtonOriginalText. entering captures
     * that label before any status is applied, so it holds the unmodified text.
     */
    private boolean m_FinishAsQuit = false; // used for IFC Hotfix
    private String m_CancelButtonOriginalText; // used for IFC Hotfix

    /**
     * Class handles filled lazily. Each use site resolves the name through classForName the first
     * time and reuses the cached value afterwards. build registers the first four; the Mac
     * file-utils and Frame handles are resolved only on the paths that need them.
     */
    static Class classGSDefaultSwingWizardPanelImpl;
    static Class classJMultiLineRadioButton;
    static Class classMultiLineRadioButtonGroup;
    static Class classOS;
    static Class classGSMacFileUtilsService;
    static Class classJavaAwtFrame;


    /**
     * Receives the wizard builder support and registers, by class name, the superclass and the
     * helper classes from build, plus two resource bundles and the service classes through
     * GSServiceManager.putClasses. An IOException from any registration is logged and ends the
     * remaining registrations without failing the call.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build( support );

        try
        {
            // getName() is called on a Class resolved through classForName. A class missing here
            // raises NoClassDefFoundError, which the IOException handler below does not catch.
            support.putClass( (classGSDefaultSwingWizardPanelImpl==null ? (classGSDefaultSwingWizardPanelImpl = classForName("com.bellano.ishield.GSDefaultSwingWizardPanelImpl")) : classGSDefaultSwingWizardPanelImpl).getName() );
            support.putClass( (classJMultiLineRadioButton==null ? (classJMultiLineRadioButton = classForName("com.bellano.swing.JMultiLineRadioButton")) : classJMultiLineRadioButton).getName() );
            support.putClass( (classMultiLineRadioButtonGroup==null ? (classMultiLineRadioButtonGroup = classForName("com.bellano.swing.MultiLineRadioButtonGroup")) : classMultiLineRadioButtonGroup).getName() );
            support.putClass( (classOS==null ? (classOS = classForName("com.bellano.util.OS")) : classOS).getName() );

            support.putResourceBundles( "GR_Strings" );
            support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );

            GSServiceManager.putClasses( support );

            // Only on Mac OS X the file-utils service is also requested, with the support object
            // as third argument. A GSServiceException is logged and build still returns normally.
            if ( OS.isMacOSX() )
                try
                {
                    GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, getPanel(), support );
                }
                catch ( GSServiceException gssex )
                {
                    logEvent( this, "err", gssex );
                }
        }
        catch ( IOException ioex )
        {
            logEvent( this, "err", ioex );
        }
    }

    /**
     * Creates the widgets once: two radio rows, optionally the location row (text field, browse
     * button, third radio) and optionally a warning text, added top to bottom. The radio labels
     * stay empty until setProductStatus fills them on the first entering call. The Do Not Update
     * flag is read several times here and again in later methods, so it must not change after this
     * call; otherwise later code would touch widgets that were never created.
     */
    public void initialize( WizardBeanEvent event ) {
        super.initialize( event );

        // Create two or three RadioButtons and one TextField.

        m_jRadioButton1 = new JMultiLineRadioButton();
        // The panel listens to its own rows, so each click runs setBrowseStatus and, when there is
        // no third row, setNavigationStatus.
        m_jRadioButton1.addActionListener( this );

        m_jRadioButton2 = new JMultiLineRadioButton();
        m_jRadioButton2.addActionListener( this );

        // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
            m_jDestinationTextField = new JTextField();

            m_jBrowseButton =  new JButton();
            m_jBrowseButton.addActionListener( this );
            // The accessible name comes from the product resources and the visible label from the
            // wizard resources. When the resolved label carries a mnemonic, its character becomes
            // the keyboard shortcut; otherwise setMnemonic(0) sets none.
            m_jBrowseButton.getAccessibleContext().setAccessibleName(
                    LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources", "DestinationPanelSwingImpl.browse" ) );
            MnemonicString mnemonic = new MnemonicString( resolveString( "$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)" ) );
            // Two spaces on each side widen the button around its label.
            m_jBrowseButton.setText( "  " + mnemonic.toString() + "  " );
            if ( mnemonic.isMnemonicSpecified() )
                m_jBrowseButton.setMnemonic( mnemonic.getMnemonicChar() );
            else
                m_jBrowseButton.setMnemonic( 0 );

            m_jRadioButton3 = new JMultiLineRadioButton();
            m_jRadioButton3.addActionListener( this );
        }

        // (If the warning about the next BIM Server and BIM Server Manager panels is shown):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowWarningNextBIMServerAndManagerPanels() )
        {
            // String for warning must be different depending whether only ArchiCAD was found:
            if ( IsOnlyArchiCADFound() )
                m_TextWarning = new SwingText( "" );
            else
                m_TextWarning = new SwingText( resolveString( "$L(GR_Strings, GSInstalledProductCheckPanel.warningNextBIMServerAndManagerPanels)" ) );
        }

        getContentPane().setLayout( new ColumnLayout() );

        // add first 4 components:

        getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
        // Rows are added in display order, with 6-pixel gaps; horizontal fill stretches each radio
        // row across the panel width.
        getContentPane().add( m_jRadioButton1, ColumnConstraints.createHorizontalFill() );
        getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
        getContentPane().add( m_jRadioButton2, ColumnConstraints.createHorizontalFill() );

        // (If the Do Not Update option is shown in the panel):
        // add last 3 components:
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
            JPanel jPanelDestinationTextField = new JPanel();
            // The 20-pixel empty left border indents the text field under its radio row. Placing
            // the field in BorderLayout.NORTH keeps it at its preferred height inside the wrapping
            // panel.
            jPanelDestinationTextField.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) );
            jPanelDestinationTextField.setLayout( new BorderLayout() );
            jPanelDestinationTextField.add( m_jDestinationTextField, BorderLayout.NORTH );

            getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
            getContentPane().add( jPanelDestinationTextField, ColumnConstraints.createHorizontalFill() );
            getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
            // The browse button sits right-aligned below the field and above the third row, so it
            // reads as part of the location choice.
            getContentPane().add( m_jBrowseButton, ColumnConstraints.createRightAlign() );
            getContentPane().add( Spacing.createVerticalSpacing( 6 ) );
            getContentPane().add( m_jRadioButton3, ColumnConstraints.createHorizontalFill() );
        }

        // (If the warning about the next BIM Server and BIM Server Manager panels is shown):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowWarningNextBIMServerAndManagerPanels() )
        {
            getContentPane().add( Spacing.createVerticalSpacing( 50 ) );
            getContentPane().add( m_TextWarning, ColumnConstraints.createHorizontalFill() );
        }

        // The group holds the rows that getSelectedAction examines in order 1, 2, 3. The third row
        // joins only when it was created above, under the same flag.
        MultiLineRadioButtonGroup bg = new MultiLineRadioButtonGroup();
        bg.add( m_jRadioButton1 );
        bg.add( m_jRadioButton2 );

        // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            bg.add( m_jRadioButton3 );

        // add component listener (the window listener of SwingWizardUI is swapped when the panel is shown/hidden)

        if ( !((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            addComponentListener( this );
    }


    /**
     * Returns true only when the package finder, the server finder and the server-manager finder
     * beans all exist, the package finder found a product, that product is hotfixable, the server
     * finder reports status 1 and the manager finder found nothing. A missing bean makes the
     * result false. Hotfixable follows the non-library rule in entering: found ≥ minimum and found
     * < hotfix, or found == hotfix when a bean applyhotfixtoself exists.
     */
    private boolean IsOnlyArchiCADFound()
    {
        // find and get access to archicad finderaction:
        WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction" );
        // findWizardBean returns null when the tree has no bean with that id. The casts after each
        // check assume the bean under that id has the expected class.
        if (wizardBean==null)
            return false;
        GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBean;

        // find and get access to BIM Server finderaction:
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
        if (wizardBean==null)
            return false;
        GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;

        // look at whether ArchiCAD has been found and Hotfixable:
        boolean archiCADHotfixable = false;

        if (gsInstalledArchiCADPackageFinderAction.getProduct()!=null) // found
        {
            // get minimum version and hotfix version from the product check panel:
            WizardBean wizardBeanPanel = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
            // The versions come from the bean with id gsinstalledproductcheckpanel, not from
            // getPanel(), so a server-manager panel judges the package against the main check
            // panel's versions. Without that bean the product counts as not hotfixable.
            if (wizardBeanPanel!=null)
            {
                GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

                GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
                GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
                GSProductVersion verFound = gsInstalledArchiCADPackageFinderAction.getProduct().getProductVersion();

                GSProductVersionComparator comparator = new GSProductVersionComparator();
                int cmpResultMinimum = comparator.compare( verFound, verMinimum ); // minus means: found < minimum:
                int cmpResultHotfix = comparator.compare( verFound, verHotfix ); // minus means: found < hotfix:

                // check for hotfix...

                WizardBean applyHotfixToSelf = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "applyhotfixtoself" );

                // Example with minimum 100 and hotfix 120: found 90 is below the minimum, so
                // false; found 130 is above the hotfix, so false; found 120 gives true only when
                // applyhotfixtoself exists; found 110 falls to the final else and gives true.
                if (cmpResultMinimum<0)
                    archiCADHotfixable = false;
                else if (cmpResultHotfix==0 && applyHotfixToSelf==null)
                    archiCADHotfixable = false;
                else if (cmpResultHotfix>0)
                    archiCADHotfixable = false;
                else
                    archiCADHotfixable = true;
            }
        }
        else
            archiCADHotfixable = false;

        // find and get access to BIM Server manager finderaction:
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "graphisoftinstalledbimservermanagerpackagefinderaction" );
        // This lookup comes after the hotfix check, so a missing manager finder returns false even
        // when the package is hotfixable.
        if (wizardBean==null)
            return false;

        GSInstalledBIMServerManagerPackageFinderAction gsInstalledBIMServerManagerPackageFinderAction = (GSInstalledBIMServerManagerPackageFinderAction)wizardBean;

        // below we return "true" or "false":

        // IsOnlyArchiCADFound if the following are true:
        // 1. ArchiCAD is found AND
        // 2. ArchiCAD can be hotfixed AND
        // 3. the BIM Server finder reports status 1 AND
        // 4. BIM Server Manager not found

        if (gsInstalledArchiCADPackageFinderAction.getProduct()!=null && archiCADHotfixable &&
            gsInstalledBIMServerFinderAction.getFoundStatus()==1 &&
            gsInstalledBIMServerManagerPackageFinderAction.getProduct()==null)
            return true;
        else
            return false;
    }

    /**
     * Runs each time the wizard shows the panel. On the first call it classifies the product and
     * calls setProductStatus, which sets the texts, the default row and the button states. Two
     * paths classify: with a bean hotfixlibrarywizardaction present, library folders under the
     * install location are checked; otherwise versions are compared, with extra handling for IFC
     * hotfixes, self and newer hotfixes and the server-manager section.
     */
    public void entering( WizardBeanEvent event )
    {
        // Re-entry path: the radio selection made earlier is kept, and the enabled states of the
        // location row and of the Next and Finish controls are reapplied from it.
        if (m_init)
        {
            // the panel was initialized and displayed before,
            // it is re-displayed now

            setBrowseStatus();

            // (If the Do Not Update option is not shown in the panel):
            if (!((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
                setNavigationStatus(); // enable/disable Finish/Next buttons according to previous selection

            return;
        }

        // The product is read from the panel bean; null means nothing was found, and every path
        // below branches on that first.
        GSInstalledProduct product = getProduct();

        // Library hotfix
        WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "hotfixlibrarywizardaction" );
        if (wizardBean!=null) // This is a Hotfix Library case
        {
            if (product!=null)
            {
                // get all ac-library folder names:
                HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
                String[] acLibFolderNames;
                int acLibFolderNamesNum = 0;

                // getAcLibFolderNames must return a non-null array. With an empty array both
                // searches below match nothing, so the status becomes
                // PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND whether or not the no-shipped-version-file
                // bean exists.
                acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
                acLibFolderNamesNum = acLibFolderNames.length;

                // search for ArchiCAD Library.version
                boolean archiCADLibraryVersionFileFound = false;
                for (int i=0;i<acLibFolderNamesNum;i++)
                {
                    // Each candidate is the version file inside <install location>/<folder name>.
                    // The first candidate that exists as a regular file ends the search.
                    String libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                    File archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
                    if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
                    {
                        archiCADLibraryVersionFileFound = true;
                        break;
                    }
                } //for

                if (!archiCADLibraryVersionFileFound)
                {
                    // ArchiCAD Library.version file was not found:
                    if (((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "noshippedaclibversionfilewizardaction" )==null)
                    {
                        // the version file is expected: the library is missing
                        setProductStatus( PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND );
                    }
                    else
                    {
                        // the version file is not expected: check whether at least one library folder exists:
                        boolean archiCADLibraryFolderFound = false;
                        // Only a directory test is made here; any existing library folder is
                        // enough, whatever it contains.
                        for (int i=0;i<acLibFolderNamesNum;i++)
                        {
                            String libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                            File libraryLocationFile = new File( libraryLocation );

                            if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
                            {
                                archiCADLibraryFolderFound = true;
                                break;
                            }
                        } //for
                        if (!archiCADLibraryFolderFound)
                        {
                            // none of the library folders are under product directory:
                            setProductStatus( PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND );
                            ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND );
                        }
                        else // at least one library folder exists
                        {
                            // With no version file to compare, an existing library folder counts
                            // as older than the hotfix, so Apply Hotfix becomes the default row
                            // (PRODUCTSTATUS_FOUNDBUTOLDER selects row 1).
                            setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                            ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                        }
                    }
                }
                else // ArchiCAD Library.version file was found
                {
                    // get minimum and hotfix version:
                    GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
                    GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
                    GSProductVersion verFound = product.getProductVersion();

                    GSProductVersionComparator comparator = new GSProductVersionComparator();
                    // The product's own version is compared here; the version file only decided
                    // that this comparison is made.
                    int cmpResultMinimum = comparator.compare( verFound, verMinimum );
                    int cmpResultHotfix = comparator.compare( verFound, verHotfix );

                    // Same order as the general path but without the self, newer and add-on
                    // refinements: below the minimum → not hotfixable, equal to the hotfix →
                    // hotfixed, above → newer, otherwise older.
                    if (cmpResultMinimum<0)
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE );
                    }
                    else if (cmpResultHotfix==0)
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXED );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXED );
                    }
                    else if (cmpResultHotfix>0)
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWER );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWER );
                    }
                    else
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                    }
                }
            }
            else
            {
                setProductStatus( PRODUCTSTATUS_NOTFOUND );
                ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_NOTFOUND );
            }
        }
        else // This is an IFC Hotfix or all other cases
        {
            wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "hotfixifcwizardaction" );
            // The IFC case is detected here, independently of whether a product was found, so
            // Finish is relabeled as Quit in every status of that run.
            if ( wizardBean!=null ) // IFC Hotfix -- Finish will be as Quit in this case
            {
                // Set before any status is applied, so the first setFinishButtonEnabled call
                // already relabels the cancel control.
                m_FinishAsQuit = true;

                // save button text:
                if ( getPanel().getWizard().getUI() instanceof SwingWizardUI )
                {
                    SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
                    // The label is saved only when the UI is a SwingWizardUI that has a cancel
                    // control; the cast assumes that control is a JButton.
                    if ( wizardUI.getNavigationController().cancel() != null )
                    {
                        Component c = wizardUI.getNavigationController().cancel();
                        JButton cancelButton = (JButton)c;
                        m_CancelButtonOriginalText = cancelButton.getText();
                    }
                }
            }

            // Example with minimum 100 and hotfix 120: found 95 → not hotfixable. Found 120
            // without applyhotfixtoself → hotfixed, or hotfixed-but-old-add-on when foundOldAddOn
            // is true. Found 120 with applyhotfixtoself → falls through to older, so the hotfix
            // can be applied again. Found 125 → newer-but-hotfixable if applyhotfixtonewer exists,
            // else newer. Found 110 → older.
            if ( product!=null )
            {
                // get minimum and hotfix version:
                GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
                GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
                GSProductVersion verFound = product.getProductVersion();
                GSProductVersionComparator comparator = new GSProductVersionComparator();
                int cmpResultMinimum = comparator.compare( verFound, verMinimum ); // minus means: found < minimum
                int cmpResultHotfix = comparator.compare( verFound, verHotfix ); // minus means: found < hotfix

                WizardBean applyHotfixToSelf = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "applyhotfixtoself" );

                if (cmpResultMinimum<0)
                {
                    setProductStatus( PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE );
                    ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE );
                }
                else if (cmpResultHotfix==0 && applyHotfixToSelf==null)
                {
                    // here we double check the version check files to find an old add-on build number:

                    if (foundOldAddOn( verMinimum.getBuildNumber() ))
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON );
                    }
                    else
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXED );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTHOTFIXED );
                    }
                }
                else if (cmpResultHotfix>0)
                {
                    // check for "Apply Hotfix to Newer":

                    WizardBean applyHotfixToNewer = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "applyhotfixtonewer" );
                    if (applyHotfixToNewer!=null)
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE );
                    }
                    else
                    {
                        setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWER );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTNEWER );
                    }
                }
                else
                {
                    setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                    ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_FOUNDBUTOLDER );
                }
             }
            else // product == null
            {
                // BIM Server Manager section: depending on the BIM Server finder status a different case is shown:

                if ( ((GSInstalledProductCheckPanel)getPanel()).getBeanId().equals("gsinstalledproductcheckpanelbimservermanager") )
                {
                    // search BIM Server:

                    wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
                    if (wizardBean==null) // not found
                    {
                        setProductStatus( PRODUCTSTATUS_NOTFOUND );
                        ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_NOTFOUND );
                    }
                    else
                    {
                        GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
                        int status = gsInstalledBIMServerFinderAction.getFoundStatus();

                        if (status==1)
                        {
                            setProductStatus( PRODUCTSTATUS_NOTFOUND );
                            ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_NOTFOUND );
                        }
                        else
                        {
                            setProductStatus( PRODUCTSTATUS_NOTFOUNDSEPARATED );
                            ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_NOTFOUNDSEPARATED );
                        }
                    }
                }
                else
                {
                    setProductStatus( PRODUCTSTATUS_NOTFOUND );
                    ((GSInstalledProductCheckPanel)getPanel()).setProductStatus( PRODUCTSTATUS_NOTFOUND );
                }
            } // product == null
        }

        // Set only after a status has been applied. If classification throws, the flag stays false
        // and the next entry repeats the classification.
        m_init = true;
    }

    /**
     * Returns true when a file named by the version-check bean and found under the product's
     * install location has the hotfix's version but a lower build. Windows reads each match's
     * fixed file version through win32Service; Mac OS X reads CFBundleLongVersionString from the
     * match's Info.plist. A missing bean, service or install folder returns false. A Windows match
     * whose version cannot be read, or a Mac property list that fails to open, is skipped.
     */
    private boolean foundOldAddOn( int minimumBuildNumber )
    {
        // get access to the version check files:
        WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "VERSIONCHECKSECTIONWizardAction" );
        if (wizardBean==null)
            return false;

        VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)wizardBean;
        String[] versionCheckFiles = versionCheckWizardAction.getFiles();

        // get access to win32service:
        Win32Service ws=null;
        GSMacPropertyListService pls = null;
        GSMacPropertyList propertyList;
        String pListFilePath="";

        // Each platform fetches one service: ws stays null on Mac OS X and pls stays null on
        // Windows. The loop below branches on the same OS test, so each branch uses only the
        // service it has.
        if (!OS.isMacOSX())
            try
            {
                ws = (Win32Service)getPanel().getServices().getService( "win32Service" );
            }
            catch (ServiceException se)
            {
                // without the service the build numbers cannot be compared
                return false;
            }
        else
        {
            try
            {
                pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(
                    GSMacPropertyListService.NAME, getPanel() );
            }
            catch (GSServiceException gssex)
            {
                // without the service the build numbers cannot be compared
                return false;
            }
        }

        // check whether the product install dir exists...
        if (!new File( getProduct().getProductInstallLocation().getAbsolutePath() ).exists())
            return false;

        // get the file list of the product, without backup and other skipped folders:
        GSFileList fileList = GSFileListCache.getFileList( new File( getProduct().getProductInstallLocation().getAbsolutePath() ) ).filter( "_backup" ).filter( "PreviousLP_XMLConverter" ).filter( "Start BIM Server Control Center.app" );

        // Each entry from getFiles is searched in all subdirectories of the filtered list. On Mac
        // OS X the entry names a folder, and its Info.plist is what must match.
        for (int i=0;i<versionCheckFiles.length;i++)
        {
            // search for versionCheckFiles[i] in all subdirectories
            File[] f = null;
            try
            {
                if (!OS.isMacOSX()) // Windows
                    f = fileList.searchMore( new File( versionCheckFiles[i] ) );
                else // MacOSX
                {  // f will be the Info.plist file...
                    f = fileList.searchMore( new File( versionCheckFiles[i] + "/Info.plist" ) );
                }
            }
            catch ( GSFileList.MulipleMatchesException e )
            {
                f = null;
            }

            if (f==null || f.length==0)
            {
                // the file not found
                continue;
            }

            // file found: if at least one match is older than the hotfix then an old add-on was found:
            for (int j=0;j<f.length;j++)
            {
                if (!OS.isMacOSX()) // Windows
                {
                    String foundFilePath = f[j].getAbsolutePath();
                    int mostVersionOriginalFile;
                    int leastVersionOriginalFile;

                    try
                    {
                        // getFixedFileInfo is called once for each half of the file version, so a
                        // failure of either call skips that match.
                        mostVersionOriginalFile = ws.getFixedFileInfo( foundFilePath ).getFileVersionMS();
                        leastVersionOriginalFile = ws.getFixedFileInfo( foundFilePath ).getFileVersionLS();
                    }
                    catch (ServiceException se2)
                    {
                        continue;
                    }

                    // The high word must equal the hotfix version times 65536, so getVersion "18"
                    // gives 1179648, and a file whose high word differs is skipped. The low word
                    // is then compared as a whole with the hotfix build number: 3800 against build
                    // 3901 returns true. getVersion and getBuildNumber must be decimal integers,
                    // or parseInt throws.
                    int mostVersionHotfixFile = Integer.parseInt( versionCheckWizardAction.getVersion() ) * 65536; //compare the version number too here: not only the build number
                    int leastVersionHotfixFile;

                    leastVersionHotfixFile = Integer.parseInt( versionCheckWizardAction.getBuildNumber() );

                    // compare build numbers of the file in the hotfix and in the product:
                    if (mostVersionOriginalFile!=mostVersionHotfixFile)
                        continue; // version numbers differ, check other matches...
                    if (leastVersionOriginalFile<leastVersionHotfixFile) // found file is older than in hotfix
                        return true;
                } // endif Windows
                else // MacOSX
                {
                    // propertyList is reset for each match, so a match whose property list fails
                    // to open stays null and is skipped instead of reusing the previous file's
                    // data.
                    pListFilePath = f[j].getAbsolutePath();
                    propertyList = null;
                    try
                    {
                        propertyList = pls.openPropertyList(pListFilePath);
                    }
                    catch (IOException ioex)
                    {
                    }

                    if (propertyList!=null)
                    {
                        // read out the version and build number and compare them with the hotfix ones
                        String longVersionString = propertyList.getProperty("/CFBundleLongVersionString"); // for example:18.0.0 (3901)
                        // now split up the version into versionstring and buildnumberstring:
                        int posDot = longVersionString.indexOf(".");
                        // For "18.0.0 (3901)" the first dot is at index 2, giving "18", and the
                        // last "(" and ")" enclose "3901". With hotfix version 18 and build 4000
                        // this match is old and the method returns true; with build 3901 it is
                        // not.
                        if (posDot != -1)
                        {
                            String versionString = longVersionString.substring(0, posDot);
                            int posBeginBracket = longVersionString.lastIndexOf("(");
                            int posEndBracket = longVersionString.lastIndexOf(")");
                            if (posBeginBracket != -1 && posEndBracket != -1)
                            {
                                String buildNumberString = longVersionString.substring(posBeginBracket+1, posEndBracket);
                                // compare version strings
                                if ( Integer.parseInt(versionString) == Integer.parseInt( versionCheckWizardAction.getVersion() ) ) // and compare the buildnumbers
                                {
                                    if ( Integer.parseInt(buildNumberString) < Integer.parseInt(versionCheckWizardAction.getBuildNumber()) )
                                    {
                                        // found old add-on build number
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } // endif Mac OS X
            } // for j
        } // for i

        // Reached when no match was older, including when getFiles is empty or no entry matched.
        return false;
    }


    /**
     * Runs when the user leaves the panel. It records getSelectedAction on the panel bean (0 if no
     * row is selected). For Choose Another or Do Not Update it sets the panel bean's product to
     * null. It then stores the location text when the third row exists.
     */
    public void exiting( WizardBeanEvent event )
    {
        ((GSInstalledProductCheckPanel)getPanel()).setSelectedAction( getSelectedAction() );

        if (getSelectedAction()==ACTION_CHOOSE_ANOTHER ||
                getSelectedAction()==ACTION_DO_NOT_UPDATE) // delete product
        {
            setProduct(null);
        }

        // save subject-to-change data here:

         // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
            // On Windows the text is stored as typed. On Mac OS X, text containing ':' is taken as
            // HFS style and converted with toUnxStylePath, and anything else is stored as is. When
            // the conversion fails, setAnotherLocation is not called and the panel keeps its
            // earlier value.
            if (!OS.isMacOSX())
                ((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation( m_jDestinationTextField.getText() );
            else
                if (m_jDestinationTextField.getText().indexOf(":")!=-1) // HFS style existed before
                {
                    try
                    {
                        String anotherLocationUNIX = ((GSMacFileUtilsService)GSServiceManager.getServiceManager().
                                getService((classGSMacFileUtilsService==null ? (classGSMacFileUtilsService = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : classGSMacFileUtilsService).getName(), getPanel())).
                                toUnxStylePath( m_jDestinationTextField.getText() );
                        ((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation( anotherLocationUNIX );
                    }
                    catch (GSServiceException gssex)
                    {
                    }
                    catch (Throwable th)
                    {
                        th.printStackTrace();
                    }
                }
                else
                {
                    ((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation( m_jDestinationTextField.getText() );
                }
        }
    }

    /**
     * Nothing to do here; exiting has already saved the selection and the location.
     */
    public void exited( WizardBeanEvent event )
    {
    }

    /**
     * Shared by all three rows and the browse button, so the state refresh runs for every click;
     * only a browse click opens a chooser. A chosen folder is stored in canonical form, or as its
     * plain path if canonicalization throws. The field then gets focus with its whole text
     * selected, so typing replaces it.
     */
    public void actionPerformed(ActionEvent event)
    {
        setBrowseStatus(); // see if any of fields enabled status should be set

        // (If the Do Not Update option is not shown in the panel):
        if ( !((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            setNavigationStatus(); // enable appropriate navigation buttons according to the selected radiobutton

        // If the browse button pressed:
        if (event.getSource() == m_jBrowseButton)
        {
            File destination = browseForDestinationDirectory();

            if (destination != null)
            {
                try
                {
                    setDestination( destination.getCanonicalPath() );
                }
                catch (IOException ioex)
                {
                    setDestination(destination.getPath());
                }
                m_jDestinationTextField.requestFocus();
                m_jDestinationTextField.selectAll();
            }
        }
    }

    /**
     * Windows uses a Swing file chooser started from the current text; Mac OS X uses the directory
     * dialog below, which does not read the field.
     */
    private File browseForDestinationDirectory()
    {
        if ( !OS.isMacOSX() ) // WINDOWS
        {
            return browseForDestinationDirectoryImpl();
        }
        else // MAC
        {
            return browseForDestinationDirectoryImplMac();
        }
    }

    /**
     * Needs an enclosing Frame as the dialog owner. Without one, or when the dialog reports no
     * directory, the method returns null and actionPerformed leaves the field unchanged.
     */
    private File browseForDestinationDirectoryImplMac()
    {
        // get the top level frame
        Frame parent = (Frame) SwingUtilities.getAncestorOfClass( (classJavaAwtFrame==null ? (classJavaAwtFrame = classForName("java.awt.Frame")) : classJavaAwtFrame), this );

        if ( parent != null )
        {
            // platform-specific dialog to display choices of directories
            DirectoryDialog directoryDialog = new DirectoryDialog(parent);
            directoryDialog.setFilenameFilter(new DirectoryFileFilter());
            directoryDialog.setTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
            directoryDialog.show();

            if (directoryDialog.getDirectory() != null)
                return new File( directoryDialog.getDirectory() );
        }

        return null;
    }

    /**
     * Returns the trimmed field text. On Mac OS X a trailing ':' is added and the result is
     * converted from HFS to a UNIX-style path, so "Disk:Apps" becomes "Disk:Apps:" before
     * conversion. The Mac branch returns "" when the service cannot be obtained.
     */
    private String getDestination()
    {
        if ( !OS.isMacOSX() ) // WINDOWS
            return m_jDestinationTextField.getText().trim();
        else // MACOS
        {
            String destination = m_jDestinationTextField.getText().trim();

            // concatenate a : to it if not already present
            if (!destination.endsWith(":"))
                destination = destination + ":";

            if (destination.trim().length() > 0)
            {
                GSMacFileUtilsService mfService = null;
                try
                {
                    mfService = ( GSMacFileUtilsService ) GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, getPanel() );
                }
                catch ( GSServiceException gssex )
                {
                    logEvent( this, "err", gssex );
                }
                if (mfService!=null)
                    return mfService.toUnxStylePath(destination);
            }
            return "";
        }
    }

    /**
     * Starts the chooser at the parent of the current destination, so "C:\Apps\Old" preselects
     * "C:\Apps". A path without a parent, such as an empty field, passes null. The method returns
     * null when the dialog is not approved.
     */
    private File browseForDestinationDirectoryImpl()
    {
        File destination = new File( getDestination() );

        DirectoryFileChooser jFileChooser = new DirectoryFileChooser();
        jFileChooser.setAcceptAllFileFilterUsed(false);
        jFileChooser.setApproveButtonText( LocalizedStringResolver.resolve( "GR_Strings", "GSDestinationPanel.FileChooser.choose" ) );
        jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
        jFileChooser.setFileFilter(new DirectoryFileFilter());
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setSelectedFile( destination.getParentFile() ); // preselect the parent of the current destination

        if ( jFileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION)
        {
            return jFileChooser.getSelectedFile();
        }

        return null;
    }

    /**
     * On Windows the path is shown as given. On Mac OS X a path containing the separator is
     * converted to HFS style for display, so exiting later sees ':' and converts it back. If the
     * service call fails, the UNIX-style path is shown unchanged.
     */
    private void setDestination(String destination)
    {
        String dest = destination;
        if ( !OS.isMacOSX() ) // WINDOWS
            m_jDestinationTextField.setText( destination );
        else // MACOS
        {
            if (dest.indexOf( File.separatorChar )!=-1) // UNIX style existed before
            {
                try
                {
                    dest = ((GSMacFileUtilsService)GSServiceManager.getServiceManager().
                            getService((classGSMacFileUtilsService==null ? (classGSMacFileUtilsService = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : classGSMacFileUtilsService).getName(), getPanel())).
                            toHfsStylePath( destination );
                }
                catch (GSServiceException gssex)
                {
                }
                catch (Throwable th)
                {
                    th.printStackTrace();
                }
            }

            m_jDestinationTextField.setText( dest );
        }
    }

    public void componentMoved(ComponentEvent componentEvent) {

    }
    /**
     * Registered only when there is no third row. When the panel appears with a row whose action
     * is 1 (ACTION_FINISH) selected, it takes over the frame's window events, so closing the
     * window exits the wizard.
     */
    public void componentShown(ComponentEvent componentEvent) {
        if( getSelectedAction() == 1)
            setWindowListener(false);
    }
    public void componentResized(ComponentEvent componentEvent) {

    }
    /**
     * Hiding the panel always hands window events back to the wizard UI, so later panels get the
     * UI's own close handling.
     */
    public void componentHidden(ComponentEvent componentEvent) {
        setWindowListener(true);
    }

    /**
     * Of the window callbacks, only windowClosing does anything; the others are empty.
     */
    public void windowActivated(WindowEvent event)                              {}
    public void windowDeactivated(WindowEvent event)                              {}
    public void windowDeiconified(WindowEvent event)                              {}
    public void windowClosed(WindowEvent event)                              {}
    /**
     * Reached only while setWindowListener has installed this panel instead of the wizard UI, that
     * is, while Finish is offered. Closing the window then calls exit(0) on the wizard instead of
     * passing through the wizard UI's handler.
     */
    public void windowClosing(WindowEvent event)                              {
        // exit wizard
        getPanel().getWizard().exit(0);
    }
    public void windowIconified(WindowEvent event)                              {}
    public void windowOpened(WindowEvent event)                              {}


    /**
     * The product is kept on the panel bean, so these accessors and any other reader of that bean
     * see the same value.
     */
    private GSInstalledProduct getProduct() {
        return ((GSInstalledProductCheckPanel)getPanel()).getProduct();
    }
    private void setProduct(GSInstalledProduct product) {
        ((GSInstalledProductCheckPanel)getPanel()).setProduct( product );
    }

    /**
     * Location text for the descriptions: the absolute path on Windows, HFS style on Mac OS X.
     */
    private String getProductLocation()
    {
        if ( !OS.isMacOSX() ) // WINDOWS
            return getProductLocationImpl();
        else
            return getProductLocationImplMac();
    }

    /**
     * Returns null without a product, where the Windows variant returns "". In setProductStatus it
     * is used only for statuses in which a product was found. If the service cannot be obtained,
     * the plain absolute path is used instead.
     */
    private String getProductLocationImplMac()
    {
        GSInstalledProduct product = getProduct();
        if (product != null)
        {
            GSMacFileUtilsService mfService = null;
            try
            {
                mfService = ( GSMacFileUtilsService ) GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, getPanel() );
            }
            catch ( GSServiceException gssex )
            {
                logEvent( this, "err", gssex );
            }
            if (mfService!=null)
                return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
            else // fall back on the plain path
                return getProductLocationImpl();
        }
        return null;
    }

    private String getProductLocationImpl()
    {
        // product location as provided by the finder action
        GSInstalledProduct product = getProduct();
        if (product != null)
            return product.getProductInstallLocation().getAbsolutePath();
        return "";
    }


    /**
     * Checks rows in order 1, 2, 3 and returns the action bound to the first selected row. It
     * returns 0 when nothing is selected, for example after an unknown status for which
     * setProductStatus selects no row. Row 3 is consulted only when it exists.
     */
    private int getSelectedAction()
    {
        // radiobutton variant:
        if (m_jRadioButton1.isSelected())
            return m_action1;
        else if (m_jRadioButton2.isSelected())
            return m_action2;

        // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            if (m_jRadioButton3.isSelected())
                return m_action3;

        return 0; // none selected
    }


    /**
     * Maps a status code to the description, up to three row labels, the action behind each row
     * and the default row. The texts depend on the hotfix kind in the wizard tree (library, IFC or
     * neither), the platform string, whether this panel is the server-manager section, and whether
     * the minimum version's code name is VBE. After the switch the texts and selection are
     * applied, and the enabled states are refreshed the same way a radio click refreshes them.
     */
    private void setProductStatus(int status)
    {
        String description = "";
        String option1 = "";
        String option2 = "";
        String option3 = "";
        // Uses 1 to 3 for rows and 0 for none. Every branch that picks 3 first checks that the
        // third row exists.
        int selected = 0; // index of the radio button to select

        // Hotfix Library?
        boolean hotfixLibrary = false;
        WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "hotfixlibrarywizardaction" );
        if (wizardBean!=null)
            hotfixLibrary = true;

        // Hotfix IFC?
        boolean hotfixIFC = false;
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "hotfixifcwizardaction" );
        if (wizardBean!=null)
            hotfixIFC = true;

        // apply hotfix to newer
        boolean applyHotfixNewer = false;
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean( "applyhotfixtonewer" );
        if (wizardBean!=null)
            applyHotfixNewer = true;

        GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
        // bit is the platform's last two characters, so "WIN3264" gives "64". The platform string
        // must have at least two characters, or substring throws.
        String platform = verMinimum.getPlatform();
        String bit = platform.substring(platform.length()-2);

        // check if the current panel is the bim server manager section - needed to select different text
        boolean thisIsBIMServerManager = false;
        if ( ((GSInstalledProductCheckPanel)getPanel()).getBeanId().equals("gsinstalledproductcheckpanelbimservermanager") )
            thisIsBIMServerManager = true;

        boolean VBE = false;
        String productLocalizedName = "";
        // A VBE code name replaces the searched product name with a localized name in some texts,
        // but the server-manager name, when this is that section, takes precedence. The
        // bitness-specific and Do Not Update texts always use getSearchProduct.
        if ( ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getCodeName().equals("VBE") )
        {
            VBE = true;
            productLocalizedName = LocalizedStringResolver.resolve( "GR_Strings", "Product.VBE.localizedName" );
        }

        switch (status)
        {
            // Finish or Choose. Outside library and IFC hotfixes, with a third row, Finish is
            // hidden and row 3 becomes the default; in all other cases row 2, Choose, is the
            // default. In the IFC case row 1 reads as Quit, in step with m_FinishAsQuit, which the
            // same bean id sets.
            case PRODUCTSTATUS_NOTFOUND:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if (!hotfixLibrary)
                {
                    if (!hotfixIFC)
                    {
                        // These three platform strings use the text without bitness. Any other
                        // platform gets the variant that takes bit as its second argument.
                        if ( platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32")) { // platform without a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                        }
                        else { // platform with a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatform",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        bit,
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} ); }

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionFinish" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChoose", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        // (If the Do Not Update option is shown in the panel):
                        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                        {
                            m_action3 = ACTION_DO_NOT_UPDATE;
                            option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                            m_jRadioButton1.setVisible( false ); // Finish is not allowed
                        }
                    }
                    else
                    {
                        if ( platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32")) { // platform without a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundIFC",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()
                                    } );
                        }
                        else { // platform with a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformIFC",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        bit,
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()
                                    } ); }
                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionQuitIFC" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChoose", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary",
                            new String[]{
                                resolveString("$P(displayName)"),
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionFinishLibrary" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                }
                // (If the Do Not Update option is shown in the panel):
                if ( !hotfixLibrary && !hotfixIFC && ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 2;
                break;

            // Row 1 is hidden, and row 3's action and label are prepared even when that row does
            // not exist. Row 3 is the default only when it exists, otherwise row 2. The manager
            // name is passed twice and then the server name; the bitness text puts bit first.
            case PRODUCTSTATUS_NOTFOUNDSEPARATED:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if ( platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32")) // platform without a bitness-specific text
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductNotFoundSeparated",
                            new String[]{
                                resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)"),
                                resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)"),
                                resolveString("$L(GR_Strings, Product.BIMServer.localizedName)")} );
                }
                else // platform with a bitness-specific text
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformSeparated",
                            new String[]{
                                bit,
                                resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)"),
                                resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)"),
                                resolveString("$L(GR_Strings, Product.BIMServer.localizedName)")} ); }

                option1 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionFinish" );

                option2 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionBrowseSeparated", new String[]{
                            resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)")} );

                m_action3 = ACTION_DO_NOT_UPDATE;
                option3 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionDoNotUpdateSeparated", new String[]{
                        resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)")} );
                m_jRadioButton1.setVisible( false ); // Finish is not allowed

                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 2;
                break;

            // Apply Hotfix is row 1 and the default in every variant. When navigation is handled
            // here (no third row), Next is enabled because the action is not ACTION_FINISH. With a
            // third row, Do Not Update stays visible as an alternative.
            case PRODUCTSTATUS_FOUNDBUTOLDER:
                m_action1 = ACTION_APPLY_HOTFIX;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if (!hotfixLibrary)
                {
                    if (!hotfixIFC)
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButOlder",
                                new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionApplyHotfix", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        // (If the Do Not Update option is shown in the panel):
                        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                        {
                            m_action3 = ACTION_DO_NOT_UPDATE;
                            option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                        }
                    }
                    else
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButOlderIFC",
                                new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionApplyHotfix", new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductFoundButOlderLibrary",
                            new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(),
                                getProductLocation()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionApplyHotfixLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                }
                selected = 1;
                break;

            // Row 1 finishes, or is labeled Quit for IFC. Outside library and IFC hotfixes a third
            // row hides Finish. With a third row, row 3 is the default; otherwise row 1 is
            // selected, which enables Finish and disables Next.
            case PRODUCTSTATUS_FOUNDBUTHOTFIXED:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if (!hotfixLibrary)
                {
                    if (!hotfixIFC)
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed",
                                new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionFinish" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        // (If the Do Not Update option is shown in the panel):
                        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                        {
                            m_action3 = ACTION_DO_NOT_UPDATE;
                            option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                            m_jRadioButton1.setVisible( false ); // Finish is not allowed
                        }
                    }
                    else
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedIFC",
                                new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionQuitIFC" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedLibrary",
                            new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(),
                                getProductLocation()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionFinishLibrary" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );

                }
                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 1;
                break;

            // Same choices as hotfixed: row 1 finishes and row 2 chooses another. Outside library
            // hotfixes a third row hides Finish and becomes the default, otherwise row 1 is
            // selected.
            case PRODUCTSTATUS_FOUNDBUTNEWER:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if (!hotfixLibrary)
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductFoundButNewer",
                            new String[]{
                                thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                getProductLocation()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.optionFinish" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    // (If the Do Not Update option is shown in the panel):
                    if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    {
                        m_action3 = ACTION_DO_NOT_UPDATE;
                        option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                        m_jRadioButton1.setVisible( false ); // Finish is not allowed
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary",
                            new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(),
                                getProductLocation()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionFinishLibrary" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                }
                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 1;
                break;

            // Reached only from the library-hotfix path. Finish is the default (row 1) and
            // choosing a library location is row 2. The third row is not prepared here.
            case PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                description = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.descriptionProductFoundButLibraryNotFound",
                        new String[]{
                            ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(),
                            getProductLocation()} );

                option1 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionFinishLibrary" );

                option2 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{
                            ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                selected = 1;
                break;

            // The description gives the hotfix short version and build number so the message names
            // the build the add-on files are behind. Apply Hotfix is row 1 and the default; when a
            // third row exists it also gets its action and label.
            case PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON:

                m_action1 = ACTION_APPLY_HOTFIX;
                m_action2 = ACTION_CHOOSE_ANOTHER;

                description = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.descriptionProductFoundButOlderAddOn",
                        new String[]{
                            ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion().getShortVersionString(),
                            Integer.toString(((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion().getBuildNumber()),
                            getProductLocation()} );

                option1 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionApplyHotfix", new String[]{
                            thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                option2 = LocalizedStringResolver.resolve( "GR_Strings",
                        "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                            thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                {
                    m_action3 = ACTION_DO_NOT_UPDATE;
                    option3 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                }
                selected = 1;
                break;

            // Below the minimum version, so these are the not-found texts. Unlike
            // PRODUCTSTATUS_NOTFOUND, the third row becomes the default whenever it exists, in the
            // library and IFC variants too.
            case PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE:
                m_action1 = ACTION_FINISH;
                m_action2 = ACTION_CHOOSE_ANOTHER;
                if (!hotfixLibrary)
                {
                    if (!hotfixIFC)
                    {
                        if ( platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32")) { // platform without a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                        }
                        else { // platform with a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatform",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        bit,
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} ); }

                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionFinish" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChoose", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );

                        // (If the Do Not Update option is shown in the panel):
                        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                        {
                            m_action3 = ACTION_DO_NOT_UPDATE;
                            option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                            m_jRadioButton1.setVisible( false ); // Finish is not allowed
                        }
                    }
                    else
                    {
                        if ( platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32")) { // platform without a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundIFC",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()
                                    } );
                        }
                        else { // platform with a bitness-specific text
                            description = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformIFC",
                                    new String[]{
                                        resolveString("$P(displayName)"),
                                        bit,
                                        ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()
                                    } ); }
                        option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionQuitIFC" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChoose", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary",
                            new String[]{
                                resolveString("$P(displayName)"),
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionFinishLibrary" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                }
                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 2;
                break;

            case PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE:
                m_action1 = ACTION_FINISH;
                // Row 1 applies the hotfix only for IFC hotfixes with applyhotfixtonewer and
                // finishes otherwise. entering picks this status only when applyhotfixtonewer
                // exists, so in the IFC branch the label is optionApplyHotfixIFC.
                if (hotfixIFC && applyHotfixNewer)
                    m_action1 = ACTION_APPLY_HOTFIX;
                m_action2 = ACTION_CHOOSE_ANOTHER;

                if (!hotfixLibrary)
                {
                    if (!hotfixIFC)
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButNewer",
                                new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );

                        option1 = LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.optionFinish" );

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                        // (If the Do Not Update option is shown in the panel):
                        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                        {
                            m_action3 = ACTION_DO_NOT_UPDATE;
                            option3 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[]{
                                        thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                            m_jRadioButton1.setVisible( false ); // Finish is not allowed
                        }
                    }
                    else
                    {
                        description = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.descriptionProductFoundButNewerIFC",
                                new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(),
                                    getProductLocation()} );
                        if (applyHotfixNewer)
                        {
                            option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionApplyHotfixIFC" );
                        }
                        else
                        {
                            option1 = LocalizedStringResolver.resolve( "GR_Strings",
                                    "GSInstalledProductCheckPanel.optionQuitIFC" );
                        }

                        option2 = LocalizedStringResolver.resolve( "GR_Strings",
                                "GSInstalledProductCheckPanel.optionChooseAnother", new String[]{
                                    ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()} );
                    }
                }
                else // library hotfix
                {
                    description = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary",
                            new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(),
                                getProductLocation()} );

                    option1 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionFinishLibrary" );

                    option2 = LocalizedStringResolver.resolve( "GR_Strings",
                            "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[]{
                                ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()} );
                }
                // (If the Do Not Update option is shown in the panel):
                if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
                    selected = 3;
                else
                    selected = 1;
                break;

            // Unknown codes leave empty texts and no selection, so getSelectedAction returns 0 and
            // setNavigationStatus enables Next.
            default:
                break;

        }

        // Texts are applied after the switch. Row 3's label is set only when that row exists, so
        // option3 prepared for a panel without the row is dropped.
        setDescription(description);
        m_jRadioButton1.setText(option1);
        m_jRadioButton2.setText(option2);
        // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            m_jRadioButton3.setText(option3);

        // Only values 1 to 3 select a row. With 0 the rows keep whatever selection they had
        // before.
        if( selected != 0) {
            if( selected == 1) {
                m_jRadioButton1.setSelected(true);
            }
            else if( selected == 2) {
                m_jRadioButton2.setSelected(true);
            }
            else if( selected == 3) {
                m_jRadioButton3.setSelected(true);
            }
        }

        // The enabled states are applied directly here for the new selection, using the same
        // helpers as actionPerformed.
        setBrowseStatus();

        // (If the Do Not Update option is not shown in the panel):
        if ( !((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            setNavigationStatus(); // enable/disable navigation buttons according to current state of radiobuttons
    }

    /**
     * The location field and browse button are usable only while Choose Another is selected.
     * Without the third row this does nothing, since those widgets do not exist.
     */
    private void setBrowseStatus() {

        // (If the Do Not Update option is shown in the panel):
        if ( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
            if( getSelectedAction() == ACTION_CHOOSE_ANOTHER ) {
                m_jDestinationTextField.setEnabled( true );
                m_jBrowseButton.setEnabled( true );
            } else {
                m_jDestinationTextField.setEnabled( false );
                m_jBrowseButton.setEnabled( false );
            }
    }

    /**
     * With Finish selected, Next is disabled and the cancel control is switched to its Finish
     * type. Any other action, or none (0), enables Next and switches it back.
     */
    private void setNavigationStatus()
    {
        if( getSelectedAction()==ACTION_FINISH ) {

            // enable Finish button and disable Next button:
            setNextButtonEnabled( false );
            setFinishButtonEnabled( true );
        } else {
            // enable Next button only and disable Finish button:
            setNextButtonEnabled( true );
            setFinishButtonEnabled( false );
        }
    }

    /**
     * Changes the control only when its state differs, then repaints it. Nothing happens for a UI
     * other than SwingWizardUI or when there is no Next control.
     */
    private void setNextButtonEnabled( boolean enable ) {

        // enable or disable the Next button:
        if ( getPanel().getWizard().getUI() instanceof SwingWizardUI ) {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            if( wizardUI.getNavigationController().next() != null ) {
                Component c = wizardUI.getNavigationController().next();
                if( c.isEnabled() != enable ) {
                    c.setEnabled( enable );
                    c.repaint();
                }
            }
        }
    }

    /**
     * Sets cancel type 2 when enabling Finish and 1 otherwise, only when the type differs. It then
     * hands window events to this panel when Finish is enabled and back to the wizard UI when it
     * is disabled.
     */
    private void setFinishButtonEnabled( boolean enable ) {

        // switch the cancel button between Finish and Cancel:
        if ( getPanel().getWizard().getUI() instanceof SwingWizardUI ) {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            if( wizardUI.getNavigationController().getCancelType() != ( enable ? 2 : 1 ) ) {
                wizardUI.getNavigationController().setCancelType( enable ? 2 : 1);
            }

            // For IFC hotfixes the same control gets the FinishButtonAsQuitButton label while
            // Finish is enabled, and its saved label back when Finish is disabled.
            if (m_FinishAsQuit) // IFC hotfix
            {
                Component c = wizardUI.getNavigationController().cancel();
                JButton cancelButton = (JButton)c;
                if (enable)
                    cancelButton.setText( resolveString("$L(GR_Strings, FinishButtonAsQuitButton.text)") );
                else // restore button text
                    cancelButton.setText( m_CancelButtonOriginalText );

                cancelButton.repaint();
            }
        }

        // swap window listener
        setWindowListener( !enable );
    }

    /**
     * Removes both candidates before adding one, so repeated calls never stack copies of these two
     * listeners. true installs the wizard UI, false installs this panel. Without a frame nothing
     * changes.
     */
    private void setWindowListener( boolean original ) {
        if ( getPanel().getWizard().getUI()	instanceof SwingWizardUI ) {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            Frame frame = wizardUI.getFrame();
            if (frame!=null) {
                frame.removeWindowListener( wizardUI );
                frame.removeWindowListener( this );
                frame.addWindowListener( original ? wizardUI : this );
            }
        }
    }

    // Resolves a class by name
    static Class classForName(String className)
    {
        // Turns ClassNotFoundException into NoClassDefFoundError with the same message, so the
        // cached-Class expressions need no checked-exception handling and fail at first use.
        try
            { return Class.forName(className); }
        catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage()); } }

}
