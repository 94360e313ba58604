/*
 * Checks the destination folder a user types for a hotfix and decides whether the wizard may leave
 * this panel, optionally switching on a warning panel. queryExit runs validateDestination, which
 * reads the second input field, finds the application inside the folder and compares the installed
 * product's version with the minimum and hotfix versions held by the check panel named by
 * GSInstalledProductCheckPanelId. It returns false to keep the user here, or true, in which case
 * the "wronghotfixdestinationpanel" bean may have been activated with a message. exited then
 * writes the same field to the product bean's installLocation. The panel id must be set before
 * validation runs, because the check panel is looked up by it and cast without a null check.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.UserInputField;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *
 * GSHotfixDestinationUserInputPanel validates a user-entered hotfix destination and
 * activates a warning panel when no suitable product is found there.
 *
 */
public class GSHotfixDestinationUserInputPanel extends GSUserInputPanel
{
    // The id of the related GSInstalledProductCheckPanel
    private String GSInstalledProductCheckPanelId = "";      // Will be set by setter

    // Product names {0}
    private String searchProduct = "";
    /**
     * Product name put into the hotfixed and no-product warnings in place of the minimum version
     * string, but only when it is neither empty nor the literal text "searchProduct".
     */
    private String searchProductSE = "";

    /** Default constructor */
    public GSHotfixDestinationUserInputPanel()
    {
    }

    /**
     *
     * Override to validate the destination directory.
     *
     */
    @Override
    public boolean queryExit(WizardBeanEvent evt)
    {
        // Returning false keeps the wizard on this panel. Returning true lets it move on, and the
        // warning panel may just have been activated with a message.
        return validateDestination();
    }

    /**
     *
     * Called when the panel has been exited and sets the user product installation location.
     *
     */
    @Override
    public void exited(WizardBeanEvent evt)
    {
        // Writes the same second input field that validateDestination checked, so both methods
        // depend on the destination sitting at index 1.
        setProductInstallLocation();
    }

    /**
     *
     * Sets the user-entered location as the "product" bean installLocation property.
     *
     */
    private void setProductInstallLocation()
    {
        // Retrieve the user-entered directory
        int fieldNum = getFields().length;
        UserInputField[] userInputField = new UserInputField[fieldNum];
        userInputField = getFields();
        // The array allocated just above is replaced at once by getFields(). The destination is
        // the second field, so the panel needs at least two fields, or this throws
        // ArrayIndexOutOfBoundsException.
        String location = userInputField[1].getValue();

        try
        {
            // Set the product bean's install location
            ProductService productService = (ProductService)getService("productService");
            // Sets installLocation on the product bean addressed by "/product.xml". A
            // ServiceException is only logged, so the wizard goes on without the new location
            // being stored.
            productService.setProductBeanProperty("/product.xml", null, "installLocation", location);
        }
        catch (ServiceException sex)
        {
            logEvent(this, "err", sex);
        }
    }

    /**
     *
     * Validates the entered destination.
     *
     * @return  False if the panel must not be left, true otherwise.
     *
     */
    private boolean validateDestination()
    {
        // Retrieve the user-entered directory
        int fieldNum = getFields().length;
        UserInputField[] userInputField = new UserInputField[fieldNum];
        userInputField = getFields();
        // Reads the same field index as setProductInstallLocation, so the folder validated here is
        // the one stored on exit.
        String location = userInputField[1].getValue();

        // Check for an empty selection
        if (location.length() == 0)
        {
            // An empty field is refused before any file-system work, using the generic
            // invalid-directory text from the wizard resources.
            String message = resolveString("$L(com.installshield.wizardx.i18n.WizardXResources, UserInputPanel.invalidDirectory)");
            try
            {
                // A failure to display the message is ignored, and the method still returns false
                // below, so the user stays on the panel either way.
                getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message, 4);
            }
            catch (ServiceException sex)
            {
            }
            return false;
        }

        // Find out if hotfix library install is used
        boolean hotfixLibrary = false;
        // Each option is signalled only by whether a bean with that id exists in the wizard tree.
        // The beans' types and properties are not read here, except for the library and
        // country-filter beans, which are cast further down.
        WizardBean wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
        if (wizardBean != null)
            hotfixLibrary = true;

        // Find out if hotfix IFC install is used
        boolean hotfixIFC = false;
        wizardBean = getWizardTree().findWizardBean("hotfixifcwizardaction");
        if (wizardBean != null)
            hotfixIFC = true;

        // Find out if applying to newer installation is allowed
        boolean applyHotfixNewer = false;
        wizardBean = getWizardTree().findWizardBean("applyhotfixtonewer");
        if (wizardBean != null)
            applyHotfixNewer = true;

        // Find out if the older packages warning is enabled
        boolean excludeOlderPackagesWarning = false;
        wizardBean = getWizardTree().findWizardBean("excludeolderpackageswarning");
        if (wizardBean != null)
            excludeOlderPackagesWarning = true;

        // Check the entered directory and display the appropriate message panel depending on the results
        File locationFolder = new File(location);
        // The check panel supplies the minimum and hotfix versions. If the bean under this id is
        // of another type, the cast below throws ClassCastException.
        wizardBean = getWizardTree().findWizardBean(this.GSInstalledProductCheckPanelId);
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;
        // The short version string is built into the expected bundle name on Mac OS and into
        // several warning texts.
        String version = gsInstalledProductCheckPanel.getHotfixProductVersion().getShortVersionString();
        File applicationArchiCAD;
        String applicationArchiCADName;
        String applicationBinaryPath = "";
        if (OS.isMacOSX())
        {
            applicationArchiCAD = new File(locationFolder, "ArchiCAD " + version + ".app");
            applicationArchiCADName = "ArchiCAD " + version + ".app";
            // The binary path points at the executable inside the bundle. Later the bundle alone
            // is not enough: this file must exist as well.
            applicationBinaryPath = locationFolder + "/ArchiCAD " + version + ".app/Contents/MacOS/ArchiCAD";
            // Replace it with installed SE, if exists
            if (!applicationArchiCAD.exists())
            {
                // Runs only when the versioned bundle is missing. It falls back to a bundle whose
                // name has the "SE" prefix and a four-digit year.
                if (locationFolder.isDirectory())
                {
                    File[] files = locationFolder.listFiles();
                    for (int i = 0; files != null && i < files.length; i++)
                    {
                        String name = files[i].getName();
                        // The prefix checked here is 12 characters long, which is why the
                        // substring below starts at index 12.
                        if (name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
                        {
                            // File name excluding name start and length of .app
                            String yearString = name.substring(12, name.length() - 4);

                            if (yearString.length() == 4)
                            {
                                int year = 0;
                                try
                                {
                                    // A four-character part that is not a number becomes 0 and is
                                    // rejected by the year check below.
                                    year = Integer.parseInt(yearString);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    year = 0;
                                }
                                // The first entry with a year of 2010 or later is taken and the
                                // loop stops. listFiles gives no guaranteed order, so with several
                                // such bundles the one chosen may vary.
                                if (year >= 2010)
                                {
                                    applicationArchiCAD = new File(locationFolder, name);
                                    applicationArchiCADName = name;
                                    applicationBinaryPath = locationFolder + "/" + name + "/Contents/MacOS/ArchiCAD";
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // On Windows only the executable file itself is checked, so applicationBinaryPath
            // stays empty.
            applicationArchiCAD = new File(locationFolder, "ArchiCAD.exe");
            applicationArchiCADName = "ArchiCAD.exe";
        }

        // For VBE the application name replaces the one chosen above, including an SE bundle found
        // on Mac OS, where only the VBE bundle itself must exist, not an executable inside it.
        if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE"))
        {
            if (OS.isMacOSX())
            {
                applicationArchiCAD = new File(locationFolder, "VirtualBuildingExplorer2.app");
                applicationArchiCADName = "VirtualBuildingExplorer2.app";
                applicationBinaryPath = "";
            }
            else
            {
                applicationArchiCAD = new File(locationFolder, "VirtualBuildingExplorer2.exe");
                applicationArchiCADName = "VirtualBuildingExplorer2.exe";
            }
        }
        wizardBean = getWizardTree().findWizardBean("wronghotfixdestinationpanel");
        GSWelcomePanel wrongHotfixDestinationPanel = (GSWelcomePanel) wizardBean;
        // The warning panel is switched off first, so it ends up active only on the paths below
        // that give it a message. A destination that is accepted leaves it inactive.
        wrongHotfixDestinationPanel.setActive(false);

        // On Mac OS show the path in HFS style
        String showLocationFolder = location;
        if (OS.isMacOSX())
            showLocationFolder = toHfsStylePath(location);
        if (showLocationFolder == null)
            showLocationFolder = location;

        // Is application exists
        boolean applicationExists = false;
        // On Windows and for VBE applicationBinaryPath is empty, so the application existing is
        // enough. For ArchiCAD on Mac OS the executable inside the bundle must also exist.
        if (applicationArchiCAD.exists())
        {
            if (applicationBinaryPath.equals(""))
            {
                applicationExists = true;
            }
            else
            {
                if (new File(applicationBinaryPath).exists())
                    applicationExists = true;
            }
        }

        if (applicationExists)
        {
            // If no installed product can be built from the folder, control skips the version
            // checks and reaches the generic "no product" warning at the end of the method.
            GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
            if (ip != null)
            {
                GSProductVersionComparator comparator = new GSProductVersionComparator();

                // Maybe country filter is given
                String countryFilter = "";
                WizardBean tempWizardBean = getWizardTree().findWizardBean("countryfilterwizardaction");
                if (tempWizardBean != null)
                {
                    // A bean of another class under this id fails with ClassCastException at run
                    // time.
                    com.bellano.ishield.CountryFilterWizardAction countryFilterWizardAction = (com.bellano.ishield.CountryFilterWizardAction) tempWizardBean;
                    countryFilter = countryFilterWizardAction.getCountryFilter();
                }

                boolean isSameProduct = false;
                // Library hotfixes also pass the allowed subtypes from the library action, so the
                // product match can depend on them. Other hotfixes match on the two versions and
                // the country filter only.
                if (!hotfixLibrary)
                    isSameProduct = comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), countryFilter);
                else
                {
                    HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) getWizardTree().findWizardBean("hotfixlibrarywizardaction");
                    String[] acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
                    isSameProduct = comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), acSubTypes, countryFilter);
                }
                // A product that does not match skips every version check below and falls through
                // to the final "no product" warning.
                if (isSameProduct)
                {
                    int cmpResultMinimum = comparator.compare(ip.getProductVersion(), gsInstalledProductCheckPanel.getMinimumProductVersion());
                    // The code treats a non-negative minimum comparison as "new enough". For the
                    // hotfix comparison it treats zero as "already at the hotfix version" and a
                    // positive result as "newer than the hotfix".
                    int cmpResultHotfix = comparator.compare(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion());

                    // Check for minimum requirements
                    if (cmpResultMinimum >= 0)
                    {
                        if (!hotfixLibrary)
                        {
                            // When a bean named "applyhotfixtoself" exists, an installation
                            // already at the hotfix version is not warned about. It goes on to the
                            // newer-product check and, failing that, to the folder validation.
                            WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");

                            // Looks identical, warn the user
                            if ((cmpResultHotfix == 0) && (applyHotfixToSelf == null))
                            {
                                // Error message, valid application exists
                                String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProduct)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                // Later assignments override earlier ones. The IFC text wins over
                                // the VBE text, which wins over the SE-name text. For example, an
                                // IFC hotfix whose minimum code name is "VBE" gets the IFC
                                // message.
                                if (!searchProductSE.equals("") && !searchProductSE.equals("searchProduct"))
                                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProduct)", searchProductSE, showLocationFolder);
                                if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE"))
                                {
                                    String anyProductName = resolveString("$L(GR_Strings, Product.VBE.localizedName)");
                                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedAnyProduct)", anyProductName, showLocationFolder);
                                }
                                // Modify the warning message if IFC hotfix
                                if (hotfixIFC)
                                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProductIFC)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                // Navigation options of 5 are set for this warning. The
                                // newer-product branch chooses between 0 and 5 instead.
                                wrongHotfixDestinationPanel.setNavigationOptions(5);
                                wrongHotfixDestinationPanel.setText(message);
                                wrongHotfixDestinationPanel.setActive(true);
                                // The panel is left with the warning active, rather than refused,
                                // so the user sees the message on the warning panel.
                                return true;
                            }
                            else
                            {
                                // Newer product warning
                                if (cmpResultHotfix > 0)
                                {
                                    String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProduct)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                    if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE"))
                                    {
                                        String anyProductName = resolveString("$L(GR_Strings, Product.VBE.localizedName)");
                                        message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerAnyProduct)", anyProductName, showLocationFolder);
                                    }
                                    // Modify the warning message if IFC hotfix
                                    if (hotfixIFC && applyHotfixNewer)
                                    {
                                        // Builds the text in two steps. Every newline is first
                                        // doubled, a blank line and the second string are
                                        // appended, and then all newlines become <br>. For
                                        // example, "A\nB" becomes "A<br><br>B<br><br>" followed by
                                        // the second text.
                                        message = myResolveString("$L(GR_Strings, GSInstalledProductCheckPanel.descriptionProductFoundButNewerIFC)", getSearchProduct(), showLocationFolder);
                                        message = message.replaceAll("\n", "\n\n");
                                        message = message + "\n\n";
                                        // The $P(displayName) placeholder is left for
                                        // resolveString to fill. Only the first message goes
                                        // through the {0}/{1} substitution in myResolveString.
                                        message = message + resolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductIFC, $P(displayName))");
                                        message = message.replaceAll("\n", "<br>");
                                    }
                                    // Navigation depends on whether the IFC hotfix may be applied to a newer product
                                    if (hotfixIFC && applyHotfixNewer)
                                        wrongHotfixDestinationPanel.setNavigationOptions(0);
                                    else
                                        wrongHotfixDestinationPanel.setNavigationOptions(5);
                                    wrongHotfixDestinationPanel.setText(message);
                                    wrongHotfixDestinationPanel.setActive(true);
                                    return true;
                                }
                                else
                                {
                                    // Validate filename
                                    try
                                    {
                                        // The name is validated first. A ServiceException from it
                                        // skips the writability probe and is shown through the
                                        // catch below.
                                        FileService fileService = (FileService)getService("fileService");
                                        fileService.validateFileName(location);

                                        // The probe may create and delete the missing directories
                                        // of the path. A true result lets the wizard leave this
                                        // panel with no warning.
                                        if (isDirectoryWritable(fileService, location))
                                            return true;
                                        else
                                        {
                                            // The specified directory is not writable.
                                            showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] {location});
                                            return false;
                                        }
                                    }
                                    catch (ServiceException sex)
                                    {
                                        // The service's own message is shown under the localized
                                        // destination title. If showing it fails, showErrorMessage
                                        // throws an Error instead of returning.
                                        showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage());
                                        return false;
                                    }
                                }
                            }
                        }
                        // Hotfix Library
                        else
                        {
                            // The cast here depends on hotfixLibrary being true, which means the
                            // bean exists. Its type is not checked.
                            HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) getWizardTree().findWizardBean("hotfixlibrarywizardaction");

                            int acLibFolderNamesNum = 0;

                            // Look if any of acLibFolderNames is a valid AC library subfolder
                            String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
                            // Subfolder names are relative to the installed product's location,
                            // not to the typed folder, although the two usually match.
                            acLibFolderNamesNum = acLibFolderNames.length;
                            boolean archiCADLibraryVersionFileFound = false;
                            // Stops at the first candidate subfolder that holds "ArchiCAD
                            // Library.version" as a regular file. A directory with that name does
                            // not count.
                            for (int i = 0; i < acLibFolderNamesNum; i++)
                            {
                                String libraryLocation = ip.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                                File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
                                if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
                                {
                                    archiCADLibraryVersionFileFound = true;
                                    break;
                                }
                            }

                            // Find out MEP library build number, if needed
                            int mepLibraryBuildNumber = 0;
                            // Builds the path of "MEP Library.version" inside the MEP library
                            // folder named by the library action.
                            String mepLibraryVersionFilePath = ip.getProductInstallLocation().getAbsolutePath() + java.io.File.separator + hotfixLibraryWizardAction.getMepLibFolderName() + File.separator + "MEP Library.version";
                            if (new File(mepLibraryVersionFilePath).exists())
                                mepLibraryBuildNumber = GetBuildNumber(mepLibraryVersionFilePath);

                            // No valid AC library version file
                            if (!archiCADLibraryVersionFileFound)
                            {
                                // The library version file is required, warn the user
                                if (getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null)
                                {
                                    String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoLibrary)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                    wrongHotfixDestinationPanel.setText(message);
                                    wrongHotfixDestinationPanel.setActive(true);
                                    return true;
                                }
                                else
                                {
                                    boolean archiCADLibraryFolderFound = false;

                                    // Look if any of acLibFolderNames is a valid AC library folder
                                    for (int i = 0; i < acLibFolderNamesNum; i++)
                                    {
                                        String libraryLocation = ip.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];

                                        // Check for valid AC library folder
                                        File libraryLocationFile = new File(libraryLocation);
                                        if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
                                        {
                                            archiCADLibraryFolderFound = true;
                                            break;
                                        }
                                    }

                                    // A valid AC library folder is found
                                    if (archiCADLibraryFolderFound)
                                    {
                                        // Validate filename
                                        try
                                        {
                                            FileService fileService = (FileService)getService("fileService");
                                            fileService.validateFileName(location);

                                            if (isDirectoryWritable(fileService, location))
                                                return true;
                                            else
                                            {
                                                // The specified directory is not writable.
                                                showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] {location});
                                                return false;
                                            }
                                        }
                                        catch (ServiceException sex)
                                        {
                                            showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage());
                                            return false;
                                        }
                                    }
                                    // No valid AC library folder is found
                                    else
                                    {
                                        String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoLibrary)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                        wrongHotfixDestinationPanel.setText(message);
                                        wrongHotfixDestinationPanel.setActive(true);
                                        // The warning panel is activated and the method returns
                                        // true, so the wizard moves on with the no-library
                                        // message.
                                        return true;
                                    }
                                }
                            }
                            // There is a valid AC library version file
                            else
                            {
                                // Looks identical, check the MEP library version
                                if (cmpResultHotfix == 0)
                                {
                                    // Is the MEP library older than the hotfix?
                                    boolean oldMEPFound = false;
                                    // Counts only a known build number that is lower than the
                                    // hotfix build. For example, MEP 3000 against hotfix 3100
                                    // continues. A missing file gives 0, which leads to the
                                    // warning.
                                    if (mepLibraryBuildNumber != 0 && mepLibraryBuildNumber < gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber())
                                        oldMEPFound = true;

                                    // Lower MEP library version, so continue
                                    if (oldMEPFound)
                                    {
                                        // Validate filename
                                        try
                                        {
                                            FileService fileService = (FileService)getService("fileService");
                                            fileService.validateFileName(location);

                                            if (isDirectoryWritable(fileService, location))
                                                return true;
                                            else
                                            {
                                                // The specified directory is not writable.
                                                showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] {location});
                                                return false;
                                            }
                                        }
                                        catch (ServiceException sex)
                                        {
                                            showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage());
                                            return false;
                                        }
                                    }
                                    // MEP version problem
                                    else
                                    {
                                        // An installation already at the hotfix version, whose MEP
                                        // library is not older, gets the already-hotfixed library
                                        // warning.
                                        String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProductLibrary)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                        wrongHotfixDestinationPanel.setText(message);
                                        wrongHotfixDestinationPanel.setActive(true);
                                        return true;
                                    }
                                }
                                else
                                {
                                    // Newer product library warning
                                    if (cmpResultHotfix > 0)
                                    {
                                        // The product is newer than the hotfix, so a
                                        // library-specific newer warning is shown in place of the
                                        // folder validation.
                                        String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductLibrary)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                                        wrongHotfixDestinationPanel.setText(message);
                                        wrongHotfixDestinationPanel.setActive(true);
                                        return true;
                                    }
                                    else
                                    {
                                        // Validate filename
                                        try
                                        {
                                            // Reached when the product is at least the minimum
                                            // version but older than the hotfix, which is the
                                            // normal case for applying a library hotfix.
                                            FileService fileService = (FileService)getService("fileService");
                                            fileService.validateFileName(location);

                                            if (isDirectoryWritable(fileService, location))
                                                return true;
                                            else
                                            {
                                                // The specified directory is not writable.
                                                showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] {location});
                                                return false;
                                            }
                                        }
                                        catch (ServiceException sex)
                                        {
                                            showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage());
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Older build number, warn if requested
                        if (excludeOlderPackagesWarning)
                        {
                            String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningOlderBuildNumberProductIFC)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder);
                            wrongHotfixDestinationPanel.setText(message);
                            wrongHotfixDestinationPanel.setActive(true);
                            return true;
                        }
                    }
                }
            }
        }

        // No valid application no library found
        String message;
        // Every rejection path that has not returned ends here. The third placeholder receives the
        // application name that was searched for, such as the executable or bundle name chosen
        // above.
        if (!hotfixLibrary)
        {
            if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE"))
            {
                String anyProductName = resolveString("$L(GR_Strings, Product.VBE.localizedName)");
                message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoAnyProduct)", anyProductName, showLocationFolder, applicationArchiCADName);
            }
            else
            {
                if (!searchProductSE.equals("") && !searchProductSE.equals("searchProduct"))
                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProduct)", searchProductSE, showLocationFolder, applicationArchiCADName);
                else
                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProduct)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationArchiCADName);
                // Modify the warning message if IFC hotfix
                if (hotfixIFC)
                    message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProductIFC)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationArchiCADName);
            }
        }
        else
            message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProductLibrary)", gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationArchiCADName);
        wrongHotfixDestinationPanel.setNavigationOptions(5);
        wrongHotfixDestinationPanel.setText(message);
        wrongHotfixDestinationPanel.setActive(true);

        // Returns true even though no product was found, so the wizard leaves the panel and shows
        // the warning panel instead of refusing.
        return true;
    }

    /**
     *
     * Opens the file, skipping a UTF-8 byte order mark (BOM) prefix of 3 bytes: EF BB BF
     *
     * @param file The file to open.
     * @return The opened stream, or null on error.
     */
    private FileInputStream getFileInputStreamWithoutBom(File file)
    {
        try
        {
            // A file shorter than 3 bytes cannot start with a UTF-8 BOM, so it is opened
            // unchanged.
            if (file.length() < 3)
                return new FileInputStream(file);

            FileInputStream fileInputStream = new FileInputStream(file);
            // Read the first three bytes of the file
            byte[] bytes = new byte[3];
            // After this read, the stream is positioned just past the three bytes. That is correct
            // only if they form the BOM.
            fileInputStream.read(bytes, 0, 3);

            // Is there BOM?
            if ((bytes[0] == (byte) 0xEF) && (bytes[1] == (byte) 0xBB) && (bytes[2] == (byte) 0xBF))
                return fileInputStream;
            // No BOM, close and reopen file
            else
            {
                // FileInputStream cannot be rewound, so the file is closed and opened again to
                // keep the first bytes that are not a BOM.
                fileInputStream.close();
                return new FileInputStream(file);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a failure to open the file, is reported to the caller only as
            // null.
            return null;
        }
    }

    /**
     *
     * GetBuildNumber method gets the build number from versionFilePath.
     *
     * @param versionFilePath Version file path with build number.
     * @return Build number, if found, returns 0, if not.
     *
     */
    private int GetBuildNumber(String versionFilePath)
    {
        // Versioning file
        File xmlProductVersionFile = new File(versionFilePath);
        // A missing path or a directory gives 0, the same value as an unreadable or malformed
        // file.
        if (!xmlProductVersionFile.exists())
            return 0;
        if (!xmlProductVersionFile.isFile())
            return 0;

        // Parsing versioning file
        XmlDocumentBuilder builder = new XmlDocumentBuilder();
        Parser parser = new Parser();
        // Connecting the builder to the parser makes parse() fill builder.getDocument() with the
        // DOM tree that is read below.
        builder.setParser(parser);
        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);

            // The stream has already skipped any BOM, and the input is declared as UTF-8 text/xml.
            InputSource source = Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8");
            parser.parse(source);
            if (builder.getDocument().getDocumentElement() == null)
                return 0;
            Element element = builder.getDocument().getDocumentElement();
            // The root element must be named "productversion". Any other root gives 0.
            if (!element.getNodeName().equals("productversion"))
                return 0;

            // Getting build number
            String buildNumber = getNodeValue(element, "buildnumber");
            if (buildNumber == null)
                return 0;
            if (buildNumber.equals(""))
                return 0;
            // Surrounding whitespace is not trimmed. For example, " 3100 " makes parseInt throw,
            // and the catch below turns that into 0.
            return Integer.parseInt(buildNumber);
        }
        catch (Exception ex)
        {
            return 0;
        }
        finally
        {
            // The stream opened by getFileInputStreamWithoutBom is closed here on every path,
            // including the early returns inside the try.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException ioex)
                {
                }
            }
        }
    }

    /**
     *
     * Returns the text of the single element with the given tag name, or null if there is not exactly one.
     *
     */
    private String getNodeValue(Element parent, String tagName) throws DOMException
    {
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList nodes = parent.getElementsByTagName(tagName);
        // Exactly one match is required. Zero matches or two or more both give null.
        if (nodes.getLength() == 1)
        {
            Element element = (Element)nodes.item(0);
            return getElementText(element);
        }
        return null;
    }

    /**
     *
     * Concatenates the text child nodes of the element.
     *
     */
    private String getElementText(Element element)
    {
        NodeList childNodes = element.getChildNodes();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            // Only direct TEXT_NODE children are joined. CDATA sections and text inside child
            // elements are skipped. For example, <buildnumber>31<b>7</b>00</buildnumber> gives
            // "3100".
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
                text.append(childNodes.item(i).getNodeValue());
        }
        return text.toString();
    }

    /* Resolves the string and substitutes the {0}, {1}, {2} placeholders
     *
     */
    private String myResolveString(String theString, String param1)
    {
        // String.replace replaces every occurrence, so a placeholder that appears twice in the
        // resolved text is filled both times.
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        return ret;
    }
    /**
     * Same as the one-argument version, with {1} also filled. For example, "Found {0} in {1}" with
     * "22" and "/Apps" gives "Found 22 in /Apps".
     */
    private String myResolveString(String theString, String param1, String param2)
    {
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        ret = ret.replace("{1}", param2);
        return ret;
    }
    /**
     * Fills {0}, {1} and {2} in that order. The final warnings use it to add the name of the
     * application that was searched for.
     */
    private String myResolveString(String theString, String param1, String param2, String param3)
    {
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        ret = ret.replace("{1}", param2);
        ret = ret.replace("{2}", param3);
        return ret;
    }

    /**
     *
     * Converts the path to HFS style using the Mac file utils service.
     *
     * @param path The path to convert.
     * @return The converted path, or null if the service is not available.
     *
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
        try
        {
            // The service is looked up by its class name through the shared service manager. On
            // Mac OS, build registers it under the same name.
            mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
        }
        catch (GSServiceException gssex)
        {
            // The failure is only logged. mfService stays null, so the method returns null and the
            // caller shows the path as typed.
            logEvent(this, "err", gssex);
        }

        if (mfService != null)
            return mfService.toHfsStylePath(path);
        else
            return null;
    }

    /**
     * Tests writability by actually creating the missing part of the path and then removing it. An
     * existing, writable directory is accepted without any changes on disk.
     */
    private boolean isDirectoryWritable(FileService fileService, String directory)
    {
        try
        {
            // An existing directory that the file service reports as not writable is rejected
            // through the IOException catch, which logs a warning and returns false.
            if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory))
                throw new IOException("Directory exists and its read-only");

            ArrayList create = new ArrayList();
            ArrayList delete = new ArrayList();

            // Walks up from the target through each parent until it reaches one that exists or
            // getParent returns null, collecting every missing level.
            for (String dir=directory;
                 dir!=null && !fileService.fileExists(dir);
                 dir=fileService.getParent(dir))
            {
                create.add(dir);
            }

            // Reversing puts the outermost missing level first, so each directory is created after
            // its parent. For /a/b/c with only /a existing, /a/b is created before /a/b/c.
            Collections.reverse(create);
            Iterator ci = create.iterator();
            while (ci.hasNext())
            {
                String dir = (String)ci.next();
                fileService.createDirectory(dir);
                delete.add(dir);
            }

            // Deleting in reverse order of creation removes children before parents, for example
            // /a/b/c and then /a/b.
            Collections.reverse(delete);
            Iterator di = delete.iterator();
            while (di.hasNext())
            {
                fileService.deleteDirectory((String)di.next());
            }
            // Reaching here means every missing directory was created and removed again, leaving
            // the path as it was.
            return true;
        }
        catch (ServiceException sex)
        {
            logEvent(this, "wrn", sex.getMessage());
        }
        catch (IOException ioex)
        {
            logEvent(this, "wrn", ioex.getMessage());
        }
        return false;
    }

    private void showErrorMessage(String title, String message)
    {
        try
        {
            getWizard().getServices().displayUserMessage(title, message, 4);
        }
        catch (ServiceException sex)
        {
            // A display failure is turned into an Error, which propagates out of queryExit instead
            // of returning a result.
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Both title and message are resource keys resolved in the same bundle. No arguments are
     * inserted into the message.
     */
    private void showLocalizedErrorMessage(String bundle, String title, String message)
    {
        try
        {
            getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title), LocalizedStringResolver.resolve(bundle, message), 4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments)
    {
        try
        {
            // The message is resolved with arguments. validateDestination passes the typed
            // location for the notWritable text.
            getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title), LocalizedStringResolver.resolve(bundle, message, messageArguments), 4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     *
     * Sets installwizardsequence wizard group active/inactive.
     *
     * @param status Set to true to activate, set to false to deactivate, the group (and the included beans).
     *
     */
    private void setInstallWizardSequence(boolean status)
    {
        // The result of the lookup is used without a null check, so a tree without
        // "installwizardsequence" throws NullPointerException here.
        WizardBean mywizard = getWizardTree().findWizardBean("installwizardsequence");
        mywizard.setActive(status);
    }

    /**
     *
     * @param wbs is the WizardBuilderSupport object associated with this
     * WizardBean; it registers the classes and services the bean needs at run time.
     *
     */
    @Override
    public void build(WizardBuilderSupport wbs)
    {
        // The superclass requirements are registered first. This bean then adds productService,
        // which setProductInstallLocation looks up by that name.
        super.build(wbs);

        wbs.putRequiredService("productService");
        try
        {
            // Names the panel classes and OS so that they are included for run time. Any
            // IOException from these calls skips the Mac service registration below as well.
            wbs.putClass("com.bellano.ishield.GSUserInputPanel");
            wbs.putClass("com.bellano.ishield.GSUserInputPanelSwingImpl");
            wbs.putClass(OS.class.getName());

            // The OS check runs when build itself runs, so the Mac file utils service is
            // registered only if that happens on Mac OS X.
            if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), wbs);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }
        }
        catch (IOException ioexception)
        {
            logEvent(this, "err", ioexception);
        }
    }

    /**
     *
     * Related GSInstalledProductCheckPanel panel id.
     *
     */
    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId)
    {
        // Must match the bean id of the check panel in the wizard tree. The default is an empty
        // string, and validateDestination looks the panel up by this value.
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }
    public String getGSInstalledProductCheckPanelId()
    {
        return this.GSInstalledProductCheckPanelId;
    }
    public void setSearchProduct(String searchProduct)
    {
        // Only the IFC newer-product message uses this value, as its {0} argument.
        this.searchProduct = searchProduct;
    }
    public String getSearchProduct()
    {
        return this.searchProduct;
    }
    public void setSearchProductSE(String searchProductSE)
    {
        // The values "" and "searchProduct" both mean "not set" to validateDestination, which then
        // uses the minimum version string.
        this.searchProductSE = searchProductSE;
    }
    public String getSearchProductSE()
    {
        return this.searchProductSE;
    }
}
