/*
 * Creates, refreshes or removes the desktop, Quick Launch and Dock shortcuts that the shortcut
 * panel lists, then records what was made in two files in the uninstaller folder. execute picks
 * the Windows branch or the Mac OS X branch, processes each visible shortcut, and removes the old
 * item before it creates a new one only when that shortcut is selected. The two string fields
 * collect the records during one execute run, and the end of that run writes them out.
 * product32OnPlatform64, getProductVersionXmlValue and getXmlBody decide whether Windows names get
 * an " (x86)" suffix. restartDock supports the Dock branch, and build bundles the services that
 * execute looks up at install time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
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
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

public class CreateBIMServerDesktopShortcutsWizardAction extends WizardAction {

	/**
	 * Ids of shortcuts created in this run, each wrapped as "<id>" with no separator, for example
	 * "<a><b>". This is written to Shortcut.dat.
	 */
	private String createdShortcuts = "";

	/**
	 * Records separated by "|", each shaped "<type><name><command><parameters>". It starts from
	 * the existing AllShortcuts.dat, so records from earlier runs are kept and new ones are
	 * appended.
	 */
	private String allCreatedShortcuts = "";

	/**
	 * Both fields are cleared first so that a repeated run does not carry over state from the last
	 * one. Control then flows through loading the old records, the per-platform shortcut work and
	 * writing both files.
	 */
	public void execute(WizardBeanEvent event) {
		String Path = "";

		createdShortcuts = "";
		allCreatedShortcuts = "";

		// reading the previously recorded shortcuts
		StringBuffer buffer;
		Reader in;
		try {
			buffer = new StringBuffer();
			Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path + resolveString("/" + getUninstallerFolderName() + "/AllShortcuts.dat");
			// If AllShortcuts.dat is absent or unreadable, the IOException is swallowed and
			// allCreatedShortcuts stays empty.
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			allCreatedShortcuts = buffer.toString();
		} catch (IOException ex) {
		}

		// finding out what platform we are on
		String PlatformName;
		boolean currentPlatformWindows;
		Platform platform;
		platform = Platform.currentPlatform;
		PlatformName = platform.getName();
		// Any platform whose name is not exactly "Mac OS X" takes the Windows branch.
		currentPlatformWindows = (PlatformName.compareTo("Mac OS X") != 0);

		// finding shortcuts panel
		WizardBean mywizard;
		mywizard = this.getWizardTree().findWizardBean("shortcutpanelgraphisoft");
		// The casts assume that these bean ids are present in the wizard tree with exactly these
		// types.
		ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) mywizard;
		// module BIM Server information
		mywizard = this.getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
		GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction
				= (GetModuleBIMServerInformationWizardAction) mywizard;
		// all shortcuts
		ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
		// registry view: 2 when the 64 bit key action is present, 1 otherwise
		int wow64Mode = 1;
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null) {
			wow64Mode = 2;
		}

		if (currentPlatformWindows) {

			// getting the user Desktop folder
			String AllUserDesktopFolder;
			String commandOriginal;
			String componentID;
			int pos;
			String QuickLaunchFolder;
			try {
				String PathAndKey;
				DesktopService dservice;
				GSWinRegistryUtilsService gswrs;
				gswrs
						= (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(
						GSWinRegistryUtilsService.NAME, this);
				PathAndKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
				// The folder paths are read from the registry value names "Common Desktop" and
				// "AppData". They are later used to find the .lnk file that the desktop service
				// creates and to locate the Quick Launch folder.
				AllUserDesktopFolder = gswrs.getRegistryValue(3, wow64Mode, PathAndKey, "Common Desktop", true);
				PathAndKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
				QuickLaunchFolder = gswrs.getRegistryValue(0, wow64Mode, PathAndKey, "AppData", true);
				dservice = (DesktopService) getService("desktopService");
				String platformSign = "";
				// When this returns true, every Windows shortcut name and comment gets " (x86)"
				// appended, so 32-bit and 64-bit installs do not collide on the desktop.
				if (product32OnPlatform64(gswrs)) {
					platformSign = " (x86)";
				}
				int length = shortcuts.length;
				// The shortcut array is walked from the last element to the first.
				for (int i = length - 1; i >= 0; i--) {
					if (shortcuts[i].isVisible()) {
						if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP) {
							// actual command path
							commandOriginal = shortcuts[i].getCommand();
							// Commands rooted at the product install location are re-rooted at
							// their own component's location. For example, id
							// "shortcuticondesktop_bim_1" becomes "component_bim_1" and then
							// "component_bim". The prefix "$P(absoluteInstallLocation)" is 27
							// characters, so "$P(absoluteInstallLocation)/bin/x.exe" becomes the
							// component location followed by "/bin/x.exe".
							if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
								try {
									componentID = shortcuts[i].getId();
									componentID = componentID.replaceAll("shortcuticondesktop", "component");
									pos = componentID.lastIndexOf("_");
									componentID = componentID.substring(0, pos);
									ProductService ps = (ProductService) getService("productService");
									String componentInstallLocation = (String) ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
									// An empty component location leaves the command unchanged.
									if (componentInstallLocation.length() > 0) {
										String commandModified = componentInstallLocation + commandOriginal.substring(27);
										shortcuts[i].setCommand(commandModified);
									}
								} catch (ServiceException serex) {
								}
							}
							String command = resolveString(shortcuts[i].getCommand());
							command = command.replace('/', '\\');
							String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
							comment += platformSign;
							// The working directory is the command up to its last backslash. For
							// example, "C:\App\bin\x.exe" gives "C:\App\bin".
							String workingDirectory = command;
							pos = workingDirectory.lastIndexOf('\\');
							workingDirectory = workingDirectory.substring(0, pos);
							try {
								// The old item is removed whether or not the shortcut is selected,
								// so deselecting a shortcut deletes it. A failed removal is
								// ignored.
								dservice.removeDesktopItem("$AllUsersDesktop$", "", shortcuts[i].getDisplayName() + platformSign);
							} catch (ServiceException serex) {
							}
							if (shortcuts[i].isSelected()) {
								try {
									// The service names the link after the localized comment. The
									// code then renames that .lnk to display name plus suffix,
									// deleting any existing file with the target name first so
									// that the rename can succeed.
									dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
									File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
									File renamefile = new File(AllUserDesktopFolder + "\\" + shortcuts[i].getDisplayName() + platformSign + ".lnk");
									renamefile.delete();
									file.renameTo(renamefile);
									addToCreatedShortcuts(shortcuts[i].getId());
									addToAllCreatedShortcuts("desktop", shortcuts[i].getDisplayName() + platformSign, command, shortcuts[i].getParameters());
								} catch (ServiceException serex) {
								}
							}
						} else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH) {
							// actual command path
							commandOriginal = shortcuts[i].getCommand();
							if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
								try {
									componentID = shortcuts[i].getId();
									componentID = componentID.replaceAll("shortcuticondesktop", "component");
									pos = componentID.lastIndexOf("_");
									componentID = componentID.substring(0, pos);
									ProductService ps = (ProductService) getService("productService");
									String componentInstallLocation = (String) ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
									if (componentInstallLocation.length() > 0) {
										String commandModified = componentInstallLocation + commandOriginal.substring(27);
										shortcuts[i].setCommand(commandModified);
									}
								} catch (ServiceException serex) {
								}
							}
							// Quick Launch items are built the same way as desktop items. They are
							// first created on the all-users desktop and then moved into the Quick
							// Launch folder under AppData.
							String command = resolveString(shortcuts[i].getCommand());
							command = command.replace('/', '\\');
							String comment = resolveString("$L(GR_Strings, ShortcutDesktop.comment, " + shortcuts[i].getDisplayName() + ")");
							comment += platformSign;
							String workingDirectory = command;
							pos = workingDirectory.lastIndexOf('\\');
							workingDirectory = workingDirectory.substring(0, pos);
							try {
								if (shortcuts[i].isSelected()) {
									dservice.createDesktopItem("$AllUsersDesktop$", "", comment, command, shortcuts[i].getParameters(), "", workingDirectory, null);
								}
								File file = new File(AllUserDesktopFolder + "\\" + comment + ".lnk");
								File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + shortcuts[i].getDisplayName() + platformSign + ".lnk");
								// The existing Quick Launch link is deleted even when the shortcut
								// is not selected, which removes the shortcuts that were
								// deselected.
								quicklaunchfile.delete();
								if (shortcuts[i].isSelected()) {
									file.renameTo(quicklaunchfile);
									addToCreatedShortcuts(shortcuts[i].getId());
									addToAllCreatedShortcuts("quicklaunch", shortcuts[i].getDisplayName() + platformSign, command, shortcuts[i].getParameters());
								}
							} catch (ServiceException serex) {
							}
						}
					}                    // end of isVisible check
				}
			} catch (ServiceException gssex) {
			} catch (GSServiceException gssex) {
			}
		} else {
			String commandOriginal;
			String componentID;
			int pos;
			GSMacFileUtilsService mfService;
			// OS X
			int length = shortcuts.length;
			for (int i = length - 1; i >= 0; i--) {
				if (shortcuts[i].isVisible()) {
					if (shortcuts[i].getPropertyType() == ShortcutBellano.DESKTOP) {
						// actual command path
						commandOriginal = shortcuts[i].getCommand();
						if (commandOriginal.startsWith("$P(absoluteInstallLocation)")) {
							try {
								componentID = shortcuts[i].getId();
								componentID = componentID.replaceAll("shortcuticondesktop", "component");
								pos = componentID.lastIndexOf("_");
								componentID = componentID.substring(0, pos);
								ProductService ps = (ProductService) getService("productService");
								String componentInstallLocation = (String) ps.getProductBeanProperty("/product.xml", componentID, "installLocation");
								if (componentInstallLocation.length() > 0) {
									String commandModified = componentInstallLocation + commandOriginal.substring(27);
									shortcuts[i].setCommand(commandModified);
								}
							} catch (ServiceException serex) {
							}
						}
						String command = resolveString(shortcuts[i].getCommand());
						// The Mac file utility service is fetched again for each shortcut. If it
						// is unavailable, the desktop item is neither removed nor created.
						mfService = null;
						try {
							mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
						} catch (GSServiceException gssex) {
						}
						if (mfService != null) {
							try {
								System.out.println("Before remove BIM Server desktop item:" + shortcuts[i].getDisplayName());
								// Removal failures are only printed, so creation still goes ahead.
								mfService.removeDesktopItem(shortcuts[i].getDisplayName());
								System.out.println("After remove BIM Server desktop item:" + shortcuts[i].getDisplayName());
							} catch (IOException ioe) {
								System.out.println("IOException BIM Server desktop item:" + shortcuts[i].getDisplayName());
							} catch (Throwable t) {
								System.out.println("Throwable BIM Server desktop item:" + shortcuts[i].getDisplayName());
							}
							if (shortcuts[i].isSelected()) {
								try {
									System.out.println("Before create BIM Server desktop item:" + shortcuts[i].getDisplayName() + ">>>" + command);
									mfService.createDesktopItem(shortcuts[i].getDisplayName(), command);
									System.out.println("After create BIM Server desktop item:" + shortcuts[i].getDisplayName() + ">>>" + command);
									addToCreatedShortcuts(shortcuts[i].getId());
									addToAllCreatedShortcuts("desktop", shortcuts[i].getDisplayName(), command, shortcuts[i].getParameters());
								} catch (IOException ioe) {
									this.logEvent(this, "err", ioe);
								} catch (Throwable t) {
								}
							}
						}
					} else if (shortcuts[i].getPropertyType() == ShortcutBellano.QUICKLAUNCH) {
						String gsDockIconInstallationId = shortcuts[i].getId();
						// The first 19 characters of the id are replaced by
						// "gsdockiconinstallation". For example, "shortcuticondesktop_x" becomes
						// "gsdockiconinstallation_x", which is the id of the matching Dock bean.
						// If no such bean exists, the shortcut is skipped and nothing is recorded.
						gsDockIconInstallationId = gsDockIconInstallationId.substring(19);
						gsDockIconInstallationId = "gsdockiconinstallation" + gsDockIconInstallationId;
						mywizard = this.getWizardTree().findWizardBean(gsDockIconInstallationId);
						if (mywizard != null) {
							GSDockIconInstallation gsDockIconInstallation = (GSDockIconInstallation) mywizard;
							if (shortcuts[i].isSelected()) {
								gsDockIconInstallation.setActive(true);
							}
							// The existing Dock icon is unregistered and the Dock is restarted
							// only when getMasterPath() is non-empty. This happens whether or not
							// the shortcut is selected.
							if (getModuleBIMServerInformationWizardAction.getMasterPath().length() > 0) {
								mfService = null;
								try {
									mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
								} catch (GSServiceException gssex) {
								}
								if (mfService != null) {
									try {
										String dockIconPath = resolveString("$P(absoluteInstallLocation)/") + gsDockIconInstallation.getTarget();
										mfService.unregisterFileAsDockIcon(dockIconPath + "/");
										restartDock();
									} catch (IOException ioe) {
										this.logEvent(this, "err", ioe);
									} catch (Throwable t) {
									}
								}
							}
							if (shortcuts[i].isSelected()) {
								addToCreatedShortcuts(shortcuts[i].getId());
								// Dock entries are recorded with the type "dock" and the resolved
								// command.
								addToAllCreatedShortcuts("dock", shortcuts[i].getDisplayName(), this.resolveString(shortcuts[i].getCommand()), shortcuts[i].getParameters());
							}
						}
					}
				}
			}
		}

		try {
			Path = resolveString("$P(absoluteInstallLocation)");
			// Shortcut.dat is written with the platform default encoding. AllShortcuts.dat is
			// written as UTF-8, matching how it is read at the start of execute.
			Path = Path + resolveString("/" + getUninstallerFolderName() + "/Shortcut.dat");
			File dest = new File(Path);
			FileOutputStream out = new FileOutputStream(dest);
			// This overwrites the file from the ids collected in this run only.
			out.write(createdShortcuts.getBytes(), 0, createdShortcuts.length());
			out.close();
		} catch (IOException ex) {
			this.logEvent(this, "err", ex);
		}

		try {
			Path = resolveString("$P(absoluteInstallLocation)");
			Path = Path + resolveString("/" + getUninstallerFolderName() + "/AllShortcuts.dat");
			File dest = new File(Path);
			FileOutputStream out = new FileOutputStream(dest);
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
			osw.write(allCreatedShortcuts, 0, allCreatedShortcuts.length());
			osw.close();
			out.close();
		} catch (IOException ex) {
			this.logEvent(this, "err", ex);
		}

	}

	/**
	 * Returns true on Windows when the 32-bit product runs on a 64-bit system. A 64-bit system is
	 * detected by a non-empty "CurrentVersion" under the Wow6432Node key, read in registry view 2.
	 */
	private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs) {
		// With neither the 64-bit key action nor the 32/64 action in the tree, the product counts
		// as 32-bit, so only the system check applies.
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null && getWizardTree().findWizardBean("for3264wizardaction") == null) {
			String value = gswrs.getRegistryValue(
					3,
					2,
					"SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion",
					"CurrentVersion",
					true);
			if (value != null && value.length() > 0) {
				return true;
			}
		}
		// With the 32/64 action present, the product's bitness comes from ProductVersion.xml. Only
		// the platform value "WIN32" can lead to true.
		if (getWizardTree().findWizardBean("for3264wizardaction") != null) {
			String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
			String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");
			if (platform.equals("WIN32")) {
				String value = gswrs.getRegistryValue(
						3,
						2,
						"SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion",
						"CurrentVersion",
						true);
				if (value != null && value.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Naive tag scan of the first occurrence, with no XML parsing. For
	 * "<platform>WIN32</platform>", pos moves past the 10 characters of "<platform>" and the
	 * method returns "WIN32". A missing tag, a missing closing tag or an unreadable file gives "".
	 */
	private String getProductVersionXmlValue(String path, String valueName) {
		String xmlBody = getXmlBody(path);
		int pos = xmlBody.indexOf("<" + valueName + ">");
		if (pos != -1) {
			pos += 2 + valueName.length();
			int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);
			if (pos2 != -1) {
				String value = xmlBody.substring(pos, pos2);
				return value;
			}
		}
		return "";
	}

	/**
	 * Reads the whole file as characters in the platform default encoding. Returns "" on any
	 * IOException, so callers never receive null.
	 */
	private String getXmlBody(String path) {
		StringBuffer buffer;
		Reader in;
		String temp = "";
		try {
			buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis);
			in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) {
				buffer.append((char) ch);
			}
			in.close();
			temp = buffer.toString();
		} catch (IOException ex) {
			temp = "";
		}
		return temp;
	}

	/**
	 * Writes a temporary AppleScript that tells the Dock to quit, runs it with /usr/bin/osascript,
	 * and waits for it before deleting the script. If the script cannot be written, the method
	 * returns without running anything.
	 */
	protected void restartDock() {
		File f = null;
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(f = File.createTempFile("DockRestart", "as")), 8192));
			writer.println("tell application \"Dock\"");
			writer.println("quit");
			writer.println("end tell");
			writer.flush();
		} catch (IOException e) {
			this.logEvent(this, "err", e);
			return;
		} finally {
			// The writer is closed in finally so the file is complete before osascript reads it.
			if (writer != null) writer.close();
		}
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[]{"/usr/bin/osascript", f.getAbsolutePath()});
		} catch (IOException e) {
			this.logEvent(this, "err", e);
		}
		// If exec failed, p stays null, so waiting is skipped and only the temp file is removed.
		// An interrupted wait is ignored.
		if (p != null) try {
			p.waitFor();
		} catch (InterruptedException e) {
		}
		if (f != null) f.delete();
	}

	private void addToCreatedShortcuts(String id) {
		String toAdd = "<" + id + ">";
		// Duplicate ids are skipped, so each id appears at most once.
		if (createdShortcuts.indexOf(toAdd) == -1) {
			createdShortcuts = createdShortcuts + toAdd;
		}
	}

	/**
	 * Builds one record such as "<desktop><App><C:\App\x.exe><-p>" and appends it after a "|"
	 * separator unless the list is empty. A record that is already present, including one loaded
	 * from an earlier run, is not added twice.
	 */
	private void addToAllCreatedShortcuts(String type, String name, String command, String parameters) {
		String toAdd = "<" + type + ">";
		toAdd = toAdd + "<" + name + ">";
		toAdd = toAdd + "<" + command + ">";
		toAdd = toAdd + "<" + parameters + ">";
		if (allCreatedShortcuts.indexOf(toAdd) == -1) {
			if (!allCreatedShortcuts.equals("")) {
				allCreatedShortcuts = allCreatedShortcuts + "|";
			}
			allCreatedShortcuts = allCreatedShortcuts + toAdd;
		}
	}

	/**
	 * Gives the uninstaller archive's install location, which is used as the folder for both .dat
	 * files. On ServiceException it returns "", so the files land directly under the install
	 * location.
	 */
	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService(
					"productService");
			UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			// resolve uninstaller folder name
			return (ua.getInstallLocation());
		} catch (ServiceException e) {
		}
		return "";
	}

	/**
	 * Build-time packaging. It declares the installer services and string bundles that execute
	 * uses and bundles the service manager classes. It adds the registry service only when
	 * building on a system that is not Mac OS X, and the Mac file service only when building on
	 * Mac OS X.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		support.putRequiredService("desktopService");
		try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
			if (!OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					this.logEvent(this, "err", gssex);
				}
			}
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				} catch (GSServiceException gssex) {
					this.logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			this.logEvent(this, "err", ioex);
		}
	}

}
