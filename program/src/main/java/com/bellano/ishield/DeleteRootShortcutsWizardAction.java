/*
 * Removes shortcuts that were placed in the install location, choosing a route by platform name.
 * On any platform other than Mac OS X, each shortcut file is moved onto the all-users desktop
 * under a fixed temporary name and then removed through the desktop service. On Mac OS X, each one
 * is passed to a Mac file-utilities service together with the install location. build registers
 * the services and classes each route relies on, and logging goes to an optional gslogall bean.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class DeleteRootShortcutsWizardAction extends WizardAction {
    private java.lang.String[] shortcuts = new String[] {};
    /**
     * Lazily filled caches of Class objects that are looked up by name through classForName.
     */
    static Class macFileUtilsServiceClass;
    static Class osClass;

    public void execute(WizardBeanEvent event) {
        GSLogAll gsLogAll = null;
        WizardBean logAll = getWizardTree().findWizardBean("gslogall");
        if (logAll != null)
            gsLogAll = (GSLogAll) logAll;
        if (gsLogAll != null) {
            gsLogAll.log("DeleteRootShortcutsWizardAction (" + this.getBeanId() + ")");
        }

        Platform platform = Platform.currentPlatform;
        // Any platform whose name is not exactly Mac OS X takes the registry and desktop-service
        // route.
        boolean isWindows = (platform.getName().compareTo("Mac OS X") != 0);

        if (isWindows) {
            // The int result of executeImpl is not used.
            executeImpl();
        } else {
            executeImplMac();
        }

    }

    private int executeImpl() {
        GSLogAll gsLogAll = null;
        WizardBean logAll = getWizardTree().findWizardBean("gslogall");
        if (logAll != null)
            gsLogAll = (GSLogAll) logAll;
        if (gsLogAll != null) {
            gsLogAll.log("DeleteRootShortcutsWizardAction (" + this.getBeanId() + ")");
        }

        // registry view: 1 by default, 2 when the 64-bit key action is present
        int operationMode = 1;

        if (this.getWizardTree().findWizardBean("wow64mode64keywizardaction") != null) {
            operationMode = 2;
        }

        try {
            GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)
                    GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);

            // Reads the Common Desktop value under the Explorer Shell Folders key in the chosen
            // registry view; each shortcut is moved into this folder.
            String AllUserDesktopFolder = gswrs.getRegistryValue(
                    3,
                    operationMode,
                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop",
                    true);

            DesktopService dservice = (DesktopService) this.getService("desktopService");

            int i;
            for (i = 0; i < shortcuts.length; i++) {
                // Both paths are rebuilt for each shortcut with backslash separators, and the
                // shortcut is expected at the install location as its name plus .lnk.
                File file = new File(AllUserDesktopFolder + "\\" + "todelete.lnk");
                File rootshortcutfile = new File(resolveString("$P(absoluteInstallLocation)") + "\\" + shortcuts[i] +
                        ".lnk");
                // The rename has to come first because removeDesktopItem finds the item by the
                // name "todelete" on $AllUsersDesktop$, not by its original path. On Windows,
                // File.renameTo does not replace an existing file, so a leftover todelete.lnk is
                // deleted first; a shortcut that cannot be moved is skipped.
                file.delete();
                if (!rootshortcutfile.renameTo(file)) {
                    continue;
                }
                // Removes the item named todelete, which is now the renamed shortcut, so shortcuts
                // are handled strictly one at a time through the same temporary name.
                dservice.removeDesktopItem("$AllUsersDesktop$", "", "todelete");

                if (gsLogAll != null) {
                    gsLogAll.log("DeleteRootShortcutsWizardAction (" + this.getBeanId() + "): file: " +
                            rootshortcutfile.getAbsolutePath());
                }
            }

        } catch (ServiceException e) {
        } catch (GSServiceException gssex) {
        }

        // A ServiceException or GSServiceException from any call ends the whole loop without
        // logging, and the method returns 0 either way.
        return 0;
    }

    private void executeImplMac() {
        GSLogAll gsLogAll = null;
        WizardBean logAll = getWizardTree().findWizardBean("gslogall");
        if (logAll != null)
            gsLogAll = (GSLogAll) logAll;
        GSMacFileUtilsService mfService = null;
        try {
            // If the Mac service cannot be obtained, mfService stays null and the loop below does
            // nothing.
            mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getRuntimeService(
                    (macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(),
                    getServices());
        } catch (GSServiceException gssex) {
        }
        int i;
        for (i = 0; i < shortcuts.length; i++) {
            if (mfService != null) {
                // Each shortcut has its own try, so a failure on one, including any Throwable, is
                // swallowed and the loop moves on to the next.
                try {
                    // Also echoes the shortcut name and install location to standard output before
                    // each removal.
                    System.out.println("before removeshortcutitem " + shortcuts[i] + resolveString("$P" +
                            "" +
                            "(absoluteInstallLocation)"));
                    mfService.removeShortcutItem(shortcuts[i], resolveString("$P(absoluteInstallLocation)"));
                    if (gsLogAll != null) {
                        gsLogAll.log("DeleteRootShortcutsWizardAction (" + this.getBeanId() + "): shortcut: " +
                                shortcuts[i] + " path: " +
                                resolveString("$P(absoluteInstallLocation)"));
                    }
                } catch (IOException ioex) {
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Declares the desktop service, the resource bundles and the helper classes, then registers
     * only the service for the route that OS.isMacOSX selects. execute picks its route from the
     * platform name instead, so the two checks need to agree for the matching service to be
     * present.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("desktopService");

        try {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);
            support.putClass((osClass == null ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());

            if (!OS.isMacOSX()) {
                // register wrs
                try {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }

            if (OS.isMacOSX()) {
                // register macFileUtilsService
                try {
                    GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName(
                            "com.bellano.ishield.services" +
                                    ".GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }

        }
        catch (IOException ioex) {
            // An IOException from adding bundles or classes is logged and skips the registrations
            // that would follow it.
            logEvent(this, "err", ioex);
        }
    }

    // bean getter/setter
    public java.lang.String[] getShortcuts() {
        return this.shortcuts;
    }

    public void setShortcuts(java.lang.String[] shortcuts) {
        this.shortcuts = shortcuts;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
