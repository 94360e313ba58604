/*
 * Locates an already-installed release of a product and stores its folder as the product bean's
 * install location. execute first asks the installer's software registry for UIDs that fit a
 * series of masks, narrowing the choice from exact country and subtype to any country. If none
 * fits, it parses searchPath and scans Windows registry subkeys or, on macOS, preference plist
 * file names, retrying with looser language and subtype filters. The first success writes the
 * location through SetInstallLocation and returns. Failing all of these, a warning input panel is
 * activated. The bean properties must be set before execute runs, since every search reads them.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

/**
 * Each field defaults to an empty string, so an unset code adds nothing to a mask and every later
 * segment moves left by that code's length.
 */
public class SearchPathWizardAction extends WizardAction {
    /**
     * These five codes are joined with literal 'F' runs into the UID masks built in execute.
     */
    private String          productCode 			= "";
    private String          productVersionMajorCode = "";
    private String          productVersionMinorCode = "";
	private String 			productCountryCode 		= "";
	private String 			productReleaseCode 		= "";

    /**
     * searchPath is expected to hold a product name, a space, then "Major.Minor". searchLanguage
     * and searchRelease filter the parsed registry or plist entries.
     */
    private String          searchPath 				= "";
    private String          searchLanguage 			= "";
    private String          searchRelease 			= "";

	/**
	 * Each subtype code fills the same mask position, tried in the order full, student-university,
	 * university, student.
	 */
	private String 			subTypeFullCode 		= "";
	private String 			subTypeStudUnivCode 	= "";
	private String 			subTypeUnivCode 		= "";
	private String 			subTypeStudCode 		= "";

	public void execute(WizardBeanEvent event) {
		// Masks are tried from most to least specific and the first match stops the search. Each
		// 'F' run lets those UID positions hold anything, while the codes and the trailing "F000"
		// must line up exactly.
		String ExactMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
		if (match(ExactMaskFull))
			return;

		String ExactMaskStudUniv = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStudUnivCode + "FFFF" + productReleaseCode + "F000";
		if (match(ExactMaskStudUniv))
			return;

		String ExactMaskUniv = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeUnivCode + "FFFF" + productReleaseCode + "F000";
		if (match(ExactMaskUniv))
			return;

		String ExactMaskStud = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStudCode + "FFFF" + productReleaseCode + "F000";
		if (match(ExactMaskStud))
			return;

		// These masks put two more 'F's where the exact masks hold the country code. With a
		// two-character country code the later positions still line up and any country is
		// accepted.
		String AnyCountryMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FFFF" + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
		if (match(AnyCountryMaskFull))
			return;

		String AnyCountryMaskStudUniv = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FFFF" + subTypeStudUnivCode + "FFFF" + productReleaseCode + "F000";
		if (match(AnyCountryMaskStudUniv))
			return;

		String AnyCountryMaskUniv = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FFFF" + subTypeUnivCode + "FFFF" + productReleaseCode + "F000";
		if (match(AnyCountryMaskUniv))
			return;

		String AnyCountryMaskStud = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FFFF" + subTypeStudCode + "FFFF" + productReleaseCode + "F000";
		if (match(AnyCountryMaskStud))
			return;

		// Trace for "Prod 12.3": searchProduct becomes "Prod" and the remainder "12.3" is split at
		// its first dot into major "12" and minor "3".
		int pos = searchPath.indexOf(' ');
		String searchProduct = searchPath.substring(0, pos);
		String searchVersionMajor = searchPath.substring(pos + 1);
		pos = searchVersionMajor.indexOf('.');
		String searchVersionMinor = searchVersionMajor.substring(pos + 1);
		searchVersionMajor = searchVersionMajor.substring(0, pos);

		// Outside macOS, installations are found as subkeys under the product's key in the Windows
		// registry.
		if (!OS.isMacOSX()) {
			String key = "SOFTWARE\\Bellano\\" + searchProduct;
			try {
				Win32RegistryService wrs = (Win32RegistryService) getService("win32RegistryService");
				// The subkey names are read once and shared by all six attempts below. A
				// ServiceException in any of them skips the rest and falls through to the warning
				// panel.
				String[] subKeyName = wrs.getSubkeyNames(3, key);
				int length = subKeyName.length;

				// Attempt order: the given language with no subtype, then UNIV, then STUD, then
				// the same three with any language. An empty searchSubType matches only entries
				// that have no subtype.
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, ""))
					return;
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "UNIV"))
					return;
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "STUD"))
					return;
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", ""))
					return;
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "UNIV"))
					return;
				if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "STUD"))
					return;
			} catch (ServiceException se) {}
		} else {
			// On macOS this one product name is replaced by the short form that the preference
			// file names use.
			if (searchProduct.compareTo("ArchiCAD") == 0)
				searchProduct = "AC";
			// The home folder comes from the wizard's string resolver. Its Library/Preferences
			// folder is the only place searched.
			String preferencesPath = resolveString("$D(home)");
			preferencesPath += "/Library/Preferences";
			File preferencesFolder = new File(preferencesPath);
			// A missing preferences folder returns without activating the warning panel.
			if (!preferencesFolder.exists())
				return;

			File[] preferencesFiles = preferencesFolder.listFiles();
			int length = preferencesFiles.length;

			// Same six-step order as the registry search, here matching preference file names.
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, ""))
				return;
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "UNIV"))
				return;
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "STUD"))
				return;
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", ""))
				return;
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "UNIV"))
				return;
			if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "STUD"))
				return;
		}

        // Reached only when no search succeeded. The bean with this id must exist and be a
        // GSUserInputPanel, or the cast fails.
        WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
        GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
        gsSUserInputPanel.setActive(true);
    }

    /**
     * Scans every software object UID in the installer registry. For the first UID matching the
     * mask that has an existing executable, picks the highest release and sets the install
     * location. Returns false when no UID qualifies or the registry service fails.
     */
    private boolean match(String Mask)
    {
        try
        {
			RegistryService regService = (RegistryService) getService("registryService");

			String UIDs[] = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			for (int j = 0; j < UIDs.length; j++) {
				if (MatchToMask(UIDs[j], Mask)) {
					UID = UIDs[j];
					SoftwareObject softObj[] = regService.getSoftwareObjects(UID);

					// An index of -1 means no object of this UID has an executable on disk yet.
					int indexhighest = -1;
					String highestinstalledReleaseNumber = "";
					int highestinstalledReleaseNumberPartNumber = 0;
					String highestinstalledReleaseNumberPartLetter = " ";
					for (int i = 0; i < softObj.length; i++) {
						// Appending the executable's file name lets the existence check below skip
						// registry entries whose files were removed.
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						if (!OS.isMacOSX()) {
							installedReleaseInstallLocation += "\\ArchiCAD.exe";
						} else {
							installedReleaseInstallLocation += "/ArchiCAD";
						}
						File installedArchiCAD = new File(installedReleaseInstallLocation);
						if (installedArchiCAD.exists()) {
							// The version's update string holds the release, for example "3005B",
							// which splits into number 3005 and letter "B".
							String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();

							int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);

							// An empty highest release means this is the first existing object, so
							// it wins outright.
							if (highestinstalledReleaseNumber.compareTo("") == 0) {
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							} else {
								// A higher release number wins, whatever the letters.
								if (installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber) {
									highestinstalledReleaseNumber = installedReleaseNumber;
									highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
									highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
									indexhighest = i;
								} else {
									// Equal numbers are decided by letter. A missing letter is "
									// ", which sorts below 'A', so "3005B" beats "3005". Full ties
									// keep the earlier object.
									if ((installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber)&&(installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0)) {
										highestinstalledReleaseNumber = installedReleaseNumber;
										highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
										highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
										indexhighest = i;
									}
								}
							}
						}
					}
					// If none of this UID's objects exist on disk, the loop goes on to the next
					// matching UID.
					if (indexhighest != -1) {
						SetInstallLocation(softObj[indexhighest].getInstallLocation());
						return true;
					}
				}
			}
			return false;
        }
        catch (ServiceException se)
        {
			return false;
        }
    }

	/**
	 * Subkey names are parsed as "Product Major.Minor.x Language Release [SubType]", where the
	 * token after the second dot is skipped. Trace: "Prod 12.3.9 ENG R3005 UNIV" gives Prod, 12,
	 * 3, ENG, R3005, UNIV. Names missing any separator are skipped.
	 */
	private boolean matchInRegistry(Win32RegistryService wrs, String key, String[] subKeyName, int length, String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType) {
		// Release numbers come from digit-only strings, so they are never negative and -1 marks
		// that nothing was found.
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		for (int i = 0; i < length; i++) {
			String registeredProduct = subKeyName[i];
			int pos = registeredProduct.indexOf(' ');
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
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1)
				continue;
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1)
				continue;
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			// Splits the release into its leading non-digit prefix and the rest. "R3005" gives "R"
			// and "3005", and the prefix must equal searchRelease.
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while (pos < registeredReleaseLength)
				if (registeredRelease.charAt(pos) < '0' || registeredRelease.charAt(pos) > '9')
					++pos;
				else
					break;
			String registeredReleaseLetter = registeredRelease.substring(0, pos);
			String registeredReleaseNumber = registeredRelease.substring(pos);
			// A release without digits cannot be ranked, so the entry is skipped.
			if (registeredReleaseNumber.length() == 0)
				continue;
			int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			if (registeredProduct.compareTo(searchProduct) == 0 && registeredVersionMajor.compareTo(searchVersionMajor) == 0 && registeredVersionMinor.compareTo(searchVersionMinor) == 0 && registeredReleaseLetter.compareTo(searchRelease) == 0) {
				// An empty searchLanguage accepts any language. The subtype must match exactly.
				if (searchLanguage.length() > 0 && registeredLanguage.compareTo(searchLanguage) != 0)
					continue;
				if (registeredSubType.compareTo(searchSubType) != 0)
					continue;
				// A failed read skips only this subkey, and the scan goes on.
				try {
					// The subkey's default value holds the path of an installed file. Its parent
					// folder, cut at the last backslash, becomes the candidate location:
					// "C:\Apps\Prod\prog.exe" gives "C:\Apps\Prod".
					String registeredInstallationLocation = wrs.getStringValue(3, key + "\\" + subKeyName[i], "", false);
					File registeredFile = new File(registeredInstallationLocation);
					if (registeredFile.exists()) {
						if (highestReleaseNumber == -1) {
							highestReleaseNumber = registeredReleaseNumberInt;
							pos = registeredInstallationLocation.lastIndexOf('\\');
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						} else {
							// Only a strictly higher release number replaces the candidate, so
							// ties keep the first subkey listed.
							if (registeredReleaseNumberInt > highestReleaseNumber) {
								highestReleaseNumber = registeredReleaseNumberInt;
								pos = registeredInstallationLocation.lastIndexOf('\\');
								highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
							}
						}
					}
				} catch (ServiceException e) {}
			}
		}

		// The highest release that exists on disk wins, and only it is written to the product
		// bean.
		if (highestReleaseNumber != -1) {
			SetInstallLocation(highestReleaseInstallLocation);
			return true;
		}

		return false;
	}

	/**
	 * Same parsing, filtering and ranking as matchInRegistry, applied to preference file names,
	 * with paths read from each plist and split at '/'.
	 */
	private boolean matchInPlist(File[] preferencesFiles, int length, String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType) {
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		for (int i = 0; i < length; i++) {
			String preferencesFileName = preferencesFiles[i].getName();
			// Only files named "com.bellano.<name>.plist" are used. The 15-character prefix and
			// the 6-character ".plist" suffix are stripped, and the rest is parsed in the same
			// format as the registry subkeys.
			if (!preferencesFileName.startsWith("com.bellano."))
				continue;
			preferencesFileName = preferencesFileName.substring(15);
			if (!preferencesFileName.endsWith(".plist"))
				continue;
			preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length() - 6);

			String registeredProduct = preferencesFileName;
			int pos = registeredProduct.indexOf(' ');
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
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1)
				continue;
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1)
				continue;
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}

			// Splits the release into its non-digit prefix, compared with searchRelease, and a
			// numeric part used for ranking.
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while (pos < registeredReleaseLength)
				if (registeredRelease.charAt(pos) < '0' || registeredRelease.charAt(pos) > '9')
					++pos;
				else
					break;
			String registeredReleaseLetter = registeredRelease.substring(0, pos);
			String registeredReleaseNumber = registeredRelease.substring(pos);
			int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			if (registeredProduct.compareTo(searchProduct) == 0 && registeredVersionMajor.compareTo(searchVersionMajor) == 0 && registeredVersionMinor.compareTo(searchVersionMinor) == 0 && registeredReleaseLetter.compareTo(searchRelease) == 0) {
				if (searchLanguage.length() > 0 && registeredLanguage.compareTo(searchLanguage) != 0)
					continue;
				if (registeredSubType.compareTo(searchSubType) != 0)
					continue;
				// An empty result means the plist was missing, could not be opened, or the
				// property service was unavailable.
				String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath());
				if (registeredInstallationLocation.length() != 0) {
					File registeredFile = new File(registeredInstallationLocation);
					if (registeredFile.exists()) {
						if (highestReleaseNumber == -1) {
							highestReleaseNumber = registeredReleaseNumberInt;
							// Cutting at the last '/' gives the folder that contains the last
							// started path.
							pos = registeredInstallationLocation.lastIndexOf('/');
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						} else {
							if (registeredReleaseNumberInt > highestReleaseNumber) {
								highestReleaseNumber = registeredReleaseNumberInt;
								pos = registeredInstallationLocation.lastIndexOf('/');
								highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
							}
						}
					}
				}
			}
		}

		if (highestReleaseNumber != -1) {
			SetInstallLocation(highestReleaseInstallLocation);
			return true;
		}

		return false;
	}

	/**
	 * Returns "" when the path is not an existing regular file or the service lookup or open
	 * fails. Those failures are logged, not thrown. Otherwise it returns the plist's value as
	 * read.
	 */
	private String getInstallationLocationFromPlistFile(String plistPath)
	{
		String installationLocation = "";
		File propertyListFile = new File(plistPath);
		if (propertyListFile.exists() == false || propertyListFile.isFile() == false)
			return installationLocation;

		GSMacPropertyListService mplService = null;
		try
		{
			// On macOS, build places this service into the installer, which this lookup depends
			// on.
			mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}

		if (mplService != null)
		{
			GSMacPropertyList propertyList = null;
			try
			{
				propertyList = mplService.openPropertyList(propertyListFile.getAbsolutePath());
			}
			catch (IOException ioex)
			{
				logEvent(this, "err", ioex);
			}

			if (propertyList != null)
			{
				// The key is given as a path from the plist's root.
				String propertyListPath = "/Last Started Path";
				installationLocation = propertyList.getProperty(propertyListPath);
			}
		}
		return installationLocation;
	}

	/**
	 * Drops one trailing uppercase letter before parsing: "3005B" and "3005" both give 3005. A
	 * lowercase suffix is not removed.
	 */
	private int getReleaseNumberPartNumber(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if (lastChar >= 'A' && lastChar <= 'Z')
			releaseNumber = releaseNumber.substring(0, releaseNumber.length() - 1);
		int releaseNumberInt = Integer.parseInt(releaseNumber);
		return releaseNumberInt;
	}

	/**
	 * Returns the trailing uppercase letter, or " " when there is none, so that releases without a
	 * letter rank below lettered ones with the same number.
	 */
	private String getReleaseNumberPartLetter(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if (lastChar >= 'A' && lastChar <= 'Z')
			return String.valueOf(lastChar);
		return " ";
	}

    // An 'F' in the mask matches any character of the UID
    private boolean MatchToMask(String UID, String Mask)
    {
   		// Only UID.length() positions are compared, so the mask must be at least that long and any
   		// extra mask characters are ignored. UID "AB7" with mask "AFF9" matches: 'A' equals, two
   		// wildcards follow, and '9' is never read.
   		for (int i = 0; i < UID.length(); i++)
			if (UID.charAt(i) != Mask.charAt(i))
				if (Mask.charAt(i) != 'F')
					return false;

   		return true;
   	}

	/**
	 * Writes installLocation on the root Product bean of "/product.xml". Service failures are
	 * ignored, so callers return true even if nothing was written.
	 */
	private void SetInstallLocation(String installLocation) {
		try {
			ProductService ps = (ProductService)
			getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();
			Product product = (Product) root;
			String productID = product.getBeanId();
			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
		} catch (ServiceException e) {}
	}

	/**
	 * Declares the services that execute requests by name. The plist service is added only when
	 * building on macOS, and its failures are logged, not thrown.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("registryService");
		support.putRequiredService("productService");
		support.putRequiredService("win32RegistryService");

		try {
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, this, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * These bean accessors only store and return the fields that execute reads. No value is
	 * checked or trimmed.
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductVersionMajorCode(String productVersionMajorCode) {
		this.productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMajorCode() {
		return productVersionMajorCode;
	}

	public void setProductVersionMinorCode(String productVersionMinorCode) {
		this.productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductVersionMinorCode() {
		return productVersionMinorCode;
	}

	public void setProductCountryCode(String productCountryCode) {
		this.productCountryCode = productCountryCode;
	}

	public String getProductCountryCode() {
		return productCountryCode;
	}

	public void setProductReleaseCode(String productReleaseCode) {
		this.productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseCode() {
		return productReleaseCode;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchLanguage(String searchLanguage) {
		this.searchLanguage = searchLanguage;
	}

	public String getSearchLanguage() {
		return searchLanguage;
	}

	public void setSearchRelease(String searchRelease) {
		this.searchRelease = searchRelease;
	}

	public String getSearchRelease() {
		return searchRelease;
	}

	public void setSubTypeFullCode(String subTypeFullCode) {
		this.subTypeFullCode = subTypeFullCode;
	}

	public String getSubTypeFullCode() {
		return subTypeFullCode;
	}

	public void setSubTypeStudUnivCode(String subTypeStudUnivCode) {
		this.subTypeStudUnivCode = subTypeStudUnivCode;
	}

	public String getSubTypeStudUnivCode() {
		return subTypeStudUnivCode;
	}

	public void setSubTypeUnivCode(String subTypeUnivCode) {
		this.subTypeUnivCode = subTypeUnivCode;
	}

	public String getSubTypeUnivCode() {
		return subTypeUnivCode;
	}

	public void setSubTypeStudCode(String subTypeStudCode) {
		this.subTypeStudCode = subTypeStudCode;
	}

	public String getSubTypeStudCode() {
		return subTypeStudCode;
	}
}
