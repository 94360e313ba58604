/*
 * Removes every shortcut that another module recorded in the AllShortcuts.dat file in its
 * uninstaller folder. execute gets that folder name from the
 * GetModuleBIMServerInformationWizardAction bean and reads the file as UTF-8 into
 * allCreatedShortcuts. It splits the text into "|"-separated records of the form
 * <type><name><command>[<parameters>] and removes each record by type. On Windows this covers
 * desktop, quicklaunch, root and startmenu items through the desktop service, and on Mac it covers
 * desktop, dock and root items through the Mac file service. getInstalledStartMenuFolder and
 * getUninstallerFolderName supply the start menu folder that this product saved in StartMenu.dat.
 * getMasterVersion reads a master module version from the registry or a property list, and build
 * packages the services and classes used.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public class DeleteMasterBIMServerAllShortcutsWizardAction extends WizardAction {
	/**
	 * Holds the raw text of AllShortcuts.dat and is cleared at the start of each execute, so a
	 * list from an earlier run is never reused.
	 */
	private String	allCreatedShortcuts = "";

    public void execute(WizardBeanEvent event) {
         //get the Other Module Folder Name
        WizardBean bean = getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		// The action does nothing if the information bean is absent from the wizard tree or
		// reports an empty folder name.
		if (bean == null)
			return;
        GetModuleBIMServerInformationWizardAction getModuleBIMServerInformation = (GetModuleBIMServerInformationWizardAction) bean;
        if (getModuleBIMServerInformation.getOtherModuleUninstallFolder().equals(""))
            return;

        //read the shortcut list of the other module
        String path = "";
        allCreatedShortcuts = "";
		try {
        	StringBuffer outputBuffer = new StringBuffer();
    	    path = resolveString("$P(absoluteInstallLocation)");
    	    // For example, install location /Apps/X and folder "Uninst" give
    	    // /Apps/X/Uninst/AllShortcuts.dat.
    	    path = path + "/" + getModuleBIMServerInformation.getOtherModuleUninstallFolder() + "/" +  "AllShortcuts.dat";

        	File f = new File(path);
        	if (!f.exists())
            	return;
        	FileInputStream is   = new FileInputStream(path);
        	InputStreamReader inp = new InputStreamReader(is, "UTF8");
        	Reader in = new BufferedReader(inp);

        	int ch;
        	// The file is read one decoded character at a time until read returns -1 at end of
        	// stream.
        	while ((ch = in.read()) > -1) {
        		outputBuffer.append((char)ch);
        	 }
        	in.close();
        	// An IOException leaves allCreatedShortcuts as "", so the check below ends the action.
        	allCreatedShortcuts = outputBuffer.toString();
        } catch (IOException ex)
        {
        }
        // An empty list (the other module recorded no shortcut) removes nothing.
        if (allCreatedShortcuts.equals(""))
            return;
        Platform currentPlatform = Platform.currentPlatform ;
        boolean isWindows =  (currentPlatform.getName().compareTo("Mac OS X") != 0);
        
        int wow64Mode = 1;
	    // As in the other actions, the registry mode becomes 2 only when the
	    // "wow64mode64keywizardaction" bean is present in the tree.
	    if( getWizardTree().findWizardBean("wow64mode64keywizardaction") != null )
	    {
		    wow64Mode = 2;
	    }

        if (isWindows) {
			// The start menu folder is read once, before the loop, and used for every startmenu
			// record.
			String selectedStartMenuFolder = getInstalledStartMenuFolder();
			try
			{
          		GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );

                // get all users' desktop location
     		    String AllUserDesktopFolder = gswrs.getRegistryValue(3 , wow64Mode,
                                                                     "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                                                                     "Common Desktop", true);
                // The quick launch path is built below by appending \Microsoft\Internet
                // Explorer\Quick Launch\ to this AppData value.
                String QuickLaunchFolder = gswrs.getRegistryValue(0 , wow64Mode,
                                                                     "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                                                                     "AppData", true);
                DesktopService dservice = (DesktopService) getService("desktopService");
                //remove valid shortcuts according to the file

                String[] allShortcutsData = allCreatedShortcuts.split("\\|");
                for (int i = 0; i < allShortcutsData.length; i++) {
                	String oneShortcutData = allShortcutsData[i];
                	// Trace: the record "<desktop><App><C:/a/app.exe>" becomes
                	// "<desktop|App|C:/a/app.exe>", then "desktop|App|C:/a/app.exe", and the split
                	// gives type "desktop", name "App" and command "C:/a/app.exe".
                	oneShortcutData = oneShortcutData.replaceAll("><", "|");
                	oneShortcutData = oneShortcutData.replaceAll("<", "");
                	oneShortcutData = oneShortcutData.replaceAll(">", "");
                	String[] parts = oneShortcutData.split("\\|");
                	//saving details from array
                	String type = parts[0];
                	String namePart = parts[1];
                	// Each record must carry at least three fields for parts[2] to exist, and a
                	// fourth field is read as the parameters.
                	String commandPart = parts[2];
                	String parametersPart = "";
                	if (parts.length == 4) {
                		parametersPart = parts[3];
                	}
                	//removing the given shortcut

                	if (type.equals("desktop")) {
                   //desktop shortcut
                		String command = commandPart;
                		command = command.replace('/', '\\');
                		String description = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + namePart + ")");
                		String workingDirectory = command;
                		int pos = workingDirectory.lastIndexOf('\\');
                		workingDirectory = workingDirectory.substring(0, pos);

                		System.out.println("desktop: " + namePart);

                		try
                		{
	                		// The desktop item is removed by its name from the all-users desktop,
	                		// with an empty folder argument.
	                		dservice.removeDesktopItem("$AllUsersDesktop$", "", namePart);
                		} catch (ServiceException sex)
						{
						  //do nothing
	                    }

                	} else if (type.equals("quicklaunch")) {
                   //quicklaunch shortcut
                   //move it to the all users desktop as todelete.lnk,
                   //then remove it from there
                		try
                		{
	                       // The quick launch file is moved to todelete.lnk on the all-users
	                       // desktop so that the desktop service can remove it there by the name
	                       // "todelete".
	                       File file = new File(AllUserDesktopFolder + "\\todelete.lnk");
	                       File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + namePart + ".lnk");
	                       System.out.println("quicklaunch: " + namePart);
	                       // On Windows, File.renameTo does not replace an existing file, so a
	                       // leftover todelete.lnk is deleted first.
	                       file.delete();
	                       quicklaunchfile.renameTo(file);
							dservice.removeDesktopItem("$AllUsersDesktop$", "", "todelete");

						} catch (ServiceException sex)
						{
						  //do nothing
	                    }

                	} else if (type.equals("root")) {
                		try
                		{
	                       File file = new File(AllUserDesktopFolder + "\\todelete.lnk");
	                       // Root shortcuts live directly in the install location as Name.lnk and
	                       // take the same move-and-remove path as quick launch items.
	                       File rootshortcutfile = new File(resolveString("$P(absoluteInstallLocation)") + "\\" + namePart + ".lnk");
                           System.out.println("root: " + namePart);

	                       // The same leftover todelete.lnk is deleted first, because the move
	                       // does not overwrite an existing file.
	                       file.delete();
	                       rootshortcutfile.renameTo(file);
							dservice.removeDesktopItem("$AllUsersDesktop$", "", "todelete");
						} catch (ServiceException sex)
						{
							//do nothing
	                    }

                	} else if (type.equals("startmenu")) {
                		System.out.println("startmenu: " + namePart);
                       try
                       {
	                       // Start menu items are removed from the folder recorded in
	                       // StartMenu.dat under the all-users Programs location; that folder is
	                       // "" if the file could not be read.
	                       dservice.removeDesktopItem("$AllUsersPrograms$", selectedStartMenuFolder, namePart);
                       } catch (ServiceException sex)
					   {
					   //do nothing
	                   }

                	}
                }
			} catch (ServiceException gssex)
			{
				// Only a failure outside the inner try blocks reaches here, such as a failed
				// registry service lookup, and it stops the remaining records; each record's own
				// removal errors are ignored inside its branch.
				logEvent(this, "err", gssex);
			} catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}

        } else {
            // remove Mac shortcuts
	        GSMacFileUtilsService mfService = null;
	        System.out.println("deletemasterbimserverallshortcutswizardaction");

	        try {
	            // A failed lookup leaves mfService null, and the next check then ends the action
	            // without removing anything.
	            mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
	    	} catch (GSServiceException gssex) {

	    	}

	        if (mfService == null) return;
		    //iterating through the allShortcuts String

            //split the string to subStrings

            String[] allShortcutsData = allCreatedShortcuts.split("\\|");

            // The Mac records are parsed in the same way as on Windows, but only the desktop, dock
            // and root types are acted on.
            for (int i = 0; i < allShortcutsData.length; i++) {
                //get one piece of one shortcut data
                String oneShortcutData = allShortcutsData[i];

                //format the data
            	oneShortcutData = oneShortcutData.replaceAll("><", "|");
            	oneShortcutData = oneShortcutData.replaceAll("<", "");
            	oneShortcutData = oneShortcutData.replaceAll(">", "");
            	//separate the parts
            	String[] parts = oneShortcutData.split("\\|");
            	//saving details from array
            	String type = parts[0];
            	String namePart = parts[1];
            	String commandPart = parts[2];
            	String parametersPart = "";
            	if (parts.length == 4)
                {
            		parametersPart = parts[3];
            	}

            	System.out.println(type + ">>>" + namePart + ">>>" + commandPart);

                //removing the given shortcut

                if (type.equals("desktop"))
                {
                   //desktop shortcut
                  String command = commandPart;

                  try
                  {
                       mfService.removeDesktopItem(namePart);
                  } catch (IOException mioex)
                  {
                  } catch (Throwable th)
                  {
                  }

                } else if (type.equals("dock"))
                {
                    try
                    {
                          // The command field with "/" appended is unregistered as a Dock icon,
                          // and the Dock is then restarted for every dock record.
                          mfService.unregisterFileAsDockIcon(commandPart + "/");
                          restartDock();
                    } catch (IOException mioex)
                    {
                           logEvent(this, "err", mioex);
                    } catch (Throwable th)
                    {
                    }

                } else if (type.equals("root"))
                {
                    try
                    {
                          // Root shortcuts are removed by name relative to the install location,
                          // matching DeleteRootShortcutsWizardAction on Mac.
                          mfService.removeShortcutItem(namePart, resolveString("$P(absoluteInstallLocation)"));
                    } catch (IOException mioex)
                    {
                    } catch (Throwable th)
                    {
                    }

                }
            }

        }
    }

	/**
	 * Returns the text of StartMenu.dat in this product's uninstaller folder, without a trailing
	 * line break, or "" when it cannot be read.
	 */
	private String getInstalledStartMenuFolder()
	{
        try
        {
        	StringBuffer outputBuffer = new StringBuffer();
    	    String path = resolveString("$P(absoluteInstallLocation)");

    	    // For example, install location C:\App and uninstaller folder "_uninst" give
    	    // C:\App/_uninst/StartMenu.dat.
    	    path = path + resolveString("/" + getUninstallerFolderName() + "/" + "StartMenu.dat");
        	FileInputStream is   = new FileInputStream(path);
        	InputStreamReader inp = new InputStreamReader(is, "UTF8");

        	Reader in = new BufferedReader(inp);

        	int ch;
        	while ((ch = in.read()) > -1) {
        		outputBuffer.append((char)ch);
        	 }
        	in.close();

        	// The regex strips the whole trailing run of CR and LF characters, so
        	// "Programs\Tool\r\n" becomes "Programs\Tool".
        	return outputBuffer.toString().replaceAll("[\\r\\n]+$", "");
        } catch (IOException ex)
        {
        }
        return "";
	}

	/**
	 * Returns the registry value only when both the key and the value exist; otherwise it returns
	 * "". On Mac it returns the plist's "Master Module Version" property as given. It also returns
	 * "" when the plist file is missing or the service fails to open it.
	 */
	private String getMasterVersion()
	{
    	if(! OS.isMacOSX()) {
	        //get the master module version from the registry
	        String KEY = "SOFTWARE\\Bellano\\BIM Server";
	        String VALUE = "Master Module Version";
	        int wow64Mode = 1;
            if( getWizardTree().findWizardBean("wow64mode64keywizardaction") != null )
            {
                wow64Mode = 2;
	        }

            try
            {
                GSWinRegistryUtilsService gswrs =
                    (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );
                if ( gswrs.keyExists( 3, wow64Mode, KEY )
                        && gswrs.valueExists( 3, wow64Mode, KEY, VALUE ) ) {
                    return  gswrs.getRegistryValue( 3, wow64Mode, KEY,
								VALUE, true );
				}
            }
            catch( GSServiceException e )
            {
            }
		} else {
            File propertyListFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
            if (!propertyListFile.exists() || !propertyListFile.isFile())
                return "";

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

                  if (propertyList != null) {
                      String masterModuleVersion = propertyList.getProperty("Master Module Version");
                      return masterModuleVersion;
                 }
             }

        }
    	return "";
	}
    protected void restartDock()
    {
        File scriptFile = null;
        PrintWriter writer = null;

        try
        {
            // The AppleScript is written to a temporary file through an 8192-character buffer, and
            // the finally block closes the writer on every path.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(scriptFile = File.createTempFile("DockRestart", "as")), 0x2000));
            writer.println("tell application \"Dock\"");
            writer.println("quit");
            writer.println("end tell");
            writer.flush();
        } catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
            // If the script cannot be written, osascript is not run.
            return;
        } finally {
            if (writer != null)
                writer.close();
        }

        Process process = null;
        try
        {
            // The array form of exec passes the script path as a single argument, without shell
            // parsing.
            process = Runtime.getRuntime().exec(new String[] { "/usr/bin/osascript", scriptFile.getAbsolutePath() });
        } catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }

        if (process != null)
        {
            try
            {
                // The method waits for osascript to finish so that the script file is not deleted
                // before it has been read; an interrupt simply ends the wait.
                process.waitFor();
            } catch (InterruptedException iex)
            {
            }
        }
        if (scriptFile != null)
        {
            scriptFile.delete();
        }
    }
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService) getService("productService");
			UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty(
					"/product.xml", "uninstallerArchive");
			// The install location of the uninstaller archive in the product tree is used as the
			// uninstaller folder name; it is "" if the product service fails.
			return ua.getInstallLocation();
		}
		catch (ServiceException e)
		{
		}
		return "";
	}

    /**
     * Unlike DeleteRootShortcutsWizardAction, this build packages both the registry service and
     * the Mac file service regardless of OS. productService is required for
     * getUninstallerFolderName.
     */
    public void build( WizardBuilderSupport support ) {
	    support.putRequiredService("productService");
        support.putRequiredService("desktopService");
        try
        {
            support.putResourceBundles( "GR_Strings" );
            support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
            GSServiceManager.putClasses( support );
            support.putClass( OS.class.getName() );

            try
            {
                GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
            }
            catch( GSServiceException e )
            {
                logEvent( this, "err", e );
            }
            try
			{
				GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), support );
            }
            catch( GSServiceException e )
            {
                logEvent( this, "err", e );
            }


        }
        catch( IOException e ) {
            logEvent( this, "err", e );
        }
    }
}
