/*
 * Creates the Windows desktop and Quick Launch shortcuts, or the Mac OS X desktop items and Dock
 * icons, that the user picked in the shortcut panel, and records each created id. Previously
 * created ids are read from Shortcut.dat in the uninstaller folder into createdShortcuts before
 * anything else runs. Shortcuts recorded there are recreated even when they are no longer
 * selected. The updated id list is then written back to the same file. The helper isAlreadyCreated
 * and addToCreatedShortcuts both work on that one string, so the file read must come first.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public class CreateDesktopShortcutsWizardAction extends WizardAction {

    /**
     * Concatenation of "<id>" tokens, one per created shortcut, for example "<a><b>"; it mirrors
     * the contents of Shortcut.dat.
     */
    private String createdShortcuts = "";

    public void execute(WizardBeanEvent event) {
        WizardBean mywizard;
        String Path = "";

        // Cleared on every run so that ids from an earlier execute call are not kept when
        // Shortcut.dat is missing or unreadable.
        createdShortcuts = "";
        // A missing or unreadable Shortcut.dat leaves createdShortcuts empty, so only currently
        // selected shortcuts are handled.
        try {
            StringBuffer buffer = new StringBuffer();
            Path = this.resolveString("$P(absoluteInstallLocation)");
            Path += this.resolveString("/" + this.getUninstallerFolderName() + "/Shortcut.dat");
            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            // Reads character by character until read returns -1, keeping the whole file as one
            // string.
            while ((ch = in.read()) > -1) {
                buffer.append((char) ch);
            }
            in.close();
            createdShortcuts = buffer.toString();
        }
        catch (IOException ex) {
        }

        Platform platform = Platform.currentPlatform;
        // Any platform whose name is not exactly "Mac OS X" takes the Windows branch.
        boolean windows = (platform.getName().compareTo("Mac OS X") != 0);

        mywizard = this.getWizardTree().findWizardBean("shortcutpanelgraphisoft");
        ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)mywizard;
        // Nothing is created and Shortcut.dat is left untouched when the panel was skipped and no
        // shortcut was ever recorded.
        if (!shortcutPanelBellano.isActive() && createdShortcuts.length() == 0)
            return;

        mywizard = this.getWizardTree().findWizardBean("originalinstallationlocationwizardaction");
        OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction = (OriginalInstallationLocationWizardAction)mywizard;
        // Used only in the Dock branch to unregister an icon from an earlier install location.
        String originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();

        ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();

        if (windows) {
            try {
                Win32RegistryService registryService = (Win32RegistryService)this.getService("win32RegistryService");
                String AllUserDesktopFolder = registryService.getStringValue(
                    4,
                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                    "Common Desktop",
                    true
                );
                String QuickLaunchFolder = registryService.getStringValue(
                    3,
                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                    "AppData",
                    true
                );
                DesktopService dservice = (DesktopService)this.getService("desktopService");
                int length = shortcuts.length;
                // Walks the array from the last shortcut to the first.
                for (int i = length-1; i >= 0; i--) {
                    // Evaluates as (visible and selected) or already recorded, so a shortcut
                    // created by an earlier run is always recreated.
                    if (shortcuts[i].isVisible() && shortcuts[i].isSelected() || this.isAlreadyCreated(shortcuts[i].getId())) {
                        // Type 1 is placed on the all-users desktop; every other type ends up in
                        // the Quick Launch folder.
                        if (shortcuts[i].getPropertyType() == 1) {
                            String command = this.resolveString(shortcuts[i].getCommand());
                            command = command.replace('/','\\');

                            // The localized comment becomes the file name the desktop service
                            // creates; the .lnk is renamed to the display name afterwards.
                            String comment = this.resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
                            try {
                                // Removes an older item of the same display name first; a failure
                                // here, such as no existing item, is ignored.
                                dservice.removeDesktopItem("$AllUsersDesktop$", "", shortcuts[i].getDisplayName());
                            }
                            catch (ServiceException ex) {
                            }

                            try {
                                dservice.createDesktopItem(
                                    "$AllUsersDesktop$", "",
                                    comment, command, shortcuts[i].getParameters(), "", "", null
                                );
                                // Both paths are built from the registry's Common Desktop folder,
                                // so the rename only works if the service wrote the link there.
                                File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
                                File renamefile = new File(AllUserDesktopFolder + "\\" + shortcuts[i].getDisplayName() + ".lnk");
                                file.renameTo(renamefile);
                                // The id is recorded only when createDesktopItem did not throw;
                                // the result of renameTo is not checked.
                                this.addToCreatedShortcuts(shortcuts[i].getId());
                            }
                            catch (ServiceException ex2) {
                            }
                        }
                        else {
                            // The link is first created on the desktop and then moved into the
                            // Quick Launch folder under AppData.
                            String command = this.resolveString(shortcuts[i].getCommand());
                            command = command.replace('/','\\');

                            String comment = this.resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
                            try {
                                dservice.createDesktopItem(
                                    "$AllUsersDesktop$", "",
                                    comment, command, shortcuts[i].getParameters(), "", "", null
                                );
                                File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
                                File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + shortcuts[i].getDisplayName() + ".lnk");
                                // Deletes any existing Quick Launch link of that name so renameTo
                                // does not fail because the target already exists.
                                quicklaunchfile.delete();
                                file.renameTo(quicklaunchfile);
                                this.addToCreatedShortcuts(shortcuts[i].getId());
                            }
                            catch (ServiceException ex2) {
                            }
                        }
                    }
                }
            }
            catch (ServiceException ex) {
            }
        }
        else {   // is OS X
            int length = shortcuts.length;
            for (int i = length-1; i >= 0; i--) {
                // Same selection rule as the Windows loop: selected and visible, or recorded by an
                // earlier run.
                if (shortcuts[i].isVisible() && shortcuts[i].isSelected() || this.isAlreadyCreated(shortcuts[i].getId())) {
                    if (shortcuts[i].getPropertyType() == 1) {
                        String command = this.resolveString(shortcuts[i].getCommand());
                        GSMacFileUtilsService mfService = null;
                        try {
                            mfService = 
                                (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                                                                    GSMacFileUtilsService.NAME, this);
                        }
                        catch (GSServiceException gssex) {
                        }

                        // When the Mac file service cannot be obtained, the shortcut is silently
                        // skipped and not recorded.
                        if (mfService != null) {
                            try {
                                // Removing an existing desktop item first makes a rerun replace it
                                // rather than fail; all errors are ignored.
                                mfService.removeDesktopItem(shortcuts[i].getDisplayName());
                            }
                            catch (IOException ioex) {
                            }
                            catch(Throwable th) {
                            }

                            try {
                                mfService.createDesktopItem(shortcuts[i].getDisplayName(),
                                                            command);
                                // Recorded only after createDesktopItem succeeds; an IOException
                                // is logged and the id stays unrecorded.
                                this.addToCreatedShortcuts(shortcuts[i].getId());
                            }
                            catch (IOException ioex) {
                                this.logEvent((WizardBean) this, 
                                          "err", ioex);
                            }
                            catch(Throwable th) {
                            }
                        }
                    }
                    else {   // Shortcut to Dock
                        String gsDockIconInstallationId = shortcuts[i].getId();
                        // Drops the first 19 characters of the shortcut id and keeps the rest as
                        // the suffix of the Dock bean id, so an id ending in "7" after those 19
                        // characters selects bean "gsdockiconinstallation7".
                        gsDockIconInstallationId = gsDockIconInstallationId.substring(19);
                        gsDockIconInstallationId ="gsdockiconinstallation" + gsDockIconInstallationId;
                        mywizard = this.getWizardTree().findWizardBean(gsDockIconInstallationId);
                        if (mywizard != null) {
                            GSDockIconInstallation gsDockIconInstallation = (GSDockIconInstallation)mywizard;
                            // Activating the Dock bean lets it install the icon when the wizard
                            // reaches it.
                            gsDockIconInstallation.setActive(true);
                            // An empty original location means there is no earlier icon to
                            // unregister.
                            if (originalInstallationLocation.length() > 0) {
                                GSMacFileUtilsService mfService = null;
                                try {
                                    mfService = 
                                        (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(
                                                                            GSMacFileUtilsService.NAME, this);
                                }
                                catch (GSServiceException gssex) {
                                }
                                if (mfService != null) {
                                    try {
                                        mfService.unregisterFileAsDockIcon(originalInstallationLocation +
                                                                           "/" + 
                                                                           gsDockIconInstallation.getTarget());
                                        // The Dock is restarted only after a successful unregister
                                        // so it drops the old icon.
                                        this.restartDock();
                                    }
                                    catch (IOException ioex) {
                                        this.logEvent((WizardBean) this, 
                                                  "err", ioex);
                                    }
                                    catch(Throwable th) {
                                    }
                                }
                            }
                        }
                        // A Dock shortcut is recorded even when its Dock bean is not found.
                        this.addToCreatedShortcuts(shortcuts[i].getId());
                    }
                }
            }
        }

        try {
            // Overwrites Shortcut.dat with the accumulated ids; a write failure is logged and the
            // ids are lost for the next run.
            Path = this.resolveString("$P(absoluteInstallLocation)");
            Path += this.resolveString("/" + this.getUninstallerFolderName() + "/Shortcut.dat");
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);
            int length = createdShortcuts.length();
            out.write(createdShortcuts.getBytes(), 0, length);
            out.close();
        }
        catch (IOException ex) {
            this.logEvent((WizardBean) this, "err", ex);
        }
    }
    
    /**
     * Blocks the wizard until osascript finishes, then removes the temporary script.
     */
    protected void restartDock() {
        // Quits the Dock through an AppleScript run by osascript.
        PrintWriter writer = null;
        File f = null;
        try {
            // The temporary script file gets prefix "DockRestart" and suffix "as"; f is assigned
            // inside the expression so it can be deleted later.
            writer = new PrintWriter(new BufferedWriter(
                new FileWriter(f = File.createTempFile("DockRestart", "as")), 8192));
            writer.println("tell application \"Dock\"");
            writer.println("quit");
            writer.println("end tell");
            writer.flush();
        }
        catch (IOException ioex) {
            this.logEvent((WizardBean) this, 
                          "err", ioex);
            // If the script cannot be written, the method returns before running osascript, and
            // the temporary file is not deleted.
            return;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[] { "/usr/bin/osascript", 
                                                          f.getAbsolutePath()});
        }
        catch (IOException ioex) {
            this.logEvent((WizardBean) this, 
                          "err", ioex);
        }
        if (p != null) {
            try {
                // Waiting keeps the script file in place until osascript has read it; an interrupt
                // just ends the wait early.
                p.waitFor();
            }
            catch (InterruptedException iex) {
            }
        }
        if (f != null) {
            f.delete();
        }
    }

    /**
     * Matches the whole "<id>" token, so an id that is only part of a longer id does not count as
     * created.
     */
    private boolean isAlreadyCreated(String id) {
        return (createdShortcuts.indexOf("<" + id + ">") != -1);
    }

    /**
     * Appends each id at most once, so repeated runs do not grow the list with duplicates.
     */
    private void addToCreatedShortcuts(String id) {
        String toAdd = "<" + id + ">";
        if (createdShortcuts.indexOf(toAdd) == -1)
            createdShortcuts = createdShortcuts + toAdd;
    }

    /**
     * Reads the uninstaller archive's install location from the product tree; every .dat path is
     * built from it.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
            return ua.getInstallLocation();
        }
        catch (ServiceException e) {
            // With an empty name the path becomes the install location followed by
            // "//Shortcut.dat".
            return "";
        }
    }

    /**
     * Declares the services, resource bundles and classes that the installer needs when execute
     * runs.
     */
    public void build( WizardBuilderSupport support ) {
        support.putRequiredService( "productService" );
        support.putRequiredService( "desktopService" );
        support.putRequiredService( "win32RegistryService" );
        try {
        support.putResourceBundles("GR_Strings");
        support.putResourceBundles("com.installshield.product.i18n.ProductResources");

            GSServiceManager.putClasses(support);

            // Looks the class up once and caches it in osClass for later build calls.
            support.putClass((osClass == null
                    ? (osClass = class$("com.bellano.util.OS")) : osClass).getName());
            // Checked on the machine running the build, so the Mac file service is bundled only by
            // builds made on Mac OS X.
            if (OS.isMacOSX()) {
                try {
                    GSServiceManager.getServiceManager().putService((gsMacFileUtilsServiceClass == null
                            ? (gsMacFileUtilsServiceClass = class$("com.bellano.ishield.services.GSMacFileUtilsService"))
                            : gsMacFileUtilsServiceClass).getName(), (WizardBean)this,  support);
                }
                catch (GSServiceException gssex) {
                    this.logEvent((WizardBean)this, "err",gssex);
                }
            }
        }
        catch(IOException ioex) {
            this.logEvent((WizardBean)this, 
                          "err", ioex);
        }
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so a
     * missing class stops the build.
     */
    static java.lang.Class class$(String str)
    {
        try
        {
            return java.lang.Class.forName(str);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static java.lang.Class osClass;
    static java.lang.Class gsMacFileUtilsServiceClass;
}
