/*
 * Locates an installed copy of a product for an installer wizard and stores its folder in
 * foundInstallLocation, or switches on a warning panel when no suitable copy turns up. execute
 * splits searchPath into product, major and minor version, then walks a fixed order of candidates:
 * masks matched against the installer's own software registry, then Windows registry subkeys or,
 * on macOS, plist files in the user's Library/Preferences folder. Full sub type is tried before
 * start sub type and the exact country before any country, and the first hit ends the search. When
 * a minimum build number is set, each hit is also checked against the build number read from
 * ProductVersion.xml in its folder, and a copy that is found but older fills the warning panel
 * with a message. build registers the services that execute and its helpers fetch at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A wizard action whose inputs are all bean properties set through the accessors at the end;
 * execute reads them and writes only foundInstallLocation. The warning panel it may activate is
 * looked up by bean id in the wizard tree, so that bean must exist, or setActive is called on null
 * and throws NullPointerException.
 */
public class SearchPathSecondaryLocationWizardAction extends WizardAction {
	/**
	 * Platform codes written into a mask in place of productPlatformCode on a 64-bit Windows
	 * system; there productPlatformCode "F", or one of these codes as a decimal string such as
	 * "2", decides whether the 64-bit try, the 32-bit try or both run for each step.
	 */
	public static final int PLATFORM_WIN32 = 1;
	public static final int PLATFORM_WIN64 = 2;
	public static final int PLATFORM_MAC32 = 3;
	public static final int PLATFORM_MAC64 = 4;
	/**
	 * Each code is appended verbatim into a mask string; an unset code stays empty and adds no
	 * characters, so every part after it moves left by the missing length and is compared against
	 * different UID positions.
	 */
	private String productCode = "";
	private String productPlatformCode = "";
	private String productVersionMajorCode = "";
	private String productVersionMinorCode = "";
	private String productCountryCode = "";
	private String productReleaseCode = "";
	/**
	 * Must hold a product name, one space and a dotted version, such as "Prod 24.3"; execute
	 * splits it at the first space and the first dot after it, and throws
	 * StringIndexOutOfBoundsException when either is missing.
	 */
	private String searchPath = "";
	/**
	 * Empty means any language in the registry and plist name comparisons; the any-country steps
	 * pass an empty language whatever this holds.
	 */
	private String searchLanguage = "";
	/**
	 * Compared with the letter prefix of each registered release; the registry search also accepts
	 * a registered "v" when this is "R", while the plist search accepts a registered "R" when this
	 * is "v".
	 */
	private String searchRelease = "";
	/**
	 * Sub type code placed right after the country code in the full-sub-type masks;
	 * subTypeStartCode takes the same place in the start masks.
	 */
	private String subTypeFullCode = "";
	private String subTypeStudUnivCode = "";
	private String subTypeUnivCode = "";
	private String subTypeStudCode = "";
	// Start
	private String subTypeStartCode = "";
	/**
	 * A non-empty value in either of these switches execute into the build-number branch;
	 * minBuildNumber guards the full sub type tries and minBuildNumberStart the start tries. Both
	 * are compared as strings with four-digit zero-padded build numbers, so for example "0512"
	 * passes "0500" and "0499" does not.
	 */
	private String minBuildNumber = "";
	private String minBuildNumberStart = "";
	/**
	 * Display text inserted as both arguments of the older-version warning message.
	 */
	private String searchProductNameAndVersion = "";
	private String searchPlatform = "";
	/**
	 * Result of execute, written by match, matchInRegistry, matchInPlist or the build-number
	 * branch; nothing resets it, so a search that finds nothing leaves the previous value in
	 * place.
	 */
	private String foundInstallLocation = "";

	/**
	 * Ends either by storing a folder in foundInstallLocation and returning, or by activating the
	 * warning panel; a search miss never throws, and a failed service lookup on Windows is
	 * swallowed and also leads to the panel. Within each step the mask candidate is looked up
	 * through the installer's registry before the operating system records, so a copy registered
	 * there wins over a registry subkey or plist entry for the same step.
	 */
	public void execute(WizardBeanEvent event) {
		// For "Prod 24.3" the first space gives searchProduct "Prod" and the rest "24.3"; the dot
		// then splits that into major "24" and minor "3". Only the first dot counts, so "Prod
		// 24.3.1" gives minor "3.1".
		int pos = this.searchPath.indexOf(' ');
		String searchProduct = this.searchPath.substring(0, pos);
		String searchVersionMajor = this.searchPath.substring(pos + 1);
		pos = searchVersionMajor.indexOf('.');
		String searchVersionMinor = searchVersionMajor.substring(pos + 1);
		searchVersionMajor = searchVersionMajor.substring(0, pos);
		// Without any minimum build number the first candidate found ends the search, so build
		// numbers are never read in this branch.
		if ((minBuildNumber.length() == 0) && (minBuildNumberStart.length() == 0)) {
			if (!(OS.isMacOSX())) {
				// Product subkeys are listed under one key for 32-bit installs and under the same
				// key with "-64" appended for 64-bit ones; both lists are fetched once here and
				// reused by every step below.
				String key = new StringBuffer().append("SOFTWARE\\Bellano\\").append(searchProduct).toString();
				String key64 = new StringBuffer().append("SOFTWARE\\Bellano\\").append(searchProduct)
						.append("-64").toString();
				// A bean with this id in the wizard tree switches the mode argument of every
				// registry call from 1 to 2; matchInRegistry repeats the same check for its value
				// reads.
				int wow64Mode = 1;
				if ((getWizardTree().findWizardBean("wow64mode64keywizardaction")) != null) {
					wow64Mode = 2;
				}
				try {
					GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager
							.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
					// A key that does not exist leaves an empty list, so the registry tries
					// against it loop zero times and return false.
					String[] subKeyName = new String[0];
					if (gswrs.keyExists(0, wow64Mode, key)) {
						subKeyName = gswrs.getSubKeyNames(0, wow64Mode, key);
					}
					int length = subKeyName.length;
					String[] subKeyName64 = new String[0];
					if (gswrs.keyExists(0, wow64Mode, key64)) {
						subKeyName64 = gswrs.getSubKeyNames(0, wow64Mode, key64);
					}
					int length64 = subKeyName64.length;

					// On a 64-bit system each step tries the 64-bit platform code and key before
					// the 32-bit ones; when productPlatformCode is neither "F" nor "1" nor "2", no
					// step runs and the search ends at the warning panel.
					if (gswrs.is64BitOS()) {

						// Full Exact
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))) {
							// The mask is productCode, "FFF", the platform code, "FFF", major
							// code, "FF", minor code, "FF", country code, sub type code, "FFFF",
							// release code and "F000"; MatchToMask treats every 'F' as matching
							// any UID character, so only the non-F characters, such as the
							// inserted codes and the trailing zeros, must match.
							String ExactMaskFull64 = new StringBuffer().append(this.productCode).append("FFF")
									.append(PLATFORM_WIN64).append("FFF").append(this.productVersionMajorCode).append("FF")
									.append(this.productVersionMinorCode).append("FF")
									.append(this.productCountryCode).append(this.subTypeFullCode)
									.append("FFFF").append(this.productReleaseCode).append("F000").toString();
							// A successful match has already set foundInstallLocation, so
							// returning here is all that is needed to finish.
							if (match(ExactMaskFull64)) {
								return;
							}
							// The search name gets the same "-64" suffix as the key, because
							// matchInRegistry compares it with the product part of each subkey
							// name under key64.
							if (matchInRegistry(gswrs, key64, subKeyName64, length64,
									new StringBuffer().append(searchProduct).append("-64").toString(), searchVersionMajor,
									searchVersionMinor, this.searchLanguage, "")) {
								return;
							}
						}
						// The 32-bit try of the same step runs only if the 64-bit try found
						// nothing, against the unsuffixed key and the plain product name.
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))) {
							String ExactMaskFull32 = new StringBuffer().append(this.productCode).append("FFF")
									.append(PLATFORM_WIN32).append("FFF").append(this.productVersionMajorCode).append("FF")
									.append(this.productVersionMinorCode).append("FF")
									.append(this.productCountryCode).append(this.subTypeFullCode)
									.append("FFFF").append(this.productReleaseCode).append("F000").toString();
							if (match(ExactMaskFull32)) {
								return;
							}
							if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
									searchVersionMajor, searchVersionMinor, this.searchLanguage, "")) {
								return;
							}
						}

						// Start exact
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))) {
							// Start masks differ from the full ones only by using
							// subTypeStartCode, and the registry tries pass "START" as the sub
							// type, so only subkey names whose last token is "START" qualify.
							String ExactMaskStart64 = new StringBuffer().append(this.productCode).append("FFF")
									.append(PLATFORM_WIN64).append("FFF").append(this.productVersionMajorCode).append("FF")
									.append(this.productVersionMinorCode).append("FF")
									.append(this.productCountryCode).append(this.subTypeStartCode).append("FFFF")
									.append(this.productReleaseCode).append("F000").toString();
							if (match(ExactMaskStart64)) {
								return;
							}
							if (matchInRegistry(gswrs, key64, subKeyName64, length64,
									new StringBuffer().append(searchProduct).append("-64").toString(), searchVersionMajor,
									searchVersionMinor, this.searchLanguage, "START")) {
								return;
							}
						}
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))) {
							String ExactMaskStart32 = new StringBuffer().append(this.productCode).append("FFF")
									.append(PLATFORM_WIN32).append("FFF").append(this.productVersionMajorCode).append("FF")
									.append(this.productVersionMinorCode).append("FF")
									.append(this.productCountryCode).append(this.subTypeStartCode).append("FFFF")
									.append(this.productReleaseCode).append("F000").toString();
							if (match(ExactMaskStart32)) {
								return;
							}
							if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
									searchVersionMajor, searchVersionMinor, this.searchLanguage, "START")) {
								return;
							}
						}

						// Full any country exact
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))) {
							// The any-country masks put "FF" where the country code goes, so any
							// characters match there, and the registry tries pass an empty
							// language so every language is accepted.
							String AnyCountryMaskFull64 = new StringBuffer().append(this.productCode)
									.append("FFF").append(PLATFORM_WIN64).append("FFF").append(this.productVersionMajorCode)
									.append("FF").append(this.productVersionMinorCode).append("FF").append("FF")
									.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
									.append("F000").toString();
							if (match(AnyCountryMaskFull64)) {
								return;
							}
							if (matchInRegistry(gswrs, key64, subKeyName64, length64,
									new StringBuffer().append(searchProduct).append("-64").toString(), searchVersionMajor,
									searchVersionMinor, "", "")) {
								return;
							}
						}
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))) {
							String AnyCountryMaskFull32 = new StringBuffer().append(this.productCode)
									.append("FFF").append(PLATFORM_WIN32).append("FFF").append(this.productVersionMajorCode)
									.append("FF").append(this.productVersionMinorCode).append("FF").append("FF")
									.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
									.append("F000").toString();
							if (match(AnyCountryMaskFull32)) {
								return;
							}
							if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
									searchVersionMajor, searchVersionMinor, "", "")) {
								return;
							}
						}

						// Start any country exact
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))) {
							String AnyCountryMaskStart64 = new StringBuffer().append(this.productCode)
									.append("FFF").append(PLATFORM_WIN64).append("FFF").append(this.productVersionMajorCode)
									.append("FF").append(this.productVersionMinorCode).append("FF").append("FF")
									.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
									.append("F000").toString();
							if (match(AnyCountryMaskStart64)) {
								return;
							}
							if (matchInRegistry(gswrs, key64, subKeyName64, length64,
									new StringBuffer().append(searchProduct).append("-64").toString(), searchVersionMajor,
									searchVersionMinor, "", "START")) {
								return;
							}
						}
						if ((this.productPlatformCode.equals("F"))
								|| (this.productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))) {
							String AnyCountryMaskStart32 = new StringBuffer().append(this.productCode)
									.append("FFF").append(PLATFORM_WIN32).append("FFF").append(this.productVersionMajorCode)
									.append("FF").append(this.productVersionMinorCode).append("FF").append("FF")
									.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
									.append("F000").toString();
							if (match(AnyCountryMaskStart32)) {
								return;
							}
							if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
									searchVersionMajor, searchVersionMinor, "", "START")) {
								return;
							}
						}
					} else {
						// Full exact
						String ExactMaskFull = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
								.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						if (match(ExactMaskFull)) {
							return;
						}
						if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
								searchVersionMajor, searchVersionMinor, this.searchLanguage, "")) {
							return;
						}

						// Start exact
						String ExactMaskStart = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						if (match(ExactMaskStart)) {
							return;
						}
						if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
								searchVersionMajor, searchVersionMinor, this.searchLanguage, "START")) {
							return;
						}

						// Full any country exact
						String AnyCountryMaskFull = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append("FF")
								.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						if (match(AnyCountryMaskFull)) {
							return;
						}
						if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
								searchVersionMajor, searchVersionMinor, "", "")) {
							return;
						}

						// StartAny country exact
						String AnyCountryMaskStart = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append("FF")
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						if (match(AnyCountryMaskStart)) {
							return;
						}
						if (matchInRegistry(gswrs, key, subKeyName, length, searchProduct,
								searchVersionMajor, searchVersionMinor, "", "START")) {
							return;
						}
					}
				} catch (GSServiceException gssex) {
				}
			} else { // OS.isMacOSX()
				// A search product equal to this name, ignoring case, is compared with plist names
				// under the short form "AC" instead.
				if (searchProduct.compareToIgnoreCase("ArchiCAD") == 0) {
					searchProduct = "AC";
				}
				// The $D(home) variable resolves to the user's home folder; candidates are every
				// entry listed in its Library/Preferences subfolder, and the plist methods filter
				// them by name.
				String homeDir = resolveString("$D(home)");
				String preferencesPath = new StringBuffer().append(homeDir).append("/Library/Preferences")
						.toString();
				File preferencesFolder = new File(preferencesPath);
				// When the preferences folder is missing, none of the tries run, not even the mask
				// ones, and the search ends at the warning panel.
				if (preferencesFolder.exists()) {
					File[] preferencesFiles = preferencesFolder.listFiles();
					int length = preferencesFiles.length;
					String ExactMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					// The macOS tries use productPlatformCode directly, as on a 32-bit Windows
					// system, in the same order of full, start, any-country full and any-country
					// start.
					if (match(ExactMaskFull)) {
						return;
					}
					if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor,
							searchVersionMinor, this.searchLanguage, "")) {
						return;
					}
					String ExactMaskStart = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
							.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					if (match(ExactMaskStart)) {
						return;
					}
					if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor,
							searchVersionMinor, this.searchLanguage, "START")) {
						return;
					}
					String AnyCountryMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append("FF")
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					if (match(AnyCountryMaskFull)) {
						return;
					}
					if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor,
							searchVersionMinor, "", "")) {
						return;
					}
					String AnyCountryMaskStart = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append("FF")
							.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					if (match(AnyCountryMaskStart)) {
						return;
					}
					if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor,
							searchVersionMinor, "", "START")) {
						return;
					}
				}
			}
			// Reached only when no try returned: nothing was found, the platform gate skipped
			// every step, a Windows service lookup failed or the macOS preferences folder was
			// missing. The panel is switched on with whatever text it already holds.
			WizardBean mywizard = getWizardTree().findWizardBean(
					"searchpathsecondarylocationwarninguserinputpanel");
			GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
			gsSUserInputPanel.setActive(true);
		} else { // minBuildNumber or minBuildNumberStart set
			if (!(OS.isMacOSX())) {
				// Only the unsuffixed key is searched here, and productPlatformCode goes straight
				// into the masks, on 64-bit systems as well.
				String key = new StringBuffer().append("SOFTWARE\\Bellano\\").append(searchProduct).toString();
				int wow64Mode = 1;
				if ((getWizardTree().findWizardBean("wow64mode64keywizardaction")) != null) {
					wow64Mode = 2;
				}
				try {
					GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager
							.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
					String[] subKeyName = new String[0];
					if (gswrs.keyExists(0, wow64Mode, key)) {
						subKeyName = gswrs.getSubKeyNames(0, wow64Mode, key);
					}
					int length = subKeyName.length;

					// Full exact
					String ExactMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					// The exact-country lookup passes an empty buildNum, so it runs without the
					// build check; the check is made afterwards on whatever folder it returns.
					String exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "",
							this.minBuildNumber);
					if (exactInstallLocation.length() == 0) {
						exactInstallLocation = getInstallationLocationFromRegistry(gswrs, key, subKeyName,
								length, searchProduct, searchVersionMajor, searchVersionMinor,
								this.searchLanguage, "", "", this.minBuildNumber);
					}
					// The flag is only consulted together with a non-empty location, so its value
					// for an empty one does not matter.
					boolean exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation),
							minBuildNumber);

					// Full any country exact
					String AnyCountryMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append("FF")
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();

					// Starts true and is cleared only when both checked lookups below come up
					// empty.
					boolean anyCountryGoodBuildNum = true;
					// Passing the minimum as buildNum turns the build check on, so this finds only
					// a copy at or above the minimum; if that fails the flag goes false and the
					// lookup is repeated without the check, to learn whether an older copy exists.
					String anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull,
							this.minBuildNumber, this.minBuildNumber);
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryInstallLocation = getInstallationLocationFromRegistry(gswrs, key,
								subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor,
								"", "", this.minBuildNumber, this.minBuildNumber);
					}
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryGoodBuildNum = false;
					}
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "",
								this.minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) {
							anyCountryInstallLocation = getInstallationLocationFromRegistry(gswrs, key,
									subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor,
									"", "", "", this.minBuildNumber);
						}
					}

					// Order of preference: a good exact-country copy, then a good any-country
					// copy; only after both is an older copy reported.
					if ((exactInstallLocation.length() != 0) && (exactGoodBuildNum)) {
						this.foundInstallLocation = exactInstallLocation;
						return;
					}
					// An any-country copy is taken only if it passed the build check on its first,
					// checked lookup.
					if ((anyCountryInstallLocation.length() != 0) && (anyCountryGoodBuildNum)) {
						this.foundInstallLocation = anyCountryInstallLocation;
						return;
					}
					// A full sub type copy that exists but is older stops the search before the
					// start sub type is tried, and the warning panel shows the found-but-older
					// text.
					if (((exactInstallLocation.length() != 0) && (!(exactGoodBuildNum)))
							|| ((anyCountryInstallLocation.length() != 0) && (!(anyCountryGoodBuildNum)))) {
						WizardBean mywizard = getWizardTree().findWizardBean(
								"searchpathsecondarylocationwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
						gsSUserInputPanel.setActive(true);
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						// The panel's first field receives the message; the string goes through
						// resolveString twice, so any variable left in the first result, such as
						// one inside the localized text, is resolved as well.
						userInputField[0]
								.setValue(resolveString(resolveString(new StringBuffer()
										.append("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), ")
										.append(this.searchProductNameAndVersion).append(", ")
										.append(this.searchProductNameAndVersion).append(")").toString())));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					} else {

						// Start exact
						String ExactMaskStart = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						// The start tries mirror the full ones but use minBuildNumberStart and the
						// "START" sub type; they run only when no full copy was found at all.
						String exactInstallLocationStart = getInstallationLocationFromVpd(ExactMaskStart, "",
								this.minBuildNumberStart);
						if (exactInstallLocationStart.length() == 0) {
							exactInstallLocationStart = getInstallationLocationFromRegistry(gswrs, key,
									subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor,
									this.searchLanguage, "START", "", this.minBuildNumberStart);
						}
						boolean exactGoodBuildNumStart = isGoodBuildNum(
								getBuildNumber(exactInstallLocationStart), this.minBuildNumberStart);

						// Start any country exact
						String AnyCountryMaskStart = new StringBuffer().append(this.productCode)
								.append("FFF").append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append("FF")
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();

						boolean anyCountryGoodBuildNumStart = true;
						// Same two-pass lookup as for the full sub type, with minBuildNumberStart
						// as both the switch and the minimum.
						String anyCountryInstallLocationStart = getInstallationLocationFromVpd(
								AnyCountryMaskStart, this.minBuildNumberStart, this.minBuildNumberStart);
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryInstallLocationStart = getInstallationLocationFromRegistry(gswrs, key,
									subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor,
									"", "START", this.minBuildNumberStart, this.minBuildNumberStart);
						}
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryGoodBuildNumStart = false;
						}
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryInstallLocationStart = getInstallationLocationFromVpd(
									AnyCountryMaskStart, "", this.minBuildNumberStart);
							if (anyCountryInstallLocationStart.length() == 0) {
								anyCountryInstallLocationStart = getInstallationLocationFromRegistry(gswrs,
										key, subKeyName, length, searchProduct, searchVersionMajor,
										searchVersionMinor, "", "START", "", this.minBuildNumberStart);
							}
						}

						if ((exactInstallLocationStart.length() != 0) && (exactGoodBuildNumStart)) {
							this.foundInstallLocation = exactInstallLocationStart;
							return;
						}
						if ((anyCountryInstallLocationStart.length() != 0) && (anyCountryGoodBuildNumStart)) {
							this.foundInstallLocation = anyCountryInstallLocationStart;
							return;
						}
						// No copy of either sub type was found, so the panel is activated without
						// a message.
						if ((exactInstallLocation.length() == 0)
								&& (anyCountryInstallLocation.length() == 0)
								&& (exactInstallLocationStart.length() == 0)
								&& (anyCountryInstallLocationStart.length() == 0)) {
							WizardBean mywizard = getWizardTree().findWizardBean(
									"searchpathsecondarylocationwarninguserinputpanel");
							GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
							gsSUserInputPanel.setActive(true);
							return;
						}
						// Reached when some start copy exists but is older than
						// minBuildNumberStart, while no full copy exists at all.
						WizardBean mywizard = getWizardTree().findWizardBean(
								"searchpathsecondarylocationwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
						gsSUserInputPanel.setActive(true);
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						userInputField[0]
								.setValue(resolveString(resolveString(new StringBuffer()
										.append("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), ")
										.append(this.searchProductNameAndVersion).append(", ")
										.append(this.searchProductNameAndVersion).append(")").toString())));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					}
				} catch (GSServiceException gssex) {
				}
			} else {
				if (searchProduct.compareToIgnoreCase("ArchiCAD") == 0) {
					searchProduct = "AC";
				}
				// Same flow as the Windows branch, with plist files in place of registry subkeys;
				// a missing preferences folder falls through to the panel at the end.
				String homeDir = resolveString("$D(home)");
				String preferencesPath = new StringBuffer().append(homeDir).append("/Library/Preferences")
						.toString();
				File preferencesFolder = new File(preferencesPath);
				if (preferencesFolder.exists()) {
					File[] preferencesFiles = preferencesFolder.listFiles();
					int length = preferencesFiles.length;

					// Full exact
					String ExactMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					// Installer registry first, then plist files, exactly as the Windows branch
					// does with the registry.
					String exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "",
							this.minBuildNumber);
					if (exactInstallLocation.length() == 0) {
						exactInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length,
								searchProduct, searchVersionMajor, searchVersionMinor, this.searchLanguage,
								"", "", this.minBuildNumber);
					}
					// As on Windows, the flag only matters when a location was found.
					boolean exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation),
							minBuildNumber);

					// Full any country exact
					String AnyCountryMaskFull = new StringBuffer().append(this.productCode).append("FFF")
							.append(this.productPlatformCode).append("FFF")
							.append(this.productVersionMajorCode).append("FF")
							.append(this.productVersionMinorCode).append("FF").append("FF")
							.append(this.subTypeFullCode).append("FFFF").append(this.productReleaseCode)
							.append("F000").toString();
					boolean anyCountryGoodBuildNum = true;
					String anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull,
							this.minBuildNumber, this.minBuildNumber);
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles,
								length, searchProduct, searchVersionMajor, searchVersionMinor, "", "",
								this.minBuildNumber, this.minBuildNumber);
					}
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryGoodBuildNum = false;
					}
					if (anyCountryInstallLocation.length() == 0) {
						anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "",
								this.minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) {
							anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles,
									length, searchProduct, searchVersionMajor, searchVersionMinor, "", "",
									"", this.minBuildNumber);
						}
					}

					if ((exactInstallLocation.length() != 0) && (exactGoodBuildNum)) {
						this.foundInstallLocation = exactInstallLocation;
						return;
					}
					if ((anyCountryInstallLocation.length() != 0) && (anyCountryGoodBuildNum)) {
						this.foundInstallLocation = anyCountryInstallLocation;
						return;
					}
					// An older full copy ends the search with the message, so start copies are
					// never looked at in that case.
					if (((exactInstallLocation.length() != 0) && (!(exactGoodBuildNum)))
							|| ((anyCountryInstallLocation.length() != 0) && (!(anyCountryGoodBuildNum)))) {
						WizardBean mywizard = getWizardTree().findWizardBean(
								"searchpathsecondarylocationwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
						gsSUserInputPanel.setActive(true);
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						userInputField[0]
								.setValue(resolveString(resolveString(new StringBuffer()
										.append("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), ")
										.append(this.searchProductNameAndVersion).append(", ")
										.append(this.searchProductNameAndVersion).append(")").toString())));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					} else {

						// Start exact
						String ExactMaskStart = new StringBuffer().append(this.productCode).append("FFF")
								.append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append(this.productCountryCode)
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						String exactInstallLocationStart = getInstallationLocationFromVpd(ExactMaskStart, "",
								this.minBuildNumberStart);
						if (exactInstallLocationStart.length() == 0) {
							exactInstallLocationStart = getInstallationLocationFromPlist(preferencesFiles,
									length, searchProduct, searchVersionMajor, searchVersionMinor,
									this.searchLanguage, "START", "", this.minBuildNumberStart);
						}
						boolean exactGoodBuildNumStart = isGoodBuildNum(
								getBuildNumber(exactInstallLocationStart), this.minBuildNumberStart);

						// Start any country exact
						String AnyCountryMaskStart = new StringBuffer().append(this.productCode)
								.append("FFF").append(this.productPlatformCode).append("FFF")
								.append(this.productVersionMajorCode).append("FF")
								.append(this.productVersionMinorCode).append("FF").append("FF")
								.append(this.subTypeStartCode).append("FFFF").append(this.productReleaseCode)
								.append("F000").toString();
						boolean anyCountryGoodBuildNumStart = true;
						String anyCountryInstallLocationStart = getInstallationLocationFromVpd(
								AnyCountryMaskStart, this.minBuildNumberStart, this.minBuildNumberStart);
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryInstallLocationStart = getInstallationLocationFromPlist(preferencesFiles,
									length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START",
									this.minBuildNumberStart, this.minBuildNumberStart);
						}
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryGoodBuildNumStart = false;
						}
						if (anyCountryInstallLocationStart.length() == 0) {
							anyCountryInstallLocationStart = getInstallationLocationFromVpd(
									AnyCountryMaskStart, "", this.minBuildNumberStart);
							if (anyCountryInstallLocationStart.length() == 0) {
								anyCountryInstallLocationStart = getInstallationLocationFromPlist(
										preferencesFiles, length, searchProduct, searchVersionMajor,
										searchVersionMinor, "", "START", "", this.minBuildNumberStart);
							}
						}

						if ((exactInstallLocationStart.length() != 0) && (exactGoodBuildNumStart)) {
							this.foundInstallLocation = exactInstallLocationStart;
							return;
						}
						if ((anyCountryInstallLocationStart.length() != 0) && (anyCountryGoodBuildNumStart)) {
							this.foundInstallLocation = anyCountryInstallLocationStart;
							return;
						}
						// No copy of either sub type: the panel is shown without a message.
						if ((exactInstallLocation.length() == 0)
								&& (anyCountryInstallLocation.length() == 0)
								&& (exactInstallLocationStart.length() == 0)
								&& (anyCountryInstallLocationStart.length() == 0)) {
							WizardBean mywizard = getWizardTree().findWizardBean(
									"searchpathsecondarylocationwarninguserinputpanel");
							GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
							gsSUserInputPanel.setActive(true);
							return;
						}
						WizardBean mywizard = getWizardTree().findWizardBean(
								"searchpathsecondarylocationwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
						gsSUserInputPanel.setActive(true);
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						userInputField[0]
								.setValue(resolveString(resolveString(new StringBuffer()
										.append("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), ")
										.append(this.searchProductNameAndVersion).append(", ")
										.append(this.searchProductNameAndVersion).append(")").toString())));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					}
				}
			} // OS.isMacOSX()
			// Reached when the Windows service lookup failed or the macOS preferences folder was
			// missing; the panel is activated without a message.
			WizardBean mywizard = getWizardTree().findWizardBean(
					"searchpathsecondarylocationwarninguserinputpanel");
			GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel) mywizard;
			gsSUserInputPanel.setActive(true);
		}
	}

	/**
	 * Returns true and sets foundInstallLocation from the first software UID that fits the mask
	 * and has at least one object whose executable exists; UIDs that fit but have none are passed
	 * over. A ServiceException yields false.
	 */
	private boolean match(String mask) {
		RegistryService regService;
		try {
			regService = (RegistryService) getService("registryService");
			// getService fetches the registry service that build declares as required.
			String[] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			for (int j = 0; j < UIDs.length; ++j) {
				if (MatchToMask(UIDs[j], mask)) {
					UID = UIDs[j];
					SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
					int indexhighest = -1;
					String installedReleaseNumber;
					String highestinstalledReleaseNumber = "";
					int installedReleaseNumberPartNumber;
					int highestinstalledReleaseNumberPartNumber = 0;
					String installedReleaseNumberPartLetter;
					// A space sorts before every uppercase letter, so a release with a letter
					// suffix ranks above the same number without one.
					String highestinstalledReleaseNumberPartLetter = " ";
					for (int i = 0; i < softObj.length; ++i) {
						// A record counts only if the product's executable (Windows) or
						// application bundle (macOS) still exists inside its install location,
						// which drops records for copies removed from disk.
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						if (!(OS.isMacOSX())) {
							installedReleaseInstallLocation = new StringBuffer()
									.append(installedReleaseInstallLocation).append("\\ArchiCAD.exe").toString();
						} else {
							installedReleaseInstallLocation = new StringBuffer()
									.append(installedReleaseInstallLocation).append("/ArchiCAD.app").toString();
						}
						File installedArchiCAD = new File(installedReleaseInstallLocation);
						if (installedArchiCAD.exists()) {
							// Releases are ranked by number, then by letter suffix: "12A" beats
							// "12" and "13" beats "12B"; a tie or lower release keeps the earlier
							// object.
							installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
							installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
							if (highestinstalledReleaseNumber.compareTo("") == 0) {
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							} else if ((installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber)
									|| (((installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber) && (installedReleaseNumberPartLetter
											.compareTo(highestinstalledReleaseNumberPartLetter)) > 0))) {
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							}
						}
					}
					// The stored location is the record's install folder, without the executable
					// name appended for the existence check.
					if (indexhighest != -1) {
						this.foundInstallLocation = softObj[indexhighest].getInstallLocation();
						return true;
					}
				}
			}
		} catch (ServiceException se) {
			return false;
		}
		return false;
	}

	/**
	 * Works like match but returns the folder instead of storing it, and "" for no match or a
	 * ServiceException. A non-empty buildNum only switches the build check on; the comparison
	 * itself uses minBuildNumber.
	 */
	private String getInstallationLocationFromVpd(String mask, String buildNum, String minBuildNumber) {
		RegistryService regService;
		try {
			regService = (RegistryService) getService("registryService");
			String[] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			for (int j = 0; j < UIDs.length; ++j) {
				if (MatchToMask(UIDs[j], mask)) {
					UID = UIDs[j];
					SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
					int indexhighest = -1;
					String installedReleaseNumber;
					String highestinstalledReleaseNumber = "";
					int installedReleaseNumberPartNumber;
					int highestinstalledReleaseNumberPartNumber = 0;
					String installedReleaseNumberPartLetter;
					String highestinstalledReleaseNumberPartLetter = " ";
					for (int i = 0; i < softObj.length; ++i) {
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						if (!(OS.isMacOSX())) {
							installedReleaseInstallLocation = new StringBuffer()
									.append(installedReleaseInstallLocation).append("\\ArchiCAD.exe").toString();
						} else {
							installedReleaseInstallLocation = new StringBuffer()
									.append(installedReleaseInstallLocation).append("/ArchiCAD.app").toString();
						}
						File installedArchiCAD = new File(installedReleaseInstallLocation);
						if (installedArchiCAD.exists()) {
							installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
							installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
							if (highestinstalledReleaseNumber.compareTo("") == 0) {
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							} else if ((installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber)
									|| (((installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber) && (installedReleaseNumberPartLetter
											.compareTo(highestinstalledReleaseNumberPartLetter)) > 0))) {
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							}
						}
					}
					if (indexhighest != -1) {
						// Without a build check the best copy of the first fitting UID is returned
						// at once.
						if (buildNum.length() == 0) {
							return softObj[indexhighest].getInstallLocation();
						}
						// When the best copy fails the check, the loop moves on to later UIDs that
						// fit the mask, so an older copy under one UID does not hide a newer one
						// under another.
						String foundBuildNum = getBuildNumber(softObj[indexhighest].getInstallLocation());
						if (foundBuildNum.compareTo(minBuildNumber) >= 0) {
							return softObj[indexhighest].getInstallLocation();
						}
					}
				}
			}
		} catch (ServiceException se) {
			return "";
		}
		return "";
	}

	/**
	 * Keeps the subkey with the highest release number whose fields match the search and whose
	 * registered path exists, and stores its folder in foundInstallLocation. Returns false when
	 * nothing qualifies, leaving foundInstallLocation untouched.
	 */
	private boolean matchInRegistry(GSWinRegistryUtilsService gswrs, String key, String[] subKeyName,
			int length, String searchProduct, String searchVersionMajor, String searchVersionMinor,
			String searchLanguage, String searchSubType) {
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		String registeredVersionMinor;
		String registeredReleaseLetter;
		String registeredReleaseNumber;
		int registeredReleaseNumberInt;
		// Iterates the first length entries only; execute passes each list's own length.
		for (int i = 0; i < length; ++i) {
			// A subkey name is split as product, space, major, dot, minor, dot, one skipped token,
			// space, language, space, release and an optional space plus sub type. For example
			// "Prod 24.3.0 XX R3 START" yields product "Prod", major "24", minor "3", language
			// "XX", release "R3" and sub type "START". Any missing separator skips the name.
			String registeredProduct = subKeyName[i];
			int pos = registeredProduct.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			pos = registeredVersionMajor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
			registeredVersionMajor = registeredVersionMajor.substring(0, pos);
			pos = registeredVersionMinor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			// Leading non-digits form the release letter and the rest must be digits, so "R3"
			// gives "R" and 3. A release with no digits is skipped; one with non-digits after them
			// throws NumberFormatException out of the search.
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while ((pos < registeredReleaseLength)
					&& ((registeredRelease.charAt(pos) < '0') || (registeredRelease.charAt(pos) > '9'))) {
				++pos;
			}
			registeredReleaseLetter = registeredRelease.substring(0, pos);
			registeredReleaseNumber = registeredRelease.substring(pos);
			if (registeredReleaseNumber.length() == 0) {
				continue;
			}
			registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			// Product, major, minor and sub type must match exactly, so an empty searchSubType
			// accepts only names without one; language is checked only when searchLanguage is
			// non-empty.
			if ((registeredProduct.compareTo(searchProduct) == 0)
					&& (registeredVersionMajor.compareTo(searchVersionMajor) == 0)
					&& (registeredVersionMinor.compareTo(searchVersionMinor) == 0)
					&& ((registeredReleaseLetter.compareTo(searchRelease) == 0) || (
					((registeredReleaseLetter.compareTo("v") == 0) && (searchRelease.compareTo("R") == 0))
					)) && (((searchLanguage.length()) <= 0) || (registeredLanguage.compareTo(searchLanguage) == 0))
					&& registeredSubType.compareTo(searchSubType) == 0) {
				// Same mode switch as in execute, recomputed for every matching name.
				int wow64Mode = 1;
				if ((getWizardTree().findWizardBean("wow64mode64keywizardaction")) != null) {
					wow64Mode = 2;
				}
				// The value read from the matching subkey is taken as a path; one that no longer
				// exists on disk is ignored.
				String registeredInstallationLocation = gswrs.getRegistryValue(0, wow64Mode, new StringBuffer()
						.append(key).append("\\").append(subKeyName[i]).toString(), "", false);
				File registeredFile = new File(registeredInstallationLocation);
				if (registeredFile.exists()) {
					// The first qualifying name is taken outright; later ones replace it only with
					// a strictly higher release number, and release letters are not compared.
					if (highestReleaseNumber == -1) {
						highestReleaseNumber = registeredReleaseNumberInt;
						// The kept location is the registered value up to, not including, the last
						// occurrence of the character code given to lastIndexOf.
						pos = registeredInstallationLocation.lastIndexOf(92);
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					} else if (registeredReleaseNumberInt > highestReleaseNumber) {
						highestReleaseNumber = registeredReleaseNumberInt;
						pos = registeredInstallationLocation.lastIndexOf(92);
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					}
				}
			}
		}
		if (highestReleaseNumber != -1) {
			this.foundInstallLocation = highestReleaseInstallLocation;
			return true;
		}
		return false;
	}

	/**
	 * Same parsing and matching as matchInRegistry, but returns the chosen folder rather than
	 * storing it, or "" when none qualifies. A non-empty buildNum adds a check that the folder's
	 * build number is at least minBuildNumber; only the highest release is checked.
	 */
	private String getInstallationLocationFromRegistry(GSWinRegistryUtilsService gswrs, String key,
			String[] subKeyName, int length, String searchProduct, String searchVersionMajor,
			String searchVersionMinor, String searchLanguage, String searchSubType, String buildNum,
			String minBuildNumber) {
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		String registeredVersionMinor;
		String registeredReleaseLetter;
		String registeredReleaseNumber;
		int registeredReleaseNumberInt;
		// This parsing repeats matchInRegistry line for line; a change to the name layout has to
		// be made here, there and in both plist methods.
		for (int i = 0; i < length; ++i) {
			String registeredProduct = subKeyName[i];
			int pos = registeredProduct.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			pos = registeredVersionMajor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
			registeredVersionMajor = registeredVersionMajor.substring(0, pos);
			pos = registeredVersionMinor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while ((pos < registeredReleaseLength)
					&& ((registeredRelease.charAt(pos) < '0') || (registeredRelease.charAt(pos) > '9'))) {
				++pos;
			}
			registeredReleaseLetter = registeredRelease.substring(0, pos);
			registeredReleaseNumber = registeredRelease.substring(pos);
			if (registeredReleaseNumber.length() == 0) {
				continue;
			}
			registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			if ((registeredProduct.compareTo(searchProduct) == 0)
					&& (registeredVersionMajor.compareTo(searchVersionMajor) == 0)
					&& (registeredVersionMinor.compareTo(searchVersionMinor) == 0)
					&& ((registeredReleaseLetter.compareTo(searchRelease) == 0) || (
					((registeredReleaseLetter.compareTo("v") == 0) && (searchRelease.compareTo("R") == 0))
					)) && (((searchLanguage.length()) <= 0) || (registeredLanguage.compareTo(searchLanguage) == 0))
					&& registeredSubType.compareTo(searchSubType) == 0) {
				int wow64Mode = 1;
				if ((getWizardTree().findWizardBean("wow64mode64keywizardaction")) != null) {
					wow64Mode = 2;
				}
				String registeredInstallationLocation = gswrs.getRegistryValue(0, wow64Mode, new StringBuffer()
						.append(key).append("\\").append(subKeyName[i]).toString(), "", false);
				File registeredFile = new File(registeredInstallationLocation);
				if (registeredFile.exists()) {
					if (highestReleaseNumber == -1) {
						highestReleaseNumber = registeredReleaseNumberInt;
						pos = registeredInstallationLocation.lastIndexOf(92);
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					} else if (registeredReleaseNumberInt > highestReleaseNumber) {
						highestReleaseNumber = registeredReleaseNumberInt;
						pos = registeredInstallationLocation.lastIndexOf(92);
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					}
				}
			}
		}
		if (highestReleaseNumber != -1) {
			if (buildNum.length() == 0) {
				return highestReleaseInstallLocation;
			}
			String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
			if (foundBuildNum.compareTo(minBuildNumber) >= 0) {
				return highestReleaseInstallLocation;
			}
		}
		return "";
	}

	/**
	 * This is the Mac counterpart of matchInRegistry. Candidates are "com.bellano.<name>.plist"
	 * files, and <name> is parsed like a registry sub key name. The location is read from the
	 * plist's "/Last Started Path".
	 */
	private boolean matchInPlist(File[] preferencesFiles, int length, String searchProduct,
			String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType) {
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		String preferencesFileName;
		String registeredVersionMinor;
		String registeredReleaseLetter;
		String registeredReleaseNumber;
		int registeredReleaseNumberInt;
		// Entries are taken in listFiles order, which Java leaves unspecified, so among equal
		// release numbers the kept one depends on that order.
		for (int i = 0; i < length; ++i) {
			preferencesFileName = preferencesFiles[i].getName();
			// Entries, folders included, are judged by name alone; only names with the prefix and
			// the ".plist" suffix go on.
			if (!(preferencesFileName.startsWith("com.bellano."))) {
				continue;
			}
			// 12 is the length of "com.bellano.".
			preferencesFileName = preferencesFileName.substring(12);
			if (!(preferencesFileName.endsWith(".plist"))) {
				continue;
			}
			// Dropping the 6 characters of ".plist" leaves the name part, for example "Prod 24.3.0
			// XX R3".
			preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length() - 6);
			String registeredProduct = preferencesFileName;
			int pos = registeredProduct.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			pos = registeredVersionMajor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
			registeredVersionMajor = registeredVersionMajor.substring(0, pos);
			pos = registeredVersionMinor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while ((pos < registeredReleaseLength)
					&& ((registeredRelease.charAt(pos) < '0') || (registeredRelease.charAt(pos) > '9'))) {
				++pos;
			}
			registeredReleaseLetter = registeredRelease.substring(0, pos);
			registeredReleaseNumber = registeredRelease.substring(pos);
			// Unlike the registry parser, a release without digits is not skipped here; parseInt
			// then throws NumberFormatException out of the whole search.
			registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			// The release-letter alternative is the reverse of the registry one: a registered "R"
			// is accepted when searchRelease is "v".
			if ((registeredProduct.compareTo(searchProduct) == 0)
					&& (registeredVersionMajor.compareTo(searchVersionMajor) == 0)
					&& (registeredVersionMinor.compareTo(searchVersionMinor) == 0)
					&& ((registeredReleaseLetter.compareTo(searchRelease) == 0) || (
					((registeredReleaseLetter.compareTo("R") == 0) && (searchRelease.compareTo("v") == 0))
					)) && (((searchLanguage.length()) <= 0) || (registeredLanguage.compareTo(searchLanguage) == 0))
					&& registeredSubType.compareTo(searchSubType) == 0) {
				// An empty path from the plist, or one that no longer exists, is ignored.
				String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i]
						.getAbsolutePath());
				if (registeredInstallationLocation.length() != 0) {
					File registeredFile = new File(registeredInstallationLocation);
					if (registeredFile.exists()) {
						if (highestReleaseNumber == -1) {
							highestReleaseNumber = registeredReleaseNumberInt;
							// The kept location is the plist path up to, not including, the last
							// occurrence of the character code given to lastIndexOf.
							pos = registeredInstallationLocation.lastIndexOf(47);
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						} else if (registeredReleaseNumberInt > highestReleaseNumber) {
							highestReleaseNumber = registeredReleaseNumberInt;
							pos = registeredInstallationLocation.lastIndexOf(47);
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						}
					}
				}
			}
		}
		if (highestReleaseNumber != -1) {
			this.foundInstallLocation = highestReleaseInstallLocation;
			return true;
		}
		return false;
	}

	/**
	 * Plist counterpart of getInstallationLocationFromRegistry: same file filtering and name
	 * parsing as matchInPlist, returning the folder of the highest matching release, or "", with
	 * the same optional build check on that one folder.
	 */
	private String getInstallationLocationFromPlist(File[] preferencesFiles, int length, String searchProduct,
			String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType,
			String buildNum, String minBuildNumber) {
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";
		String preferencesFileName;
		String registeredVersionMinor;
		String registeredReleaseLetter;
		String registeredReleaseNumber;
		int registeredReleaseNumberInt;
		for (int i = 0; i < length; ++i) {
			preferencesFileName = preferencesFiles[i].getName();
			if (!(preferencesFileName.startsWith("com.bellano."))) {
				continue;
			}
			preferencesFileName = preferencesFileName.substring(12);
			if (!(preferencesFileName.endsWith(".plist"))) {
				continue;
			}
			preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length() - 6);
			String registeredProduct = preferencesFileName;
			int pos = registeredProduct.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			pos = registeredVersionMajor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
			registeredVersionMajor = registeredVersionMajor.substring(0, pos);
			pos = registeredVersionMinor.indexOf('.');
			if (pos == -1) {
				continue;
			}
			String registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			registeredLanguage = registeredLanguage.substring(pos + 1);
			pos = registeredLanguage.indexOf(' ');
			if (pos == -1) {
				continue;
			}
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			String registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if (pos != -1) {
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while ((pos < registeredReleaseLength)
					&& ((registeredRelease.charAt(pos) < '0') || (registeredRelease.charAt(pos) > '9'))) {
				++pos;
			}
			registeredReleaseLetter = registeredRelease.substring(0, pos);
			registeredReleaseNumber = registeredRelease.substring(pos);
			registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			if ((registeredProduct.compareTo(searchProduct) == 0)
					&& (registeredVersionMajor.compareTo(searchVersionMajor) == 0)
					&& (registeredVersionMinor.compareTo(searchVersionMinor) == 0)
					&& ((registeredReleaseLetter.compareTo(searchRelease) == 0) || (
					((registeredReleaseLetter.compareTo("R") == 0) && (searchRelease.compareTo("v") == 0))
					)) && (((searchLanguage.length()) <= 0) || (registeredLanguage.compareTo(searchLanguage) == 0))
					&& registeredSubType.compareTo(searchSubType) == 0) {
				String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i]
						.getAbsolutePath());
				if (registeredInstallationLocation.length() != 0) {
					File registeredFile = new File(registeredInstallationLocation);
					if (registeredFile.exists()) {
						if (highestReleaseNumber == -1) {
							highestReleaseNumber = registeredReleaseNumberInt;
							pos = registeredInstallationLocation.lastIndexOf(47);
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						} else if (registeredReleaseNumberInt > highestReleaseNumber) {
							highestReleaseNumber = registeredReleaseNumberInt;
							pos = registeredInstallationLocation.lastIndexOf(47);
							highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
						}
					}
				}
			}
		}
		// Only the highest release is checked against minBuildNumber; if it fails, "" is returned
		// without trying lower ones.
		if (highestReleaseNumber != -1) {
			if (buildNum.length() == 0) {
				return highestReleaseInstallLocation;
			}
			String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
			if (foundBuildNum.compareTo(minBuildNumber) >= 0) {
				return highestReleaseInstallLocation;
			}
		}
		return "";
	}

	/**
	 * Returns "" when the path is missing or not a regular file, when the property list service
	 * cannot be obtained or when the list fails to open; service and open failures are logged.
	 */
	private String getInstallationLocationFromPlistFile(String plistPath) {
		String installationLocation = "";
		GSMacPropertyListService mplService = null;
		File propertyListFile = new File(plistPath);
		if (propertyListFile.exists()) {
			if (propertyListFile.isFile()) {
				try {
					mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(
							GSMacPropertyListService.NAME, this);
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
						// The value under this key is what the plist methods test for existence
						// and cut down to its parent folder.
						installationLocation = propertyList.getProperty("/Last Started Path");
					}
				}
			}
		}
		return installationLocation;
	}

	/**
	 * Strips one trailing uppercase letter and parses the rest, so "12A" and "12" both give 12. An
	 * empty string throws StringIndexOutOfBoundsException, and a lowercase suffix such as "12a"
	 * makes parseInt throw NumberFormatException.
	 */
	private int getReleaseNumberPartNumber(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if ((lastChar >= 'A') && (lastChar <= 'Z')) {
			releaseNumber = releaseNumber.substring(0, releaseNumber.length() - 1);
		}
		return Integer.parseInt(releaseNumber);
	}

	/**
	 * Returns the trailing uppercase letter, or " " when there is none: "12A" gives "A", "12"
	 * gives " ".
	 */
	private String getReleaseNumberPartLetter(String releaseNumber) {
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if ((lastChar >= 'A') && (lastChar <= 'Z')) {
			return String.valueOf(lastChar);
		}
		return " ";
	}

	/**
	 * Compares character by character over the UID's length; a mask 'F' accepts any character and
	 * any other mask character must be equal. For example "A1B" fits "AFB" and "A1C" does not.
	 * Mask characters past the UID's length are never looked at.
	 */
	private boolean MatchToMask(String UID, String Mask) {
		for (int i = 0; i < UID.length(); ++i) {
			if ((UID.charAt(i) != Mask.charAt(i)) && (!(Mask.charAt(i) == 'F'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extracts the text between the first <buildnumber> and the following </buildnumber> in
	 * ProductVersion.xml, left-pads it with zeros and keeps the last four characters: "512"
	 * becomes "0000512" and then "0512". A missing file or tag gives "0000".
	 */
	private String getBuildNumber(String installLocation) {
		String xmlBody = getXmlBody(installLocation);
		int pos = xmlBody.indexOf("<buildnumber>");
		if (pos != -1) {
			// 13 is the length of "<buildnumber>", so pos now points at the first character of the
			// value.
			pos += 13;
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if (pos2 != -1) {
				String buildNumber = xmlBody.substring(pos, pos2);
				buildNumber = new StringBuffer().append("0000").append(buildNumber).toString();
				// Keeping exactly four characters lets string comparison order build numbers
				// numerically, as with "0512" against "1024"; a value longer than four characters
				// loses its leading part.
				buildNumber = buildNumber.substring(buildNumber.length() - 4);
				return buildNumber;
			}
		}
		return "0000";
	}

	/**
	 * Plain string comparison, so it agrees with numeric order only when both sides have the same
	 * length, as the padded values from getBuildNumber do.
	 */
	private boolean isGoodBuildNum(String buildNumber, String minBuildNumber) {
		if (buildNumber.compareTo(minBuildNumber) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the macOS file utility service for the HFS-style form of path; if the service cannot be
	 * obtained, the failure is logged and null is returned.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(
					GSMacFileUtilsService.NAME, this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return null;
	}

	/**
	 * Reads ProductVersion.xml from installLocation with the platform default charset, one
	 * character at a time through a buffered reader; any IOException, a missing file included,
	 * yields "".
	 */
	private String getXmlBody(String installLocation) {
		String temp = "";
		try {
			StringBuffer buffer = new StringBuffer();
			String Path = installLocation;
			// The "/" separator is appended on every platform; Windows file APIs accept it as well
			// as backslashes.
			Path = new StringBuffer().append(Path).append("/ProductVersion.xml").toString();
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);

			int ch;
			// read returns -1 at end of stream, which ends the loop.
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
	 * Declares the registry and product services as required and adds the service manager classes,
	 * plus the Windows registry service or, on macOS, the property list and file utility services.
	 * Which set is added depends on the OS where build runs. Errors are logged and do not stop the
	 * build.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("registryService");
		support.putRequiredService("productService");
		
		try {
			// putClasses can throw IOException, which also skips adding the Windows registry
			// service but not the macOS block below.
			GSServiceManager.putClasses(support);
			if (!(OS.isMacOSX())) {
				try {
					GSServiceManager.getServiceManager().putService(
							GSWinRegistryUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
		try {
			// The second try repeats the OS test, so on macOS only this block adds services beyond
			// the common classes.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(
							GSMacPropertyListService.NAME, support);
					GSServiceManager.getServiceManager().putService(
							GSMacFileUtilsService.class.getName(), support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
    }

	/**
	 * Plain bean accessors for the mask and search settings; execute reads the fields directly,
	 * and no setter checks its value.
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductCode() {
		return this.productCode;
	}

	public void setProductPlatformCode(String productPlatformCode) {
		this.productPlatformCode = productPlatformCode;
	}

	public String getProductPlatformCode() {
		return this.productPlatformCode;
	}

	public void setProductVersionMajorCode(String productVersionMajorCode) {
		this.productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMajorCode() {
		return this.productVersionMajorCode;
	}

	public void setProductVersionMinorCode(String productVersionMinorCode) {
		this.productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductVersionMinorCode() {
		return this.productVersionMinorCode;
	}

	public void setProductCountryCode(String productCountryCode) {
		this.productCountryCode = productCountryCode;
	}

	public String getProductCountryCode() {
		return this.productCountryCode;
	}

	public void setProductReleaseCode(String productReleaseCode) {
		this.productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseCode() {
		return this.productReleaseCode;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getSearchPath() {
		return this.searchPath;
	}

	public void setSearchLanguage(String searchLanguage) {
		this.searchLanguage = searchLanguage;
	}

	public String getSearchLanguage() {
		return this.searchLanguage;
	}

	public void setSearchRelease(String searchRelease) {
		this.searchRelease = searchRelease;
	}

	public String getSearchRelease() {
		return this.searchRelease;
	}

	public void setSubTypeFullCode(String subTypeFullCode) {
		this.subTypeFullCode = subTypeFullCode;
	}

	public String getSubTypeFullCode() {
		return this.subTypeFullCode;
	}

	public void setSubTypeStartCode(String subTypeStartCode) {
		this.subTypeStartCode = subTypeStartCode;
	}

	public String getSubTypeStartCode() {
		return this.subTypeStartCode;
	}

	public void setSubTypeStudUnivCode(String subTypeStudUnivCode) {
		this.subTypeStudUnivCode = subTypeStudUnivCode;
	}

	public String getSubTypeStudUnivCode() {
		return this.subTypeStudUnivCode;
	}

	public void setSubTypeUnivCode(String subTypeUnivCode) {
		this.subTypeUnivCode = subTypeUnivCode;
	}

	public String getSubTypeUnivCode() {
		return this.subTypeUnivCode;
	}

	public void setSubTypeStudCode(String subTypeStudCode) {
		this.subTypeStudCode = subTypeStudCode;
	}

	public String getSubTypeStudCode() {
		return this.subTypeStudCode;
	}

	public void setMinBuildNumber(String minBuildNumber) {
		this.minBuildNumber = minBuildNumber;
	}

	public String getMinBuildNumber() {
		return this.minBuildNumber;
	}

	public void setMinBuildNumberStart(String minBuildNumberStart) {
		this.minBuildNumberStart = minBuildNumberStart;
	}

	public String getMinBuildNumberStart() {
		return this.minBuildNumberStart;
	}

	/**
	 * Lets the wizard seed or clear the result before a search; a search that finds nothing keeps
	 * whatever value is set here.
	 */
	public void setFoundInstallLocation(String foundInstallLocation) {
		this.foundInstallLocation = foundInstallLocation;
	}

	public String getFoundInstallLocation() {
		return this.foundInstallLocation;
	}

	public void setSearchProductNameAndVersion(String searchProductNameAndVersion) {
		this.searchProductNameAndVersion = searchProductNameAndVersion;
	}

	public String getSearchProductNameAndVersion() {
		return this.searchProductNameAndVersion;
	}

	public void setSearchPlatform(String searchPlatform) {
		this.searchPlatform = searchPlatform;
	}

	public String getSearchPlatform() {
		return this.searchPlatform;
	}
}
