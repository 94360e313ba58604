/*
 * Looks in the installer registry for earlier installations of the same product family and, when
 * one holds the product's check file, reuses its location and earlier choices for this run.
 * execute() filters registry UIDs with a mask built from this product's UID and picks an install
 * location. It also asks setRelation to compare the installed check file's version against
 * majorVersion, minorVersion and buildNumber. A "newer" result stops execute before anything is
 * changed; otherwise the chosen location is written to the product tree, the destination, start
 * menu and shortcut panels are turned off, and earlier start menu and shortcut choices are
 * restored from .dat files under the uninstaller folder. productCheckFile and the version fields
 * must be set before execute runs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.actions.UninstallerArchive;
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

@SuppressWarnings("serial")
public class GetInstalledSameProductInformationWizardAction extends WizardAction
{
	/**
	 * Name of a file or bundle whose presence inside an install folder marks that folder as a real
	 * installation; setRelation reads its version.
	 */
	private String	productCheckFile = "";
	/**
	 * majorVersion and buildNumber go through Integer.parseInt once a check file is found, so they
	 * must hold decimal integers then; on Windows, minorVersion counts as 0 when it does not
	 * parse.
	 */
	private String	majorVersion	= "";
	private String	minorVersion	= "";
	private String	buildNumber		= "";
	/**
	 * Result of the version check, empty at start; setRelation may write "same" or "newer", and
	 * execute never clears it.
	 */
	private String	foundRelation	= "";

	/**
	 * Install locations of matching registry entries whose UID differs from this product's UID. An
	 * entry is added for each software object with an existing folder, so one folder can appear
	 * more than once.
	 */
	private String[] sameProductInstallationDirectories = new String[0];

	@Override
	public void execute(WizardBeanEvent event)
	{
		String productID = GetProductID();
		String productUID = resolveString("$P(" + productID + ".key.UID)");
		// The first three characters of this product's UID stay fixed in the mask, every 'F'
		// position accepts any character, and the trailing zeros must match '0'.
		String productCode = productUID.substring(0,3);
		String mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";

		String installLocationToSet = "";

		try
		{
			RegistryService regService = (RegistryService)getService("registryService");

			String UIDs[] = regService.getAllSoftwareObjectUIDs();
			String UID = "";

			for (int j = 0; j < UIDs.length; j++)
			{
				if (MatchToMask(UIDs[j],mask))
				{
					UID = UIDs[j];

					SoftwareObject softObj[] = regService.getSoftwareObjects(UID);

					for (int i = 0; i < softObj.length; i++)
					{
						String installLocation = softObj[i].getInstallLocation();

						// Registry entries whose folder no longer exists are skipped entirely.
						if (new File(installLocation).exists())
						{
							if (!productUID.equals(UID))
							{
								sameProductInstallationDirectories = addItemToArray(sameProductInstallationDirectories, installLocation);
							}

							String productCheckFilePath = installLocation + File.separator + productCheckFile;

							// When the check file is missing, the two BIMx names are retried under
							// alternative file names before the folder is passed over.
							if (!new File(productCheckFilePath).exists())
							{
								if (productCheckFile.equals("BIMx.exe"))
									productCheckFilePath = installLocation + File.separator + "BIM Explorer.exe";

								if (productCheckFile.equals("BIMx.app"))
									productCheckFilePath = installLocation + File.separator + "BIM Explorer.app";
							}

							if (new File(productCheckFilePath).exists())
							{
								// Characters 10-11 and 14-15 of the matching UID are the values
								// compared with majorVersion and minorVersion.
								String majorVersionInstalled = UID.substring(10,12);
								String minorVersionInstalled = UID.substring(14,16);

								// The first folder holding the check file is taken. A later one
								// replaces it only if its UID versions equal the configured ones:
								// with majorVersion "25", minorVersion "00" and folders for UIDs
								// carrying 24/00 and then 25/00, the 25/00 folder is kept.
								if (installLocationToSet.equals(""))
								{
									installLocationToSet = installLocation;
								}
								else if (majorVersionInstalled.equals(majorVersion) && minorVersionInstalled.equals(minorVersion))
								{
									installLocationToSet = installLocation;
								}

								setRelation(productCheckFilePath, productUID, UID);

								// An installed build newer than this one ends execute at once: no
								// location is set, no panel changes and the directory list is not
								// printed.
								if (foundRelation.equals("newer"))
								{
									System.out.println("foundRelation: " + foundRelation);
									return;
								}
							}
						}
					}
				}
			}

			// Reached only when no entry gave "newer"; nothing below runs if no folder held the
			// check file.
			if (!installLocationToSet.equals(""))
			{
				setInstallLocation(installLocationToSet);

				WizardBean wizardBean = getWizardTree().findWizardBean("destination");

				if (wizardBean != null)
				{
					// The destination is locked to the existing folder and the preview hides the
					// total size.
					GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)wizardBean;
					gsDestinationPanel.setActive(false);
				}


				wizardBean = getWizardTree().findWizardBean("setinstallpreviewtextwizardaction");

				if (wizardBean != null)
				{
					SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction)wizardBean;
					setInstallPreviewTextWizardAction.setShowTotalSize(false);
				}


				// Both .dat files are read from the uninstaller folder inside the chosen
				// installation; if the uninstaller archive lookup fails, that folder name is
				// empty.
				String startMenuDatFilePath = installLocationToSet + File.separator + getUninstallerFolderName() + File.separator + "StartMenu.dat";

				if (new File(startMenuDatFilePath).exists())
				{
					String startMenuFolder = getInstalledStartMenuFolder(startMenuDatFilePath);

					if (!startMenuFolder.equals(""))
					{
						wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");

						if (wizardBean != null)
						{
							StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)(Object)wizardBean;
							startMenuDestinationBellano.setStartMenuDestination(startMenuFolder);
						}
					}
				}

				// The start menu panel is turned off whether or not StartMenu.dat supplied a
				// folder.
				wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");

				if (wizardBean != null)
				{
					StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)(Object)wizardBean;
					startMenuDestinationBellano.setActive(false);
				}


				wizardBean = getWizardTree().findWizardBean("shortcutpanelgraphisoft");

				if (wizardBean != null)
				{
					ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)wizardBean;

					String shortcutDatFilePath = installLocationToSet + File.separator + getUninstallerFolderName() + File.separator + "Shortcut.dat";

					if (new File(shortcutDatFilePath).exists())
					{
						String createdShortcuts = "";

						try
						{
							// Read with the platform default charset and lowercased, so shortcut
							// IDs match regardless of case; a read failure leaves the shortcut
							// panel as it is.
							StringBuffer buffer = new StringBuffer();
							FileInputStream fis = new FileInputStream(shortcutDatFilePath);
							InputStreamReader isr = new InputStreamReader(fis);
							Reader in = new BufferedReader(isr);
							int ch;

							while ((ch = in.read()) > -1)
							{
								buffer.append((char)ch);
							}

							in.close();
							createdShortcuts = buffer.toString();
							createdShortcuts = createdShortcuts.toLowerCase();
						}
						catch (IOException ex)
						{
							logEvent(this, "err", ex);
							createdShortcuts = null;
						}

						if (createdShortcuts != null)
						{
						ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();

						final int length = shortcuts.length;

						for (int i = 0; i < length; i++)
						{
							String ID = shortcuts[i].getId();
							ID = ID.toLowerCase();

							// A shortcut is selected only if its lowercased ID occurs in the file
							// as <id>, so ID "Desktop" is selected when the file contains
							// "<desktop>".
							if (createdShortcuts.indexOf("<" + ID + ">") != -1)
							{
								shortcuts[i].setSelected(true);
							}
							else
							{
								shortcuts[i].setSelected(false);
							}
						}


						// The shortcut panel is hidden only when Shortcut.dat exists and was read.
						shortcutPanelBellano.setActive(false);

						wizardBean = getWizardTree().findWizardBean("createdesktopshortcutswizardaction");

						if (wizardBean != null)
						{
							CreateDesktopShortcutsWizardAction createDesktopShortcutsWizardAction = (CreateDesktopShortcutsWizardAction)wizardBean;
							// The lowercased file contents are handed on as they are for the
							// desktop shortcut action.
							createDesktopShortcutsWizardAction.setShortcutdatBackup(createdShortcuts);
						}
						}
					}
				}
			}
		}
		catch (ServiceException se) { }

		// Runs even when a registry or product service call failed above, because those failures
		// are dropped without a message.
		for (int i = 0; i < sameProductInstallationDirectories.length; i++)
		{
			System.out.println("sameProductInstallationDirectories: " + sameProductInstallationDirectories[i]);
		}

	}


	/**
	 * Returns the whole of StartMenu.dat decoded as UTF-8 with no trimming, so any line break in
	 * the file becomes part of the folder name. A read error gives an empty string, which execute
	 * treats as no folder.
	 */
	private String getInstalledStartMenuFolder(String startMenuDatFilePath)
	{
		try
		{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(startMenuDatFilePath);
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;

			while ((ch = in.read()) > -1)
			{
				buffer.append((char)ch);
			}

			in.close();
			return buffer.toString();
		}
		catch (IOException ex) { }

		return "";

	}

	/**
	 * Writes installLocation onto the root product bean of /product.xml, the same bean
	 * GetProductID reads; a service failure leaves the location unchanged.
	 */
	private void setInstallLocation(String installLocation)
	{
		try
		{
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean root = t.getRoot();
			Product product = (Product)root;

			String productID = product.getBeanId();

			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
		}
		catch (ServiceException e) { }
	}


	/**
	 * Returns a new array one element longer with item last; the passed array is not changed, so
	 * callers must keep the returned one.
	 */
	private String[] addItemToArray(String[] array, String item)
	{
		String newArray[] = new String[array.length + 1];
		System.arraycopy(array,0,newArray,0,array.length);

		newArray[array.length] = item;
		return newArray;
	}


	/**
	 * Walks the UID's length: a position passes when the characters are equal or the mask holds
	 * 'F'. For example, mask "ABCFF0" accepts "ABC120" but rejects "ABD120" and "ABC121".
	 */
	private boolean MatchToMask(String UID, String Mask)
	{
		for (int i = 0; i < UID.length(); i++)
		{
			if (UID.charAt(i) != Mask.charAt(i) && Mask.charAt(i) != 'F')
				return false;
		}

		return true;
	}


	/**
	 * Bean ID of the root product in /product.xml, or an empty string if the product service
	 * fails; execute resolves the product UID from it.
	 */
	private String GetProductID()
	{
		try
		{
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);

			ProductBean root = t.getRoot();
			Product product = (Product)root;

			String productID = product.getBeanId();

			return productID;
		}
		catch (ServiceException e)
		{
			return "";
		}
	}

	/**
	 * Install location of the uninstaller archive, used as a subfolder of an installation; empty
	 * if the service fails.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = ((ProductService)getService("productService"));

			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation();
		}
		catch (ServiceException e)
		{
			return "";
		}
	}


	/**
	 * Chooses the Windows or macOS comparison by the running OS; both write to foundRelation only,
	 * never to the install location.
	 */
	private void setRelation(String productCheckFilePath, String productUID, String UID)
	{
		if (!OS.isMacOSX())
		{
			setRelationImplWin(productCheckFilePath, productUID, UID);
		}
		else
		{
			setRelationImplMac(productCheckFilePath, productUID, UID);
		}

	}

	private void setRelationImplWin(String productCheckFilePath, String productUID, String UID)
	{
	    Win32Service ws = null;

	    try
	    {
	      ws = (Win32Service)getServices().getService("win32Service");
	    }
	    catch (ServiceException se) { }

	    if (ws != null)
	    {
	      try
	      {
	        // Version of the installed check file. If the Win32 service is missing or fails,
	        // foundRelation is left as it was.
	        int mostVersionInstalledFile = ws.getFixedFileInfo(productCheckFilePath).getFileVersionMS();
	        int leastVersionInstalledFile = ws.getFixedFileInfo(productCheckFilePath).getFileVersionLS();

	        // FileVersionMS carries the major version in its high 16 bits and the minor in the low
	        // 16, so 25.0 gives 25 * 65536 = 1638400 and 25.1 gives 1638401.
	        int mostVersionUpdateFile = Integer.parseInt(majorVersion) * 65536
	        		+ (isParsableToInt(minorVersion) ? Integer.parseInt(minorVersion) : 0);
	        int leastVersionUpdateFile = Integer.parseInt(buildNumber);

	        System.out.println("1:" + Integer.toString(mostVersionInstalledFile));
	        System.out.println("2:" + Integer.toString(leastVersionInstalledFile));
	        System.out.println("3:" + Integer.toString(mostVersionUpdateFile));
	        System.out.println("4:" + Integer.toString(leastVersionUpdateFile));

	        // A higher installed value in either part sets "newer". Equal versions and an older
	        // major/minor change nothing. A lower build with the same major/minor sets "same" only
	        // when the entry is this product's own UID.
	        if (mostVersionInstalledFile == mostVersionUpdateFile)
	        {
		        if (leastVersionInstalledFile == leastVersionUpdateFile)
		        {
		        	return;
		        }
		        else if (leastVersionInstalledFile < leastVersionUpdateFile)
		        {
					if (productUID.equals(UID))
						foundRelation = "same";
		            return;
		        }
		        else
		        {
		        	foundRelation = "newer";
		        	return;
		        }
	        }
			else if (mostVersionInstalledFile < mostVersionUpdateFile)
	        {
		       	return;
	        }
	        else
	        {
				foundRelation = "newer";
				return;
	        }
	      }
	      catch (ServiceException se) { }
	    }
	}


	/**
	 * Reads CFBundleVersion from the bundle's Info.plist; only the first part and the build number
	 * are compared, so minorVersion plays no role here.
	 */
	private void setRelationImplMac(String productCheckFilePath, String productUID, String UID)
	{
		File checkFile = new File(productCheckFilePath + "/Contents/Info.plist");
		if (!checkFile.exists())
		{
			return;
		}

		GSMacPropertyListService pls = null;

		try
		{
			pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
		}
		catch (GSServiceException gssex)
		{
			return;
		}

		GSMacPropertyList propertyList = null;

		try
		{
			propertyList = pls.openPropertyList(checkFile.getAbsolutePath());
		}
		catch (IOException ioex) { }

		if (propertyList != null)
		{
			String versionString = propertyList.getProperty("/CFBundleVersion");

			// A missing version, or one without a dot, leaves foundRelation unchanged.
			if (versionString != null && versionString.indexOf(".") != -1)
			{
				// "25.1" fills to 25,1,0,0 and, having fewer than four parts, keeps build 0;
				// "25.0.3000" fills to 25,0,3000,0 and is then shifted to 25,0,0,3000.
				String[] splitArray = versionString.split("\\.");

				/*
				 * fill empty elements with zeros:
				 */
				String[] versionArray = new String[] {"0","0","0","0"};

				for (int i = 0; i < splitArray.length; i++)
				{
					versionArray[i] = splitArray[i];
				}

				// three-part versions: the last part is the build number
				if (splitArray.length != 4)
				{
					versionArray[3] = versionArray[2]; //z -> zz
					versionArray[2] = "0";
				}

				/*
				 * fail-safe
				 */
				for (int i = 0; i < 4; i++)
				{
					if (!isParsableToInt(versionArray[i]))
					{
						versionArray[i] = "0";
					}
				}

				/*
				 * compare versions:
				 */
				int mostVersionInstalledFile = Integer.parseInt(versionArray[0]);
				int leastVersionInstalledFile = Integer.parseInt(versionArray[3]);

		        int mostVersionUpdateFile = Integer.parseInt(majorVersion);
		        int leastVersionUpdateFile = Integer.parseInt(buildNumber);

		        System.out.println("1:" + Integer.toString(mostVersionInstalledFile));
		        System.out.println("2:" + Integer.toString(leastVersionInstalledFile));
		        System.out.println("3:" + Integer.toString(mostVersionUpdateFile));
		        System.out.println("4:" + Integer.toString(leastVersionUpdateFile));

		        // Same decision as on Windows, with the plain major number in place of the
		        // combined major/minor value.
		        if (mostVersionInstalledFile == mostVersionUpdateFile)
		        {
			        if (leastVersionInstalledFile == leastVersionUpdateFile)
			        {
			        	return;
			        }
			        else if (leastVersionInstalledFile < leastVersionUpdateFile)
			        {
						if (productUID.equals(UID))
							foundRelation = "same";
			            return;
			        }
			        else
			        {
			        	foundRelation = "newer";
			        	return;
			        }
		        }
				else if (mostVersionInstalledFile < mostVersionUpdateFile)
		        {
			       	return;
		        }
		        else
		        {
					foundRelation = "newer";
					return;
		        }
			}
		}
	}

	/**
	 * Check if a string can be parsed to an int or not
	 *
	 * @param value
	 * @return whether it can be parsed to an int or not
	 */
	private boolean isParsableToInt(String value)
	{
		try
		{
			@SuppressWarnings("unused")
			int integerValue = Integer.parseInt(value);

			return true;
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
	}


	/**
	 * Registers the services and classes the installer build must carry; the macOS property list
	 * service and its class are added only when building on macOS, and setRelationImplMac needs
	 * them at run time.
	 */
	@Override
	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("registryService");
		support.putRequiredService("productService");
		support.putRequiredService("win32Service");

		try
		{
			GSServiceManager.putClasses(support);

			if (OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				}
				catch (GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}

				support.putClass("com.bellano.ishield.services.GSMacPropertyList");
			}
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex);
		}
	}


	/**
	 * Bean properties set before execute; after it runs, foundRelation tells whether an installed
	 * build was found newer.
	 */
	public void setSameProductInstallationDirectories(String[] sameProductInstallationDirectories) { this.sameProductInstallationDirectories = sameProductInstallationDirectories; }
	public String[] getSameProductInstallationDirectories() { return sameProductInstallationDirectories; }

	public void setProductCheckFile(String productCheckFile) { this.productCheckFile = productCheckFile; }
	public String getProductCheckFile() { return productCheckFile; }

	public void setMajorVersion(String majorVersion) { this.majorVersion = majorVersion; }
	public String getMajorVersion() { return majorVersion; }

	public void setMinorVersion(String minorVersion) { this.minorVersion = minorVersion; }
	public String getMinorVersion() { return minorVersion; }

	public void setBuildNumber(String buildNumber) { this.buildNumber = buildNumber; }
	public String getBuildNumber() { return buildNumber; }

	public void setFoundRelation(String foundRelation) { this.foundRelation = foundRelation; }
	public String getFoundRelation() { return foundRelation; }
}
