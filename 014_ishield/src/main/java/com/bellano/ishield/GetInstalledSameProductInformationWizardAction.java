/*
 * Finds earlier installations of the same product family in the installer registry and adapts the
 * wizard to them. execute builds a UID mask from the current product's UID and scans every
 * matching registered software object. For each existing install folder it checks the version of a
 * check file against majorVersion and buildNumber through setRelation, which writes foundRelation.
 * A 'newer' result ends the scan at once. Otherwise the chosen folder becomes the install
 * location, the destination and start menu panels are hidden, and start menu and shortcut choices
 * are preset from files in that folder's uninstaller folder.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class GetInstalledSameProductInformationWizardAction extends WizardAction
{
	/**
	 * Install locations of other matching registry UIDs whose folders exist. execute only appends
	 * to this array and never clears it, so a second run adds the same folders again, and a folder
	 * appears once for each software object that reports it.
	 */
	private String []	sameProductInstallationDirectories	= new String [0];
	/**
	 * File or bundle name looked up directly inside each install location to confirm the product
	 * is really there; for BIMx.exe and BIMx.app a second name is tried when the first is missing.
	 */
	private String		productCheckFile					= "";

	/**
	 * Decimal string that is compared as text with UID characters 10 and 11 and parsed as an int
	 * in setRelation; a non-numeric value raises a NumberFormatException, which nothing here
	 * catches, so it escapes execute.
	 */
	private String		majorVersion						= "";
	/**
	 * Decimal build number, parsed in setRelation and compared with the lowest part of the
	 * installed check file's version.
	 */
	private String		buildNumber							= "";
	/**
	 * Holds "" until setRelation writes "same" or "newer". It is not reset at the start of
	 * execute, so a value from an earlier run or from setFoundRelation is still in place for the
	 * first check.
	 */
	private String		foundRelation						= "";

	public void execute (WizardBeanEvent event)
	{
		String productID = GetProductID ();
		String productUID = resolveString ("$P(" + productID + ".key.UID)");

		String productCode = productUID.substring (0, 3);
		// Keeps the first three UID characters and makes the rest, except the trailing 000,
		// wildcards, because MatchToMask accepts any character wherever the mask holds 'F'; e.g. a
		// current UID starting "ABC" matches any registered UID starting "ABC" that has 000 at the
		// mask's last three positions.
		String mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";

		String installLocationToSet = "";
		// A ServiceException from the registry calls ends this whole block silently, skipping the
		// scan and all panel setup that follow.
		try {
			RegistryService regService = (RegistryService) getService ("registryService");

			String[] UIDs = regService.getAllSoftwareObjectUIDs ();
			String UID = "";
			for (int j = 0; j < UIDs.length; j++) {
				if (MatchToMask (UIDs [j], mask)) {
					UID = UIDs [j];

					SoftwareObject[] softObj = regService.getSoftwareObjects (UID);
					for (int i = 0; i < softObj.length; i++) {
						String installLocation = softObj [i].getInstallLocation ();

						// Registry entries whose folder no longer exists are skipped entirely:
						// they neither join the list nor take part in the version check.
						if (new File (installLocation).exists ()) {
							// The running product's own UID is kept out of the list used for
							// uninstalling, but its folder still goes through the version check
							// below.
							if (!productUID.equals (UID)) {
								sameProductInstallationDirectories = addItemToArray (sameProductInstallationDirectories,
																					 installLocation);
							}

							// check bellano productCheckFile
							String productCheckFilePath = installLocation + File.separator + productCheckFile;
							// The fallback applies only to the two BIMx names; any other missing
							// check file leaves the path unchanged, and the existence test below
							// then fails.
							if (!new File (productCheckFilePath).exists ()) {
								if (productCheckFile.equals ("BIMx.exe")) {
									productCheckFilePath = installLocation + File.separator + "BIM Explorer.exe";
								}

								if (productCheckFile.equals ("BIMx.app")) {
									productCheckFilePath = installLocation + File.separator + "BIM Explorer.app";
								}
							}

							if (new File (productCheckFilePath).exists ()) {
								// Characters at index 10 and 11 of the UID are taken as the
								// installed major version and compared as text, so "05" does not
								// equal a majorVersion of "5".
								String majorVersionInstalled = UID.substring (10, 12);

								// The first confirmed folder wins unless a later one has the
								// matching major version; among several matching folders, the last
								// one found is kept.
								if (installLocationToSet.equals ("")) {
									installLocationToSet = installLocation;
								} else {
									if (majorVersionInstalled.equals (majorVersion)) {
										// prefer the location of the matching major version
										installLocationToSet = installLocation;
									}
								}

								setRelation (productCheckFilePath, productUID, UID);

								// A newer installation stops execute before the install location,
								// the panels or the directory printout are touched.
								if (foundRelation.equals ("newer")) {
									// the newer product is installed, don't install anything
									System.out.println ("foundRelation: " + foundRelation);
									return;
								}
							}
						}
					}
				}
			}

			// run based on installLocationToSet
			if (!installLocationToSet.equals ("")) {
				// set installation destination
				setInstallLocation (installLocationToSet);

				// since we have the infromation for the destination folder,
				// hide the Destination Panel
				WizardBean wizardBean = getWizardTree ().findWizardBean ("destination");
				if (wizardBean != null) {
					GSDestinationPanel gsDestinationPanel = (GSDestinationPanel) wizardBean;
					gsDestinationPanel.setActive (false);
				}

				// don't display the total install size
				wizardBean = getWizardTree ().findWizardBean ("setinstallpreviewtextwizardaction");
				if (wizardBean != null) {
					SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction) wizardBean;
					setInstallPreviewTextWizardAction.setShowTotalSize (false);
				}

				// The path is the previous installation's folder plus the uninstaller folder name
				// taken from the product tree's uninstallerArchive.
				String startMenuDatFilePath = installLocationToSet + File.separator + getUninstallerFolderName () + File.separator + "StartMenu.dat";
				if (new File (startMenuDatFilePath).exists ()) {
					String startMenuFolder = getInstalledStartMenuFolder (startMenuDatFilePath);

					// An empty or unreadable StartMenu.dat leaves the panel's start menu
					// destination unchanged.
					if (!startMenuFolder.equals ("")) {
						// set destioantion path of start menu folder
						wizardBean = getWizardTree ().findWizardBean ("startmenudestinationgraphisoft");
						if (wizardBean != null) {
							StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) (Object) wizardBean;
							startMenuDestinationBellano.setStartMenuDestination (startMenuFolder);
						}
					}
				}

				// hide the Start Menu Destination Panel
				wizardBean = getWizardTree ().findWizardBean ("startmenudestinationgraphisoft");
				if (wizardBean != null) {
					StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano) (Object) wizardBean;
					startMenuDestinationBellano.setActive (false);
				}
				
				wizardBean = getWizardTree ().findWizardBean ("shortcutpanelgraphisoft");
				if (wizardBean != null) {
					ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano) wizardBean;
					
					// get "Shortcut.dat" if present
					String shortcutDatFilePath = installLocationToSet + File.separator + getUninstallerFolderName () + File.separator + "Shortcut.dat";
					// The shortcut panel stays active and keeps its own selections unless
					// Shortcut.dat exists and can be read.
					if (new File (shortcutDatFilePath).exists ()) {
						String createdShortcuts = ""; 
						try {
							StringBuffer buffer = new StringBuffer ();
	
							// This file is read with the platform default charset, unlike
							// StartMenu.dat, which is read as UTF-8.
							FileInputStream fis = new FileInputStream (shortcutDatFilePath);
							InputStreamReader isr = new InputStreamReader (fis);
							Reader in = new BufferedReader (isr);
	
							int ch;
							while ((ch = in.read ()) > -1)
							{
								buffer.append ((char) ch);
							}
							in.close ();
	
							createdShortcuts = buffer.toString ();
							// If reading fails, the shortcut panel is left as it is.
							createdShortcuts = createdShortcuts.toLowerCase ();
						} catch (IOException e) {
							logEvent (this, "err", e);
							createdShortcuts = null;
						}
	
						if (createdShortcuts != null) {
						ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts ();
						int length = shortcuts.length;
						for (int i = 0; i < length; i++) {
							String ID = shortcuts [i].getId ();
							ID = ID.toLowerCase ();
	
							// A shortcut is selected exactly when its lowercased ID appears in
							// angle brackets; e.g. with contents "<desktop><quicklaunch>", ID
							// "Desktop" is selected and "Docs" is deselected.
							if (createdShortcuts.indexOf ("<" + ID +">") != -1) {
								shortcuts [i].setSelected (true);
							} else {
								shortcuts [i].setSelected (false);
							}
						}
						
						shortcutPanelBellano.setActive (false);
						}
					}
				}
			}
		} catch (ServiceException se) {}

		// This printout is reached only when no newer installation was found.
		for (int i = 0; i < sameProductInstallationDirectories.length; i++) {
			System.out.println ("sameProductInstallationDirectories: " + sameProductInstallationDirectories [i]);
		}

		return;
	}

	/**
	 * Returns the whole file decoded as UTF-8, including any trailing line break, or "" when the
	 * file cannot be read.
	 */
	private String getInstalledStartMenuFolder (String startMenuDatFilePath)
	{
		try
		{
			StringBuffer buffer = new StringBuffer ();

			FileInputStream fis = new FileInputStream (startMenuDatFilePath);
			InputStreamReader isr = new InputStreamReader (fis, "UTF8");
			Reader in = new BufferedReader (isr);

			int ch;
			while ((ch = in.read ()) > -1)
			{
				buffer.append ((char) ch);
			}
			in.close ();

			return buffer.toString ();
		} catch (IOException e) {}

		return "";
	}

	/**
	 * Writes installLocation on the root product bean of /product.xml; if the service fails, the
	 * default location stays.
	 */
	private void setInstallLocation (String installLocation)
	{
		try
		{
			ProductService ps = (ProductService) getService ("productService");
			ProductTree t = ps.getSoftwareObjectTree ("/product.xml", null);

			com.installshield.product.ProductBean root = t.getRoot ();
			com.installshield.product.Product product = (com.installshield.product.Product) root;

			String productID = product.getBeanId ();

			ps.setProductBeanProperty ("/product.xml", productID, "installLocation", installLocation);
		} catch (ServiceException e) {}
	}

	/**
	 * Copies the array into a new array one element longer with the item at the end; the input
	 * array is left unchanged.
	 */
	private String[] addItemToArray (String [] array, String item)
	{
		String [] newArray = new String [array.length + 1];
		System.arraycopy (array, 0, newArray, 0, array.length);
		newArray [array.length] = item;
		return newArray;
	}

	/**
	 * Compares only as many characters as UID has, and a mask position holding 'F' accepts any
	 * character; e.g. mask "AB1F" matches "AB17" but not "AC17".
	 */
	private boolean MatchToMask (String UID, String Mask)
	{
		for (int i = 0; i < UID.length (); i++)
		{
			if (UID.charAt (i) != Mask.charAt (i) && Mask.charAt (i) != 'F')
			{
				return false;
			}
		}
		return true;
	}

	private String GetProductID ()
	{
		try
		{
			ProductService ps = (ProductService) getService ("productService");
			ProductTree t = ps.getSoftwareObjectTree ("/product.xml", null);

			com.installshield.product.ProductBean root = t.getRoot ();
			com.installshield.product.Product product = (com.installshield.product.Product) root;

			String productID = product.getBeanId ();

			return productID;
		} catch (ServiceException e) {}
		
		return "";
	}

	/**
	 * Returns the uninstaller archive's install location, which callers use as a folder name
	 * relative to an install location, or "" when the service fails.
	 */
	private String getUninstallerFolderName ()
	{
		try
		{
			ProductService service = (ProductService) this.getService ("productService");

			com.installshield.product.actions.UninstallerArchive ua =
				(com.installshield.product.actions.UninstallerArchive) service.getProductTreeProperty ("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation ();
		} catch (ServiceException e) {}
		
		return "";
	}

	/**
	 * Mac OS X reads the bundle's Info.plist; every other system takes the Win32 file version
	 * path, which needs win32Service.
	 */
	private void setRelation (String productCheckFilePath, String productUID, String UID)
	{
		if (!OS.isMacOSX ())
		{
			setRelationImplWin (productCheckFilePath, productUID, UID);
		} else {
			setRelationImplMac (productCheckFilePath, productUID, UID);
		}
	}

	private void setRelationImplWin (String productCheckFilePath, String productUID, String UID)
	{
		Win32Service ws = null;

		try {
			ws = (Win32Service) getServices ().getService ("win32Service");
		} catch (ServiceException se) {}

		// Without win32Service no version is read and foundRelation keeps its value.
		if (ws != null) {
			try {
				// Win32 fixed file info packs the first two version parts into FileVersionMS as
				// (first << 16) | second and the last two into FileVersionLS.
				int mostVersionInstalledFile = ws.getFixedFileInfo (productCheckFilePath).getFileVersionMS ();
				int leastVersionInstalledFile = ws.getFixedFileInfo (productCheckFilePath).getFileVersionLS ();

				// Shifts the major version into the high 16 bits, so equality needs the installed
				// second part to be 0; e.g. majorVersion "22" gives 22 * 65536 = 1441792, which
				// matches 22.0.x.x.
				int mostVersionUpdateFile = Integer.parseInt (majorVersion) * 65536;
				// buildNumber is compared with the whole LS value, so file version 22.0.0.5000 has
				// LS 5000 and equals buildNumber "5000".
				int leastVersionUpdateFile = Integer.parseInt (buildNumber);

				System.out.println ("1:" + Integer.toString (mostVersionInstalledFile));
				System.out.println ("2:" + Integer.toString (leastVersionInstalledFile));
				System.out.println ("3:" + Integer.toString (mostVersionUpdateFile));
				System.out.println ("4:" + Integer.toString (leastVersionUpdateFile));

				// Equal versions leave foundRelation alone, a lower installed build under the
				// running product's own UID gives "same", and any higher installed major version
				// or build gives "newer".
				if (mostVersionInstalledFile == mostVersionUpdateFile) {
					if (leastVersionInstalledFile == leastVersionUpdateFile) {
						// same exact version is installed
					} else {
						if (leastVersionInstalledFile < leastVersionUpdateFile) {
							if (productUID.equals (UID)) {
								// older build number is installed for current version
								foundRelation = "same";
							} else {
								// older build number installed for a different product UID, leave the relation unchanged
							}
						} else {
							// newer build number is installed, don't update
							foundRelation = "newer";
						}
					}
				} else {
					if (mostVersionInstalledFile < mostVersionUpdateFile) {
						// older version installed
					} else {
						// newer version is installed, don't update
						foundRelation = "newer";
					}
				}
			} catch (ServiceException se) {}
		}
	}

	private void setRelationImplMac (String productCheckFilePath, String productUID, String UID)
	{
		// The check file is treated as an application bundle; without its Info.plist the relation
		// is left unchanged.
		File checkFile = new File (productCheckFilePath + "/Contents/Info.plist");
		if (!checkFile.exists ()) {
			return;
		}

		GSMacPropertyListService	pls = null;
		GSMacPropertyList			propertyList = null;

		try {
			pls = (GSMacPropertyListService) GSServiceManager.getServiceManager ().getService (GSMacPropertyListService.NAME, this);
			propertyList = null;
		} catch (GSServiceException gssex) {
			return;
		}

		try {
			propertyList = pls.openPropertyList (checkFile.getAbsolutePath ());
		} catch (IOException ioex) {}

		if (propertyList != null) {
			String	versionString = propertyList.getProperty ("/CFBundleVersion");
			// A version without a dot, such as "22", is ignored.
			if ((versionString == null) || (versionString.indexOf (".") == -1)) {
				return;
			}

			String []	splitArray = versionString.split ("\\.");
			String []	versionArray = new String []
										{
											"0",
											"0",
											"0",
											"0"
										};

			for (int i = 0; i < splitArray.length; i++) {
				versionArray [i] = splitArray [i];
			}

			// Shorter versions are rearranged so the third given part lands in the build slot:
			// "22.0.5000" becomes [22, 0, 5000, 0] and then [22, 0, 0, 5000], while "22.5" ends as
			// [22, 5, 0, 0] with build 0.
			if (splitArray.length != 4) {
				versionArray [3] = versionArray [2];
				versionArray [2] = "0";
			}

			for (int i = 0; i < 4; i++) {
				// A part that is not a plain integer, such as "5000b", counts as 0.
				if (!isParsableToInt (versionArray [i])) {
					versionArray [i] = "0";
				}
			}

			int mostVersionInstalledFile = Integer.parseInt (versionArray [0]);
			int leastVersionInstalledFile = Integer.parseInt (versionArray [3]);

			// Unlike the Windows path, majorVersion is compared unshifted with the first bundle
			// version part.
			int mostVersionUpdateFile = Integer.parseInt (majorVersion);
			int leastVersionUpdateFile = Integer.parseInt (buildNumber);

			System.out.println ("1:" + Integer.toString (mostVersionInstalledFile));
			System.out.println ("2:" + Integer.toString (leastVersionInstalledFile));
			System.out.println ("3:" + Integer.toString (mostVersionUpdateFile));
			System.out.println ("4:" + Integer.toString (leastVersionUpdateFile));

			// The outcomes follow the same decision table as the Windows path.
			if (mostVersionInstalledFile == mostVersionUpdateFile) {
				if (leastVersionInstalledFile != leastVersionUpdateFile) {
					if (leastVersionInstalledFile < leastVersionUpdateFile) {
						if (productUID.equals (UID)) {
							// older build number is installed for current version
							foundRelation = "same";
						} else {
							// older build number installed for a different product UID, leave the relation unchanged
						}
					} else {
						// newer build number is installed, don't update
						foundRelation = "newer";
					}
				}
			} else {
				if (mostVersionInstalledFile < mostVersionUpdateFile) {
					// older version installed
				} else {
					// newer version is installed, don't update
					foundRelation = "newer";
				}
			}
		}
	}

	private boolean isParsableToInt (String value)
	{
		try
		{
			Integer.parseInt (value);
			return true;
		} catch (NumberFormatException nfe) {}

		return false;
	}

	/**
	 * Declares at build time the services that execute looks up. The Mac property list service and
	 * its class are added only when the build itself runs on Mac OS X, because the check is made
	 * here.
	 */
	public void build (WizardBuilderSupport support)
	{
		support.putRequiredService ("registryService");
		support.putRequiredService ("productService");
		support.putRequiredService ("win32Service");

		try {
			GSServiceManager.putClasses (support);

			if (com.bellano.util.OS.isMacOSX ()) {
				try {
					GSServiceManager.getServiceManager ().putService (GSMacPropertyListService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent (this, "err", gssex);
				}

				support.putClass ("com.bellano.ishield.services.GSMacPropertyList");
			}
		} catch (IOException ioex) {
			logEvent (this, "err", ioex);
		}
	}

	public void setSameProductInstallationDirectories (String [] sameProductInstallationDirectories)
	{
		this.sameProductInstallationDirectories = sameProductInstallationDirectories;
	}

	/**
	 * Returns the field itself, not a copy; UninstallInstalledSameProductsWizardAction reads it
	 * after execute has run.
	 */
	public String [] getSameProductInstallationDirectories ()
	{
		return sameProductInstallationDirectories;
	}

	public void setProductCheckFile (String productCheckFile)
	{
		this.productCheckFile = productCheckFile;
	}

	public String getProductCheckFile ()
	{
		return productCheckFile;
	}

	public void setMajorVersion (String majorVersion)
	{
		this.majorVersion = majorVersion;
	}

	public String getMajorVersion ()
	{
		return majorVersion;
	}

	public void setBuildNumber (String buildNumber)
	{
		this.buildNumber = buildNumber;
	}

	public String getBuildNumber ()
	{
		return buildNumber;
	}

	public void setFoundRelation (String foundRelation)
	{
		this.foundRelation = foundRelation;
	}

	public String getFoundRelation ()
	{
		return foundRelation;
	}
}
