/*
 * Creates Windows desktop and Quick Launch shortcuts, or macOS desktop items and Dock icons, for
 * the shortcuts a shortcut panel bean lists, and records their ids in Shortcut.dat inside the
 * uninstaller folder. execute first reads that file into createdShortcuts, so an id recorded by an
 * earlier run is handled again even when it is no longer selected. Each handled id is appended
 * through addToCreatedShortcuts, and the whole list is written back at the end. build declares the
 * services, bundles and classes that execute and restartDock need at run time.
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
	 * Ids handled so far, kept as concatenated "<id>" tokens; for example, ids a and b give
	 * "<a><b>". It is reset at the start of each execute call and then reloaded from Shortcut.dat.
	 */
	private String createdShortcuts = "";

	public void execute(WizardBeanEvent event) {
		StringBuffer buffer;
		int ch;
		String Path = "";
		// Cleared before reading so that a missing file leaves an empty list rather than the
		// tokens from the previous call.
		createdShortcuts = "";
		try {
			buffer = new StringBuffer(); // Buffer for reading the file
			// The record lives in the uninstaller folder below the install location, and
			// getUninstallerFolderName supplies the folder name.
			Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
		    while ((ch = in.read()) > -1) {
		    	buffer.append((char)ch);
		    }
		    in.close();
		    createdShortcuts = buffer.toString();
		} catch ( IOException ex) {
			// do nothing, if there is no cached file, meaning there were no shortcuts created
		}

		Platform platform = Platform.currentPlatform;
		// True for every platform whose name is not exactly "Mac OS X", so all such platforms take
		// the Win32 branch below.
		boolean currentPlatformWindows = platform.getName().compareTo("Mac OS X") != 0;
		
		WizardBean mywizard;

		mywizard = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;
		
		// There is nothing to do when the panel is inactive and no earlier run recorded any
		// shortcut. Returning here also skips rewriting Shortcut.dat.
		if (!shortcutPanelBellano.isActive() && createdShortcuts.length() == 0) {
			return;
		}
		
		mywizard = getWizardTree().findWizardBean("originalinstallationlocationwizardaction");
		OriginalInstallationLocationWizardAction originalInstallationLocationWizardAction = (OriginalInstallationLocationWizardAction) mywizard;
		// Location of an earlier installation, used on the Mac branch to unregister Dock icons
		// that point into it. An empty string means none is known.
		String originalInstallationLocation = originalInstallationLocationWizardAction.getOriginalInstallationLocation();

		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
		
		if (currentPlatformWindows) {
			try {
				Win32RegistryService registryService = (Win32RegistryService)getService ("win32RegistryService");
				// Desktop folder path read from the registry. createDesktopItem writes the .lnk
				// there, and the code then renames or moves that file by this path.
				String AllUserDesktopFolder = registryService.getStringValue (4,
																			  "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
																			  "Common Desktop",
																			  true);
				// AppData folder, below which the Quick Launch folder path is built.
				String QuickLaunchFolder = registryService.getStringValue (3,
																		   "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
																	 	   "AppData",
																		   true);

				DesktopService dservice = (DesktopService) getService("desktopService");

				// Walks the shortcuts from last to first. A shortcut is handled when it is both
				// visible and selected, or when its id is already in createdShortcuts from an
				// earlier run.
				for (int i=shortcuts.length-1;i>=0;i--) {
					if ((shortcuts[i].isVisible() && shortcuts[i].isSelected()) || isAlreadyCreated(shortcuts[i].getId())) {
						// Property type 1 produces an all-users desktop shortcut, and any other
						// type produces a Quick Launch shortcut.
						if (shortcuts[i].getPropertyType() == 1) {
							String command = resolveString(shortcuts[i].getCommand());
							command = command.replace('/','\\');
							String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
							String workingDirectory = command;
							// The working directory is the command's folder; for example,
							// C:\App\bin\run.exe gives C:\App\bin. A command with no backslash
							// makes substring throw.
							int pos = workingDirectory.lastIndexOf('\\');
							workingDirectory = workingDirectory.substring(0,pos);
							try {
								// Any existing item with the display name is removed first. A
								// failure here is ignored, so creation still proceeds.
								dservice.removeDesktopItem("$AllUsersDesktop$","", shortcuts[i].getDisplayName());
							} catch (ServiceException e) {
								// do nothing, if it could not be deleted
							}
							try {
								// The item is created under the localized comment text, which
								// becomes the .lnk file name, and is then renamed to the display
								// name inside the desktop folder.
								dservice.createDesktopItem("$AllUsersDesktop$","",comment,command,shortcuts[i].getParameters(),"",workingDirectory, null);
								File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
								File renamefile = new File(AllUserDesktopFolder + "\\" + shortcuts[i].getDisplayName() + ".lnk");
								file.renameTo(renamefile);
								// Only recorded when createDesktopItem did not throw; the result
								// of renameTo is not checked.
								addToCreatedShortcuts(shortcuts[i].getId());
							} catch (ServiceException e) {
								// do nothing, if it could not be created
							}
						} else {
							String command = resolveString(shortcuts[i].getCommand());
							command = command.replace('/','\\');
							String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
							String workingDirectory = command;
							int pos = workingDirectory.lastIndexOf('\\');
							workingDirectory = workingDirectory.substring(0,pos);
							try {
								// Created on the desktop first and then moved. Any old Quick
								// Launch link with the same name is deleted so that the rename
								// onto that path is not blocked.
								dservice.createDesktopItem("$AllUsersDesktop$","",comment,command,shortcuts[i].getParameters(),"",workingDirectory, null);
								File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
								File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + shortcuts[i].getDisplayName() + ".lnk");
								quicklaunchfile.delete();
								file.renameTo(quicklaunchfile);
								addToCreatedShortcuts(shortcuts[i].getId());
							} catch (ServiceException e) {
								// do nothing, if it could not be created
							}
						}
					}
				} // for
			} catch (ServiceException e) {
				// do nothing, if services could not be found
			}
		} else {
			for (int i=shortcuts.length-1;i>=0;i--) {
				if ((shortcuts[i].isVisible() && shortcuts[i].isSelected()) || isAlreadyCreated(shortcuts[i].getId())) {
					if (shortcuts[i].getPropertyType() == 1) {
						String command = resolveString(shortcuts[i].getCommand());
						GSMacFileUtilsService mfService = null;
						try {
							// The service is looked up for each shortcut. If it cannot be
							// obtained, the shortcut is skipped and not recorded.
							mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
						} catch (GSServiceException gssex) {
						}
						if (mfService != null) {
							try {
								// Removal failures of any kind are ignored. Only IOExceptions from
								// creation are logged.
								mfService.removeDesktopItem(shortcuts[i].getDisplayName());
							} catch (IOException ioex) {
							    // do nothing, if it could not be deleted
							} catch (Throwable th) {
							} 
							try {
								mfService.createDesktopItem(shortcuts[i].getDisplayName(), command);
								addToCreatedShortcuts(shortcuts[i].getId());
							} catch (IOException ioex) {
							    logEvent(this, "err", ioex);
							} catch (Throwable th) {
							}
						}
					} else {
						String gsDockIconInstallationId = shortcuts[i].getId();
						// Drops the first 19 characters of the shortcut id and appends the rest to
						// "gsdockiconinstallation" to find the matching Dock icon bean. An id
						// shorter than 19 characters makes substring throw.
						gsDockIconInstallationId = gsDockIconInstallationId.substring(19);
						gsDockIconInstallationId = "gsdockiconinstallation" + gsDockIconInstallationId;
						mywizard = getWizardTree().findWizardBean(gsDockIconInstallationId);
						if (mywizard != null) {
							GSDockIconInstallation gsDockIconInstallation = (GSDockIconInstallation)mywizard;
							// Activating the bean leaves the Dock registration to that bean; this
							// action only unregisters the icon from the earlier location.
							gsDockIconInstallation.setActive(true);
						
							if (originalInstallationLocation.length() > 0) {
								GSMacFileUtilsService mfService = null;
								try {
									mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
								} catch (GSServiceException gssex) {
								}
								if (mfService != null) {
									try {
										// Unregisters the Dock icon that points at the same target
										// inside the earlier installation, then quits the Dock
										// through restartDock.
										mfService.unregisterFileAsDockIcon(originalInstallationLocation + "/" + gsDockIconInstallation.getTarget());
										restartDock();
									} catch (IOException ioex) {
									    logEvent(this, "err", ioex);
									} catch (Throwable th) {
									}
								}
								
							}
						}
						// Recorded even when no Dock bean was found, so the id is handled again on
						// later runs.
						addToCreatedShortcuts(shortcuts[i].getId());
					}
				}
			}
		}
		
		// store the list of created shortcuts
		try {
			// Shortcut.dat is overwritten with the full token list, which holds the ids from
			// earlier runs plus those added in this run.
			Path = resolveString("$P(absoluteInstallLocation)");
			Path += resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
			File dest = new File(Path);
			FileOutputStream out = new FileOutputStream(dest);
			int length = createdShortcuts.length();
			out.write(createdShortcuts.getBytes(), 0, length);
			out.close();
		} catch (IOException ex) {
			logEvent(this, "err", ex);
		}
	}
	
	/**
	 * Writes a three-line AppleScript that tells the Dock application to quit into a temporary
	 * file, runs it with /usr/bin/osascript, waits for it to finish and deletes the file. If the
	 * script cannot be written, nothing is run. An interrupted wait is ignored, and the file is
	 * still deleted.
	 */
	protected void restartDock() {
		File		scriptFile = null;
		PrintWriter	writer = null;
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
			if (writer != null) {
				writer.close();
			}
		}
		
		Process	process = null;
		try	{
			process = Runtime.getRuntime().exec(new String[] { "/usr/bin/osascript", scriptFile.getAbsolutePath() } );
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}

		if (process != null) {
			try {
				process.waitFor();
			} catch (InterruptedException iex) {
				// ignore
			}
		}
		if (scriptFile != null) {
			scriptFile.delete();
		}
	}
	
	/**
	 * Matching includes the angle brackets, so id "ab" is not found inside "<abc>".
	 */
	private boolean isAlreadyCreated(String id) {
		return createdShortcuts.indexOf("<" + id + ">") != -1;
	}
	
	/**
	 * Appends "<id>" only when it is absent, so repeated calls leave one token per id.
	 */
	private void addToCreatedShortcuts(String id) {
		String toAdd = "<" + id + ">";
		if (createdShortcuts.indexOf(toAdd) == -1) {
			createdShortcuts += toAdd;
		}
	}
	
    /**
     * Reads the uninstallerArchive property of the product tree and returns its install location.
     * Returns an empty string when the product service cannot be obtained.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = ( ProductService ) getService ( "productService" );
            UninstallerArchive uninstallerArchive = ( UninstallerArchive ) service.getProductTreeProperty ( "/product.xml", "uninstallerArchive" );
            return uninstallerArchive.getInstallLocation();
        } catch ( ServiceException e ) {
            return "";
        }
    } 

	/**
	 * Declares the services, resource bundles and classes needed at install time. The Mac file
	 * utility service is registered only when the build itself runs on macOS. An IOException in
	 * the outer try is logged and skips the steps after it.
	 */
	public void build ( WizardBuilderSupport support ) {
		support.putRequiredService( "productService" );
		support.putRequiredService( "desktopService" );
		support.putRequiredService("win32RegistryService");
		try {
			support.putResourceBundles("GR_Strings");			
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");			

			GSServiceManager.putClasses(support);

			// Loads com.bellano.util.OS once and caches it in osClass, so later builds reuse the
			// cached Class.
			support.putClass((osClass == null ? (osClass = loadClass("com.bellano.util.OS")) : osClass).getName());

			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ?
							(macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) :
							macFileUtilsServiceClass).getName(), this, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Lazily filled caches of loadClass results, used by build.
	 */
	static Class osClass;
	static Class macFileUtilsServiceClass;
	
    /**
     * Wraps Class.forName, turning a ClassNotFoundException into a NoClassDefFoundError with the
     * same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError ( e.getMessage() );
        }
    }

}
