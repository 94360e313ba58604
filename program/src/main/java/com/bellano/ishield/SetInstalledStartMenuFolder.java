/*
 * Sets the start menu destination panel to the folder used by an earlier installation. execute
 * first uses StartMenu.dat from the uninstaller folder. If that file is empty or unreadable, it
 * reads the common Programs folder from the registry, picks the earlier installation location and
 * obtains GSWinDesktopService. It then walks the Programs tree depth-first looking for a
 * configured shortcut whose target lies inside that location. The recursive search reads state
 * that execute sets beforehand: installedStartMenuFolder, shortcutsLength, installationLocation
 * and gsWinDesktopService. build must register the services and the GSWinDesktopService record for
 * these lookups to succeed.
 */
package com.bellano.ishield;

import com.bellano.io.win32.ShellLink;
import com.bellano.ishield.services.GSWinDesktopService;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetInstalledStartMenuFolder extends WizardAction
{
    /**
     * Shortcut names without the .lnk extension, compared ignoring case with file names in the
     * Programs tree.
     */
    private String[]                shortcuts = new String[0];
    /**
     * Result of the lookup, shared with the recursive search. A non-empty value ends the walk, and
     * it holds a path relative to the Programs folder with no leading backslash.
     */
    private String                  installedStartMenuFolder = "";

    /**
     * Filled by execute before the search so the recursive calls can read them.
     * searchAlreadyCreatedStartMenuItem is public but relies on these being set.
     */
    private int                     shortcutsLength         = 0;
    private String                  installationLocation    = "";
    private GSWinDesktopService     gsWinDesktopService     = null;

    public void execute( WizardBeanEvent event )
    {
        installedStartMenuFolder = getInstalledStartMenuFolder();
        WizardBean mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
        StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) mywizard;
        // A non-empty StartMenu.dat wins. Its whole content, including any trailing line break,
        // becomes the destination and no search is made.
        if (installedStartMenuFolder.length() > 0)
        {
            startMenuDestinationBellano.setStartMenuDestination(installedStartMenuFolder);
            return;
        }

        String programsMenuForAllUsers = "";
        try
        {
            Win32RegistryService registryService = (Win32RegistryService) getService("win32RegistryService");
            // Reads the machine-wide Programs folder from the Explorer Shell Folders key. If the
            // registry service cannot be obtained, execute returns with the destination unchanged.
            programsMenuForAllUsers = registryService.getStringValue(
                4,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                "Common Programs",
                true);
        }
        catch (ServiceException ex)
        {
            return;
        }

        shortcutsLength = shortcuts.length;

        installationLocation = resolveString("$P(absoluteInstallLocation)");
        // ez az utolso InstallShield installacio helye,
        // nem feltetlen azonos azzal ahova te akarsz telepiteni,
        // ehelyett ezt kell hasznalni:
        mywizard = getWizardTree().findWizardBean("originalinstallationlocationwizardaction");
        OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction =
            (OriginalInstallationLocationWizardAction) mywizard;
        String originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();
        // An empty original location keeps the resolved absoluteInstallLocation.
        if (originalInstallationLocation.length() > 0) installationLocation = originalInstallationLocation;

        try
        {
            // a GSWinDesktopService szerviz indul be
            // getService descendantja
            gsWinDesktopService = (GSWinDesktopService)
            GSServiceManager.getServiceManager().getService((gsWinDesktopServiceClass != null ? gsWinDesktopServiceClass : (gsWinDesktopServiceClass = classForName("com.bellano.ishield.services.GSWinDesktopService"))).getName(), this);

        }
        catch (GSServiceException ex)
        {
            return;
        }

        // Starts at the root of the Programs folder with an empty relative path. The destination
        // is changed only when the search leaves a non-empty result.
        searchAlreadyCreatedStartMenuItem (programsMenuForAllUsers, "");
        if (installedStartMenuFolder.length() > 0)
                startMenuDestinationBellano.setStartMenuDestination(installedStartMenuFolder);
    }

    // a startMenu rekuzrisv bejarasa
    public void searchAlreadyCreatedStartMenuItem (String programsMenuForAllUsers, String relativePath)
    {
        // relativePath is built from "\\"-prefixed names, for example "\\Apps\\Tools" for a folder
        // two levels below the root.
        File folder = new File (programsMenuForAllUsers + relativePath);
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which ends this branch.
        if (files == null) return;
        int length = files.length;
        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                if(files[i].isDirectory())
                {
                    searchAlreadyCreatedStartMenuItem(
                        programsMenuForAllUsers,
                        relativePath + "\\" + files[i].getName());
                    // ha megvan, vissza
                    if (installedStartMenuFolder.length() > 0) return;
                }
                else
                    // ha egy shortcuton vagyunk
                    {
                    String  name = files[i].getName();
                    for (int j = 0; j < shortcutsLength; j++ )
                        // ha ez a keresett shortcutok kozt van
                        if (name.compareToIgnoreCase(shortcuts[j] + ".lnk") == 0)
                        {
                            File linkFile = new File (files[i].getAbsolutePath());

                            try
                            {
                                ShellLink shellLink = gsWinDesktopService.resolveShellLink(linkFile);
                                // Ha a shortcutban nem az installalt prog cime szerepel
                                // azaz ez a korabbi installacio egy masik prog-hoz tartoztik
                                String linkPath = shellLink.getTarget();
                                // The target must be longer than installationLocation and start
                                // with it, ignoring case. For example, location "C:\\Apps\\Tool"
                                // matches target "C:\\Apps\\Tool\\run.exe". Otherwise continue
                                // moves on to the next shortcut name.
                                if (linkPath.length() <= installationLocation.length() )
                                    continue;
                                linkPath = linkPath.substring(0, installationLocation.length() );
                                if (linkPath.compareToIgnoreCase(installationLocation) != 0 )
                                    continue;
                                // Drops the leading backslash, so "\\Apps\\Tools" becomes
                                // "Apps\\Tools". A match in the root folder gives "", which
                                // execute treats as not found.
                                installedStartMenuFolder = relativePath.length() > 0 ? relativePath.substring(1) : "";
                                return;
                            } catch (IOException ioex) {}
                        }
                    }
            }
        }
    }

    // build
    public void build( WizardBuilderSupport support )
    {
        // a szervizeket kersuen itt kell gyartani
        support.putRequiredService( "productService" );
        support.putRequiredService( "win32RegistryService" );
        // Registers the GS service classes and the GSWinDesktopService record so the lookup in
        // execute can work. Failures here are only logged and the build goes on.
        try
        {
            GSServiceManager.putClasses( support );
            try
            {
                // az ishield-ben keszitjuk el a magunk szervizenek rekordjait
                // mi is descendanjai vagyunk a getService()-nek
                GSServiceManager.getServiceManager().putService( (gsWinDesktopServiceClass != null ? gsWinDesktopServiceClass : (gsWinDesktopServiceClass = classForName("com.bellano.ishield.services.GSWinDesktopService"))).getName(), this, support );

            }
            catch ( GSServiceException ex )
            {
                logEvent( this, "err", ex );
            }
        }
        catch ( IOException ex )
        {
            logEvent( this, "err", ex );
        }
    }

    private String getUninstallerFolderName()
    {
        try
        {
            ProductService service = (ProductService)getService( "productService" );
            UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
            return ua.getInstallLocation();
        }
        catch ( ServiceException e )
        {
            return "";
        }
    }

    /**
     * Reads StartMenu.dat from the uninstaller folder under the install location with the platform
     * charset. Any IOException, such as a missing file, gives "".
     */
    private String getInstalledStartMenuFolder()
    {
        try
        {
            StringBuffer    buffer = new StringBuffer();
            String          path = resolveString("$P(absoluteInstallLocation)");
            path = path + resolveString("/" + getUninstallerFolderName() + "/StartMenu.dat");
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1)
            {
                buffer.append((char)ch);
            }
            in.close();
            return buffer.toString();
        }
        catch (IOException ex)
        {
            return "";
        }
    }
    public String[] getShortcuts()
    {
        return shortcuts;
    }
    public void setShortcuts(String[] shortcuts)
    {
        this.shortcuts = shortcuts;
    }

    /**
     * Filled lazily by the class lookups in execute and build.
     */
    static Class gsWinDesktopServiceClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * catch.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
