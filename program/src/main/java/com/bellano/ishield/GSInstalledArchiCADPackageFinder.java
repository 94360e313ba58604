/*
 * Looks for installed copies of the product described by the code and name fields, so that a
 * hotfix can be matched against them. searchInstallerRegistry walks every software-object UID in
 * the installer registry and compares it with masks built from the code fields, or from
 * per-subtype arrays on the "hotfixlibrarywizardaction" bean. CheckMask then finds the executable
 * or app bundle on disk for each hit. searchPlatformRegistry instead parses plist file names on
 * macOS, or subkey names on Windows, into product, version, country, release and subtype. Every
 * surviving candidate goes through createInstalledProduct and is added only when
 * GSProductVersionComparator.isSameProduct accepts it against the version from
 * "gsinstalledproductcheckpanel".
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;

/**
 * Finds installed copies of the product named by the code fields below by searching two sources.
 * One is the installer's software-object registry, matched by UID masks. The other is the platform
 * store: preference plists on macOS, Bellano registry keys on Windows. Each hit is checked
 * against the hotfix version before it is added.
 */
public class GSInstalledArchiCADPackageFinder extends GSInstalledProductFinder
{
	/**
	 * The code fields are pasted into the installer-registry UID mask, which isMatchingUID
	 * compares position by position. The length of each string therefore decides which UID
	 * positions the next pieces line up with.
	 */
	private	String	m_productCode;
	private	String	m_productPlatformCode;
	private String m_productVersionMajorCode;
	private String m_productVersionMinorCode;
	private	String	m_productCountryCode;
	private	String	m_productReleaseCode;
	/**
	 * Compared with equals against the update part of each software object's key version in
	 * CheckMask, so it must be set before that search runs.
	 */
	private String m_productReleaseNumber;
	/**
	 * Used only in the single-product mask; when the hotfix library bean exists, its subtype codes
	 * take this field's place.
	 */
	private String m_productSubTypeCode;
    /**
     * "VBE" switches CheckMask to the VirtualBuildingExplorer2 bundle or exe and turns the
     * platform search off. Otherwise the name is the Windows key under SOFTWARE\Bellano and is
     * compared with the first word of each plist or subkey name; on macOS any case of "ArchiCAD"
     * is first shortened to "AC".
     */
    private String m_productName;
    /**
     * Read only by the Windows search. "WIN32", "WIN64" and "WIN3264" (any case) pick the registry
     * views and key suffix; any other value is handled like WIN64's view but without the suffix.
     */
    private	String	m_productPlatform;
    /**
     * "GEN" accepts any registered country; any other value must equal the country word of the
     * registered name exactly.
     */
    private String	m_productCountry;
    /**
     * Compared through equalRelease, so a "v" prefix on either side can stand for "R".
     */
    private	String	m_productRelease;
    /**
     * The subtype a registered entry must carry when no hotfix library bean is present; entries
     * whose name has no subtype word count as "FULL".
     */
    private String	m_productType;

	/**
	 * Leaves every product field null. The setters must fill them before a search, since the
	 * search methods call equals, startsWith and compareTo on them.
	 */
	public GSInstalledArchiCADPackageFinder ()
	{
        super ();
	}

	/**
	 * Stores each code and name exactly as given, with no trimming or zero stripping; the platform
	 * search strips leading zeros later on its own copies.
	 */
	public GSInstalledArchiCADPackageFinder (WizardServices services, String productCode, String productPlatformCode,
											 String productVersionMajorCode, String productVersionMinorCode, String productCountryCode,
											 String productReleaseCode, String productReleaseNumber, String productSubTypeCode, String productName,
											 String productCountry, String productRelease, String productType, String productPlatform)
	{
		m_productCode = productCode;
		m_productPlatformCode = productPlatformCode;
		m_productVersionMajorCode = productVersionMajorCode;
		m_productVersionMinorCode = productVersionMinorCode;
		m_productCountryCode = productCountryCode;
		m_productReleaseCode = productReleaseCode;
		m_productReleaseNumber = productReleaseNumber;
		m_productSubTypeCode = productSubTypeCode;

		m_productName = productName;
		m_productCountry = productCountry;
		m_productRelease = productRelease;
		m_productType = productType;
		m_productPlatform = productPlatform;
	}

	public String getProductCode()
	{
		return m_productCode;
	}

	public void setProductCode(String productCode)
	{
		m_productCode = productCode;
	}

	public String getProductPlatformCode()
	{
		return m_productPlatformCode;
	}

	public void setProductPlatformCode(String productPlatformCode)
	{
		m_productPlatformCode = productPlatformCode;
	}

	public String getProductVersionMajorCode()
	{
		return m_productVersionMajorCode;
	}

	public void setProductVersionMajorCode(String productVersionMajorCode)
	{
		m_productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMinorCode()
	{
		return m_productVersionMinorCode;
	}

	public void setProductVersionMinorCode(String productVersionMinorCode)
	{
		m_productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductCountryCode()
	{
		return m_productCountryCode;
	}

	public void setProductCountryCode(String productCountryCode)
	{
		m_productCountryCode = productCountryCode;
	}

	public String getProductReleaseCode()
	{
		return m_productReleaseCode;
	}

	public void setProductReleaseCode(String productReleaseCode)
	{
		m_productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseNumber()
	{
		return m_productReleaseNumber;
	}

	public void setProductReleaseNumber(String productReleaseNumber)
	{
		m_productReleaseNumber = productReleaseNumber;
	}

	public String getProductSubTypeCode()
	{
		return m_productSubTypeCode;
	}

	public void setProductSubTypeCode(String productSubTypeCode)
	{
		m_productSubTypeCode = productSubTypeCode;
	}

	public String getProductName()
	{
		return m_productName;
	}

	public void setProductName(String productName)
	{
		m_productName = productName;
	}

    public String getProductPlatform() {
        return m_productPlatform;
    }

    public void setProductPlatform(String productPlatform) {
        this.m_productPlatform = productPlatform;
    }

	public String getProductCountry()
	{
		return m_productCountry;
	}

	public void setProductCountry(String productCountry)
	{
		m_productCountry = productCountry;
	}

	public String getProductRelease()
	{
		return m_productRelease;
	}

	public void setProductRelease(String productRelease)
	{
		m_productRelease = productRelease;
	}

	public String getProductType()
	{
		return m_productType;
	}

	public void setProductType(String productType)
	{
		m_productType = productType;
	}

	/**
	 * Builds a mask for every UID in the installer registry and hands each mask with the UID to
	 * CheckMask, which does the matching and all further checks. In library mode, one UID is tried
	 * against one mask per subtype code.
	 */
	@Override
	protected void searchInstallerRegistry()
	{
		String	mask;
		boolean	havingMoreSubTypes = false;
		int subTypesNum = 0;
		String[] acSubTypesCodes = new String[0];
		String[] acSubTypes = new String[0];
		String[] acProductsCodes = new String[0];
		int i;

		// When the hotfix library action exists, its arrays replace the single product and subtype
		// codes. Index codeIndex reads acProductsCodes and acSubTypesCodes together, so they are
		// treated as parallel, with the loop bound taken from acSubTypesCodes.
		WizardBean wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null)
		{
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBean;
			acSubTypesCodes = hotfixLibraryWizardAction.getAcSubTypesCodes();
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
			subTypesNum = acSubTypesCodes.length;
			acProductsCodes = hotfixLibraryWizardAction.getAcProductsCodes();
			// Library mode is chosen even when the arrays are empty; with subTypesNum at 0 the
			// inner loop never runs and no UID is checked at all.
			havingMoreSubTypes = true;
		}

		try
		{
			// A missing registry service, or a ServiceException from it, ends this search silently
			// with nothing added.
			RegistryService registryService = (RegistryService)m_services.getService("registryService");
			if (registryService != null)
			{
				String[] uids = registryService.getAllSoftwareObjectUIDs();
				for (i = 0; i < uids.length; i++)
				{
					if (havingMoreSubTypes == false)
					{
						// The "F" runs are wildcards in isMatchingUID, so only the positions
						// filled by the fields have to match. The trailing "F000" ends with three
						// literal zeros that must appear in the UID.
						mask = m_productCode +
						                       "FFF" + m_productPlatformCode +
						                       "FFF" + m_productVersionMajorCode +
						                       "FF" + m_productVersionMinorCode +
						                       "FF" + m_productCountryCode + m_productSubTypeCode + "FFFF" + m_productReleaseCode +
						                       "F000";
						// acSubTypes is empty here when no library bean was found, which makes
						// CheckMask use the comparison without subtypes.
						CheckMask(mask, uids[i], registryService, acSubTypes);
					}
					else
					{
						for (int codeIndex = 0; codeIndex < subTypesNum; codeIndex++)
						{
							// Seven F's replace "FFF", the platform code and "FFF". With a
							// one-character platform code both masks have the same length, and the
							// platform position becomes a wildcard too. A UID that matches several
							// of these masks goes through CheckMask once per match.
							mask = acProductsCodes[codeIndex] +
							                                   "FFFFFFF" + m_productVersionMajorCode +
							                                   "FF" + m_productVersionMinorCode +
							                                   "FF" + m_productCountryCode + acSubTypesCodes[codeIndex] + "FFFF" + m_productReleaseCode +
							                                   "F000";
							CheckMask(mask, uids[i], registryService, acSubTypes);
						}
					}
				}
			}
		}
		catch (ServiceException sex)
		{
		}
	}
	
	/**
	 * Once the UID matches the mask, each software object under it is resolved to a file on disk.
	 * It must exist, and its update number must equal m_productReleaseNumber. The object's folder
	 * is then turned into a GSInstalledProduct and added if the comparator agrees with the hotfix
	 * version.
	 */
	private void CheckMask (String mask, String uid, RegistryService registryService, String[] acSubTypes)
	{
		SoftwareObject[] sos;
		int j;
		File	installLocation;
		String	installedArchiCADBinaryPath;
		boolean	exists;
		GSInstalledProduct	ip;

		if (isMatchingUID (mask, uid))
		{
			try
			{
				// One UID can hold several software objects; each is checked and may be added on
				// its own.
				sos = registryService.getSoftwareObjects(uid);
				for (j = 0; j < sos.length; j++)
				{
					installLocation = new File (sos[j].getInstallLocation ());
					// An empty binary path means only the existence of installLocation is tested
					// below; the macOS ArchiCAD branch fills it so that the binary inside the
					// bundle must exist as well.
					installedArchiCADBinaryPath = "";

					if (m_productName.equals ("VBE") == false)
					{
						if (OS.isMacOSX ())
						{
							// Get the ArchiCAD version
							WizardBean wizardBean = getWizardTree ().findWizardBean ("gsinstalledproductcheckpanel");
							GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
							// The bundle name comes from the hotfix's short version string, giving
							// "ArchiCAD <short version>.app" inside the install location.
							String version = gsInstalledProductCheckPanel.getHotfixProductVersion ().getShortVersionString ();

							installLocation = new File (installLocation, "ArchiCAD " + version + ".app");
							installedArchiCADBinaryPath = installLocation.getAbsolutePath () + "/Contents/MacOS/ArchiCAD";

							// The fallback runs only when the versioned bundle is missing but the
							// install folder itself exists, so listFiles returns an array here.
							if (installLocation.exists () == false && new File (sos[j].getInstallLocation ()).exists () == true)
							{
								File[] files = new File (sos[j].getInstallLocation ()).listFiles ();
								for (int i = 0; i < files.length; i++)
								{
									String name = files[i].getName ();
									if (name.startsWith ("ArchiCAD SE ") && name.endsWith (".app"))
									{
										// 12 is the length of "ArchiCAD SE " and 4 of ".app", so
										// "ArchiCAD SE 2011.app" leaves "2011".
										String yearString = name.substring (12, name.length () - 4);
										// Only a four-character remainder is parsed; a non-numeric
										// one becomes 0 and fails the 2010 test, so the bundle is
										// skipped.
										if (yearString.length () == 4)
										{
											int year = 0;
											try
											{
												year = Integer.parseInt (yearString);
											}
											catch (NumberFormatException e)
											{
												year = 0;
											}
											// ArchiCAD SE 2010 and higher
											if (year >= 2010)
											{
												installLocation = files[i];
												installedArchiCADBinaryPath = installLocation.getAbsolutePath () + "/Contents/MacOS/ArchiCAD";
												// The first qualifying bundle in listFiles order
												// wins, and that order is not specified by File.
												break;
											}
										}
									}
								}
							}
						}
						else
							installLocation = new File (installLocation, "ArchiCAD.exe");
					}
					else
					{
						// For VBE the binary path stays empty, so only the presence of the bundle
						// or exe is checked.
						if (OS.isMacOSX ())
							installLocation = new File (installLocation, "VirtualBuildingExplorer2.app");
						else
							installLocation = new File (installLocation, "VirtualBuildingExplorer2.exe");
					}

					exists = false;
					if (installLocation.exists ())
					{
						if (installedArchiCADBinaryPath.equals (""))
							exists = true;
						else
						{
							if (new File (installedArchiCADBinaryPath).exists ())
								exists = true;
						}
					}

					// Both the file check and the update match are required; the update string
					// comes from the software object's key version and is compared with equals.
					if (exists && m_productReleaseNumber.equals (sos[j].getKey ().getVersion ().getUpdate ()))
					{
						// installLocation points at the executable or bundle, so its parent folder
						// is what createInstalledProduct receives. For an "ArchiCAD SE" bundle
						// found by the fallback, that parent is the original install folder.
						ip = createInstalledProduct (installLocation.getParentFile ());
						if (ip != null)
						{
							// The check panel bean is cast without a null test, so this path needs
							// it in the wizard tree.
							WizardBean wizardBean = getWizardTree ().findWizardBean ("gsinstalledproductcheckpanel");
							GSInstalledProductCheckPanel	gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
							GSProductVersionComparator comparator = new GSProductVersionComparator ();
							// Get the country filter
							String countryFilter = "";
							// Without the country filter bean, the filter stays empty and is still
							// passed to the comparator.
							WizardBean tempWizardBean = getWizardTree ().findWizardBean ("countryfilterwizardaction");
							if (tempWizardBean != null)
							{
								CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction) tempWizardBean;
								countryFilter = countryFilterWizardAction.getCountryFilter ();
							}
							// An empty subtype list selects the comparison without subtypes;
							// otherwise the product must also fit one of the library's subtypes.
							if (acSubTypes.length == 0)
							{
								if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), countryFilter) == true)
									addInstalledProduct (ip);
							}
							else
							{
								if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), acSubTypes, countryFilter) == true)
									addInstalledProduct (ip);
							}
						}
					}
				}
			}
			catch (ServiceException sex)
			{
			}
		}
	}

	/**
	 * VBE gets no platform search, so it is found only through the installer registry. The other
	 * products use the plist search on macOS and the registry search everywhere else.
	 */
	@Override
	protected void searchPlatformRegistry ()
	{
        if (m_productName.equals ("VBE") == false)
        {
        	if (OS.isMacOSX ())
        		searchPlatformRegistryImplMac ();
        	else
        		searchPlatformRegistryImpl ();
		}
	}

	/**
	 * Parses each "com.bellano.*.plist" name in the user's Preferences folder, keeps those whose
	 * fields match, and reads the install path from the plist. It then requires the versioned or
	 * "SE" app bundle with its binary next to that path before building and comparing the product.
	 */
	private void searchPlatformRegistryImplMac ()
	{
		boolean	havingMoreSubTypes = false;
		int registeredSubTypeIndex;

		int subTypesNum = 0;
		String[] acSubTypes = new String[0];

		// With the library bean, a registered subtype passes if it equals any entry of acSubTypes;
		// otherwise it must equal m_productType.
		WizardBean wizardBeanHotfixLibrary = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBeanHotfixLibrary != null)
		{
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBeanHotfixLibrary;
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();

			subTypesNum = acSubTypes.length;
			havingMoreSubTypes = true;
		}

		// Only one leading zero is removed, so "08" becomes "8", "13" stays "13" and "00" becomes
		// "0", to match the unpadded numbers in registered names.
		String searchVersionMajor = m_productVersionMajorCode;
		if (searchVersionMajor.startsWith ("0"))
			searchVersionMajor = searchVersionMajor.substring (1);

		String searchVersionMinor = m_productVersionMinorCode;
		if (searchVersionMinor.startsWith ("0"))
			searchVersionMinor = searchVersionMinor.substring (1);

		// Only this local copy is shortened to "AC"; later checks on m_productName still see the
		// full name.
		String productName = m_productName;
		if (productName.compareToIgnoreCase ("ArchiCAD") == 0)
			productName = "AC";

		// Only the current user's Preferences folder is searched, and a missing folder means no
		// results.
		String preferencesPath = System.getProperty ("user.home");
		preferencesPath += "/Library/Preferences";
		File preferencesFolder = new File (preferencesPath);
		if (preferencesFolder.exists () == false)
			return;
		File[] preferencesFiles = preferencesFolder.listFiles ();
		for (int i = 0; i < preferencesFiles.length; i++)
		{
			String preferencesFileName = preferencesFiles[i].getName ();
			if (preferencesFileName.startsWith ("com.bellano.") == false)
				continue;
			// 12 is the length of "com.bellano." and 6 is the length of ".plist".
			// "com.bellano.AC 13.0.3000 INT R1.plist" leaves "AC 13.0.3000 INT R1".
			preferencesFileName = preferencesFileName.substring (12);
			if (preferencesFileName.endsWith (".plist") == false)
				continue;
			preferencesFileName = preferencesFileName.substring (0, preferencesFileName.length () - 6);

			// Expected name: "<product> <major>.<minor>.<...> <country> <release>[ <subtype>]"
			String registeredProduct = preferencesFileName;
			// Tracing "AC 13.0.3000 INT R1": the first space gives product "AC" and rest
			// "13.0.3000 INT R1".
			int pos = registeredProduct.indexOf (' ');

			if (pos == -1)
				continue;

			String registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			// The next dot gives major "13", and the one after gives minor "0" with rest "3000 INT
			// R1". A name missing any separator falls through all the nested ifs and is ignored.
			pos = registeredVersionMajor.indexOf('.');
			if (pos != -1)
			{
				String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
				registeredVersionMajor = registeredVersionMajor.substring(0, pos);
				pos = registeredVersionMinor.indexOf('.');

				if (pos != -1)
				{
					String registeredCountry = registeredVersionMinor.substring(pos + 1);
					registeredVersionMinor = registeredVersionMinor.substring(0, pos);

					// The third version part up to the next space is skipped without being
					// checked; "INT R1" leaves country "INT" and release "R1".
					pos = registeredCountry.indexOf(' ');
					if (pos != -1)
					{
						registeredCountry = registeredCountry.substring(pos + 1);
						pos = registeredCountry.indexOf(' ');

						if (pos != -1)
						{
							String registeredRelease = registeredCountry.substring(pos + 1);
							registeredCountry = registeredCountry.substring(0, pos);

							String registeredSubType = "";
							// A space after the release marks a subtype word; anything after that
							// space, spaces included, becomes the subtype.
							pos = registeredRelease.indexOf(' ');
							if (pos != -1) {
								registeredSubType = registeredRelease.substring(pos + 1);
								registeredRelease =
								                   registeredRelease.substring(0, pos);
							}
							else
								registeredSubType = "FULL"; //no space and no type found, so default "normal" product:

							// Every "-64" is removed from the product word, so "AC-64" entries
							// match "AC" just like "AC".
							registeredProduct = registeredProduct.replaceAll ("-64", "");

							// Product, major and minor must match exactly and the country must
							// match unless the field is "GEN". The release is compared through
							// equalRelease.
							if (registeredProduct.compareTo (productName) == 0
								&& registeredVersionMajor.compareTo (searchVersionMajor) == 0
								&& registeredVersionMinor.compareTo (searchVersionMinor) == 0
								&& (m_productCountry.compareTo ("GEN") == 0
								|| registeredCountry.compareTo (m_productCountry) == 0)
								&& equalRelease(registeredRelease, m_productRelease))
							{
								boolean	goodSubType = false;
								if (havingMoreSubTypes)
								{
									for (registeredSubTypeIndex = 0; registeredSubTypeIndex < subTypesNum; registeredSubTypeIndex++)
									{
										if (registeredSubType.compareTo (acSubTypes[registeredSubTypeIndex]) == 0)
										{
											goodSubType = true;
											break;
										}
									}
								}
								else
									if (registeredSubType.compareTo (m_productType) == 0)
										goodSubType = true;

								if (goodSubType)
								{
									// The plist's "/Last Started Path" is read. A null or empty
									// path, or one that does not exist, drops the entry.
									String installLocationPath = getInstallationLocationFromPlistFile (preferencesFiles[i].getAbsolutePath ());
									if (installLocationPath == null)
										installLocationPath = "";
									if (installLocationPath.equals ("") == false && new File (installLocationPath).exists ())
									{
										// The parent folder of this path is where the app bundle
										// is looked for and what createInstalledProduct receives.
										File installLocation = new File (installLocationPath);
										boolean	exists = false;
										// Just check that the Install Location contains the binary or application folder with the binary
										if (m_productName.equals ("VBE") == false)
										{												
											// First tries the bundle named after the major
											// version, with the minor version appended when it is
											// not zero. Failing that, an "ArchiCAD SE <year>"
											// bundle from 2010 or later in the same folder is
											// used.
											File appFile = new File (installLocation.getParentFile (), "ArchiCAD " + searchVersionMajor + (searchVersionMinor.equals ("0") ? "" : "." + searchVersionMinor) + ".app");
											// With major "13" and minor "0" the bundle is
											// "ArchiCAD 13.app"; with minor "1" it becomes
											// "ArchiCAD 13.1.app". The binary path is built the
											// same way.
											File appBinaryFile = new File (installLocation.getParentFile ().getAbsolutePath () + "/ArchiCAD " + searchVersionMajor + (searchVersionMinor.equals ("0") ? "" : "." + searchVersionMinor) + ".app/Contents/MacOS/ArchiCAD");
											// The "SE" fallback uses the same four-digit year rule
											// as CheckMask and also takes the first bundle listed.
											if (appFile.exists () == false && installLocation.getParentFile ().exists () == true)
											{
												File[] files = installLocation.getParentFile ().listFiles ();
												for (int j = 0; j < files.length; j++)
												{
													String name = files[j].getName ();
													if (name.startsWith ("ArchiCAD SE ") && name.endsWith (".app"))
													{
														String yearString = name.substring (12, name.length () - 4);
														if (yearString.length () == 4)
														{
															int year = 0;
															try
															{
																year = Integer.parseInt (yearString);
															}
															catch (NumberFormatException e)
															{
																year = 0;
															}
															// ArchiCAD SE 2010 and higher
															if (year >= 2010)
															{
																appFile = files[j];
																appBinaryFile = new File (appFile.getAbsolutePath () + "/Contents/MacOS/ArchiCAD");
																break;
															}
														}
													}
												}
											}

											// Both the bundle and the binary inside it must exist.
											if (appFile.exists () && appBinaryFile.exists ())
												exists = true;
										}
										else
											exists = true;

										if (exists)
										{
											GSInstalledProduct	ip = createInstalledProduct (installLocation.getParentFile ());
											if (ip != null)
											{
												WizardBean wizardBean = getWizardTree ().findWizardBean ("gsinstalledproductcheckpanel");
												GSInstalledProductCheckPanel	gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
												GSProductVersionComparator comparator = new GSProductVersionComparator ();
												// Get the country filter
												String countryFilter = "";
												WizardBean tempWizardBean = getWizardTree ().findWizardBean ("countryfilterwizardaction");
												if (tempWizardBean != null)
												{
													CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction) tempWizardBean;
													countryFilter = countryFilterWizardAction.getCountryFilter ();
												}
												// The subtype list passed to the comparator is the
												// library's list, not the single subtype read from
												// the plist name.
												if (havingMoreSubTypes == false)
												{
													if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), countryFilter) == true)
														addInstalledProduct (ip);
												}
												else
												{
													if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), acSubTypes, countryFilter) == true)
														addInstalledProduct (ip);
												}
											}
										}
									}
								} // if (goodSubType)
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Windows counterpart of the plist search. Subkeys of SOFTWARE\Bellano\<product> are parsed
	 * by the same name rules.
	 */
	private void searchPlatformRegistryImpl ()
	{
		// Same filters as the macOS search, but names come from registry subkeys and the install
		// path from each subkey's value.
		boolean	havingMoreSubTypes = false;
		int registeredSubTypeIndex;

		int subTypesNum = 0;
		String[] acSubTypes = new String[0];

		WizardBean wizardBeanHotfixLibrary = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBeanHotfixLibrary != null)
		{
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBeanHotfixLibrary;
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();

			subTypesNum = acSubTypes.length;
			havingMoreSubTypes = true;
		}

		String searchVersionMajor = m_productVersionMajorCode;
		if (searchVersionMajor.startsWith ("0"))
			searchVersionMajor = searchVersionMajor.substring (1);

		String searchVersionMinor = m_productVersionMinorCode;
		if (searchVersionMinor.startsWith ("0"))
			searchVersionMinor = searchVersionMinor.substring (1);

		// Unlike the macOS search, the full product name is used both in the key and in the
		// comparison below, without shortening to "AC".
		String key = "SOFTWARE\\Bellano\\" + m_productName;
		try
		{
			// If the service cannot be obtained, the GSServiceException ends the whole search with
			// nothing added.
			GSWinRegistryUtilsService	gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager ().getService (GSWinRegistryUtilsService.NAME, m_services);
			if (gswrs != null)
			{
				int wow64Mode, loopCount;
				// WIN32 uses registry view 1. Any other single platform uses 2, and WIN64 also gets the
				// "-64" key suffix.
				if (!m_productPlatform.equalsIgnoreCase ("WIN3264"))
				{
					wow64Mode = (m_productPlatform.equalsIgnoreCase ("WIN32") ? 1 : 2);
					if (m_productPlatform.equalsIgnoreCase ("WIN64"))
						key += "-64";
					// Every value other than "WIN3264" reads a single view once.
					loopCount = 1;
				}
				else
				{
					// Two passes are made only for "WIN3264".
					wow64Mode = 1;
					loopCount = 2;
				}
				// With WIN3264 both the 32 bit and the 64 bit registry views are searched
				for (int j = 0; j < loopCount; j++)
				{
					// With WIN3264 the first pass reads view 1 without a suffix. The second
					// pass reads view 2 with "-64" appended. The key stays suffixed after
					// that, so the value lookup below uses the same key as the subkey listing.
					if (loopCount == 2)
					{
						if (j == 0)
							wow64Mode = 1;
						else
						{
							wow64Mode = 2;
							key += "-64";
						}
					}
					// A null or empty subkey list skips this pass, and the second view is still
					// tried.
					String[] subkeys =  gswrs.getSubKeyNames (0, wow64Mode, key);
					if (subkeys != null && subkeys.length > 0)
					{
						for (int i = 0; i < subkeys.length; i++)
						{
							// Expected name: "<product> <major>.<minor>.<...> <country> <release>[ <subtype>]"
							String registeredProduct = subkeys[i];
							// Tracing "AC 13.0.3000 INT R1" gives product "AC", major "13", minor
							// "0", country "INT" and release "R1". Each missing separator ends
							// processing of that subkey with continue.
							int pos = registeredProduct.indexOf (' ');
							if (pos == -1)
								continue;

							String registeredVersionMajor = registeredProduct.substring(pos + 1);
							registeredProduct = registeredProduct.substring(0, pos);
							pos = registeredVersionMajor.indexOf('.');
							if (pos == -1)
								continue;

							String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
							registeredVersionMajor = registeredVersionMajor.substring(0, pos);
							pos = registeredVersionMinor.indexOf('.');

							if (pos == -1)
								continue;

							String registeredCountry = registeredVersionMinor.substring(pos + 1);
							registeredVersionMinor = registeredVersionMinor.substring(0, pos);

							pos = registeredCountry.indexOf(' ');
							if (pos == -1)
								continue;

							registeredCountry = registeredCountry.substring(pos + 1);
							pos = registeredCountry.indexOf(' ');

							if (pos == -1)
								continue;

							String registeredRelease = registeredCountry.substring(pos + 1);
							registeredCountry = registeredCountry.substring(0, pos);

							String registeredSubType = "";
							pos = registeredRelease.indexOf(' ');
							if (pos != -1) {
								registeredSubType = registeredRelease.substring(pos + 1);
								registeredRelease =
								                   registeredRelease.substring(0, pos);
							}
							else
								registeredSubType = "FULL"; //no space and no type found, so default "normal" product:

							pos = 0;
							int registeredReleaseLength = registeredRelease.length();
							while (pos < registeredReleaseLength && !Character.isDigit(registeredRelease.charAt(pos)))
								pos++;

							// Every "-64" is removed from the product word, so 32-bit and 64-bit
							// entries compare equally.
							registeredProduct = registeredProduct.replaceAll ("-64", "");

							// The country check is skipped for "GEN". The release may differ by a
							// "v" versus "R" prefix through equalRelease.
							if (registeredProduct.compareTo (m_productName) == 0
								&& registeredVersionMajor.compareTo (searchVersionMajor) == 0
								&& registeredVersionMinor.compareTo (searchVersionMinor) == 0
								&& (m_productCountry.compareTo ("GEN") == 0
								|| registeredCountry.compareTo (m_productCountry) == 0)
								&& equalRelease(registeredRelease, m_productRelease))
							{
								boolean	goodSubType = false;
								if (havingMoreSubTypes)
								{
									for (registeredSubTypeIndex = 0; registeredSubTypeIndex < subTypesNum; registeredSubTypeIndex++)
									{
										if (registeredSubType.compareTo (acSubTypes[registeredSubTypeIndex]) == 0)
										{
											goodSubType = true;
											break;
										}
									}
								}
								else
									if (registeredSubType.compareTo (m_productType) == 0)
										goodSubType = true;

								if (goodSubType)
								{
				                    // The path is the value read from the same subkey in the same
				                    // registry view, joined with a backslash.
				                    File installLocation = new File (gswrs.getRegistryValue (0, wow64Mode, key + "\\" + subkeys[i], "", false));
				                    // Only an existing regular file is accepted; its parent folder
				                    // becomes the product location.
				                    if (installLocation.exists () && installLocation.isFile ())
				                    {
										GSInstalledProduct	ip = createInstalledProduct (installLocation.getParentFile ());
										if (ip != null)
										{
											WizardBean wizardBean = getWizardTree ().findWizardBean ("gsinstalledproductcheckpanel");
											GSInstalledProductCheckPanel	gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
											GSProductVersionComparator comparator = new GSProductVersionComparator ();
											// Get the country filter
											String countryFilter = "";
											WizardBean tempWizardBean = getWizardTree ().findWizardBean ("countryfilterwizardaction");
											if (tempWizardBean != null)
											{
												CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction) tempWizardBean;
												countryFilter = countryFilterWizardAction.getCountryFilter ();
											}
											if (havingMoreSubTypes == false)
											{
												if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), countryFilter) == true)
													addInstalledProduct (ip);
											}
											else
											{
												if (comparator.isSameProduct (ip.getProductVersion (), gsInstalledProductCheckPanel.getHotfixProductVersion (), acSubTypes, countryFilter) == true)
													addInstalledProduct (ip);
											}
										}
									}
								} // if (goodSubType)
							}
						}
					}
				}
			}
		}
		catch (GSServiceException gssex)
		{
		}
	}

	/**
	 * Two releases are equal when they match ignoring case, or after a lowercase "v" at the start
	 * of one is turned into "R". For example, "v1" matches "r1" and "R1". A leading uppercase "V"
	 * is not converted.
	 */
	private boolean equalRelease(String release1, String release2)
	{
		if (release1.equalsIgnoreCase(release2))
			return true;

		if (release1.substring(0, 1).equals("v"))
		{
			String release1Temp = "R" + release1.substring(1);
			return release1Temp.equalsIgnoreCase(release2);
		}

		if (release2.substring(0, 1).equals("v"))
		{
			String release2Temp = "R" + release2.substring(1);
			return release2Temp.equalsIgnoreCase(release1);
		}

		return false;
	}

	/**
	 * A failure to get the plist service or to open the file is logged, and "" is returned. A
	 * missing property returns whatever getProperty yields, which the caller turns from null into
	 * "".
	 */
	private final String getInstallationLocationFromPlistFile(String propertyListFile)
	{
		GSMacPropertyListService mplService = null;
		try
		{
		    mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, m_services);
		}
		catch (GSServiceException gssex)
		{
		    m_services.logEvent(this, "err", gssex);
		}
		if (mplService != null)
		{
			GSMacPropertyList propertyList = null;
		    try
		    {
		        propertyList = mplService.openPropertyList(propertyListFile);
		    }
		    catch (IOException ioex)
		    {
		        m_services.logEvent(this, "err", ioex);
		    }
		    if (propertyList != null)
		    	return propertyList.getProperty ("/Last Started Path");
		}
		return "";
	}

	/**
	 * Compares position by position over the UID's length. A longer UID does not match, and any
	 * extra mask characters are ignored. Only uppercase 'F' is a wildcard.
	 * Mask "12FF" matches "1234" and "12AB" but not "1334".
	 */
	private static final boolean isMatchingUID(String mask, String uid)
	{
		// An empty UID passes this test and the loop below, so it matches every mask.
		if (uid.length() > mask.length())
			return false;
		for (int i = 0; i < uid.length(); i++)
		{
			if (uid.charAt(i) != mask.charAt(i))
			{
				// A mismatch is allowed only where the mask holds 'F'; equal characters pass
				// whatever they are.
				if (mask.charAt(i) != 'F')
				{
					return false;
				}
			}
		}

		return true;
	}
}
