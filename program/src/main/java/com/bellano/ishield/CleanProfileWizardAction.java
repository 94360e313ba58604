/*
 * Installer wizard action that, when one product component is active and installed, removes the
 * per-user profile, preference and cache folders for a program version. It first works out the
 * version folder name, possibly replacing its last word with the option recorded in Option.dat
 * under the uninstaller folder. It stores that name in programVersionFolderOption, which
 * getLocalizedCacheFolderName reads, so execute sets it before any search. On Windows it hands
 * fixed roaming and local folders, plus folders found one and two levels under home, to
 * deleteDirectoryOnExit. On macOS it clears immutable flags with chflags first, then hands over
 * the preferences folder, the cache folder and a plist.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CleanProfileWizardAction extends WizardAction

{
	/**
	 * Version folder name set as a bean property; a '/' in it turns on the option substitution in
	 * execute.
	 */
	private String programVersionFolder;
	private String componentId;
	/**
	 * The folder name actually removed, recomputed on every execute call.
	 */
	private String programVersionFolderOption;
	
	public CleanProfileWizardAction()
	{
		// Empty defaults let the string searches in execute run when a property is never set.
		programVersionFolder = "";
		componentId = "";
	}
	
	public void execute (WizardBeanEvent evt)
	{
		GSLogAll gslog = null;
		// Logging is optional; without a bean with id gslogall, the action runs silently.
		WizardBean gslogBean = getWizardTree().findWizardBean ("gslogall");
		if (gslogBean != null) {
			gslog = (GSLogAll) gslogBean;
		}
		if (gslog != null) {
			gslog.log ("CleanProfileWizardAction (" + getBeanId() + ")");
		}
		
		// Nothing is removed unless the component is both active and installed.
		if (isComponentInstalled () == false)
			return;
			
		programVersionFolderOption = programVersionFolder;
		if (programVersionFolder.lastIndexOf ('/') != -1) {
			String selectedOption = getSelectedOption ();
			if (selectedOption.length () == 0) {
				selectedOption = "No Selection";
			}
			// Example: folder "Prog 25 A/B" with option "B" matches "/B". The last space follows
			// "Prog 25", so the result is "Prog 25 B". An empty option file counts as "No
			// Selection".
			if (programVersionFolder.lastIndexOf (" " + selectedOption) != -1 ||
					programVersionFolder.lastIndexOf ("/" + selectedOption) != -1) {
				int spaceIndex = programVersionFolder.lastIndexOf (' ');
				if (spaceIndex != -1) {
					programVersionFolderOption = programVersionFolder.substring (0, spaceIndex);
					programVersionFolderOption += " " + selectedOption;
				}
			}
		}

		SystemUtilService systemUtilService;
		
		// A ServiceException from getting the service or from any deletion call silently skips
		// every remaining step.
		try {
			systemUtilService = (SystemUtilService) getService ("systemUtilService");

			// Windows paths are built with backslashes under the folder that $D(home) resolves to.
			if (OS.isMacOSX () == false) {
				String workpath = resolveString ("$D(home)");
				workpath += "\\AppData\\Roaming\\Bellano\\" + programVersionFolderOption;
				systemUtilService.deleteDirectoryOnExit (workpath, true);

				workpath = resolveString ("$D(home)");
				workpath += "\\AppData\\Local\\Bellano";
				// The local cache has an extra subfolder level; the first subfolder holding this
				// version is used, and if none holds it this step is skipped.
				String localized = getLocalizedCacheFolderName (workpath);
				if (localized.length () > 0) {
					workpath += "\\" + localized;
					workpath += "\\" + programVersionFolderOption;
					systemUtilService.deleteDirectoryOnExit (workpath, true);
				}
			
				workpath = resolveString ("$D(home)");

				// <home>\*\Bellano\<version>
				String[] foldersContainsBellanoFolder = getFoldersContainBellano (workpath);
				// Only the first existing match is handed over; further matches are left in place.
				for (int i=0; i<foldersContainsBellanoFolder.length; i++) {
					File profileFolder = new File (foldersContainsBellanoFolder[i] + "\\Bellano\\" + programVersionFolderOption);
					if (profileFolder.exists() == true) {
						systemUtilService.deleteDirectoryOnExit (profileFolder.getAbsolutePath(), true);
						break;
					}
				}
			
				// <home>\*\*\Bellano\<version>
				String[] foldersContainFoldersContainsBellanoFolder = getFoldersContainFoldersContainBellano (workpath);
				for (int i=0; i<foldersContainFoldersContainsBellanoFolder.length; i++) {
					File profileFolder = new File (foldersContainFoldersContainsBellanoFolder[i] + "\\Bellano\\" + programVersionFolderOption);
					if (profileFolder.exists() == true) {
						systemUtilService.deleteDirectoryOnExit (profileFolder.getAbsolutePath(), true);
						break;
					}
				}

				// <home>\*\*\Bellano\<localized>\<version>
				for (int i=0; i<foldersContainFoldersContainsBellanoFolder.length; i++) {
					localized = getLocalizedCacheFolderName (foldersContainFoldersContainsBellanoFolder[i] + "\\Bellano");
					if (localized.length () > 0) {
						systemUtilService.deleteDirectoryOnExit (foldersContainFoldersContainsBellanoFolder[i] + "\\Bellano\\" + localized + "\\" + programVersionFolderOption, true);
						break;
					}
				}
			} else {
				String workpath = resolveString ("$D(home)");
				workpath += "/Library/Preferences/Bellano/" + programVersionFolderOption;
				
				// clear the 'user immutable' flag of the target folder and its contents
				Process poc = null;
				// If chflags cannot be started, the error is ignored and the folder is still
				// handed over.
				try {
					poc = Runtime.getRuntime().exec (new String[] { "/usr/bin/chflags", "-R", "nouchg", workpath });
				} catch (IOException e) {
				}
				if (poc != null) {
					// Waits so the flags are cleared before the folder is handed over; an
					// interruption just ends the wait.
					try {
						poc.waitFor();
					} catch (InterruptedException e) {
					}
				}

				systemUtilService.deleteDirectoryOnExit (workpath, true);
				
				workpath = resolveString ("$D(home)");
				workpath += "/Library/Caches/Bellano";
				String localized = getLocalizedCacheFolderName (workpath);
				// As on Windows, the cache step runs only when a subfolder holding this version
				// exists.
				if (localized.length () > 0) {
					workpath += "/" + localized;
					workpath += "/" + programVersionFolderOption;
					
					// clear the 'user immutable' flag of the target folder and its contents
					poc = null;
					try {
						poc = Runtime.getRuntime().exec (new String[] { "/usr/bin/chflags", "-R", "nouchg", workpath });
					} catch (IOException e) {
					}
					if (poc != null) {
						try {
							poc.waitFor();
						} catch (InterruptedException e) {
						}
					}

					systemUtilService.deleteDirectoryOnExit (workpath, true);
				}

				workpath = resolveString ("$D(home)");
				workpath += "/Library/Preferences/com.bellano." + programVersionFolderOption + ".plist";
				// Removes the single preference file whose name embeds the version folder option.
				systemUtilService.deleteFileOnExit (workpath);
			}
		} catch (ServiceException ex) {
		}
		
		return;
	}
	
	/**
	 * Returns the direct subdirectories of richFolder that contain the named product folder, as
	 * richFolder, a backslash and the name, in listing order. The result is empty when richFolder
	 * is missing or has no entries, and the array grows by one for each match.
	 */
	private String[] getFoldersContainBellano (String richFolder)
	{
		String[] retFolders = new String[0];
		
		File workfolder = new File (richFolder);

		if (workfolder.exists () == false)
			return retFolders;

		File[] files = workfolder.listFiles ();
		int filesNum = workfolder.listFiles().length;

		if (filesNum == 0)
			return retFolders;

		for (int i=0; i<filesNum; i++) {
			if (files[i].isDirectory () == true) {
				String gsFolder = richFolder + "\\" + files[i].getName () + "\\Bellano";
				File gsFolderFile = new File (gsFolder);
				if (gsFolderFile.exists () == true) {
					String[] tempRetFolders = new String[retFolders.length + 1];
					System.arraycopy (retFolders, 0, tempRetFolders, 0, retFolders.length);
					tempRetFolders[retFolders.length] = richFolder + "\\" + files[i].getName ();
					retFolders = tempRetFolders;
				}
			}
		}

		return retFolders;
	}

	/**
	 * Like getFoldersContainBellano, but searches two levels down and returns absolute paths.
	 */
	private String[] getFoldersContainFoldersContainBellano (String richFolder)
	{
		String[] retFolders = new String[0];
		
		File workfolder = new File (richFolder);

		if (workfolder.exists () == false)
			return retFolders;
			
		File[] files = workfolder.listFiles();
		int filesNum = workfolder.listFiles().length;

		if (filesNum == 0)
			return retFolders;

		for (int i=0; i<filesNum; i++) {
			if (files[i].isDirectory () == true) {
				File[] files2 = files[i].listFiles();
				// A child whose listing is null counts as empty.
				int filesNum2 = (files2 != null) ? files2.length : 0;
				if (filesNum2 != 0) {
					for (int j=0; j<filesNum2; j++) {
						if (files2[j].isDirectory () == true) {
							String gsFolder = files2[j].getAbsolutePath () + "\\Bellano";
							File gsFolderFile = new File (gsFolder);
							if (gsFolderFile.exists () == true) {
								String[] tempRetFolders = new String[retFolders.length + 1];
								System.arraycopy (retFolders, 0, tempRetFolders, 0, retFolders.length);
								tempRetFolders[retFolders.length] = files2[j].getAbsolutePath ();
								retFolders = tempRetFolders;
							}
						}
					}
				}
			}
		}

		return retFolders;
	}

	/**
	 * Reads the uninstaller's install location from the product tree. On ServiceException it
	 * returns an empty name, which leaves an empty folder part in the Option.dat path.
	 */
	private String getUninstallerFolderName ()
	{
		try {
			ProductService ps = (ProductService) getService ("productService");
			UninstallerArchive uninstaller = (UninstallerArchive) ps.getProductTreeProperty ("/product.xml", "uninstallerArchive");
			return uninstaller.getInstallLocation ();
		} catch (ServiceException ex) {
			return "";
		}
	}
	
	/**
	 * Reads all of Option.dat, character by character in the default charset, without trimming.
	 * Any I/O failure, including a missing file, yields an empty string.
	 */
	private String getSelectedOption ()
	{
		try {
			FileInputStream fis;
			StringBuffer result = new StringBuffer ();
			String strFile = resolveString ("$P(absoluteInstallLocation)");
			strFile += resolveString ("/" + getUninstallerFolderName () + "/Option.dat");

			fis = new FileInputStream (strFile);
			InputStreamReader isr2 = new InputStreamReader (fis);
			Reader in = new BufferedReader (isr2);

			int ch;
			while ((ch = in.read ()) > -1) {
				result.append ((char)ch);
			}

			in.close ();

			return result.toString ();
		} catch (java.io.IOException ex) {
			return "";
		}
	}
	
	/**
	 * Both product properties must be true; a ServiceException counts as not installed.
	 */
	private boolean isComponentInstalled ()
	{
		try {
			ProductService ps = (ProductService) getService ("productService");
			Boolean bIsComponentActive = (Boolean) ps.getProductBeanProperty ("/product.xml", componentId, "active");
			if (bIsComponentActive == false)
				return false;

			Boolean bIsComponentInstalled = (Boolean) ps.getProductBeanProperty ("/product.xml", componentId, "installed");
			if (bIsComponentInstalled == false)
				return false;
			else
				return true;
		} catch (ServiceException ex) {
			return false;
		}
	}

	/**
	 * Returns the name of the first subdirectory of richFolder that has a child directory named
	 * programVersionFolderOption, ignoring case, or an empty string. For example, Caches holding
	 * X/Prog 25 B returns X. It reads the value execute has just set.
	 */
	private String getLocalizedCacheFolderName (String richFolder)
	{
		File workfolder = new File (richFolder);

		if (workfolder.exists () == false)
			return "";

		File[] files = workfolder.listFiles ();
		int filesNum = workfolder.listFiles().length;

		if (filesNum > 0) {
			for (int i=0; i<filesNum; i++) {
				if (files[i].isDirectory () == true) {
					File workfolder2 = new File (richFolder + "/" + files[i].getName ());
					File[] files2 = workfolder2.listFiles();
					int filesNum2 = (files2 != null) ? files2.length : 0;
					if (filesNum2 > 0) {
						for (int j=0; j<filesNum2; j++) {
							if (files2[j].isDirectory () == true &&
								files2[j].getName ().compareToIgnoreCase (programVersionFolderOption) == 0) {
								return files[i].getName ();
							}
						}
					}
				}
			}
		}

		return "";
	}

	/**
	 * Declares what the installer build must bundle: three services, two resource bundles, the
	 * helper classes and OS. The macOS file utilities service is added only when OS.isMacOSX is
	 * true while build runs, and failures are logged, not thrown.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService");
		support.putRequiredService( "fileService" );
		support.putRequiredService( "systemUtilService" );

		try {
			support.putResourceBundles ("GR_Strings");		
			support.putResourceBundles ("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses( support );
			support.putClass (classForName("com.bellano.util.OS").getName());
			if (OS.isMacOSX () == true) {
				try {
					GSServiceManager.getServiceManager ().putService (classForName("com.bellano.ishield.services.GSMacFileUtilsService").getName(), support);
				} catch (GSServiceException ex) {
					logEvent (this, "err", ex);
				}
			}
		} catch (java.io.IOException ex) {
			logEvent (this, "err", ex);
		}
	}
	
	public void setProgramVersionFolder (String programVersionFolder)
	{
		this.programVersionFolder = programVersionFolder;
	}
	
	public String getProgramVersionFolder ()
	{
		return this.programVersionFolder;
	}

	public void setComponentId (String componentId)
	{
		this.componentId = componentId;
	}
	
	public String getComponentId ()
	{
		return this.componentId;
	}

  	/**
  	 * Turns a missing class into the unchecked NoClassDefFoundError, so callers in build need no
  	 * extra catch.
  	 */
  	static Class classForName( String className )
	{
		try	{
			return Class.forName( className );
		}
		catch( ClassNotFoundException e )	{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
