/*
 * Finds the folder of an earlier installation and keeps it in fields that other beans read through
 * the getters. execute starts from programVersionFolder and may swap its last word for the setup
 * type chosen in the "options" bean. On Windows it then reads the last started file from a
 * registry key named after that folder; on Mac OS X it reads it from a preference property list.
 * If that file still exists, its parent folder goes into installationLocation and a displayable
 * form into visibleInstallationLocation; otherwise installationLocation is cleared. build packages
 * the services these lookups need.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class SearchInstallationWizardAction extends WizardAction {

    // PROPERTIES
// Last installation location
    private String installationLocation = "";
    /**
     * The same folder as shown to the user: equal to installationLocation on Windows, HFS style on
     * Mac OS X. It is only written when the file is found, so a failed search keeps its earlier
     * value.
     */
    private String visibleInstallationLocation = "";
    /**
     * Used as the registry subkey and inside the preference file name; it must be set before
     * execute, since an empty value makes execute return at once with both locations unchanged.
     */
    private String programVersionFolder = "";

    public void execute(WizardBeanEvent event) {
        // Log
        GSLogAll gsLogAll = null;
        // The logging bean is optional; every log call below checks for null first.
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }
        if (gsLogAll != null) {
            gsLogAll.log("SearchInstallationWizardAction");
        }
        if (programVersionFolder.length() == 0) {
            return;
        }
        // By default the folder name is used as is.
        String programVersionFolderOption = programVersionFolder;
        // Only a name containing '/' is adjusted for the setup type; a name without one skips the
        // "options" bean entirely.
        if (programVersionFolder.lastIndexOf('/') != -1) {
            WizardBean mywizard = getWizardTree().findWizardBean("options");
            // The bean with id "options" must be a SetupTypePanelBellano, or the cast throws.
            SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano) mywizard;
            // With a single setup type there is no choice to apply, so the name stays unchanged.
            if (SetupPanelBellano.getSetupTypes().length > 1) {
                // The swap happens only when the selected id already appears in the name right
                // after a space or a slash.
                String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                // Replace the trailing setup type part with the selected setup type
                if ((programVersionFolder.lastIndexOf(new StringBuffer().append(" ").append(SelectedOption).toString()) != -1) ||
                        (programVersionFolder.lastIndexOf(new StringBuffer().append("/").append(SelectedOption).toString()) != -1)) {
                    // Everything after the last space (without one, the whole name) is replaced by the selected setup type id.
                    int index = programVersionFolder.lastIndexOf(' ');
                    // Example: for "A/Full B" with "Full" selected, "/Full" is found, the last
                    // space is at index 6, so the result is "A/Full " plus "Full", giving "A/Full
                    // Full".
                    programVersionFolderOption = programVersionFolder.substring(0, index + 1);
                    programVersionFolderOption = new StringBuffer().append(programVersionFolderOption).append(SelectedOption).toString();
                }
            }
        }
        if (false == OS.isMacOSX()) {
            // Windows
            int wow64Mode = 1;
            if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
                wow64Mode = 2;
            // If the registry service cannot be obtained, the empty catch leaves both location
            // fields as they were.
            try {
                GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
                String key = "SOFTWARE\\Bellano\\ArchiCAD\\" + programVersionFolderOption;
                // Folder names with this prefix are looked up under their own parent key instead
                // of the shared one.
                if (programVersionFolderOption.startsWith("ArchiCAD-64"))
                    key = "SOFTWARE\\Bellano\\ArchiCAD-64\\" + programVersionFolderOption;
                // Reads the key's default value (empty value name), which is expected to be the
                // full path of the last started file; a null result is treated like a missing
                // file.
                installationLocation = gswrs.getRegistryValue(0, wow64Mode, key, "", false);
                File lastStartedFile = new File(installationLocation == null ? "" : installationLocation);
                if (lastStartedFile.exists()) {
                    // Cuts off the file name, e.g. "C:\Prog\app.exe" becomes "C:\Prog".
                    installationLocation = installationLocation.substring(0, installationLocation.lastIndexOf('\\'));
                    visibleInstallationLocation = installationLocation;
                    if (gsLogAll != null) {
                        gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: registry last started file exists:").append(installationLocation).toString());
                    }
                } else {
                    if (gsLogAll != null) {
                        gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: registry last started file does not exist:").append(installationLocation).toString());
                    }
                    // Cleared so callers see no installation; visibleInstallationLocation keeps
                    // whatever it held before.
                    installationLocation = "";
                }
            } catch (GSServiceException gssex) {
            }
        } else {
            // Mac OS X
            File propertyListFile = new File(new StringBuffer().append(resolveString("$D(home)")).append("/Library/Preferences/com.bellano.").append(programVersionFolderOption).append(".plist").toString());
            // Mac OS X keeps the last started path in the user's preferences file named after the
            // version folder. If this file, the service, the property list or its value is missing,
            // installationLocation is not touched.
            if (propertyListFile.exists() == true && propertyListFile.isFile() == true) {
                if (gsLogAll != null) {
                    gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: property list file exists:").append(propertyListFile.getAbsolutePath()).toString());
                }
                // GSMacPropertyListService
                GSMacPropertyListService mplService = null;
                try {
                    mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
                if (mplService != null) {
                    GSMacPropertyList propertyList = null;
                    try {
                        propertyList = mplService.openPropertyList(propertyListFile.getAbsolutePath());
                    } catch (IOException ioex) {
                        logEvent(this, "err", ioex);
                    }
                    if (propertyList != null && propertyList.getProperty("/Last Started Path") != null) {
                        installationLocation = propertyList.getProperty("/Last Started Path");
                    }
                }
            }
            // This check runs whether or not the property list gave a value, so a location set
            // through the setter before execute is validated here in the same way.
            if (installationLocation.length() != 0) {
                File lastStartedFile = new File(installationLocation);
                if (lastStartedFile.exists() == true) {
                    // Keeps the parent folder, e.g. "/Applications/Prog/App.app" becomes
                    // "/Applications/Prog".
                    installationLocation = installationLocation.substring(0, installationLocation.lastIndexOf('/'));
                    // Only the displayed copy is converted; installationLocation stays a slash
                    // path for the code that uses it.
                    visibleInstallationLocation = toHfsStylePath(installationLocation);
                    if (gsLogAll != null) {
                        gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: property list last started file exists:").append(installationLocation).toString());
                    }
                } else {
                    if (gsLogAll != null) {
                        gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: property list last started file does not exist:").append(installationLocation).toString());
                    }
                    // A stale path from the property list or the setter is dropped, while the
                    // visible location keeps its old value.
                    installationLocation = "";
                }
            } else {
                if (gsLogAll != null) {
                    gsLogAll.log(new StringBuffer().append("SearchInstallationWizardAction: property list install location does not exist:").append(installationLocation).toString());
                }
            }
        }
    }

    public void setInstallationLocation(String installationLocation) {
        this.installationLocation = installationLocation;
    }

    public String getInstallationLocation() {
        return installationLocation;
    }

    public void setVisibleInstallationLocation(String visibleInstallationLocation) {
        this.visibleInstallationLocation = visibleInstallationLocation;
    }

    public String getVisibleInstallationLocation() {
        return visibleInstallationLocation;
    }


    /**
     * Set from the wizard configuration; execute reads it only once, at its start.
     */
    public void setProgramVersionFolder(String programVersionFolder) {
        this.programVersionFolder = programVersionFolder;
    }

    public String getProgramVersionFolder() {
        return programVersionFolder;
    }

    // PRIVATE
    private String toHfsStylePath(String path) {
        // GSMacFileUtilsService
        GSMacFileUtilsService mfService = null;
        // Returns the path unconverted when the Mac file utilities service cannot be obtained; the
        // error is only logged.
        try {
            mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        if (mfService != null) {
            // The conversion itself is done by the Mac file utilities service.
            return mfService.toHfsStylePath(path);
        }
        return path;
    }

    // SERIALIZATION
    public void build(WizardBuilderSupport support) {
        // Add services
        try {
            // build runs when the installer is built and packages classes and services for run
            // time. If putClasses throws here, the registry service is not put either, and the
            // error is only logged.
            GSServiceManager.putClasses(support);
            try {
                GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
        // Declares the product and file services as required.
        support.putRequiredService("productService");
        support.putRequiredService("fileService");
        // Add classes
        try {
            // GR_Strings is the bundle behind $L(GR_Strings, ...) texts, such as the ones
            // SetFinishUserInputPanelTextWizardAction builds.
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);
            support.putClass(OS.class.getName());
            // The Mac services are packaged only when the build itself runs on Mac OS X, while the
            // registry service is put regardless of the building OS.
            if (OS.isMacOSX() == true) {
                try {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }
}
