/*
 * Checks the destination folder a user types for a hotfix and steers the wizard from the result.
 * When the user leaves the panel, queryExit runs validateDestination. That method looks for the
 * main application in the folder, reads the installed version and compares it with the minimum and
 * hotfix versions held by a GSInstalledProductCheckPanel found by bean id. It then either enables
 * the install sequence and fills the finish panel text, or writes a warning into the
 * wrong-destination panel and activates it; an empty path, an invalid name or an unwritable folder
 * blocks exit. A hotfixlibrarywizardaction bean switches it to a library mode, and once exit is
 * allowed, exited stores the second input field's value as the product install location.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSHotfixDestinationUserInputPanel
    extends GSUserInputPanel
{
    /**
     * Bean id of the GSInstalledProductCheckPanel that supplies the minimum and hotfix versions;
     * it must name such a panel before validateDestination runs, because the result of the lookup
     * is cast and used without a null check.
     */
    private String GSInstalledProductCheckPanelId = "";
    private String searchProduct = "";

    public GSHotfixDestinationUserInputPanel()
    {
    }

    /**
     * The boolean decides whether the wizard may leave this panel. A false result keeps the user
     * here, and validateDestination has already shown the reason in a dialog.
     */
    public boolean queryExit(WizardBeanEvent event)
    {
        return validateDestination();
    }

    // Stores the chosen destination as the product's install location
    public void exited(WizardBeanEvent event)
    {
        setProductInstallLocation();
    }

    /**
     * Reads the destination from the field at index 1, so the panel needs at least two input
     * fields in that order. The value is written as the installLocation property of the product
     * bean in /product.xml. A ServiceException is only logged, so the user sees no error and the
     * property keeps its earlier value.
     */
    private void setProductInstallLocation()
    {
        int fieldNum = getFields().length;
        UserInputField[] userInputField = new UserInputField[fieldNum];
        userInputField = getFields();
        String location = userInputField[1].getValue();

        try
        {
            ProductService pservice = (ProductService) getService("productService");
            pservice.setProductBeanProperty(
                "/product.xml", null, "installLocation", location);

        }
        catch (ServiceException sex)
        {
            logEvent(this, "err", sex);
        }

    }

    /**
     * Returns false only for an empty path, an invalid file name or a folder that cannot be
     * written; every other outcome returns true. Problems found with the installed product do not
     * block exit. Instead they activate the wrong-destination panel with a message, and the
     * install sequence is turned on only when the destination is accepted.
     */
    private boolean validateDestination()
    {
        int fieldNum = getFields().length;
        UserInputField[] userInputField = new UserInputField[fieldNum];
        userInputField = getFields();
        String location = userInputField[1].getValue();

        // If the destination is empty '' then show the standard message.
        if (location.length() == 0)
        {
            // Uses the framework's standard invalid-directory text so an empty path is reported
            // like in other user input panels. A failure to show the dialog is ignored, and exit
            // is still refused.
            String message = resolveString(
                "$L(com.installshield.wizardx.i18n.WizardXResources, UserInputPanel.invalidDirectory)");
            try
            {
                getWizard().getServices().displayUserMessage(resolveString(
                    getWizard().getTitle()), message,
                    4);
            }
            catch (ServiceException sex) {}
            return false;
        }

        // Library mode depends only on whether the bean exists in the wizard tree, not on any of
        // its settings.
        boolean hotfixLibrary = false;

        // A hotfix library wizard action marks a library hotfix
        WizardBean wizardBean = getWizardTree().findWizardBean(
            "hotfixlibrarywizardaction");
        if (wizardBean != null)
        {
            hotfixLibrary = true;
        }

        File locationFolder = new File(location);

        // Main application expected in the destination folder
        File applicationArchiCAD;
        String applicationArchiCADName;
        // The expected application name is kept as a string as well, because the no-product
        // messages at the end show it to the user.
        if (OS.isMacOSX())
        {
            applicationArchiCAD = new File(locationFolder, "ArchiCAD.app");
            applicationArchiCADName = "ArchiCAD.app";
        }
        else
        {
            applicationArchiCAD = new File(locationFolder, "ArchiCAD.exe");
            applicationArchiCADName = "ArchiCAD.exe";
        }

        // The check panel's minimum version drives everything below. A VBE code name swaps the
        // expected application to VBE.app or VBE.exe and switches several messages to their "any
        // product" variants.
        wizardBean = getWizardTree().findWizardBean(
            GSInstalledProductCheckPanelId);
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel =
            (GSInstalledProductCheckPanel) wizardBean;
        if (gsInstalledProductCheckPanel.getMinimumProductVersion()
            .getCodeName().equals("VBE"))
        {
            if (OS.isMacOSX())
            {
                applicationArchiCAD = new File(locationFolder, "VBE.app");
                applicationArchiCADName = "VBE.app";
            }
            else
            {
                applicationArchiCAD = new File(locationFolder, "VBE.exe");
                applicationArchiCADName = "VBE.exe";
            }
        }

        // Both the wrong-destination panel and the install sequence are switched off before any
        // checks. This clears the state left by an earlier run of this method, for example when
        // the user goes back and tries another folder. Each branch below then turns on only the
        // one it needs.
        wizardBean = getWizardTree().findWizardBean(
            "wronghotfixdestinationpanel");
        WelcomePanel wrongHotfixDestinationPanel = (WelcomePanel) wizardBean;
        wrongHotfixDestinationPanel.setActive(false);
        setInstallWizardSequence(false);

        // On macOS the path shown in messages is converted to HFS style. If the Mac file utility
        // service cannot be obtained, toHfsStylePath returns null and the typed path is shown
        // unchanged.
        String showLocationFolder = location;

        if (OS.isMacOSX())
        {
            showLocationFolder = toHfsStylePath(location);
        }
        if (showLocationFolder == null)
            showLocationFolder = location;

        // If the application is missing, or no product can be created from the folder, control
        // skips to the no-product message at the end.
        if (applicationArchiCAD.exists())
        {
            GSInstalledProduct ip =
                GSInstalledProductFinder.createInstalledProduct(locationFolder);
            if (ip != null)
            {
                GSProductVersionComparator comparator =
                    new GSProductVersionComparator();
                boolean isSameProduct = false;
                // Product mode checks product identity by comparing the installed version with the
                // hotfix version. Library mode also passes the library action's subtypes to the
                // comparison.
                if (!hotfixLibrary) // product
                {
                    isSameProduct = comparator.isSameProduct(ip.
                        getProductVersion(),
                        gsInstalledProductCheckPanel.
                        getHotfixProductVersion());
                }
                else // library
                {
                    HotfixLibraryWizardAction hotfixLibraryWizardAction =
                        (HotfixLibraryWizardAction) getWizardTree().
                        findWizardBean("hotfixlibrarywizardaction");
                    int subTypesNum = 0;
                    String[] acSubTypes =
                        hotfixLibraryWizardAction.getAcSubTypes();
                    isSameProduct = comparator.isSameProduct(ip.
                        getProductVersion(),
                        gsInstalledProductCheckPanel.
                        getHotfixProductVersion(), acSubTypes);
                }
                // A different product, or an installed version below the minimum (cmpResultMinimum
                // negative), also falls through to the no-product message at the end.
                if (isSameProduct)
                {
                    // Both results are read by sign. Zero means the installed version equals the
                    // reference, and positive means it is newer. cmpResultHotfix therefore selects
                    // already hotfixed, newer, or still in need of the hotfix.
                    int cmpResultMinimum = comparator
                        .compare(ip.getProductVersion(),
                        gsInstalledProductCheckPanel
                        .getMinimumProductVersion());

                    int cmpResultHotfix = comparator
                        .compare(ip.getProductVersion(),
                        gsInstalledProductCheckPanel
                        .getHotfixProductVersion());
                    // the installed product is at least the minimum version
                    if (cmpResultMinimum >= 0)
                    {
                        // product
                        if (!hotfixLibrary)
                        {
                            // An installed version equal to the hotfix version counts as already
                            // hotfixed only when the minimum and hotfix build numbers differ. If
                            // they are the same build, being equal to the hotfix also means being
                            // at the minimum, so the next branch checks for a component instead.
                            if (cmpResultHotfix
                                == 0
                                && gsInstalledProductCheckPanel.
                                getMinimumProductVersion()
                                .getBuildNumber()
                                != gsInstalledProductCheckPanel.
                                getHotfixProductVersion()
                                .getBuildNumber())
                            {
                                String message = myResolveString(
                                    "$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProduct)",
                                    gsInstalledProductCheckPanel.
                                    getMinimumProductVersion()
                                    .getShortVersionString(),
                                    showLocationFolder);
                                // variable product version for VBE
                                if (gsInstalledProductCheckPanel.
                                    getMinimumProductVersion()
                                    .getCodeName().equals("VBE"))
                                {
                                    String anyProductName = resolveString(
                                        "$L(GR_Strings, Product.VBE.localizedName)");
                                    message = myResolveString(
                                        "$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedAnyProduct)",
                                        anyProductName,
                                        showLocationFolder);
                                }
                                wrongHotfixDestinationPanel.setText(message);
                                wrongHotfixDestinationPanel.setActive(true);
								// Exit is allowed but the install sequence stays off, so the
								// wizard shows the warning panel instead of installing.
								return true;
                            }
                            else if (cmpResultHotfix == 0
                                     && gsInstalledProductCheckPanel.
                                     getMinimumProductVersion().getBuildNumber()
                                     == gsInstalledProductCheckPanel.
                                     getHotfixProductVersion().getBuildNumber())
                            {
                                // The optional search action names a file that must be present in
                                // the destination. The file list is built from the typed location,
                                // filtered with "_backup", and searched for the resolved file
                                // name. More than one match is treated the same as no match. When
                                // the file is found, or the action bean is absent, no panel is
                                // activated and the method returns true with the install sequence
                                // still off.
                                wizardBean =
                                    getWizardTree().findWizardBean(
                                    "searchfilewizardaction");
                                if (wizardBean != null)
                                {
                                    SearchFileWizardAction searchFileWizardAction =
                                        (SearchFileWizardAction) wizardBean;
                                    GSFileList fileList = GSFileListCache.
                                        getFileList(
                                        new File(location)).
                                        filter("_backup");
                                    File file;
                                    try
                                    {
                                        file = fileList.
                                            search(new File(resolveString(
                                            searchFileWizardAction.getFile())));
                                    }
                                    catch (
                                        GSFileList.MulipleMatchesException ex)
                                    {
                                        file = null;
                                    }
                                    if (file == null)
                                    {
                                        String message = myResolveString(
                                            "$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoComponent)",
                                            gsInstalledProductCheckPanel.
                                            getMinimumProductVersion()
                                            .getShortVersionString(),
                                            showLocationFolder);
                                        wrongHotfixDestinationPanel.setText(
                                            message);
                                        wrongHotfixDestinationPanel.setActive(
                                            true);
                                    }
                                }
                            }
                            else if (cmpResultHotfix > 0) // installed product is newer than the hotfix
                            {
                                String message = myResolveString(
                                    "$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProduct)",
                                    gsInstalledProductCheckPanel.getMinimumProductVersion()
                                    .getShortVersionString(),
                                    showLocationFolder);
                                // variable product version for VBE
                                if (gsInstalledProductCheckPanel.getMinimumProductVersion()
                                    .getCodeName().equals("VBE"))
                                {
                                    String anyProductName = resolveString(
                                        "$L(GR_Strings, Product.VBE.localizedName)");
                                    message = myResolveString(
                                        "$L(GR_Strings, GSHotfixDestinationPanel.warningNewerAnyProduct)",
                                        anyProductName,
                                        showLocationFolder);
                                }
                                wrongHotfixDestinationPanel.setText(message);
                                wrongHotfixDestinationPanel.setActive(true);
								return true;
                            }
                            else
                            {
                                try
                                {
                                    FileService fileService =
                                        (FileService) getService("fileService");
                                    // An invalid name makes the file service throw a
                                    // ServiceException, which the catch below turns into an error
                                    // dialog with the service's message.
                                    fileService.validateFileName(location);
                                    if (!isDirectoryWritable(fileService,
                                        location))
                                    {
                                        showLocalizedErrorMessage(
                                            "com.installshield.product.i18n.ProductResources",
                                            "DestinationPanel.destinationDirectory",
                                            "notWritable",
                                            new String[]{location});
                                        return false;
                                    }
                                }
                                catch (ServiceException sex)
                                {
                                    showErrorMessage(LocalizedStringResolver.
                                        resolve(
                                        "com.installshield.product.i18n.ProductResources",
                                        "DestinationPanel.destinationDirectory"),
                                        sex.getMessage());
                                    return false;
                                }

                                // The finish panel text is set only on this accepted path, so it
                                // describes a completed install only when the install sequence is
                                // really enabled.
                                setFinishPanel(
                                    "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
                                setInstallWizardSequence(true);
                            }
                            return true;
                        } // product
                        else
                        // library
                        {
                            // Library mode looks for a library version file in each configured
                            // library folder name. It resolves them under the install location
                            // reported by the detected product, not under the typed path, and
                            // stops at the first regular file found.
                            HotfixLibraryWizardAction hotfixLibraryWizardAction =
                                (HotfixLibraryWizardAction) getWizardTree().
                                findWizardBean("hotfixlibrarywizardaction");
                            int acLibFolderNamesNum = 0;
                            String[] acLibFolderNames =
                                hotfixLibraryWizardAction.
                                getAcLibFolderNames();
                            acLibFolderNamesNum = acLibFolderNames.length;

                            boolean archiCADLibraryVersionFileFound = false;
                            for (int i = 0; i < acLibFolderNamesNum; i++)
                            {
                                String libraryLocation =
                                    new StringBuffer().append(ip.
                                    getProductInstallLocation().
                                    getAbsolutePath()).
                                    append(File.separator).
                                    append(acLibFolderNames[i]).toString();
                                File archiCADLibraryVersionFile =
                                    new File(libraryLocation,
                                    "ArchiCAD Library.version");
                                if (archiCADLibraryVersionFile.exists() &&
                                    archiCADLibraryVersionFile.isFile())
                                {
                                    archiCADLibraryVersionFileFound = true;
                                    break;
                                }
                            }

                            // Without a version file, the noshippedaclibversionfilewizardaction
                            // bean decides the outcome. If the bean is absent, the library counts
                            // as missing. If it is present, a library folder that exists and is a
                            // directory is enough to accept the destination.
                            if (!archiCADLibraryVersionFileFound)
                            {
                                // xml file to control this wizard action
                                wizardBean = getWizardTree().findWizardBean(
                                    "noshippedaclibversionfilewizardaction");
                                if (wizardBean
                                    == null)
                                {
                                    String message;
                                    message = myResolveString(
                                        "$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoLibrary)",
                                        gsInstalledProductCheckPanel.
                                        getMinimumProductVersion()
                                        .getShortVersionString(),
                                        showLocationFolder);
                                    wrongHotfixDestinationPanel.setText(message);
                                    wrongHotfixDestinationPanel.setActive(true);
                                    return true;
                                }
                                else
                                {

                                    boolean archiCADLibraryFolderFound = false;
                                    for (int i = 0; i < acLibFolderNamesNum; i++)
                                    {
                                        String libraryLocation =
                                            new StringBuffer().append(ip.
                                            getProductInstallLocation().
                                            getAbsolutePath()).
                                            append(File.separator).
                                            append(acLibFolderNames[i]).
                                            toString();
                                        File libraryLocationFile = new File(
                                            libraryLocation);

                                        if (libraryLocationFile.exists() &&
                                            libraryLocationFile.isDirectory())
                                        {
                                            archiCADLibraryFolderFound = true;
                                            break;
                                        }
                                    }

                                    // This acceptance returns at once and skips the hotfix version
                                    // comparison below, since that comparison applies only when a
                                    // version file was found.
                                    if (archiCADLibraryFolderFound)
                                    {
                                        try
                                        {
                                            FileService fileService =
                                                (FileService) getService(
                                                "fileService");
                                            fileService.validateFileName(
                                                location);
                                            if (!isDirectoryWritable(
                                                fileService, location))
                                            {
                                                showLocalizedErrorMessage(
                                                    "com.installshield.product.i18n.ProductResources",
                                                    "DestinationPanel.destinationDirectory",
                                                    "notWritable",
                                                    new String[]{location});
                                                return false;
                                            }
                                        }
                                        catch (ServiceException sex)
                                        {
                                            showErrorMessage(
                                                LocalizedStringResolver.resolve(
                                                "com.installshield.product.i18n.ProductResources",
                                                "DestinationPanel.destinationDirectory"),
                                                sex.getMessage());
                                            return false;
                                        }

                                        setFinishPanel(
                                            "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
                                        setInstallWizardSequence(true);
                                        return true;
                                    }
                                    else
                                    {
                                        String message;
                                        message = myResolveString(
                                            "$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoLibrary)",
                                            gsInstalledProductCheckPanel.
                                            getMinimumProductVersion()
                                            .getShortVersionString(),
                                            showLocationFolder);
                                        wrongHotfixDestinationPanel.setText(message);
                                        wrongHotfixDestinationPanel.setActive(
                                            true);
                                        return true;
                                    }
                                }
                            }

                            // Reached only after a version file was found. It uses the same sign
                            // rules as the product branch: equal means already hotfixed, newer
                            // means too new, and older gets the writability check and the install.
                            if (cmpResultHotfix == 0)
                            {
                                String message = myResolveString(
                                    "$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProductLibrary)",
                                    gsInstalledProductCheckPanel.
                                    getMinimumProductVersion()
                                    .getShortVersionString(),
                                    showLocationFolder);
                                wrongHotfixDestinationPanel.setText(message);
                                wrongHotfixDestinationPanel.setActive(true);
                                return true;
                            }
                            else if (cmpResultHotfix > 0)
                            {
                                String message = myResolveString(
                                    "$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductLibrary)",
                                    gsInstalledProductCheckPanel.
                                    getMinimumProductVersion()
                                    .getShortVersionString(),
                                    showLocationFolder);
                                wrongHotfixDestinationPanel.setText(message);
                                wrongHotfixDestinationPanel.setActive(true);
                                return true;
                            }
                            else
                            {
                                try
                                {
                                    FileService fileService =
                                        (FileService) getService("fileService");
                                    fileService.validateFileName(location);
                                    if (!isDirectoryWritable(fileService,
                                        location))
                                    {
                                        showLocalizedErrorMessage(
                                            "com.installshield.product.i18n.ProductResources",
                                            "DestinationPanel.destinationDirectory",
                                            "notWritable",
                                            new String[]{location});
                                        return false;
                                    }
                                }
                                catch (ServiceException sex)
                                {
                                    showErrorMessage(LocalizedStringResolver.
                                        resolve(
                                        "com.installshield.product.i18n.ProductResources",
                                        "DestinationPanel.destinationDirectory"),
                                        sex.getMessage());
                                    return false;
                                }

                                setFinishPanel(
                                    "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
                                setInstallWizardSequence(true);
                            }
                            return true;
                        } // library
                    } //cmpResultMinimum >= 0
                } //isSameProduct
            }
        }

        // Fallback for a missing application, an unreadable product, a different product, or a
        // version below the minimum. Each message also names the application file that was
        // expected in the folder.
        String message;
        // product
        if (!hotfixLibrary)
        {
            // variable product version for VBE
            if (gsInstalledProductCheckPanel.getMinimumProductVersion()
                .getCodeName().equals("VBE"))
            {
                String anyProductName = resolveString(
                    "$L(GR_Strings, Product.VBE.localizedName)");
                message = myResolveString(
                    "$L(GR_Strings, GSHotfixDestinationPanel.warningNoAnyProduct)",
                    anyProductName,
                    showLocationFolder,
                    applicationArchiCADName);
            }
            else
            {
                message = myResolveString(
                    "$L(GR_Strings, GSHotfixDestinationPanel.warningNoProduct)",
                    gsInstalledProductCheckPanel.getMinimumProductVersion()
                    .getShortVersionString(),
                    showLocationFolder,
                    applicationArchiCADName);
            }
        }
        else
        {
            message = myResolveString(
                "$L(GR_Strings, GSHotfixDestinationPanel.warningNoProductLibrary)",
                gsInstalledProductCheckPanel
                .getMinimumProductVersion()
                .getShortVersionString(),
                showLocationFolder,
                applicationArchiCADName);
        }
        // Like the other warnings, this one returns true so the wizard can move on to the
        // wrong-destination panel it has just activated.
        wrongHotfixDestinationPanel.setText(message);
        wrongHotfixDestinationPanel.setActive(true);
        return true;
    }

    /**
     * Placeholders are replaced literally and at every occurrence, without escaping. For example,
     * "Found {0}" with "20" gives "Found 20". A null argument makes String.replace throw a
     * NullPointerException.
     */
    private String myResolveString(String theString, String param1)
    {
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        return ret;
    }

    /**
     * Replacement runs in order, so a {1} inside param1 is itself replaced by param2. For example,
     * "{0} in {1}" with "A{1}" and "B" gives "AB in B".
     */
    private String myResolveString(String theString, String param1,
                                   String param2)
    {
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        ret = ret.replace("{1}", param2);
        return ret;
    }

    /**
     * The same sequential replacement as the two-argument form, with {2} substituted last.
     */
    private String myResolveString(String theString, String param1,
                                   String param2, String param3)
    {
        String ret = resolveString(theString);
        ret = ret.replace("{0}", param1);
        ret = ret.replace("{1}", param2);
        ret = ret.replace("{2}", param3);
        return ret;
    }

    /**
     * The class is loaded on first use, and the same cached Class is reused here and in build to
     * look up or register the service by name.
     */
    private static Class macFileUtilsServiceClass;
    /**
     * Returns null when the service lookup throws or yields nothing, and callers then fall back to
     * the unconverted path.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
        try
        {
            mfService =
                (GSMacFileUtilsService) GSServiceManager.getServiceManager().
                getService((macFileUtilsServiceClass == null ?
                            (macFileUtilsServiceClass = loadClass(
                                "com.bellano.ishield.services.GSMacFileUtilsService")) :
                            macFileUtilsServiceClass).getName(), this);
        }
        catch (GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }
        if (mfService != null)
        {
            return mfService.toHfsStylePath(path);
        }
        return null;
    }

    /**
     * The folder counts as writable when every missing folder on its path can be created and then
     * deleted. For a target /a/b/c where only /a exists, the walk up collects [/a/b/c, /a/b]. They
     * are created in reverse as /a/b then /a/b/c, and deleted deepest first. An existing target
     * leaves the list empty, so only the read-only check applies.
     */
    private boolean isDirectoryWritable(FileService fileService,
                                        String directory)
    {
        // Creates the missing folders of the path and deletes them again;
        // any failure means the folder is not writable.
        try
        {
            if (fileService.fileExists(directory))
            {
                if (!fileService.isDirectoryWritable(directory))
                    throw new IOException("Directory exists and its read-only");
            }

            ArrayList create = new ArrayList();
            ArrayList delete = new ArrayList();
            // The walk stops at the first ancestor that exists, or when getParent returns null at
            // the top of the path.
            for (String dir = directory;
                    dir != null && !fileService.fileExists(dir);
                    dir = fileService.getParent(dir))
            {
                create.add(dir);
            }

            Collections.reverse(create);
            for (Iterator ci = create.iterator(); ci.hasNext(); )
            {
                String dir = (String) ci.next();
                fileService.createDirectory(dir);
                delete.add(dir);
            }

            Collections.reverse(delete);
            for (Iterator di = delete.iterator(); di.hasNext(); )
                fileService.deleteDirectory((String) di.next());

            return true;
        }
        catch (ServiceException sex)
        {
            // Service and IO failures are logged as warnings rather than errors, because the
            // caller reports them to the user as a not-writable dialog.
            logEvent(this, "wrn", sex.getMessage());
        }
        catch (IOException ioex)
        {
            logEvent(this, "wrn", ioex.getMessage());
        }

        return false;
    }

    /**
     * Uses the same message type 4 as the other dialogs in this class. A dialog that cannot be
     * shown is turned into an Error rather than swallowed.
     */
    private void showErrorMessage(String title, String message)
    {
        try
        {
            getWizard().getServices().displayUserMessage(title, message,
                4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Both title and message are looked up as keys in the given resource bundle before display.
     */
    private void showLocalizedErrorMessage(String bundle, String title,
                                           String message)
    {
        try
        {
            getWizard().getServices().displayUserMessage(
                LocalizedStringResolver.resolve(bundle, title),
                LocalizedStringResolver.resolve(bundle, message),
                4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Resolves the message key with arguments; callers pass the destination path, so the
     * not-writable text can name the folder.
     */
    private void showLocalizedErrorMessage(String bundle, String title,
                                           String message,
                                           String[] messageArguments)
    {
        try
        {
            getWizard().getServices().displayUserMessage(
                LocalizedStringResolver.resolve(bundle, title),
                LocalizedStringResolver.resolve(bundle, message,
                messageArguments),
                4);
        }
        catch (ServiceException sex)
        {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Fills the finish panel text; the wizard tree must contain a WelcomePanel with bean id
     * finishuserinputpanel, since the lookup result is cast directly.
     */
    private void setFinishPanel(String insertText)
    {
        WizardBean mywizard =
            getWizardTree().findWizardBean("finishuserinputpanel");
        WelcomePanel welcomePanel = (WelcomePanel) mywizard;
        welcomePanel.setText(insertText);
    }

    /**
     * Switches the whole install sequence bean on or off. validateDestination turns it off at the
     * start and on only when the destination is accepted.
     */
    private void setInstallWizardSequence(boolean status)
    {
        WizardBean mywizard =
            getWizardTree().findWizardBean("installwizardsequence");
        mywizard.setActive(status);
    }

    /**
     * Runs when the installer is built. It marks productService as required for
     * setProductInstallLocation and adds this panel's support classes. On macOS it also registers
     * the Mac file utility service so toHfsStylePath can find it at run time. Failures are logged,
     * so the build still continues.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);
        support.putRequiredService("productService");

        try
        {
            support.putClass(
                "com.bellano.ishield.GSUserInputPanel");

            support.putClass(
                "com.bellano.ishield.GSUserInputPanelSwingImpl");

            support.putClass((osClass == null ?
                              (osClass = loadClass(
                                  "com.bellano.util.OS")) : osClass).
                             getName());

            if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().
                        putService((macFileUtilsServiceClass == null ?
                                    (macFileUtilsServiceClass = loadClass(
                        "com.bellano.ishield.services.GSMacFileUtilsService")
                                    ) : macFileUtilsServiceClass).getName(),
                                   support);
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

    public void setGSInstalledProductCheckPanelId(String
                                                  GSInstalledProductCheckPanelId)
    {
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    public String getGSInstalledProductCheckPanelId()
    {
        return GSInstalledProductCheckPanelId;
    }

    public void setSearchProduct(String searchProduct)
    {
        this.searchProduct = searchProduct;
    }

    public String getSearchProduct()
    {
        return searchProduct;
    }

    private static Class osClass;

    /**
     * A missing class becomes a NoClassDefFoundError, an unchecked error, so the callers using
     * lazily loaded class constants need no catch for it.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
