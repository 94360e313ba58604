/*
 * Works out which Start menu folder an earlier installation used and presets the
 * "startmenudestinationgraphisoft" bean with it. execute first reads the folder name saved in
 * StartMenu.dat inside the uninstaller folder. If that gives nothing, it fills shortcutsLength and
 * installationLocation and then walks the all-users Programs folder recursively. The walk looks
 * for shortcuts named after the configured entries whose targets lie under the install location.
 * The recursive search reads those two fields and writes installedStartMenuFolder, so it depends
 * on execute setting them first. build packages the Windows registry and desktop services.
 */
package com.bellano.ishield;

import com.bellano.io.win32.ShellLink;
import com.bellano.ishield.services.GSWinDesktopService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetInstalledStartMenuFolder extends WizardAction {
    // PROPERTIES
    private String[] shortcuts = new String[0];
    /**
     * Start menu folder relative to the all-users Programs folder, e.g. "Vendor\App", or empty
     * when none was found; the search stops as soon as it is non-empty.
     */
    private String installedStartMenuFolder = "";
    /**
     * A copy of shortcuts.length taken in execute; the search loops over this value rather than
     * the array, so calling it before execute matches nothing.
     */
    private int shortcutsLength = 0;
    /**
     * The prefix that a shortcut target must start with to count as this installation's shortcut.
     */
    private String installationLocation = "";

    public void execute(WizardBeanEvent event) {
        GSWinDesktopService gsWinDesktopService = null;
        // Log
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }
        if (gsLogAll != null) {
            gsLogAll.log("SetInstalledStartMenuFolder");
        }
        // uninstaller directoryben a StartMenu.dat
        installedStartMenuFolder = getInstalledStartMenuFolder();
        if (gsLogAll != null) {
            gsLogAll.log(new StringBuffer().append("SetInstalledStartMenuFolder: installedStartMenuFolder: ").append(installedStartMenuFolder).toString());
        }
        WizardBean mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
        // The bean "startmenudestinationgraphisoft" must be a StartMenuDestinationBellano.
        StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) mywizard;
        // The saved folder wins, and its content is used exactly as read, including any trailing
        // line break. The registry lookup and shortcut search run only when the file is missing,
        // unreadable or empty.
        if (installedStartMenuFolder.length() > 0) {
            startMenuDestinationBellano.setStartMenuDestination(installedStartMenuFolder);
        } else {
            // Windows
            int wow64Mode = 1;
            if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
                wow64Mode = 2;
            String programsMenuForAllUsers = "";
            try {
                GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
                // Reads the path of the all-users Programs folder from the "Common Programs"
                // value, with wow64Mode chosen by the same bean test as in
                // SearchInstallationWizardAction.
                programsMenuForAllUsers = gswrs.getRegistryValue(3, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Programs", true);
            } catch (GSServiceException gssex) {
                // Without the registry service the destination bean keeps its default.
                return;
            }
            shortcutsLength = shortcuts.length;
            installationLocation = resolveString("$P(absoluteInstallLocation)");
            // A non-empty location from this bean replaces the current install location as the
            // target prefix; the bean must be an OriginalInstallationLocationWizardAction.
            mywizard = getWizardTree().findWizardBean("originalinstallationlocationwizardaction");
            OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction = (OriginalInstallationLocationWizardAction) mywizard;
            String originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();
            if (originalInstallationLocation.length() > 0) {
                installationLocation = originalInstallationLocation;
            }
            try {
                gsWinDesktopService = (GSWinDesktopService) GSServiceManager.getServiceManager().getService(GSWinDesktopService.class.getName(), this);
            } catch (GSServiceException gssex) {
                // Without the desktop service no shortcut can be resolved, so the search is
                // skipped.
                return;
            }
            // keres mar korabban keszitett start menu folderre
            if (gsLogAll != null) {
                gsLogAll.log(new StringBuffer().append("SetInstalledStartMenuFolder: search already created start menu items: ").toString());
            }
            // Starts at the Programs folder itself, with an empty relative path.
            searchAlreadyCreatedStartMenuItem(programsMenuForAllUsers, "", gsWinDesktopService);
            if (gsLogAll != null) {
                gsLogAll.log(new StringBuffer().append("SetInstalledStartMenuFolder: installedStartMenuFolder: ").append(installedStartMenuFolder).toString());
            }
            if (installedStartMenuFolder.length() > 0) {
                // Only a found folder is applied; otherwise the bean keeps its default.
                startMenuDestinationBellano.setStartMenuDestination(installedStartMenuFolder);
            }
        }
    }

    /**
     * Depth-first walk: subfolders are searched as they are met in the listing, and every level
     * returns as soon as a match has set installedStartMenuFolder.
     */
    public void searchAlreadyCreatedStartMenuItem(String programsMenuForAllUsers, String relativePath, GSWinDesktopService gsWinDesktopService) {
        // relativePath starts with a backslash below the top level, e.g. "" becomes "\Vendor" and
        // then "\Vendor\App".
        File folder = new File(new StringBuffer().append(programsMenuForAllUsers).append(relativePath).toString());
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder or a read error; that is treated as an empty
        // folder.
        int length = files != null ? files.length : 0;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (files[i].isDirectory() == true) {
                    searchAlreadyCreatedStartMenuItem(programsMenuForAllUsers, new StringBuffer().append(relativePath).append("\\").append(files[i].getName()).toString(), gsWinDesktopService);
                    // Stops the walk at this level once a deeper call has found a match.
                    if (installedStartMenuFolder.length() > 0) {
                        return;
                    }
                } else {
                    String name = files[i].getName();
                    for (int j = 0; j < shortcutsLength; j++) {
                        // File names are compared case-insensitively against each shortcut name
                        // plus ".lnk", so "App" matches "app.LNK".
                        if (name.compareToIgnoreCase(new StringBuffer().append(shortcuts[j]).append(".lnk").toString()) == 0) {
                            File linkFile = new File(files[i].getAbsolutePath());
                            try {
                                // A link that cannot be resolved is skipped through the empty
                                // catch, and the loop goes on.
                                ShellLink shellLink = gsWinDesktopService.resolveShellLink(linkFile);
                                String linkPath = shellLink.getTarget();
                                // Compares only the target's leading part. For example, with
                                // location "C:\Prog", the target "C:\Prog\app.exe" is cut to
                                // "C:\Prog" and matches. A target no longer than the location is
                                // never compared.
                                if (linkPath.length() > installationLocation.length()) {
                                    linkPath = linkPath.substring(0, installationLocation.length());
                                    if (linkPath.compareToIgnoreCase(installationLocation) == 0) {
                                        // Drops the leading backslash, e.g. "\Vendor\App" becomes
                                        // "Vendor\App"; a shortcut directly in the Programs folder
                                        // gives "".
                                        installedStartMenuFolder = relativePath.length() > 0 ? relativePath.substring(1) : "";
                                        return;
                                    }
                                }
                            } catch (IOException ioex) {
                            }
                        }
                    }
                }
            }
        }
    }

    // SERIALIZATION
    public void build(WizardBuilderSupport support) {
        // The registry and desktop services are packaged only when the build runs on a system
        // other than Mac OS X.
        support.putRequiredService("productService");
        try {
            // Add GR services
            GSServiceManager.putClasses(support);
            // Add classes
            if (OS.isMacOSX() == false) {
                try {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                    GSServiceManager.getServiceManager().putService(GSWinDesktopService.class.getName(), support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }

    // PRIVATE
    private String getUninstallerFolderName() {
        try {
            // Returns the uninstaller's install location from the product tree, or "" if the
            // product service fails.
            ProductService service = (ProductService) getService("productService");
            UninstallerArchive ua = (UninstallerArchive)
                    service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        } catch (ServiceException e) {
        }
        return "";
    }

    private String getInstalledStartMenuFolder() {
        try {
            StringBuffer buffer = new StringBuffer();
            String Path = resolveString("$P(absoluteInstallLocation)");
            // The uninstaller folder and file name are appended to the resolved install location
            // before the file is opened.
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/StartMenu.dat");
            // Open the file.
            FileInputStream fis = new FileInputStream(Path);
            // The file is decoded as UTF-8 and read character by character into the buffer.
            InputStreamReader isr = new InputStreamReader(fis, "UTF8");
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1) {
                buffer.append((char) ch);
            }
            in.close();
            return (buffer.toString());
        } catch (IOException ex) {
            // Any read failure, including a missing file, gives "", which makes execute fall back
            // to the shortcut search.
            return "";
        }
    }

    // BEAN EXPORT
    public String[] getShortcuts() {
        return this.shortcuts;
    }

    /**
     * Shortcut names without the ".lnk" extension; execute copies the length when it runs.
     */
    public void setShortcuts(String[] shortcuts) {
        this.shortcuts = shortcuts;
    }
}
