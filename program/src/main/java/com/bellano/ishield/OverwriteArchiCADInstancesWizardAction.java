/*
 * Replaces extra copies of the ArchiCAD application in the install location with the real one.
 * execute scans the location for .app folders that hold Contents/MacOS/ArchiCAD but whose names
 * fail isRealArchiCADName, deletes each, copies the real bundle to the same path, then removes
 * ".backup" files from the copy. The real bundle is "ArchiCAD <shortVersionString>.app", or else
 * the first "ArchiCAD SE <year>.app" in listing order whose year is 2010 or later. build registers
 * the OS class and, on Mac OS X, the Mac file-utility service that execute later fetches for
 * symbolic-link checks.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;
import java.io.IOException;

public class OverwriteArchiCADInstancesWizardAction
    extends WizardAction
{
    /**
     * Set through setShortVersionString before execute runs, since both name checks build
     * "ArchiCAD " + this value + ".app".
     */
    private String shortVersionString = "";

	/**
	 * This method overwrites the already installed ArchiCAD instances
	 * with the new one.
	 */
    public void execute( WizardBeanEvent ev )
    {
        String foundApps = "";
        File installLocation = new File(resolveString("$P(absoluteInstallLocation)"));
        File[] files = installLocation.listFiles();
        for( int i = 0, n = files.length; i < n; i++ )
        {
            if( files[i].isDirectory() &&
                files[i].getName().toLowerCase().endsWith(".app") &&
                !isRealArchiCADName(files[i].getName()))
            {
                String appPath = files[i].getAbsolutePath();
                if( new File(appPath + "/Contents/MacOS/ArchiCAD").exists() )
                {
                    // Collects names as a pipe-separated list; finding "A.app" then "B.app" gives
                    // "A.app|B.app".
                    if( foundApps.length() == 0)
                        foundApps = files[i].getName();
                    else
                       foundApps = foundApps + "|" + files[i].getName(); 
                }
            }
        }
        // With shortVersionString "13" this is "<install location>/ArchiCAD 13.app".
        String archiCADAppPath = resolveString("$P(absoluteInstallLocation)/ArchiCAD " + shortVersionString + ".app");
        if( !new File(archiCADAppPath).exists() )
        {
            //check the ArchiCAD SE 20xx folder.
            File[] filesTemp = new File(resolveString("$P(absoluteInstallLocation)")).listFiles();
            for( int i = 0; i < filesTemp.length; i++ )
            {
                String name = filesTemp[i].getName();
                if( name.startsWith("ArchiCAD SE ") && name.endsWith(".app") )
                {
                    // Cuts the 12-character "ArchiCAD SE " prefix and the ".app" suffix, so
                    // "ArchiCAD SE 2010.app" gives "2010".
                    String yearString = name.substring(12, name.length()-4);
                    if( yearString.length() == 4 )
                    {
                        int year = 0;
                        try
                        {
                            year = Integer.parseInt(yearString);
                        }
                        catch( NumberFormatException e )
                        {
                            // A non-numeric year becomes 0, which fails the 2010 test below.
                            year = 0;
                        }
                        if( year >= 2010 )
                        {
                            archiCADAppPath = resolveString("$P(absoluteInstallLocation)/" + name);
                            break;
                        }
                    }
                }
            }
        }
        // Splitting "" yields one empty element rather than none, so emptiness is tested on
        // foundApps itself on the next line.
        String[] foundAppsArray = foundApps.split("\\|");
        if( foundApps.equals("") )
            return;
        // Without a source bundle to copy, the existing instances are kept.
        if( !new File(archiCADAppPath).exists() )
            return;
        
        GSMacFileUtilsService mfService = null;
        try
        {
            // The Class object is loaded once and cached in the static field; its name is the key
            // the service manager looks it up by.
            mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(
                ( macFileUtilsServiceClass == null ? macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService") : macFileUtilsServiceClass ).getName(), this);
        }
        catch( GSServiceException gssex )
        {
            // mfService stays null here, so execute returns below before touching any bundle.
            logEvent(this, "err", gssex);
        }
        
        if( mfService == null)
            return;
        
        // Comes after every early return, so every path that reaches it also runs stopWaitCursor
        // once the loop ends.
        startWaitCursor();
        
        for( int j = 0; j < foundAppsArray.length; j++)
        {
            //delete instances
            Process p = null;
            // Each entry in foundAppsArray is a bare bundle name, so it is joined back onto the
            // install location.
            String path = resolveString("$P(absoluteInstallLocation)");
            path = path + "/" + foundAppsArray[j];
            try
            {
                // The array form passes the path as one argument, so bundle names with spaces are
                // not split; an IOException leaves p null and the bundle is skipped.
                p = Runtime.getRuntime().exec(new String[] { "rm", "-r", path });
            }
            catch( IOException ioex )
            {
            }
            if( p != null )
            {
                try
                {
                    // Waiting lets the removal finish before the existence check below; the exit
                    // status is not read, and only whether the path still exists decides.
                    p.waitFor();
                }
                catch( InterruptedException iex )
                {
                }
            }
            // A bundle that could not be removed is left alone; cp would copy into it.
            if( p == null || new File(path).exists() )
                continue;
            
            //copy real instance
            p = null;
            try
            {
                // Because path no longer exists, cp -R creates it as a copy of the real bundle,
                // keeping the old instance's name.
                p = Runtime.getRuntime().exec(new String[] { "cp", "-R", archiCADAppPath, path});
            }
            catch( IOException ioex )
            {
            }
            if( p != null )
            {
                try
                {
                    p.waitFor();
                }
                catch( InterruptedException iex )
                {
                    
                }
            }
            
            // Runs even when the copy failed; DeleteBackups returns at once if the folder is
            // missing.
            DeleteBackups(path, mfService) ;
        }
            
        stopWaitCursor();            
    }

	/**
	 * This method checks whether the given name is the real ArchiCAD application name.
	 * @param name - ArchiCAD instance name.
	 * @return - True for the current version's name or an ArchiCAD SE 2010 or later name.
	 */
    private boolean isRealArchiCADName(String name)
    {
        // With shortVersionString "13", "ArchiCAD 13.app" matches here, while "ArchiCAD 12.app"
        // falls through and returns false.
        if( name.equals("ArchiCAD " + shortVersionString + ".app") )
            return true;
        if( name.startsWith("ArchiCAD SE ") && name.endsWith(".app") )
        {
            String yearString = name.substring(12, name.length()-4);
            if( yearString.length() == 4 )
            {
                int year = 0;
                try
                {
                    year = Integer.parseInt(yearString);
                }
                catch( NumberFormatException e )
                {
                    year = 0;
                }
                if( year >= 2010 )
                    return true;
            }
        }
        return false;
    }

	/**
	 * This method recursively deletes ".backup" files, skipping symbolic links.
	 * @param path - Path of the folder to clean.
	 */
    private void DeleteBackups( String path, GSMacFileUtilsService mfService)
    {
        File folder = new File(path);
        File[] list = folder.listFiles();
        // Nothing to clean when the copy failed and the folder is missing.
        if( list == null )
            return;
        for( int i = 0, n = list.length; i < n; i++ )
        {
            // Links are tested before isDirectory so a linked folder is not followed, keeping the
            // walk inside the copied bundle.
            if(mfService.isSymbolicLink(list[i].getAbsolutePath()))
                continue;
            if(list[i].isDirectory())
            {
                DeleteBackups(list[i].getAbsolutePath(), mfService);
            }
            else if(list[i].getAbsolutePath().endsWith(".backup"))
            {
                // The result of delete is not checked; a file that cannot be removed is left in
                // place.
                list[i].delete();
            }
        }
    }

	/**
	 * This method shows the wait cursor if the UI is a Swing wizard UI.
	 */
    private void startWaitCursor()
    {
        // Other UI types get no cursor change.
        if( getWizard().getUI() instanceof SwingWizardUI )
        {
            SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
            wizardUI.setWaitCursor();
        }
    }

	/**
	 * This method restores the default cursor if the UI is a Swing wizard UI.
	 */
    private void stopWaitCursor()
    {
        if( getWizard().getUI() instanceof SwingWizardUI )
        {
            SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
            wizardUI.setDefaultCursor();
        }
    }
    
    /**
     * Registers the classes and services needed at install time.
     */
    public void build( WizardBuilderSupport support )
    {
        try
        {
            // Makes the service manager's classes available to the installer at run time.
            GSServiceManager.putClasses( support );
            support.putClass( ( osClass == null ? osClass = loadClass("com.bellano.util.OS") : osClass ).getName() );
        
            // The OS check runs at build time and decides whether the Mac file-utility service is
            // packaged; without it, execute finds no service and returns.
            if( OS.isMacOSX() )
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(
                            ( macFileUtilsServiceClass == null ? macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService") : macFileUtilsServiceClass ).getName(),
                            support );
                }
                catch( GSServiceException gssex )
                {
                    logEvent( this, "err", gssex );
                }
            }
        }
        catch( IOException ioex )
        {
            logEvent( this, "err", ioex );
        }
    }
    
    /**
     * Caches filled on first use by the conditional expressions that call loadClass.
     */
    static Class osClass;
    static Class macFileUtilsServiceClass;

    public void setShortVersionString( String shortVersionString )
    {
        this.shortVersionString = shortVersionString;
    }

    public String getShortVersionString()
    {
        return shortVersionString;
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so the inline conditional lookups
     * need no try block of their own.
     */
    static Class loadClass( String className )
    {
         try
         {
             return Class.forName( className );
         }
         catch( ClassNotFoundException e )
         {
             throw new NoClassDefFoundError( e.getMessage() );
         }
    }

}
