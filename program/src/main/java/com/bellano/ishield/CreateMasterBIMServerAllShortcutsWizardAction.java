/*
 * Recreates the shortcuts recorded for an installed master module. execute first asks
 * getMasterVersion for a version, read from the Windows registry or a macOS property list. It then
 * reads the AllShortcuts.dat list from that version's uninstall folder into the
 * allCreatedShortcuts field. On Windows, each entry is removed and recreated through the desktop
 * service, using the Start Menu folder found through getInstalledStartMenuFolder and
 * getUninstallerFolderName. On macOS, GSMacFileUtilsService is used instead, and restartDock runs
 * between the Dock unregister and register calls. build declares the services, bundles and classes
 * that execute depends on.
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

public class CreateMasterBIMServerAllShortcutsWizardAction extends WizardAction {
	/**
	 * Raw text of AllShortcuts.dat for the current run; execute clears it before reading, so a
	 * failed read leaves it empty and not holding a previous run's list.
	 */
	private String allCreatedShortcuts = "";
    /**
     * Both Class fields are filled lazily in build through classForName, so each lookup happens
     * once; only their names are used.
     */
    static Class osClass;
    static Class macFileUtilsServiceClass;

	public void execute(WizardBeanEvent event) {
		String masterVersion = getMasterVersion();
		// Without a recorded master version there is no uninstall folder to read, so nothing is
		// recreated.
		if(  masterVersion.equals("") )
			return;
		
		// Step 1: Read the AllShortcuts.dat file
		String Path = "";
		allCreatedShortcuts = "";
		// Any IOException, such as a missing file, is swallowed here and leaves the list empty,
		// which the check below turns into an early return.
		try {
			StringBuffer buffer = new StringBuffer();
			Path = resolveString("$P(absoluteInstallLocation)");
			// For example, install location "C:/BIM" and version "5.0" give
			// "C:/BIM/Uninstall/Uninstall.BS.5.0/AllShortcuts.dat".
			Path  = Path + "/" +  "Uninstall/Uninstall.BS." + masterVersion + "/" +  "AllShortcuts.dat";
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			// Decodes UTF-8 one character at a time until read returns -1 at end of stream.
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();
			allCreatedShortcuts = buffer.toString();
		} catch (IOException ex) {
		}
		// A missing or empty list (the master module recorded no shortcut) recreates nothing.
		if( allCreatedShortcuts.equals("") )
			return;

		// Every platform whose name is not exactly "Mac OS X" takes the Windows branch.
		Platform platform = Platform.currentPlatform;
		// windows
		boolean currentPlatformWindows = !( platform.getName().compareTo("Mac OS X") == 0 );
		
		// The same wow64Mode rule is used in getMasterVersion, so both registry reads look in the
		// same view: 2 when the wizard tree holds that bean, else 1.
		int wow64Mode = 1;
		if(getWizardTree().findWizardBean("wow64mode64keywizardaction")!=null) {
			wow64Mode = 2;
		}
		
		if( currentPlatformWindows )
		{
			// Read once before the loop and shared by every startmenu entry; it is "" when
			// StartMenu.dat cannot be read.
			String selectedStartMenuFolder = getInstalledStartMenuFolder();

			try {
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager()
						.getService(GSWinRegistryUtilsService.NAME,this);
				// Links created on $AllUsersDesktop$ land in this Common Desktop folder, so the
				// desktop, quicklaunch and root branches build their rename sources from it.
				String AllUserDesktopFolder = gswrs.getRegistryValue( 3, 
						wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop", true );
				// The AppData folder is the base of the Quick Launch target path.
				String QuickLaunchFolder = gswrs.getRegistryValue( 0, 
						wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", true );						

				DesktopService dservice = (DesktopService)getService("desktopService");
				
				// Records are separated by '|' and fields sit in angle brackets.
				String[] allShortcutsData = allCreatedShortcuts.split("\\|");
				for(int i = 0; i < allShortcutsData.length; ++i)
			    {    
					String oneShortcutData = allShortcutsData[i];
					// Trace: "<desktop><Viewer><C:/BIM/viewer.exe><-v>" becomes
					// "desktop|Viewer|C:/BIM/viewer.exe|-v" and splits into four parts.
					oneShortcutData = oneShortcutData.replaceAll("><", "|");
					oneShortcutData = oneShortcutData.replaceAll("<", "");
					oneShortcutData = oneShortcutData.replaceAll(">", "");
					
			        String[] parts = oneShortcutData.split("\\|");
			        // A record with fewer than three fields throws ArrayIndexOutOfBoundsException,
			        // which no catch here handles, so execute ends.
			        String type = parts[0];
			        String namePart = parts[1];
			        String commandPart = parts[2];
			        String parametersPart = "";
					// The optional fourth field holds parameters, which only the desktop and
					// quicklaunch branches pass on.
					if(parts.length >= 4) {
						parametersPart = parts[3];
					}
					
					if( type.equals("desktop") )		// desktop icon
					{
						String command = commandPart;
						command = command.replace('/', '\\');
						// The label from GR_Strings, with the name as argument, becomes the
						// temporary link file name that the service creates.
						String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + namePart + ")");
						
						String workingDirectory = command;
					
						// The working directory is the command minus its last segment:
						// "C:\BIM\bin\app.exe" gives "C:\BIM\bin". The path must contain a
						// backslash, or substring(0, -1) throws.
						int pos = workingDirectory.lastIndexOf('\\');
						workingDirectory = workingDirectory.substring(0, pos);
						
						try
						{
							// A failed removal, such as no old shortcut, is ignored so creation
							// still runs.
							dservice.removeDesktopItem("$AllUsersDesktop$", "", namePart);
						} 
						catch (ServiceException sobj) { }
						
						try
						{
							// The service names the link after the label; it is then renamed to
							// namePart.lnk, and the old target is deleted first so renameTo finds
							// no file in its way. The rename result is not checked.
							dservice.createDesktopItem("$AllUsersDesktop$","", comment, command, parametersPart, "", workingDirectory, null);
							File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
							File renamefile = new File(AllUserDesktopFolder + "\\" + namePart+ ".lnk");
							renamefile.delete();
							file.renameTo(renamefile);
						}
						catch (ServiceException sobj) { }
					}
					else
					if( type.equals("quicklaunch") )	//  quicklaunch icon
					{
						String command = commandPart;
						command = command.replace('/', '\\');
						String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + namePart + ")");
						
						String workingDirectory = command;
					
						int pos = workingDirectory.lastIndexOf('\\');
						workingDirectory = workingDirectory.substring(0, pos);
						
						try
						{
							// Created on the All Users desktop first, then moved into Quick
							// Launch; any old Quick Launch link is cleared by the delete below.
							dservice.createDesktopItem("$AllUsersDesktop$",
														"", 
														comment, 
														command, 
														parametersPart, 
														"", 
														workingDirectory, 
														null);
							File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
							File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + namePart+ ".lnk");
							quicklaunchfile.delete();
							file.renameTo(quicklaunchfile);
						}
						catch (ServiceException sobj) { }
					}
					else
					if( type.equals("root") )		//  root folder icon
					{
						String commandFullPath = commandPart;
						commandFullPath = commandFullPath.replace("/","\\");

						String comment = "";
						// Shortcuts to .htm, .html or .pdf files, matched case-insensitively (e.g.
						// "Guide.PDF"), get the ShortcutDesktop.commentOpen label instead.
						if(commandPart.toLowerCase().endsWith(".htm") ||  commandPart.toLowerCase().endsWith(".html") ||  commandPart.toLowerCase().endsWith(".pdf") )
							comment = resolveString("$L(GR_Strings, ShortcutDesktop.commentOpen, " + namePart + ")");
						else
							comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + namePart + ")");
						
						String workingDirectory = commandFullPath;
						int pos = workingDirectory.lastIndexOf('\\');
						workingDirectory = workingDirectory.substring(0, pos);
						try
						{
							// Removes by the label, the name of the temporary desktop link,
							// because the final link is moved out of the desktop.
							dservice.removeDesktopItem("$AllUsersDesktop$", "", comment);
						} 
						catch (ServiceException sobj) { }
						
						try
						{
							dservice.createDesktopItem("$AllUsersDesktop$",
									"", 
									comment, 
									commandFullPath, 
									"", 
									"", 
									workingDirectory, 
									null);
							File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
							// The finished link ends up in the install location as namePart.lnk.
							File renamefile = new File(resolveString("$P(absoluteInstallLocation)") + "\\" + namePart + ".lnk");
							renamefile.delete();
							file.renameTo(renamefile);
						}
						catch (ServiceException sobj) { }
					}
					else
					if( type.equals("startmenu") )		//  startmenu folder icon
					{
						// Only start menu commands pass through resolveString, so they may contain
						// installer variables such as $P(...).
						String commandFullPath = resolveString(commandPart);
						commandFullPath = commandFullPath.replace("/","\\");
					
						String workingDirectory = commandFullPath;
						int pos = workingDirectory.lastIndexOf('\\');
						workingDirectory = workingDirectory.substring(0, pos);
						try
						{
							dservice.removeDesktopItem("$AllUsersPrograms$", selectedStartMenuFolder, namePart);
						} 
						catch (ServiceException sobj) { }
						
						try
						{
							// Created directly under namePart with no parameters, so no rename
							// step is needed.
							dservice.createDesktopItem("$AllUsersPrograms$",
									selectedStartMenuFolder, 
									namePart, 
									commandFullPath, 
									"",  
									"", 
									workingDirectory, 
									null);
						}
						catch (ServiceException sobj) { }
					}
				}
			}
			catch (ServiceException gssex) {
				// A ServiceException or GSServiceException escaping the loop, e.g. from a service
				// lookup, stops all remaining entries and is only logged.
				logEvent(this, "err", gssex);
			} 
			catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		}
		else				// other platforms
		{
			// Without the file utils service nothing can be recreated, so the method returns
			// silently.
			GSMacFileUtilsService mfService =  null;
			try {
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME,this);
			} catch (GSServiceException gssex) {}
			if( mfService == null ) 
				return;
			
			String[] allShortcutsData = allCreatedShortcuts.split("\\|");
			for(int i = 0; i < allShortcutsData.length; ++i)
		    {    
				String oneShortcutData = allShortcutsData[i];
				oneShortcutData = oneShortcutData.replaceAll("><", "|");
				oneShortcutData = oneShortcutData.replaceAll("<", "");
				oneShortcutData = oneShortcutData.replaceAll(">", "");
				
		        String[] parts = oneShortcutData.split("\\|");
		        String type = parts[0];
		        String namePart = parts[1];
		        String commandPart = parts[2];
		        String parametersPart = "";
				if(parts.length == 4) {
					parametersPart = parts[3];
				}

				if( type.equals("desktop") )		// desktop icon alias 
				{
					// Passed as the alias target unchanged, with no separator conversion or
					// variable resolution.
					String command = commandPart;
					
					
					try
					{
						// Console traces bracket each call; removal failures of any kind are
						// ignored.
						System.out.println("Before removeDesktopItem:"+ namePart +"<<<" );
						mfService.removeDesktopItem(namePart);
						System.out.println("After removeDesktopItem:"+ namePart +"<<<" );
					} 
					catch (IOException ioex) 
					{ 
						System.out.println("IOException removeDesktopItem:"+ namePart +"<<<" );						
					}
					catch (Throwable th) { 
						System.out.println("Throwable removeDesktopItem:"+ namePart +"<<<" );						
					}
					
					try
					{
						System.out.println("Before createDesktopItem:"+ namePart + "|||" + command +"<<<" );						
						mfService.createDesktopItem(namePart, command);
						System.out.println("After createDesktopItem:"+ namePart + "|||" + command + "<<<" );						
					}
					catch (IOException ioex) 
					{
						System.out.println("Before IOException logEvent:"+ namePart + "|||" + command +"<<<" );						
						// Creation IOExceptions are logged, while other Throwables are swallowed
						// so one bad entry does not stop the loop.
						logEvent(this, "err", ioex);
						System.out.println("After IOException logEvent:"+ namePart + "|||" + command + "<<<" );						
					}
					catch (Throwable th) { 
					}
				}
				else
				if( type.equals("dock") )			// dock icon alias 
				{
					try
					{
						// The path gets a trailing "/". The Dock is quit between unregistering and
						// registering, and the icon is then registered at position 0 counted with
						// POSITIONMETHOD_FROMEND.
						mfService.unregisterFileAsDockIcon(commandPart+"/");
						restartDock();
						mfService.registerFileAsDockIcon(commandPart+"/", namePart, 0, GSMacFileUtilsService.POSITIONMETHOD_FROMEND);
					}
					catch (IOException ioex) 
					{
						logEvent(this, "err", ioex);
					}
					catch (Throwable th) { 
					}
				}
				else
				if( type.equals("root") )			// root folder icon 
				{
					// Root shortcuts are placed in the install location, with the command resolved
					// through resolveString.
					String commandFullPath = resolveString(commandPart);
				
					try
					{
						mfService.removeShortcutItem(namePart, resolveString("$P(absoluteInstallLocation)"));
					} 
					catch (IOException ioex)  {
					} 
					catch (Throwable th)  {
					} 
					
					try
					{
						mfService.createShortcutItem(namePart, commandFullPath, resolveString("$P(absoluteInstallLocation)"));
					}
					catch (IOException ioex) 
					{
						logEvent(this, "err", ioex);
					}
					catch (Throwable th) { 
					}
				}
			}
		}
	}

	/**
	 * Returns the content of StartMenu.dat in the uninstaller folder, without a trailing line
	 * break, as the start menu folder name, or "" if the file cannot be read.
	 */
	private String getInstalledStartMenuFolder()
	{
		try {
			StringBuffer buffer = new StringBuffer();
			String Path = resolveString("$P(absoluteInstallLocation)");
			
			// resolveString expands any variables in the uninstaller folder name; an empty folder
			// name gives install location + "//StartMenu.dat".
			Path  = Path + resolveString("/" +  getUninstallerFolderName() + "/" +  "StartMenu.dat");
			
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			in.close();
			// Strips only a trailing run of CR/LF: "BIM Server\r\n" becomes "BIM Server".
			return buffer.toString().replaceAll("[\\r\\n]+$", "");
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * Returns the recorded master module version, or "" when it is absent or cannot be read, which
	 * makes execute do nothing.
	 */
	private String getMasterVersion() {
		if( ! OS.isMacOSX() )
		{
			String key = "SOFTWARE\\Bellano\\BIM Server";
			String value = "Master Module Version";

			int wow64Mode = 1;
			if(getWizardTree().findWizardBean("wow64mode64keywizardaction")!=null) {
				wow64Mode = 2;
			}

			try
			{
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager()
								.getService(GSWinRegistryUtilsService.NAME,this);
				
				// The key and then the value are checked first, so a missing entry yields ""
				// instead of a failed read.
				if( ! gswrs.keyExists(3, wow64Mode, key) )
				{
					return "";
				}
				if( ! gswrs.valueExists(3, wow64Mode, key, value) )
				{
					return "";
				}
				String  masterModuleVersion = gswrs.getRegistryValue(
						3, wow64Mode, key, value, true);
				return masterModuleVersion;
			}
			catch( GSServiceException gssex )
			{
				logEvent(this, "err", gssex);
				return "";
			}
		}
		else
		{		// MacOSX
			// On macOS the version comes from this fixed property list, under the property path
			// "/Master Module Version".
			File propertyListFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
			if ((propertyListFile.exists()) && (propertyListFile.isFile())) {
				GSMacPropertyListService mplService = null;
				try {
					mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME,this);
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
						String  masterModuleVersion = propertyList.getProperty("/Master Module Version");
						return masterModuleVersion;
					}
				}
			}
			return "";
		}
	}

	/**
	 * Writes a three-line AppleScript telling the Dock to quit into a temp file, runs it with
	 * osascript, waits, then deletes the file. The writer is closed in finally before osascript
	 * reads the file.
	 */
	protected void restartDock() {
		File scriptFile = null;
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(scriptFile = File.createTempFile("DockRestart", "as")), 8192));
			writer.println("tell application \"Dock\"");
			writer.println("quit");
			writer.println("end tell");
			writer.flush();
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
			return;
		} finally {
			if (writer != null)
				writer.close();
		}

		Process process = null;
		try {
			// If exec fails the error is logged, waiting is skipped, and the script file is still
			// deleted.
			process = Runtime.getRuntime().exec(new String[] {"/usr/bin/osascript", scriptFile.getAbsolutePath()} );
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
		if (process != null) {
			try {
				// Waiting makes the Dock quit finish before the file is deleted and before the
				// caller registers the new Dock icon; an interrupt is ignored.
				process.waitFor();
			} catch (InterruptedException iex) {
			}
		}
		
		if (scriptFile != null)
			scriptFile.delete();
	}

	/**
	 * Returns the install location of the uninstallerArchive bean in the /product.xml product
	 * tree, or "" on ServiceException.
	 */
	private String getUninstallerFolderName()
	{
	    try {
			ProductService service = (ProductService)getService("productService");
	        UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
	        return ua.getInstallLocation();
        } catch (ServiceException e) {
        	return "";
        }
	}
	
	/**
	 * Declares at build time what the installer must carry; GR_Strings serves the $L lookups in
	 * execute, and the two services serve its Windows branch.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		support.putRequiredService("desktopService");
		try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");

			GSServiceManager.putClasses(support);
			// Lazy cache: the class is looked up only while osClass is still null.
			support.putClass((osClass == null ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());
			try {
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
			try {
				GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), support);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, an Error, so the
	 * ternary lookups in build need no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
