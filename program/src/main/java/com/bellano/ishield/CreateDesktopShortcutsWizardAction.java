/*
 * Creates the product's shortcuts after installation, and on an upgrade recreates any whose ids an
 * earlier run recorded. execute loads the recorded ids from Shortcut.dat under the uninstaller
 * folder into createdShortcuts. It then walks the ShortcutBellano entries from the shortcut panel
 * and builds desktop and Quick Launch links on Windows, or desktop items and Dock icons on Mac OS
 * X, adding each handled id to the list. Finally it writes the list back to Shortcut.dat.
 * Automatic-update entries instead mark ProductVersion.xml and drop an AutomaticUpdate.dat marker.
 * build packs the services, classes, string bundles and the RefreshDesktop.exe helper that execute
 * later copies out of its own resources.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.util.ProcessExecException;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;

/**
 * The <code>CreateDesktopShortcutsWizardAction</code> creates the shortcuts on the desktop in windows
 * according to selection.
 */
public class CreateDesktopShortcutsWizardAction extends WizardAction
{
    /**
     * Ids are stored as "<id>" tokens run together, for example
     * "<shortcuticondesktop_main_1><shortcuticondesktop_doc_2>". isAlreadyCreated searches this
     * form and addToCreatedShortcuts appends it. execute reloads the string from Shortcut.dat at
     * its start and saves it there at its end.
     */
    private String createdShortcuts							= "";			// shortcuts which are created (used for upgrade/backup/restore)
    /**
     * Read only by the early-return test in execute and by its getter. A non-empty value keeps
     * execute running even when the panel is inactive and Shortcut.dat is empty.
     */
    private String shortcutdatBackup						= "";			// backup value of shortcuts which were created
    /**
     * Also serves as the resource key suffix. build stores the executable under
     * <beanId>/RefreshDesktop.exe and execute copies it out from the same key, so both sides must
     * use this constant.
     */
    public static final String REFRESHDESKTOPNAME			= "RefreshDesktop.exe";	// Temporary executable to refresh the desktop icons

    /* (non-Javadoc)
     * @see com.installshield.wizard.WizardAction#execute(com.installshield.wizard.WizardBeanEvent)
     */
    public void execute(WizardBeanEvent event)
    {
        // Logging is optional: every log call below is guarded by a null test, so a tree without a
        // "gslogall" bean runs silently.
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
            gsLogAll = (GSLogAll)wizardBean;

        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + ")");

        // Read the stored createdShortcuts, if it exists
        String Path = "";
        // Reset before loading, so that a missing or unreadable Shortcut.dat leaves an empty list
        // rather than ids left from an earlier execute on the same bean.
        createdShortcuts = "";

        try
        {
            StringBuffer buffer = new StringBuffer();
            Path = resolveString("$P(absoluteInstallLocation)");
            // If the uninstaller folder name cannot be read, it comes back empty and the path
            // becomes <install>//Shortcut.dat.
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
            // A first install has no Shortcut.dat, so an exception here is the ordinary case. The
            // catch below swallows it and leaves createdShortcuts empty.
            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);

            int ch;

            // Reads one char at a time in the platform default charset until read returns -1.
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }

            in.close();
            createdShortcuts = buffer.toString();
        }
        catch (IOException ex)
        {
            // does nothing
        }

        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): createdShortcuts: " + createdShortcuts);

        Platform platform = Platform.currentPlatform;

        // Any platform whose name is not exactly "Mac OS X" takes the Windows branch, so the flag
        // is true on every other system as well.
        boolean currentPlatformWindows = (platform.getName().compareTo("Mac OS X")!=0);

        // Get the structure from the panel, containing the shortcuts
        WizardBean mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
        // The panel bean is required. If it is absent, the cast yields null and the activity test
        // below throws NullPointerException.
        ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)mywizard;

        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): shortcutPanelBellano: " + (shortcutPanelBellano.isActive() ? "active" : "not active"));

        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): createdShortcuts: " + createdShortcuts);

        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): shortcutdatBackup: " + shortcutdatBackup);

        // Nothing is done when the panel was inactive, no earlier run recorded shortcuts and no
        // backup was set. Returning here also skips rewriting Shortcut.dat.
        if (!shortcutPanelBellano.isActive() && createdShortcuts.length() == 0 && shortcutdatBackup.length() == 0)
        {
            return;
        }

        // installation location of the old product for upgrade
        String originalInstallationLocation = "";

        // On an upgrade this bean reports where the older product lives. The Mac Dock branch uses
        // a non-empty value to unregister the old Dock icon.
        mywizard = getWizardTree().findWizardBean("originalinstallationlocationwizardaction");

        if (mywizard != null)
        {
            OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction = (OriginalInstallationLocationWizardAction)mywizard;
            originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();
        }

        ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();

        // Passed as the second argument to getRegistryValue. It is 1 by default and 2 whenever the
        // tree contains a "wow64mode64keywizardaction" bean.
        int wow64Mode = 1;

        WizardBean for64onlywizardaction	= getWizardTree().findWizardBean("wow64mode64keywizardaction");
        if (for64onlywizardaction != null)
        {
            wow64Mode = 2;
        }

        if (currentPlatformWindows)
        {
            try
            {
                // A failing service lookup throws GSServiceException or ServiceException, which
                // the catches at the end of this try take. That skips the whole Windows loop but
                // not the Shortcut.dat write.
                GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
                // Created links are looked up in this common desktop folder for renaming. The
                // AppData value read next is the base of the Quick Launch path.
                String AllUserDesktopFolder = gswrs.getRegistryValue(3, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop", true);
                String QuickLaunchFolder = gswrs.getRegistryValue(0, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", true);

                // Create the desktop and update the structure
                DesktopService dservice = (DesktopService)getService("desktopService");

                String platformSign = "";

                // Every link name and comment gets " (x86)" appended when product32OnPlatform64
                // reports a 32-bit product on 64-bit Windows, so "Viewer" ends up as "Viewer
                // (x86).lnk".
                if (product32OnPlatform64(gswrs)) platformSign = " (x86)";

                int length = shortcuts.length;

                // Walks the array from the last entry to the first. The conditional entries in the
                // second branch look up other entries by id across the whole array, so the order
                // does not change their test.
                for (int i = length - 1; i >= 0; i--)
                {
                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): shortcuts[i].getId(): " + shortcuts[i].getId());
                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): shortcuts[i].isVisible(): " + (shortcuts[i].isVisible() ? "visible" : "not visible"));
                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): shortcuts[i].isSelected(): " + (shortcuts[i].isSelected() ? "selected" : "not selected"));

                    // && binds tighter than ||, so an entry is handled when it is visible and
                    // selected, or when an earlier run recorded its id, whatever the current
                    // selection. Only DESKTOP and QUICKLAUNCH types are handled inside, so a
                    // visible, selected AUTOMATICUPDATE entry does nothing here.
                    if (shortcuts[i].isVisible() && shortcuts[i].isSelected() || isAlreadyCreated(shortcuts[i].getId()) )
                    {
// Desktop
                        if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                        {
                            String commandOriginal;
                            commandOriginal = shortcuts[i].getCommand();

                            // A command that starts with the install-location variable is rebased
                            // onto the owning component's own install location whenever the
                            // product tree gives one.
                            if (commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                            {
                                try
                                {
                                    String componentID;
                                    componentID = shortcuts[i].getId();
                                    // Derives the component bean id from the shortcut id:
                                    // "shortcuticondesktop_main_1" becomes "component_main_1", and
                                    // cutting at the last underscore gives "component_main". An id
                                    // without an underscore makes substring(0, -1) throw
                                    // StringIndexOutOfBoundsException, which the ServiceException
                                    // catch does not handle.
                                    componentID = componentID.replaceAll("shortcuticondesktop", "component");
                                    int pos = componentID.lastIndexOf("_");
                                    componentID = componentID.substring(0, pos);

                                    ProductService ps = (ProductService)getService("productService");
                                    String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                    if (componentInstallLocation.length() > 0)
                                    {
                                        // 27 is the length of "$P(absoluteInstallLocation)", so
                                        // only the tail is kept.
                                        // "$P(absoluteInstallLocation)/bin/app.exe" with location
                                        // "C:\Apps\Comp" gives "C:\Apps\Comp/bin/app.exe", and the
                                        // slash is turned into a backslash after resolving.
                                        String commandModified = componentInstallLocation + commandOriginal.substring(27);
                                        shortcuts[i].setCommand(commandModified);
                                    }

                                }
                                catch (ServiceException e)
                                {
                                    // does nothing
                                }
                            }

                            String command 					= resolveString(shortcuts[i].getCommand());
                            // Forward slashes become backslashes so that the working directory can
                            // be cut at the last backslash.
                            command = command.replace('/','\\');
                            // The comment is a GR_Strings lookup that takes the resolved display
                            // name as its argument, plus the platform suffix. It is also the name
                            // the link file is first created under.
                            String comment					= resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + resolveString(shortcuts[i].getDisplayName()) + ")") + platformSign;
                            String workingDirectory			= command;
                            // The working directory is the command's folder: "C:\Apps\bin\app.exe"
                            // gives "C:\Apps\bin". A command with no backslash gives -1 here, and
                            // substring then throws.
                            int pos = workingDirectory.lastIndexOf('\\');
                            workingDirectory = workingDirectory.substring(0, pos);

                            try
                            {
                                // Any earlier item under the final name is removed first. A
                                // failure, such as the item not existing, is ignored.
                                dservice.removeDesktopItem("$AllUsersDesktop$", "", resolveString(shortcuts[i].getDisplayName()) + platformSign);
                            }
                            catch (ServiceException e)
                            {
                                // does nothing
                            }

                            try
                            {
                                // copy to the desktop
                                dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
                                // The code expects createDesktopItem to leave <comment>.lnk in the
                                // common desktop folder. That file is renamed to <display
                                // name><suffix>.lnk, and any file already bearing that name is
                                // deleted first so the rename has a free target.
                                File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");

                                File renamefile = new File(AllUserDesktopFolder + "\\" + resolveString(shortcuts[i].getDisplayName()) + platformSign + ".lnk");
                                renamefile.delete();
                                file.renameTo(renamefile);

                                // Recorded even if renameTo failed, because its boolean result is
                                // not checked. Only a ServiceException from createDesktopItem
                                // keeps the id out.
                                addToCreatedShortcuts(shortcuts[i].getId());

                                if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: comment: " + comment + " command: " + command + " file: " + file.getAbsolutePath() + " renamefile: " + renamefile.getAbsolutePath());
                            }
                            catch (ServiceException e)
                            {
                                // does nothing
                            }
                        }
// Quick launch
                        else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH)
                        {
                            String commandOriginal;
                            commandOriginal = shortcuts[i].getCommand();

                            if (commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                            {

                                try
                                {
                                    String componentID;
                                    componentID = shortcuts[i].getId();
                                    componentID = componentID.replaceAll("shortcuticondesktop", "component");
                                    int pos = componentID.lastIndexOf("_");
                                    componentID = componentID.substring(0, pos);

                                    ProductService ps = (ProductService)getService("productService");
                                    String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                    if (componentInstallLocation.length() > 0)
                                    {
                                        String commandModified = componentInstallLocation + commandOriginal.substring(27);
                                        shortcuts[i].setCommand(commandModified);
                                    }
                                }
                                catch (ServiceException e)
                                {
                                    // does nothing
                                }
                            }

                            String command 					= resolveString(shortcuts[i].getCommand());
                            command							= command.replace('/','\\');
                            String comment					= resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")") + platformSign;
                            String workingDirectory			= command;
                            int pos = workingDirectory.lastIndexOf('\\');
                            workingDirectory = workingDirectory.substring(0, pos);

                            try
                            {
                                // created on the desktop, then moved to quick launch
                                dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
                                File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
                                // The target is <display name><suffix>.lnk in the Quick Launch
                                // folder under the AppData path read above. An existing link there
                                // is deleted so the file moved from the desktop can take its
                                // place.
                                File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + resolveString(shortcuts[i].getDisplayName()) + platformSign + ".lnk");
                                quicklaunchfile.delete();
                                file.renameTo(quicklaunchfile);

                                if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): quicklaunch: comment: " + comment + " command: " + command + " file: " + file.getAbsolutePath() + " quicklaunchfile: " + quicklaunchfile.getAbsolutePath());

                                // As in the desktop case, the id is added after the move whether
                                // or not the move succeeded.
                                addToCreatedShortcuts(shortcuts[i].getId());
                            }
                            catch (ServiceException e)
                            {
                                // does nothing
                            }
                        }
                    }
// Update desktop
                    else if (!shortcuts[i].isVisible() && shortcuts[i].isSelected() && !shortcuts[i].getCondition().equals("CUSTOM"))
                    {
                        // Reached for hidden, selected entries whose condition is not "CUSTOM".
                        // The condition names another entry's id, and this entry is created only
                        // when that entry is selected; a hidden entry with condition
                        // "shortcuticondesktop_main_1" follows the user's choice for that id. The
                        // scan has no break, but one match is enough.
                        boolean ToCreate = false;

                        for (int j = 0; j < length ; j++)
                        {
                            if ( shortcuts[j].getId().equals(shortcuts[i].getCondition()) && shortcuts[j].isSelected() )
                            {
                                ToCreate = true;
                            }
                        }

                        if (ToCreate == true)
                        {
                            // Only DESKTOP entries are built here. A conditional QUICKLAUNCH entry
                            // passes the test above but creates nothing.
                            if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                            {
                                String commandOriginal;
                                commandOriginal = shortcuts[i].getCommand();

                                if (commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                                {
                                    try
                                    {
                                        String componentID;
                                        componentID = shortcuts[i].getId();
                                        componentID = componentID.replaceAll("shortcuticondesktop", "component");
                                        int pos = componentID.lastIndexOf("_");
                                        componentID = componentID.substring(0, pos);

                                        ProductService ps = (ProductService)getService("productService");
                                        String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                        if (componentInstallLocation.length() > 0)
                                        {
                                            String commandModified = componentInstallLocation + commandOriginal.substring(27);
                                            shortcuts[i].setCommand(commandModified);
                                        }

                                    }
                                    catch (ServiceException e)
                                    {
                                        // does nothing
                                    }
                                }

                                String command 					= resolveString(shortcuts[i].getCommand());
                                command = command.replace('/','\\');
                                String comment					= resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")") + platformSign;
                                String workingDirectory			= command;
                                int pos = workingDirectory.lastIndexOf('\\');
                                workingDirectory = workingDirectory.substring(0, pos);

                                try
                                {
                                    dservice.removeDesktopItem("$AllUsersDesktop$", "", resolveString(shortcuts[i].getDisplayName()) + platformSign );
                                }
                                catch (ServiceException e)
                                {
                                    // does nothing
                                }

                                try
                                {
                                    // copy to the desktop
                                    dservice.createDesktopItem("$AllUsersDesktop$", "", comment , command , shortcuts[i].getParameters(), "", workingDirectory, null);

                                    File file = new File (AllUserDesktopFolder + "\\" + comment + ".lnk");
                                    File renamefile = new File (AllUserDesktopFolder + "\\" + resolveString(shortcuts[i].getDisplayName()) + platformSign + ".lnk");
                                    renamefile.delete();
                                    file.renameTo(renamefile);

                                    addToCreatedShortcuts(shortcuts[i].getId());

                                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: comment: " + comment + " command: " + command + " file: " + file.getAbsolutePath() + " renamefile: " + renamefile.getAbsolutePath());
                                }
                                catch (ServiceException e)
                                {
                                    // does nothing
                                }
                            }
                        }
                    }
// Automatic update
                    else if (((shortcuts[i].isVisible() && !shortcuts[i].isSelected()) ||  disabledAutomaticUpdate())
                             &&
                             (shortcuts[i].getPropertyType() == ShortcutBellano.AUTOMATICUPDATE))
                    {
                        // Reached for AUTOMATICUPDATE entries that are visible and unselected, or
                        // for hidden ones when AutomaticUpdate.dat already exists. Visible
                        // selected entries were taken by the first branch, and hidden selected
                        // ones with a non-CUSTOM condition by the second.
                        DisableAutomaticUpdate();

                        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): automatic update");
                    }

                    // This extraction and run of the helper sits inside the shortcut loop. It
                    // therefore happens once per array entry, whichever branch the entry took, and
                    // each time in a new temporary folder.
                    String refreshDesktopPath = "";

                    String path = System.getProperty("java.io.tmpdir");

                    URL source;

                    try
                    {
                        // The program goes into a new folder of its own in the temp directory,
                        // which no other user can write into where the file system has POSIX
                        // permissions.
                        path = Files.createTempDirectory(new File(path).toPath(), "RefreshDesktop").toString();
                        // Reads back the executable that build packed, using the same
                        // <beanId>/RefreshDesktop.exe key.
                        source = this.getResource(getBeanId() + "/" + REFRESHDESKTOPNAME);
                        File dest = new File(path, REFRESHDESKTOPNAME);

                        InputStream in = source.openStream();
                        FileOutputStream out = new FileOutputStream(dest);

                        byte[] buffer = new byte[1024];

                        int read;

                        // Copies in 1024-byte blocks. The > 0 test ends the copy at end of stream,
                        // where read returns -1.
                        while ((read = in.read(buffer)) > 0)
                            out.write(buffer, 0, read);

                        in.close();
                        out.close();

                        refreshDesktopPath = dest.getAbsolutePath();
                    }
                    catch (IOException ex)
                    {
                        // A failed copy skips the refresh run; Shortcut.dat is still written.
                    }

                    if (refreshDesktopPath.equals("") == false)
                    {
                        try
                        {
                            // Runs the helper and blocks until it exits. A failure to start is
                            // printed to standard output and the loop goes on.
                            ProcessExecBellano processExecBellano = new ProcessExecBellano(refreshDesktopPath);
                            processExecBellano.setWaitForCompletion(true);
                            processExecBellano.executeProcess();
                        }
                        catch (ProcessExecException exception)
                        {
                            System.out.println(exception.getLocalizedMessage());
                        }
                    }
                }

            }
            catch (ServiceException gssex)
            {
                // does nothing
            }
            catch (GSServiceException gssex)
            {
                // does nothing
            }
        }
        else
        {
            // Non-Windows branch with the same three-way choice per entry. Desktop items and Dock
            // icons go through GSMacFileUtilsService instead of the desktop service and .lnk
            // files.
            int length = shortcuts.length;

            for (int i = length - 1; i >= 0; i--)
            {
                if (shortcuts[i].isVisible() && shortcuts[i].isSelected() || isAlreadyCreated(shortcuts[i].getId()) )
                {
// Desktop
                    if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                    {
                        String commandOriginal;
                        commandOriginal = shortcuts[i].getCommand();

                        if (commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                        {
                            try
                            {
                                String componentID;
                                componentID = shortcuts[i].getId();
                                componentID = componentID.replaceAll("shortcuticondesktop", "component");
                                int pos = componentID.lastIndexOf("_");
                                componentID = componentID.substring(0, pos);

                                ProductService ps = (ProductService)getService("productService");
                                String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                if (componentInstallLocation.length() > 0)
                                {
                                    String commandModified = componentInstallLocation + commandOriginal.substring(27);
                                    shortcuts[i].setCommand(commandModified);
                                }

                            }
                            catch (ServiceException e)
                            {
                                // does nothing
                            }
                        }

                        String command = resolveString(shortcuts[i].getCommand());
                        GSMacFileUtilsService mfService = null;
                        try
                        {
                            // The service is looked up per entry. If it cannot be obtained,
                            // mfService stays null and the entry is skipped without being
                            // recorded.
                            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
                        }
                        catch (GSServiceException gssex)
                        {
                            // does nothing
                        }

                        if (mfService != null)
                        {
                            try
                            {
                                // Removal by display name clears an older item first. Any
                                // Throwable from it is ignored, so creation is still tried.
                                mfService.removeDesktopItem(resolveString(shortcuts[i].getDisplayName()));
                            }
                            catch (IOException ioex)
                            {
                                // does nothing
                            }
                            catch (Throwable th)
                            {
                            }

                            try // cmd, displayname
                            {
                                // Only a successful create records the id. An IOException is
                                // logged, and any other Throwable is dropped without a trace.
                                mfService.createDesktopItem(resolveString(shortcuts[i].getDisplayName()), command);

                                if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: command: " + command + " displayname: " + resolveString(shortcuts[i].getDisplayName()));

                                addToCreatedShortcuts(shortcuts[i].getId());
                            }
                            catch (IOException ioex)
                            {
                                logEvent(this, "err", ioex);
                            }
                            catch (Throwable th)
                            {
                            }
                        }
                    }
// Dock icon
                    else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH)
                    {
                        String gsDockIconInstallationId = shortcuts[i].getId();
                        // The id's prefix is cut: "shortcuticondesktop" as the installer
                        // definition names shortcuts, or "shortcut_Bellano" as ShortcutBellano
                        // names its own. For example, "shortcuticondesktop_main" maps to the dock
                        // bean id "gsdockiconinstallation_main", "shortcut_Bellano3" to
                        // "gsdockiconinstallation3".
                        gsDockIconInstallationId = gsDockIconInstallationId.replaceFirst("^(shortcuticondesktop|shortcut_Bellano)", "");
                        gsDockIconInstallationId = "gsdockiconinstallation" + gsDockIconInstallationId;

                        mywizard = getWizardTree().findWizardBean(gsDockIconInstallationId);

                        if (mywizard != null)
                        {
                            GSDockIconInstallation gsDockIconInstallation = (GSDockIconInstallation)mywizard;
                            // Turns the matching GSDockIconInstallation bean on. This method
                            // itself registers nothing with the Dock for the new location.
                            gsDockIconInstallation.setActive(true);

                            // A non-empty original location marks an upgrade. The old product's
                            // Dock entry at <old location>/<target> is unregistered, and the Dock
                            // is then told to quit through restartDock.
                            if (originalInstallationLocation.length() > 0)
                            {
                                GSMacFileUtilsService mfService = null;
                                try
                                {
                                    mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
                                }
                                catch (GSServiceException gssex)
                                {
                                    // does nothing
                                }

                                if (mfService != null)
                                {
                                    try
                                    {
                                        mfService.unregisterFileAsDockIcon(originalInstallationLocation + "/" + gsDockIconInstallation.getTarget());
                                        restartDock();

                                        if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): predelete dock: " + originalInstallationLocation + "/" + gsDockIconInstallation.getTarget());
                                    }
                                    catch (IOException ioex)
                                    {
                                        logEvent(this, "err", ioex);
                                    }
                                    catch (Throwable th)
                                    {
                                    }
                                }
                            }
                        }

                        // Recorded even when no matching Dock-icon bean exists, so a later upgrade
                        // treats the entry as already created.
                        addToCreatedShortcuts(shortcuts[i].getId());
                    }
                }
// Update desktop
                else if (!shortcuts[i].isVisible() && shortcuts[i].isSelected() && !shortcuts[i].getCondition().equals("CUSTOM"))
                {
                    // Same condition rule as in the Windows branch: the entry is created only when
                    // the entry named by its condition is selected, and only DESKTOP entries are
                    // built.
                    boolean ToCreate = false;

                    for (int j = 0; j < length ; j++)
                    {
                        if ( shortcuts[j].getId().equals(shortcuts[i].getCondition()) && shortcuts[j].isSelected() )
                        {
                            ToCreate = true;
                        }
                    }

                    if (ToCreate == true)
                    {
                        if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP)
                        {
                            String commandOriginal;
                            commandOriginal = shortcuts[i].getCommand();

                            if (commandOriginal.startsWith("$P(absoluteInstallLocation)"))
                            {
                                try
                                {
                                    String componentID;
                                    componentID = shortcuts[i].getId();
                                    componentID = componentID.replaceAll("shortcuticondesktop", "component");
                                    int pos = componentID.lastIndexOf("_");
                                    componentID = componentID.substring(0, pos);

                                    ProductService ps = (ProductService)getService("productService");
                                    String componentInstallLocation = (String)ps.getProductBeanProperty("/product.xml", componentID, "installLocation");

                                    if (componentInstallLocation.length() > 0)
                                    {
                                        String commandModified = componentInstallLocation + commandOriginal.substring(27);
                                        shortcuts[i].setCommand(commandModified);
                                    }

                                }
                                catch (ServiceException e)
                                {
                                    // does nothing
                                }
                            }

                            String command = resolveString(shortcuts[i].getCommand());
                            GSMacFileUtilsService mfService = null;
                            try
                            {
                                mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
                            }
                            catch (GSServiceException gssex)
                            {
                                // does nothing
                            }

                            if (mfService != null)
                            {
                                try
                                {
                                    mfService.removeDesktopItem(resolveString(shortcuts[i].getDisplayName()));
                                }
                                catch (IOException ioex)
                                {
                                    // does nothing
                                }
                                catch (Throwable th)
                                {
                                }

                                try
                                {
                                    // Waits two seconds between removing the item and recreating
                                    // one with the same display name. Only this conditional branch
                                    // pauses.
                                    Thread.sleep(2000);
                                }
                                catch (InterruptedException ie)
                                {
                                    // does nothing
                                }

                                try // cmd, displayname
                                {
                                    mfService.createDesktopItem(resolveString(shortcuts[i].getDisplayName()), command);

                                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: command: " + command + " displayname: " + shortcuts[i].getDisplayName());

                                    addToCreatedShortcuts(shortcuts[i].getId());
                                }
                                catch (IOException ioex)
                                {
                                    logEvent(this, "err", ioex);
                                }
                                catch (Throwable th)
                                {
                                }
                            }
                        }
                    }
                }
// Automatic update
                else if (((shortcuts[i].isVisible() && !shortcuts[i].isSelected()) ||  disabledAutomaticUpdate())
                         &&
                         (shortcuts[i].getPropertyType() == ShortcutBellano.AUTOMATICUPDATE))
                {
                    DisableAutomaticUpdate();

                    if (gsLogAll != null) gsLogAll.log("CreateDesktopShortcutsWizardAction (" + getBeanId() + "): automatic update");
                }
            }

        }

        // Store back the created shortcuts so that we can check it in case of upgrade.
        try
        {
            // Written back even when a service exception cut the Windows branch short, so the ids
            // recorded so far persist in the "<id>" form that isAlreadyCreated reads.
            Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);

            // Writes in the platform default encoding, using the char count as the length, to
            // match the default-charset read at the start.
            out.write(createdShortcuts.getBytes(), 0, createdShortcuts.length());
            out.close();
        }
        catch (IOException ex)
        {
            logEvent(this, "err", ex);
        }
    }

    /**
     * Decides whether names get the " (x86)" suffix. With neither the "wow64mode64keywizardaction"
     * nor the "for3264wizardaction" bean, a non-empty CurrentVersion under the Wow6432Node key is
     * enough. With "for3264wizardaction", the installed ProductVersion.xml must also say WIN32.
     * With only the 64-bit-key bean present, the result is false.
     */
    private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs)
    {
        if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null &&
                getWizardTree().findWizardBean("for3264wizardaction") == null)
        {
            // Wow6432Node exists only on 64-bit Windows, so a non-empty value here marks a 64-bit
            // system.
            String value = gswrs.getRegistryValue(
                               3,
                               2,
                               "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion",
                               "CurrentVersion",
                               true);
            if ((value != null) && (value.length() > 0))
            {
                return true;
            }
        }
        if (getWizardTree().findWizardBean("for3264wizardaction") != null)
        {
            String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
            // Reads the platform tag from the installed ProductVersion.xml. A missing file or tag
            // gives "", which yields false.
            String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");

            if (platform.equals("WIN32"))
            {
                String value = gswrs.getRegistryValue(
                                   3,
                                   2,
                                   "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion",
                                   "CurrentVersion",
                                   true);
                if ((value != null) && (value.length() > 0))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain text search, not XML parsing. It takes the text between the first "<name>" and the
     * next "</name>", and returns "" if either is missing. A tag with attributes or with
     * whitespace inside the brackets is not found.
     */
    private String getProductVersionXmlValue(String path, String valueName)
    {
        String xmlBody = getXmlBody(path);
        int pos = xmlBody.indexOf("<" + valueName + ">");

        if (pos != -1)
        {
            // Skips past the opening tag, whose length is the name length plus 2 for the brackets.
            // For "<platform>WIN32</platform>" at 0 this gives 0 + 2 + 8 = 10, and substring(10,
            // 15) is "WIN32".
            pos += 2 + valueName.length();
            int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);

            if (pos2 != -1)
            {
                String value = xmlBody.substring(pos,pos2);
                return value;
            }
        }

        return "";
    }

    /**
     * Returns the whole file as a string read in the default charset, or "" when it cannot be
     * opened or read.
     */
    private String getXmlBody(String path)
    {
        String temp = "";
        try
        {
            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);

            int ch;

            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }

            in.close();
            temp = buffer.toString();
        }
        catch (IOException ex)
        {
            temp = "";
        }
        return temp;
    }

    /**
     * Only the marker file's presence counts. DisableAutomaticUpdate writes it, and execute's
     * automatic-update branch reads it, so the choice carries over to later runs.
     */
    private boolean disabledAutomaticUpdate()
    {
        // AutomaticUpdate.dat file
        String Path = resolveString("$P(absoluteInstallLocation)");
        Path = Path + resolveString("/" + getUninstallerFolderName() + "/AutomaticUpdate.dat");
        File automaticUpdateDatFile = new File(Path);
        return automaticUpdateDatFile.exists();
    }

    /**
     * Writes a three-line AppleScript telling the Dock to quit into a temp file, runs it with
     * /usr/bin/osascript, waits for it to end and deletes the file. If writing fails, it logs and
     * returns before running anything. An exec failure is logged, and the file is still deleted.
     */
    protected void restartDock()
    {
        File f = null;
        PrintWriter writer = null;

        try
        {
            // The temp name gets the "as" suffix exactly as given, with no dot. The 8192-char
            // buffer is flushed before the finally block closes the writer.
            writer = new PrintWriter( new BufferedWriter( new FileWriter( f = File.createTempFile("DockRestart", "as") ), 8192 ));

            writer.println("tell application \"Dock\"");
            writer.println("quit");
            writer.println("end tell");

            writer.flush();
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
            return;
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }

        Process p = null;

        try
        {
            p = Runtime.getRuntime().exec(new String[]{"/usr/bin/osascript", f.getAbsolutePath()});
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }

        if (p != null)
        {
            try
            {
                p.waitFor();
            }
            catch (InterruptedException iex)
            {
                // does nothing
            }
        }

        if (f != null)
        {
            f.delete();
        }
    }

    /**
     * Matches the bracketed form so that one id is not found inside a longer one: "<main>" does
     * not match within "<main_2>".
     */
    private boolean isAlreadyCreated(String id)
    {
        return (createdShortcuts.indexOf("<" + id + ">") != -1);
    }

    private void addToCreatedShortcuts(String id)
    {
        // Appends only if absent, so a repeated execute, or an id met in several branches, is
        // never stored twice.
        String toAdd = "<" + id + ">";
        if (createdShortcuts.indexOf(toAdd) == -1)
            createdShortcuts = createdShortcuts + toAdd;
    }

    /**
     * Returns the uninstaller archive's install location from the product tree; callers place it
     * between the install location and a file name. A ServiceException gives "".
     */
    private String getUninstallerFolderName()
    {
        // Get the name of uninstaller folder
        try
        {
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
            return ua.getInstallLocation();
        }
        catch (ServiceException e)
        {
            return "";
        }
    }

    /**
     * Marks automatic update as disabled in two places: an AutomaticUpdateDisabledAtInstall
     * element in ProductVersion.xml, and the AutomaticUpdate.dat file that disabledAutomaticUpdate
     * tests. An empty or unreadable ProductVersion.xml, or one already holding the element,
     * returns before either is written. A file lacking the closing tag still gets the .dat file.
     */
    private void DisableAutomaticUpdate()
    {
        // write xml file
        String xmlBody = getXmlBody();

        if (xmlBody.length() == 0)
        {
            return;
        }

        // Sets the line ending after the inserted element: CR LF by default, a lone CR on Mac OS
        // X.
        String enter = "\r\n";

        if (OS.isMacOSX())
        {
            enter = "\r";
        }

        if (xmlBody.indexOf("<AutomaticUpdateDisabledAtInstall>") != -1)
            return;

        int pos = xmlBody.indexOf("</productversion>");

        if (pos != -1)
        {
            // Inserts the element before the first lowercase "</productversion>".
            // "<productversion></productversion>" becomes "<productversion>
            // <AutomaticUpdateDisabledAtInstall>yes</AutomaticUpdateDisabledAtInstall>" plus the
            // line ending plus "</productversion>".
            xmlBody =
                xmlBody.substring(0, pos) +
                "  <AutomaticUpdateDisabledAtInstall>yes</AutomaticUpdateDisabledAtInstall>" + enter +
                xmlBody.substring(pos);

            writeXml(xmlBody);
        }

        // AutomaticUpdate.dat file
        try
        {
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + resolveString("/" + getUninstallerFolderName() + "/AutomaticUpdate.dat");
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);

            // The content is only a fixed word, since disabledAutomaticUpdate checks existence,
            // not content.
            String automaticUpdate = "automaticUpdate";
            out.write(automaticUpdate.getBytes(), 0, automaticUpdate.length());
            out.close();
        }
        catch (IOException ex)
        {
            // does nothing
        }
    }

    /**
     * Reads ProductVersion.xml from the install location and returns "" on any IOException.
     * DisableAutomaticUpdate treats "" as nothing to change.
     */
    private String getXmlBody()
    {
        String temp = "";
        try
        {
            StringBuffer buffer = new StringBuffer();
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + "/ProductVersion.xml";
            FileInputStream fis = new FileInputStream(Path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);

            int ch;

            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }

            in.close();
            temp = buffer.toString();
        }
        catch (IOException ex)
        {
            temp = "";
        }
        return temp;
    }

    /**
     * Overwrites ProductVersion.xml with the given text in the default encoding. An IOException is
     * dropped, leaving whatever had been written so far.
     */
    private void writeXml(String body)
    {
        try
        {
            String Path = resolveString("$P(absoluteInstallLocation)");
            Path = Path + "/ProductVersion.xml";
            File dest = new File(Path);
            FileOutputStream out = new FileOutputStream(dest);

            byte[] bytes = body.getBytes();
            out.write(bytes, 0, bytes.length);

            out.close();
        }
        catch (IOException ex)
        {
            // does nothing
        }
    }

    /**
     * @see com.installshield.wizard.WizardBean#build(com.installshield.wizard.WizardBuilderSupport)
     */
    public void build(WizardBuilderSupport support)
    {
        // Declares both services that execute obtains through getService.
        support.putRequiredService("productService");
        support.putRequiredService("desktopService");

        try
        {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");

            // OS.isMacOSX() is evaluated wherever build runs. That machine therefore decides which
            // platform service is packed and whether the Windows helper executable is packed.
            GSServiceManager.putClasses(support);

            support.putClass(OS.class.getName());

            if (!OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }

            if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }

            // ProcessExecBellano and its nested classes are packed by name because execute runs
            // the refresh helper through it.
            support.putClass("com.installshield.product.actions.ExecAction");
            support.putClass("com.bellano.ishield.ProcessExecBellano");
            support.putClass("com.bellano.ishield.ProcessExecBellano$DefaultProcessOutputHandler");
            support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessOutputThread");
            support.putClass("com.bellano.ishield.ProcessExecBellano$ProcessStatus");

            if (!OS.isMacOSX())
            {
                // Packs the helper from the installer home's Programs folder under
                // <beanId>/RefreshDesktop.exe, the key execute passes to getResource.
                String path = resolveString("$A(IS_HOME)/Programs/" + REFRESHDESKTOPNAME);
                support.putResource(path, getBeanId() + "/" + REFRESHDESKTOPNAME);
            }
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }

    /**
     * Sets the value tested by execute's early return. A non-empty backup makes execute run even
     * with an inactive panel and no Shortcut.dat.
     */
    public void setShortcutdatBackup(String shortcutdatBackup)
    {
        this.shortcutdatBackup = shortcutdatBackup;
    }

    public String getShortcutdatBackup()
    {
        return shortcutdatBackup;
    }
}
