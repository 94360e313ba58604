/*
 * Locates an existing installation of a required product, writes its folder into the installer's
 * product tree as the install location, and activates a warning panel when no installation fits.
 * execute splits searchPath into product, major version and minor version, then tries up to four
 * candidates in a fixed order. For each candidate it consults the installer's own software
 * registry through fixed-width UID masks, then platform records: subkeys under a registry key on
 * Windows, or preference plist files in the user's home on macOS. With minBuildNumber empty the
 * first existing match wins; otherwise every candidate is collected, and the build number in its
 * ProductVersion.xml decides. Matches are written through SetInstallLocation, which also records
 * the folder in foundInstallLocation for the warning text.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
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
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Wizard action configured through the bean properties below. build() runs when the installer is
 * assembled and execute() runs when the wizard reaches this action. Its state is a set of mask
 * codes and search criteria supplied by setters, plus foundInstallLocation, which the helpers of
 * execute fill in.
 */
public class SearchPathWizardAction extends WizardAction
{
    /**
     * Codes concatenated into the installer-registry UID masks in execute. Each sits at a fixed
     * offset between runs of wildcard 'F' characters, so a code of unexpected length shifts every
     * later position of the mask.
     */
    private String productCode = "";
    private String productVersionMajorCode = "";
    private String productVersionMinorCode = "";
    private String productCountryCode = "";
    private String productReleaseCode = "";
    /**
     * Expected as "<product> <major>.<minor>", for example "Prod 12.3". execute splits it at the
     * first space and the first following dot, and throws StringIndexOutOfBoundsException if
     * either separator is missing.
     */
    private String searchPath = "";
    /**
     * Compared with the language part of registry subkey and plist names, but only in the
     * exact-country searches. The any-country searches pass an empty language instead, which
     * accepts every language.
     */
    private String searchLanguage = "";
    /**
     * Release letter that record names must carry, such as "R" in "R5". The registry matchers also
     * accept "v" when this is "R", and the plist matchers accept "R" when this is "v".
     */
    private String searchRelease = "";
    private String subTypeFullCode = "";
    private String subTypeStudUnivCode = "";
    private String subTypeUnivCode = "";
    private String subTypeStudCode = "";
    private String subTypeStartCode = "";
    /**
     * An empty value selects the simple first-match search in execute. Any other value turns on
     * build-number checks against ProductVersion.xml, done as string comparisons with the
     * four-digit zero-padded build number.
     */
    private String minBuildNumber = "";
    /**
     * Inserted into the "found but older" message placed on the warning panel.
     */
    private String searchProductNameAndVersion = "";

    /**
     * Assigned by SetInstallLocation only after the product property was written; CheckBuildNumber
     * reads it to show the found path.
     */
    private String foundInstallLocation = "";

	/**
	 * Each path through the search ends in one of two ways: SetInstallLocation is called with a
	 * found folder and the method returns, or the "searchpathwarninguserinputpanel" bean is
	 * activated. That bean must exist and be a GSUserInputPanel, or the cast fails.
	 */
	public void execute(WizardBeanEvent event)
	{
		// Example: "Prod 12.3" gives searchProduct "Prod", searchVersionMajor "12" and
		// searchVersionMinor "3". With "Prod 12.3.1" the minor becomes "3.1", which never equals
		// the single minor part parsed from a record name.
		int pos = searchPath.indexOf(' ');
		String searchProduct = searchPath.substring(0, pos);
		String searchVersionMajor = searchPath.substring(pos + 1);
		pos = searchVersionMajor.indexOf('.');
		String searchVersionMinor = searchVersionMajor.substring(pos + 1);
		searchVersionMajor = searchVersionMajor.substring(0, pos);

		// Both subtypes are searched unless the "searchsubtype" bean exists. The cast requires
		// that bean to be a SearchSubTypeWizardAction, and its isFull and isStart flags can switch
		// either search off.
		boolean fullToSearch = true;
		boolean startToSearch = true;
		WizardBean wizardBean = getWizardTree().findWizardBean("searchsubtype");
		if (wizardBean != null)
		{
			SearchSubTypeWizardAction searchSubTypeWizardAction = (SearchSubTypeWizardAction)wizardBean;
			if (!searchSubTypeWizardAction.isFull()) fullToSearch = false;
			if (!searchSubTypeWizardAction.isStart()) startToSearch = false;
		}

		// Search order: exact country before any country, full product before START
		if( minBuildNumber.equals("") )
		{
			// First-match branch: up to four candidates are tried in turn, and the method returns
			// as soon as one of them sets the install location. Build numbers are not looked at
			// here.
			if( !OS.isMacOSX() )
			{
				// Subkey names under this key are parsed by matchInRegistry. The array is read
				// once and shared by all four attempts.
				String key = "SOFTWARE\\Bellano\\" + searchProduct;

				try
				{
					Win32RegistryService wrs = (Win32RegistryService)getService("win32RegistryService");
					// Starting from an empty array lets a missing key fall through to zero loop
					// iterations, so only the installer-registry masks can still match.
					String[] subKeyName = new String[0];
					if( wrs.keyExists(3, key) )
						subKeyName = wrs.getSubkeyNames(3, key);
					int length = subKeyName.length;

					if (fullToSearch)
					{
						// Mask layout: productCode, seven wildcards, major code, two wildcards,
						// minor code, two wildcards, country code, subtype code, four wildcards,
						// release code, then "F000". MatchToMask lets each 'F' match any
						// character, so only the code positions and the final "000" are fixed.
						String ExactMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						// The installer's software registry is consulted first. The Windows
						// subkeys are searched only when no UID with an existing program file fits
						// the mask.
						if (match( ExactMaskFull )) return;
						// An empty subtype string matches only subkey names without a subtype
						// part, which is how a full install is told apart from a "START" one.
						if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "")) return;
					}
					if (startToSearch)
					{
						String ExactMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						if (match( ExactMaskStart )) return;
						if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START")) return;
					}
					if (fullToSearch)
					{
						// Two wildcard characters replace productCountryCode, so any country
						// matches at that spot, provided the country code is two characters long.
						// The registry search below passes an empty language for the same purpose.
						String AnyCountryMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						if (match( AnyCountryMaskFull )) return;
						if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "")) return;
					}
					if (startToSearch)
					{
						String AnyCountryMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						if (match( AnyCountryMaskStart )) return;
						if (matchInRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START")) return;
					}
				}
				catch (ServiceException se) { }
			}
			else
			{
				// Plist names are compared with searchProduct exactly, so one fixed product name,
				// matched without regard to case, is replaced by the shorter token used in those
				// file names.
				if (searchProduct.compareToIgnoreCase("ArchiCAD") == 0)
					searchProduct = "AC";

				// $D(home) resolves to the user's home directory, and the plist files are read
				// from its Library/Preferences folder.
				String preferencesPath = resolveString( "$D(home)" );
				preferencesPath += "/Library/Preferences";

				File preferencesFolder = new File(preferencesPath);

				if (preferencesFolder.exists())
				{
					// The listing is taken once and shared by the four matchInPlist calls, which
					// run in the same order as on Windows.
					File[] preferencesFiles = preferencesFolder.listFiles();
					int length = preferencesFiles.length;

					if (fullToSearch)
					{
						String ExactMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						if (match( ExactMaskFull )) return;
						if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "")) return;
					}
					if (startToSearch)
					{
						String ExactMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						if (match( ExactMaskStart )) return;
						if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START")) return;
					}
					if (fullToSearch)
					{
						String AnyCountryMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						if (match( AnyCountryMaskFull )) return;
						if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "")) return;
					}
					if (startToSearch)
					{
						String AnyCountryMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						if (match( AnyCountryMaskStart )) return;
						if (matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START")) return;
					}
				}
			}

			// Reached in three cases: no attempt set a location, the registry service threw
			// ServiceException, or on macOS the preferences folder does not exist.
			WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
			GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
			gsSUserInputPanel.setActive(true);
		}
		else
		{
			// Build-checked branch. Instead of returning at the first hit, it gathers one location
			// per candidate, each with a flag saying whether it passed the build check. It then
			// picks in the order exact full, any-country full, exact START, any-country START.
			if( !OS.isMacOSX() )
			{
				String key = "SOFTWARE\\Bellano\\" + searchProduct;

				try
				{
					Win32RegistryService wrs = (Win32RegistryService)getService("win32RegistryService");
					String[] subKeyName = new String[0];
					if( wrs.keyExists(3, key) )
						subKeyName = wrs.getSubkeyNames(3, key);
					int length = subKeyName.length;

					// An empty string means no installation was found for that candidate. The
					// flags stay false for any subtype that is not searched.
					String exactInstallLocation = "";
					String anyCountryInstallLocation = "";
					String exactInstallLocationStart = "";
					String anyCountryStartInstallLocation = "";

					boolean exactGoodBuildNum = false;
					boolean anyCountryGoodBuildNum = false;
					boolean exactStartGoodBuildNum = false;
					boolean anyCountryStartGoodBuildNum = false;

					if (fullToSearch)
					{
						String ExactMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						// The exact full candidate is looked up without a build filter and checked
						// afterwards with isGoodBuildNum. When nothing is found the location is
						// empty, getBuildNumber returns "0000", and the flag is false unless
						// minBuildNumber sorts at or below "0000".
						exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "");
						if (exactInstallLocation.length() == 0) exactInstallLocation = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", "");

						exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation));

						String AnyCountryMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						// The flag is set first and cleared if both filtered lookups find nothing;
						// the unfiltered retry below then picks up an older install. So a
						// non-empty location with a false flag means "found, but below
						// minBuildNumber". Example: minBuildNumber is "1200" and the only install
						// has build "1100". Both filtered lookups return "", the flag becomes
						// false, and the retry returns that folder.
						anyCountryGoodBuildNum = true;
						anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) anyCountryInstallLocation = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) anyCountryGoodBuildNum = false;
						if (anyCountryInstallLocation.length() == 0)
						{
							anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "");
							if (anyCountryInstallLocation.length() == 0) anyCountryInstallLocation = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", "");
						}
					}

					if (startToSearch)
					{
						// Same two-pass pattern as the any-country full lookup: filtered by
						// minBuildNumber first, then unfiltered with the flag cleared.
						String exactMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						exactStartGoodBuildNum = true;
						exactInstallLocationStart = getInstallationLocationFromVpd(exactMaskStart, minBuildNumber);
						if (exactInstallLocationStart.length() == 0) exactInstallLocationStart = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", minBuildNumber);
						if (exactInstallLocationStart.length() == 0) exactStartGoodBuildNum = false;
						if (exactInstallLocationStart.length() == 0)
						{
							exactInstallLocationStart = getInstallationLocationFromVpd(exactMaskStart, "");
							if (exactInstallLocationStart.length() == 0) exactInstallLocationStart = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", "");
						}

						String AnyCountryMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						anyCountryStartGoodBuildNum = true;
						anyCountryStartInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskStart, minBuildNumber);
						if (anyCountryStartInstallLocation.length() == 0) anyCountryStartInstallLocation = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", minBuildNumber);
						if (anyCountryStartInstallLocation.length() == 0) anyCountryStartGoodBuildNum = false;
						if (anyCountryStartInstallLocation.length() == 0)
						{
							anyCountryStartInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskStart, "");
							if (anyCountryStartInstallLocation.length() == 0) anyCountryStartInstallLocation = getInstallationLocationFromRegistry(wrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", "");
						}
					}

					// A candidate is installed only if it has both a location and a passing build.
					// The checks run in a fixed priority, so a good full install beats a good
					// START install whatever its country.
					if (exactInstallLocation.length() != 0 && exactGoodBuildNum)
					{
						SetInstallLocation(exactInstallLocation);
						return;
					}

					if (anyCountryInstallLocation.length() != 0 && anyCountryGoodBuildNum)
					{
						SetInstallLocation(anyCountryInstallLocation);
						return;
					}

					if (exactInstallLocationStart.length() != 0 && exactStartGoodBuildNum)
					{
						SetInstallLocation(exactInstallLocationStart);
						return;
					}

					if (anyCountryStartInstallLocation.length() != 0 && anyCountryStartGoodBuildNum)
					{
						SetInstallLocation(anyCountryStartInstallLocation);
						return;
					}

					// With no candidate at all the panel is shown unchanged. Otherwise at least
					// one installation exists but every one found is too old, and the first field
					// of the panel is replaced by the "found but older" text.
					if (exactInstallLocation.length() == 0 && anyCountryInstallLocation.length() == 0 &&
						exactInstallLocationStart.length() == 0 && anyCountryStartInstallLocation.length() == 0)
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);
						return;
					}
					else
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);
						// The panel must have at least one field, because index 0 is written
						// below.
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						// resolveString is applied twice so that placeholders still present after
						// the first pass are resolved as well. searchProductNameAndVersion fills
						// two of the arguments.
						userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), "+ searchProductNameAndVersion +", "+ searchProductNameAndVersion +")")));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					}
				}
				catch (ServiceException se) { }
			}
			else
			{
				// Same name-to-token replacement as in the first-match branch, since the plist
				// names are compared exactly.
				if (searchProduct.compareToIgnoreCase("ArchiCAD") == 0)
					searchProduct = "AC";

				String preferencesPath = resolveString( "$D(home)" );
				preferencesPath += "/Library/Preferences";

				File preferencesFolder = new File(preferencesPath);

				if (preferencesFolder.exists())
				{
					File[] preferencesFiles = preferencesFolder.listFiles();
					int length = preferencesFiles.length;

					String exactInstallLocation = "";
					String anyCountryInstallLocation = "";
					String exactInstallLocationStart = "";
					String anyCountryStartInstallLocation = "";

					boolean exactGoodBuildNum = false;
					boolean anyCountryGoodBuildNum = false;
					boolean exactStartGoodBuildNum = false;
					boolean anyCountryStartGoodBuildNum = false;

					// Same collection and priority as the Windows branch, with plist files in
					// place of registry subkeys.
					if (fullToSearch)
					{
						String ExactMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "");
						// Here the plist fallback is given minBuildNumber, so it returns a folder
						// only if that folder's build already passes; isGoodBuildNum below repeats
						// the check on the result.
						if (exactInstallLocation.length() == 0) exactInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", minBuildNumber);

						exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation));

						String AnyCountryMaskFull = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode + "F000";
						anyCountryGoodBuildNum = true;
						anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
						if (anyCountryInstallLocation.length() == 0) anyCountryGoodBuildNum = false;
						if (anyCountryInstallLocation.length() == 0)
						{
							anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "");
							if (anyCountryInstallLocation.length() == 0) anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", "");
						}
					}

					// START lookups run only when the subtype bean allows them. Their flags
					// default to false, so they cannot win the selection below when skipped.
					if (startToSearch)
					{
						String exactMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						exactStartGoodBuildNum = true;
						exactInstallLocationStart = getInstallationLocationFromVpd(exactMaskStart, minBuildNumber);
						if (exactInstallLocationStart.length() == 0) exactInstallLocationStart = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", minBuildNumber);
						if (exactInstallLocationStart.length() == 0) exactStartGoodBuildNum = false;
						if (exactInstallLocationStart.length() == 0)
						{
							exactInstallLocationStart = getInstallationLocationFromVpd(exactMaskStart, "");
							if (exactInstallLocationStart.length() == 0) exactInstallLocationStart = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", "");
						}

						String AnyCountryMaskStart = productCode + "FFFFFFF" + productVersionMajorCode + "FF" + productVersionMinorCode + "FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode + "F000";
						anyCountryStartGoodBuildNum = true;
						anyCountryStartInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskStart, minBuildNumber);
						if (anyCountryStartInstallLocation.length() == 0) anyCountryStartInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", minBuildNumber);
						if (anyCountryStartInstallLocation.length() == 0) anyCountryStartGoodBuildNum = false;
						if (anyCountryStartInstallLocation.length() == 0)
						{
							anyCountryStartInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskStart, "");
							if (anyCountryStartInstallLocation.length() == 0) anyCountryStartInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", "");
						}
					}

					// Selection order and meaning of the flags are the same as in the Windows
					// branch above.
					if (exactInstallLocation.length() != 0 && exactGoodBuildNum)
					{
						SetInstallLocation(exactInstallLocation);
						return;
					}

					if (anyCountryInstallLocation.length() != 0 && anyCountryGoodBuildNum)
					{
						SetInstallLocation(anyCountryInstallLocation);
						return;
					}

					if (exactInstallLocationStart.length() != 0 && exactStartGoodBuildNum)
					{
						SetInstallLocation(exactInstallLocationStart);
						return;
					}

					if (anyCountryStartInstallLocation.length() != 0 && anyCountryStartGoodBuildNum)
					{
						SetInstallLocation(anyCountryStartInstallLocation);
						return;
					}

					// No candidate leaves the panel unchanged; an old-only result replaces its
					// first field with the "found but older" message.
					if (exactInstallLocation.length() == 0 && anyCountryInstallLocation.length() == 0 &&
						exactInstallLocationStart.length() == 0 && anyCountryStartInstallLocation.length() == 0)
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);
						return;
					}
					else
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);
						int fieldNum = gsSUserInputPanel.getFields().length;
						UserInputField[] userInputField = new UserInputField[fieldNum];
						userInputField = gsSUserInputPanel.getFields();
						userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), "+ searchProductNameAndVersion +", "+ searchProductNameAndVersion +")")));
						gsSUserInputPanel.setNavigationOptions(0);
						return;
					}
				}
			}

			// Reached only if the Windows try block ended in ServiceException or the macOS
			// preferences folder is missing, because every other path above returns.
			WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
			GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
			gsSUserInputPanel.setActive(true);
		}
	}

	/**
	 * Scans every UID in the installer's software registry. At the first UID that fits the mask
	 * and has an instance whose program file exists, it takes the instance with the highest update
	 * string and sets that instance's folder as the install location. Returns false when no UID
	 * qualifies or the service throws ServiceException.
	 */
	private boolean match(String mask)
	{
		try
		{
			RegistryService regService = (RegistryService)getService("registryService");
			String[] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			for (int j = 0; j < UIDs.length; j++)
			{
				if (MatchToMask(UIDs[j], mask))
				{
					UID = UIDs[j];
					SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
					int indexhighest = -1;
					String highestinstalledReleaseNumber = "";
					int highestinstalledReleaseNumberPartNumber = 0;
					String highestinstalledReleaseNumberPartLetter = " ";
					for (int i = 0; i<softObj.length; i++)
					{
						// A fixed program file name is appended with the platform's separator, and
						// instances whose file does not exist are ignored.
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						if( !OS.isMacOSX() )
                            installedReleaseInstallLocation += "\\ArchiCAD.exe";
                        else
                        {
                            installedReleaseInstallLocation += "/ArchiCAD.app";
                        }
                        
                        File installedArchiCAD = new File(installedReleaseInstallLocation);
						if (installedArchiCAD.exists())
						{
							String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
							int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
							// The first existing instance seeds the maximum. A later one replaces
							// it if its numeric part is larger, or equal with a later trailing
							// letter. Example: updates "12", "12A" and "11B" give "12A", since "A"
							// sorts after the space used for no letter.
							if (highestinstalledReleaseNumber.compareTo("") == 0)
							{
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							}
							else
							{
								if (installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ||
									(installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber && installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0))
								{
									highestinstalledReleaseNumber = installedReleaseNumber;
									highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
									highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
									indexhighest = i;
								}								
							}
						}
					}
					// A matching UID with no existing instance does not end the scan; the loop
					// moves on to the next UID.
					if (indexhighest != -1)
					{
						SetInstallLocation(softObj[indexhighest].getInstallLocation());
						return true;
					}
				}
			}
		}
		catch (ServiceException se) { }
		return false;
	}
	
	/**
	 * Same selection as match, but returns the folder instead of setting it. When buildNum is
	 * non-empty, the best instance must have a ProductVersion.xml build not below minBuildNumber;
	 * only whether buildNum is empty matters, not its value. If that check fails, the scan
	 * continues with later UIDs. Returns "" when nothing fits or the service throws.
	 */
	private String getInstallationLocationFromVpd(String mask, String buildNum)
	{
		try
		{
			RegistryService regService = (RegistryService)getService("registryService");
			String[] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			for (int j = 0; j < UIDs.length; j++)
			{
				if (MatchToMask(UIDs[j], mask))
				{
					UID = UIDs[j];
					SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
					int indexhighest = -1;
					String highestinstalledReleaseNumber = "";
					int highestinstalledReleaseNumberPartNumber = 0;
					String highestinstalledReleaseNumberPartLetter = " ";
					for (int i = 0; i<softObj.length; i++)
					{
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						if( !OS.isMacOSX() )
                            installedReleaseInstallLocation += "\\ArchiCAD.exe";
                        else
                        {
                            installedReleaseInstallLocation += "/ArchiCAD.app";
                        }
                        
                        File installedArchiCAD = new File(installedReleaseInstallLocation);
						if (installedArchiCAD.exists())
						{
							String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
							int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
							if (highestinstalledReleaseNumber.compareTo("") == 0)
							{
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							}
							else
							{
								if (installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ||
									(installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber && installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0))
								{
									highestinstalledReleaseNumber = installedReleaseNumber;
									highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
									highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
									indexhighest = i;
								}								
							}
						}
					}
					if (indexhighest != -1)
					{
						if (buildNum.length() == 0) return softObj[indexhighest].getInstallLocation();
						String foundBuildNum = getBuildNumber(softObj[indexhighest].getInstallLocation());
						// String comparison on padded build numbers: "1250" passes against "1200",
						// while "0999" fails.
						if (foundBuildNum.compareTo(minBuildNumber) >= 0) return softObj[indexhighest].getInstallLocation();
					}
				}
			}
		}
		catch (ServiceException se) { }
		return "";
	}
	
	/**
	 * Parses each subkey name and keeps those whose product, version, release letter, language and
	 * subtype match. Among those whose default value names an existing path, it sets the folder of
	 * the one with the highest release number. Returns true only if it set a location.
	 */
	private boolean matchInRegistry(Win32RegistryService wrs, String key, String[] subKeyName, int length,
		String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType)
	{
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		for( int i = 0; i < length; ++i )
		{
			// Worked parse of a name such as "Prod 12.3.x LL R5 START": product "Prod", major
			// "12", minor "3". The token after the second dot, up to the next space, is dropped.
			// Language is "LL", release "R5" and subtype "START". Names missing any of these
			// separators are skipped; only the subtype part is optional.
			String registeredProduct = subKeyName[i];
			int pos = registeredProduct.indexOf(' ');
			if (pos != -1)
			{
				String registeredVersionMajor = registeredProduct.substring(pos + 1);
				registeredProduct = registeredProduct.substring(0, pos);
				pos = registeredVersionMajor.indexOf('.');
				if (pos != -1)
				{
					String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
					registeredVersionMajor = registeredVersionMajor.substring(0, pos);
					pos = registeredVersionMinor.indexOf('.');
					if (pos != -1)
					{
						String registeredLanguage = registeredVersionMinor.substring(pos + 1);
						registeredVersionMinor = registeredVersionMinor.substring(0, pos);
						pos = registeredLanguage.indexOf(' ');
						if (pos != -1)
						{
							registeredLanguage = registeredLanguage.substring(pos + 1);
							pos = registeredLanguage.indexOf(' ');
							if (pos != -1)
							{
								String registeredRelease = registeredLanguage.substring(pos + 1);
								registeredLanguage = registeredLanguage.substring(0, pos);
								String registeredSubType = "";
								pos = registeredRelease.indexOf(' ');
								if (pos != -1)
								{
									registeredSubType = registeredRelease.substring(pos + 1);
									registeredRelease = registeredRelease.substring(0, pos);
								}
								// Splits the release into leading non-digits (the letter) and the
								// rest (the number): "R3" gives "R" and 3. A release with no
								// digits is skipped; one with non-digits after the first digit
								// makes parseInt throw NumberFormatException, which is not caught
								// here.
								pos = 0;
								int registeredReleaseLength = registeredRelease.length();
								for (; pos < registeredReleaseLength; ++pos)
								{
									if (registeredRelease.charAt(pos) >= '0' &&
										registeredRelease.charAt(pos) <= '9')
											break;
								}
								String registeredReleaseLetter = registeredRelease.substring(0, pos);
								String registeredReleaseNumber = registeredRelease.substring(pos);
								if (registeredReleaseNumber.length() == 0)
									continue;
								int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);

								// All of these must hold: product and both version parts are
								// equal, the release letter equals searchRelease (or is "v" when
								// searchRelease is "R"), the language is equal or searchLanguage
								// is empty, and the subtype is exactly equal, where "" matches
								// only names without a subtype.
								if (registeredProduct.compareTo(searchProduct) == 0 &&
									registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
									registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
									(registeredReleaseLetter.compareTo(searchRelease) == 0 || (registeredReleaseLetter.compareTo("v") == 0 && searchRelease.compareTo("R") == 0)) &&
									(searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
									registeredSubType.compareTo(searchSubType) == 0)
								{
									try
									{
										// Reads the subkey's default (unnamed) value as a path.
										// The part before its last backslash becomes the candidate
										// folder, so a stored path needs at least one backslash. A
										// ServiceException for one subkey skips only that subkey.
										String registeredInstallationLocation = wrs.getStringValue(3, key + "\\" + subKeyName[i], "", false);
										
										File registeredFile = new File(registeredInstallationLocation);
										
										if (registeredFile.exists())
										{
											// Only the numeric part of the release is compared,
											// and on a tie the first subkey seen is kept. Example:
											// with R5 and R7 both present, R7's folder wins.
											if (highestReleaseNumber == -1)
											{
												highestReleaseNumber = registeredReleaseNumberInt;
												pos = registeredInstallationLocation.lastIndexOf('\\');
												highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
											}
											else
											{
												if (registeredReleaseNumberInt > highestReleaseNumber)
												{
													highestReleaseNumber = registeredReleaseNumberInt;
													pos = registeredInstallationLocation.lastIndexOf('\\');
													highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
												}
											}
										}			
									}
									catch (ServiceException se) { }
								}
							}
						}
					}
				}
			}
		}
		if (highestReleaseNumber != -1)
		{
			SetInstallLocation(highestReleaseInstallLocation);
			return true;
		}
		return false;
	}
		            
	/**
	 * Same parsing and selection as matchInRegistry, but returns the folder instead of setting it.
	 * A non-empty buildNum adds a check of the chosen folder's build against minBuildNumber. Only
	 * the highest release is checked, so a lower release with a passing build is not returned.
	 */
	private String getInstallationLocationFromRegistry(Win32RegistryService wrs, String key, String[] subKeyName, int length,
		String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType, String buildNum)
	{
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		for( int i = 0; i < length; ++i )
		{
			String registeredProduct = subKeyName[i];
			int pos = registeredProduct.indexOf(' ');
			if (pos != -1)
			{
				String registeredVersionMajor = registeredProduct.substring(pos + 1);
				registeredProduct = registeredProduct.substring(0, pos);
				pos = registeredVersionMajor.indexOf('.');
				if (pos != -1)
				{
					String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
					registeredVersionMajor = registeredVersionMajor.substring(0, pos);
					pos = registeredVersionMinor.indexOf('.');
					if (pos != -1)
					{
						String registeredLanguage = registeredVersionMinor.substring(pos + 1);
						registeredVersionMinor = registeredVersionMinor.substring(0, pos);
						pos = registeredLanguage.indexOf(' ');
						if (pos != -1)
						{
							registeredLanguage = registeredLanguage.substring(pos + 1);
							pos = registeredLanguage.indexOf(' ');
							if (pos != -1)
							{
								String registeredRelease = registeredLanguage.substring(pos + 1);
								registeredLanguage = registeredLanguage.substring(0, pos);
								String registeredSubType = "";
								pos = registeredRelease.indexOf(' ');
								if (pos != -1)
								{
									registeredSubType = registeredRelease.substring(pos + 1);
									registeredRelease = registeredRelease.substring(0, pos);
								}
								pos = 0;
								int registeredReleaseLength = registeredRelease.length();
								for (; pos < registeredReleaseLength; ++pos)
								{
									if (registeredRelease.charAt(pos) >= '0' &&
										registeredRelease.charAt(pos) <= '9')
											break;
								}
								String registeredReleaseLetter = registeredRelease.substring(0, pos);
								String registeredReleaseNumber = registeredRelease.substring(pos);
								if (registeredReleaseNumber.length() == 0)
									continue;
								int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);

								if (registeredProduct.compareTo(searchProduct) == 0 &&
									registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
									registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
									(registeredReleaseLetter.compareTo(searchRelease) == 0 || (registeredReleaseLetter.compareTo("v") == 0 && searchRelease.compareTo("R") == 0)) &&
									(searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
									registeredSubType.compareTo(searchSubType) == 0)
								{
									try
									{
										String registeredInstallationLocation = wrs.getStringValue(3, key + "\\" + subKeyName[i], "", false);
										
										File registeredFile = new File(registeredInstallationLocation);
										
										if (registeredFile.exists())
										{
											if (highestReleaseNumber == -1)
											{
												highestReleaseNumber = registeredReleaseNumberInt;
												pos = registeredInstallationLocation.lastIndexOf('\\');
												highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
											}
											else
											{
												if (registeredReleaseNumberInt > highestReleaseNumber)
												{
													highestReleaseNumber = registeredReleaseNumberInt;
													pos = registeredInstallationLocation.lastIndexOf('\\');
													highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
												}
											}
										}			
									}
									catch (ServiceException se) { }
								}
							}
						}
					}
				}
			}
		}
		if (highestReleaseNumber != -1) 
		{
			if (buildNum.length() == 0) return highestReleaseInstallLocation;
			String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
			if (foundBuildNum.compareTo(minBuildNumber) >= 0) return highestReleaseInstallLocation;
		}
		return "";
	}
    
    /**
     * Plist counterpart of matchInRegistry, with three differences. The release-letter alias runs
     * the other way ("R" is accepted when searching "v"). Names whose release has no digits are
     * not skipped. The path comes from each plist's "/Last Started Path" property, and the folder
     * is the part before its last slash.
     */
    private boolean matchInPlist(File[] preferencesFiles, int length, String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType)
    {
        int highestReleaseNumber = -1;
        String highestReleaseInstallLocation = "";
        
        for( int i = 0; i < length; ++i )
        {
            String preferencesFileName = preferencesFiles[i].getName();
            
            // Only files named "com.bellano.<name>.plist" are considered. The 15-character
            // prefix and the 6-character suffix are stripped, and the remainder must follow the
            // same shape as the Windows subkey names.
            if(preferencesFileName.startsWith("com.bellano."))
            {
                preferencesFileName = preferencesFileName.substring(15);
                
                if(preferencesFileName.endsWith(".plist"))
                {
                    preferencesFileName = preferencesFileName.substring(0,preferencesFileName.length()-6);
                    
                    String registeredProduct = preferencesFileName;
                    int pos = registeredProduct.indexOf(' ');
                    if (pos != -1)
                    {
                        String registeredVersionMajor = registeredProduct.substring(pos + 1);
                        registeredProduct = registeredProduct.substring(0, pos);
                        pos = registeredVersionMajor.indexOf('.');
                        if (pos != -1)
                        {
                            String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
                            registeredVersionMajor = registeredVersionMajor.substring(0, pos);
                            pos = registeredVersionMinor.indexOf('.');
                            if (pos != -1)
                            {
                                String registeredLanguage = registeredVersionMinor.substring(pos + 1);
                                registeredVersionMinor = registeredVersionMinor.substring(0, pos);
                                pos = registeredLanguage.indexOf(' ');
                                if (pos != -1)
                                {
                                    registeredLanguage = registeredLanguage.substring(pos + 1);
                                    pos = registeredLanguage.indexOf(' ');
                                    if (pos != -1)
                                    {
                                        String registeredRelease = registeredLanguage.substring(pos + 1);
                                        registeredLanguage = registeredLanguage.substring(0, pos);
                                        String registeredSubType = "";
                                        pos = registeredRelease.indexOf(' ');
                                        if (pos != -1)
                                        {
                                            registeredSubType = registeredRelease.substring(pos + 1);
                                            registeredRelease = registeredRelease.substring(0, pos);
                                        }
                                        pos = 0;
                                        int registeredReleaseLength = registeredRelease.length();
                                        for (; pos < registeredReleaseLength; ++pos)
                                        {
                                            if (registeredRelease.charAt(pos) >= '0' &&
                                                registeredRelease.charAt(pos) <= '9')
                                                break;
                                        }
                                        String registeredReleaseLetter = registeredRelease.substring(0, pos);
                                        
                                        
                                        String registeredReleaseNumber = registeredRelease.substring(pos);
                                        // There is no empty check here, so a release without
                                        // digits makes parseInt throw NumberFormatException, which
                                        // propagates out of execute.
                                        int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
                                        
                                        
                                        if (registeredProduct.compareTo(searchProduct) == 0 &&
                                            registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
                                            registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
                                            (registeredReleaseLetter.compareTo(searchRelease) == 0 || (registeredReleaseLetter.compareTo("R") == 0 && searchRelease.compareTo("v") == 0)) &&
                                            (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
                                            registeredSubType.compareTo(searchSubType) == 0)
                                        {
                                            // The plist is opened only after its name matched. An
                                            // empty result, which the reader gives when the
                                            // service or file is unavailable, skips the file.
                                            String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath());
                                            if(registeredInstallationLocation.length()!=0)
                                            {
                                                File registeredFile = new File(registeredInstallationLocation);
                                                
                                                if (registeredFile.exists())
                                                {
                                                    if (highestReleaseNumber == -1)
                                                    {
                                                        highestReleaseNumber = registeredReleaseNumberInt;
                                                        pos = registeredInstallationLocation.lastIndexOf('/');
                                                        highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
                                                    }
                                                    else
                                                    {
                                                        if (registeredReleaseNumberInt > highestReleaseNumber)
                                                        {
                                                            highestReleaseNumber = registeredReleaseNumberInt;
                                                            pos = registeredInstallationLocation.lastIndexOf('/');
                                                            highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
                                                        }
                                                    }
                                                }
                                            }            
                                        }
                                    }
                                }
                            }
                        }
                    }              
                }
            }
        }
        
        if (highestReleaseNumber != -1)
        {
            SetInstallLocation(highestReleaseInstallLocation);
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the folder found by the same rules as matchInPlist, without setting it. A non-empty
     * buildNum requires the highest release's build to be at least minBuildNumber; otherwise the
     * result is "".
     */
    private String getInstallationLocationFromPlist(File[] preferencesFiles, int length,
                                             String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType, String buildNum)
    {
        int highestReleaseNumber = -1;
        String highestReleaseInstallLocation = "";
        
        for( int i = 0; i < length; ++i )
        {
            String preferencesFileName = preferencesFiles[i].getName();

            if(preferencesFileName.startsWith("com.bellano."))
            {
                preferencesFileName = preferencesFileName.substring(15);
                
                if(preferencesFileName.endsWith(".plist"))
                {
                    preferencesFileName = preferencesFileName.substring(0,preferencesFileName.length()-6);
                    
                    String registeredProduct = preferencesFileName;
                    int pos = registeredProduct.indexOf(' ');
                    if (pos != -1)
                    {
                        String registeredVersionMajor = registeredProduct.substring(pos + 1);
                        registeredProduct = registeredProduct.substring(0, pos);
                        pos = registeredVersionMajor.indexOf('.');
                        if (pos != -1)
                        {
                            String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
                            registeredVersionMajor = registeredVersionMajor.substring(0, pos);
                            pos = registeredVersionMinor.indexOf('.');
                            if (pos != -1)
                            {
                                String registeredLanguage = registeredVersionMinor.substring(pos + 1);
                                registeredVersionMinor = registeredVersionMinor.substring(0, pos);
                                pos = registeredLanguage.indexOf(' ');
                                if (pos != -1)
                                {
                                    registeredLanguage = registeredLanguage.substring(pos + 1);
                                    pos = registeredLanguage.indexOf(' ');
                                    if (pos != -1)
                                    {
                                        String registeredRelease = registeredLanguage.substring(pos + 1);
                                        registeredLanguage = registeredLanguage.substring(0, pos);
                                        String registeredSubType = "";
                                        pos = registeredRelease.indexOf(' ');
                                        if (pos != -1)
                                        {
                                            registeredSubType = registeredRelease.substring(pos + 1);
                                            registeredRelease = registeredRelease.substring(0, pos);
                                        }
                                        pos = 0;
                                        int registeredReleaseLength = registeredRelease.length();
                                        for (; pos < registeredReleaseLength; ++pos)
                                        {
                                            if (registeredRelease.charAt(pos) >= '0' &&
                                                registeredRelease.charAt(pos) <= '9')
                                                break;
                                        }
                                        String registeredReleaseLetter = registeredRelease.substring(0, pos);


                                        String registeredReleaseNumber = registeredRelease.substring(pos);
                                        int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);

                                        
                                        if (registeredProduct.compareTo(searchProduct) == 0 &&
                                            registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
                                            registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
                                            (registeredReleaseLetter.compareTo(searchRelease) == 0 || (registeredReleaseLetter.compareTo("R") == 0 && searchRelease.compareTo("v") == 0)) &&
                                            (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
                                            registeredSubType.compareTo(searchSubType) == 0)
                                        {       
                                            String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath());
                                            if(registeredInstallationLocation.length()!=0)
                                            {
                                                File registeredFile = new File(registeredInstallationLocation);
                                                
                                                if (registeredFile.exists())
                                                {
                                                    if (highestReleaseNumber == -1)
                                                    {
                                                        highestReleaseNumber = registeredReleaseNumberInt;
                                                        pos = registeredInstallationLocation.lastIndexOf('/');
                                                        highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
                                                    }
                                                    else
                                                    {
                                                        if (registeredReleaseNumberInt > highestReleaseNumber)
                                                        {
                                                            highestReleaseNumber = registeredReleaseNumberInt;
                                                            pos = registeredInstallationLocation.lastIndexOf('/');
                                                            highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }              
                }
            }
        }
        if (highestReleaseNumber != -1) 
        {
            if (buildNum.length() == 0) return highestReleaseInstallLocation;
            String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
            if (foundBuildNum.compareTo(minBuildNumber) >= 0) return highestReleaseInstallLocation;
        }
        return "";
    }
    
    /**
     * Reads the "/Last Started Path" entry of one property-list file through the property-list
     * service obtained from GSServiceManager. Returns "" if the path is not an existing regular
     * file, if the service cannot be obtained, or if the list fails to open; the last two failures
     * are logged.
     */
    private String getInstallationLocationFromPlistFile(String plistPath)
    {
        String installationLocation = "";
        
        File propertyListFile = new File(plistPath);
        
        if(propertyListFile.exists() && propertyListFile.isFile())
        {
            GSMacPropertyListService mplService = null;
            
            try
            {
                GSServiceManager serviceManager = GSServiceManager.getServiceManager();
                mplService = (GSMacPropertyListService)serviceManager.getService(GSMacPropertyListService.NAME, this);
            }
            catch( GSServiceException gssex )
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
                    installationLocation = propertyList.getProperty("/Last Started Path");
                }
            }
        }
        
        return installationLocation;
    }
	
	/**
	 * Drops one trailing capital letter and parses the rest: both "12A" and "12" give 12. An empty
	 * string throws StringIndexOutOfBoundsException and other non-digits throw
	 * NumberFormatException; the callers catch neither.
	 */
	private int getReleaseNumberPartNumber(String releaseNumber)
	{
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if (lastChar >= 'A' && lastChar <= 'Z') releaseNumber = releaseNumber.substring(0, releaseNumber.length() - 1);
		return Integer.parseInt(releaseNumber);
	}

	/**
	 * Pairs with the number part: "12A" gives "A", while "12" gives a single space. The space
	 * sorts below every capital letter, so a lettered update beats the bare number.
	 */
	private String getReleaseNumberPartLetter(String releaseNumber)
	{
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if (lastChar >= 'A' && lastChar <= 'Z') return String.valueOf(lastChar);
		return " ";
	}

	/**
	 * Compares position by position over the UID's length; wherever the characters differ, the
	 * mask must hold 'F'. Example: UID "AB12" and mask "AFF2" match. Mask characters past the
	 * UID's length are not checked, and a mask shorter than the UID throws
	 * StringIndexOutOfBoundsException.
	 */
	private boolean MatchToMask(String UID, String Mask)
	{
		for (int i = 0; i < UID.length(); i++)
		{
			if (UID.charAt(i) != Mask.charAt(i))
			{
				if (Mask.charAt(i) != 'F') return false;
			}
		}
		return true;
	}

	/**
	 * Writes installLocation on the root bean of the "/product.xml" software object tree through
	 * ProductService. foundInstallLocation is assigned only after that write succeeds, so a
	 * ServiceException leaves both unchanged.
	 */
	private void SetInstallLocation(String installLocation)
	{
		try
		{
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			// The cast requires the root of the tree to be a Product.
			Product product = (Product)root;
			String productID = product.getBeanId();
			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
			
			foundInstallLocation = installLocation;
		}
		catch (ServiceException e) { }            
	}
	
	/**
	 * Takes the text between the first "<buildnumber>" and the next "</buildnumber>" in the
	 * folder's ProductVersion.xml; adding 13 skips the opening tag. The value is left-padded with
	 * zeros and its last four characters are kept, so "950" gives "0950" and "12345" gives "2345".
	 * A missing file or tag gives "0000".
	 */
	private String getBuildNumber(String installLocation)
	{
		String xmlBody = getXmlBody(installLocation);

		int pos = xmlBody.indexOf("<buildnumber>");
		if (pos != -1)
		{
			pos += 13;
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if (pos2 != -1)
			{
				String buildNumber = xmlBody.substring(pos, pos2);
				
				buildNumber = "0000" + buildNumber;
				buildNumber = buildNumber.substring(buildNumber.length() - 4);
				
				return buildNumber;
			}
		}
		return "0000";
	}

	/**
	 * Plain string comparison, which orders like numbers when both sides are four-digit
	 * zero-padded strings: "1250" passes against "1200", and "0999" does not.
	 */
	private boolean isGoodBuildNum(String buildNumber)
	{
		if (buildNumber.compareTo(minBuildNumber) >= 0) return true;
		return false;
	}

	/**
	 * Pads minBuildNumber to four digits in place, so every later comparison sees the padded
	 * field. A missing file, opening tag or closing tag counts as too old. When the build is too
	 * old, it activates the warning panel and fills the message with searchProductNameAndVersion
	 * and foundInstallLocation, so SetInstallLocation must have run first.
	 */
	private void CheckBuildNumber(String installLocation)
	{
		boolean badBuildNumber = false;
		
		String xmlBody = getXmlBody(installLocation);

		int pos = xmlBody.indexOf("<buildnumber>");
		if (pos != -1)
		{
			pos += 13;
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if (pos2 != -1)
			{
				String buildNumber = xmlBody.substring(pos, pos2);
				
				buildNumber = "0000" + buildNumber;
				buildNumber = buildNumber.substring(buildNumber.length() - 4);
				
				minBuildNumber = "0000" + minBuildNumber;
				minBuildNumber = minBuildNumber.substring(minBuildNumber.length() - 4);
												
				if (buildNumber.compareTo(minBuildNumber) < 0) badBuildNumber = true;
			}
			else badBuildNumber = true;
		}
		else badBuildNumber = true;
		
		if (!badBuildNumber) return;
		
		WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
		GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
		gsSUserInputPanel.setActive(true);
		int fieldNum = gsSUserInputPanel.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = gsSUserInputPanel.getFields();
		
		String tempPath = foundInstallLocation;
        
        if (OS.isMacOSX())
        { 
            // On macOS the path shown to the user is converted to HFS style; toHfsStylePath
            // returns null when its service is unavailable.
            tempPath = toHfsStylePath( tempPath );
        }
        
		userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, "+ searchProductNameAndVersion +", "+ tempPath +")")));
	}
    
    /**
     * Converts the path through GSMacFileUtilsService, obtained from GSServiceManager. Returns
     * null if the service cannot be obtained, after logging the failure.
     */
    private String toHfsStylePath(String path)
    {
        GSMacFileUtilsService mfService = null;
        
        try
        {
            GSServiceManager serviceManager = GSServiceManager.getServiceManager();
            mfService = (GSMacFileUtilsService)serviceManager.getService(GSMacFileUtilsService.NAME, this);
        }
        catch( GSServiceException gssex )
        {
            logEvent(this, "err", gssex);
        }
        
        if (mfService != null)
            return mfService.toHfsStylePath(path);
        
        return null;
    }
    
	/**
	 * Reads the whole ProductVersion.xml under installLocation character by character, using the
	 * platform default charset. The forward slash also works as a separator in Java file paths on
	 * Windows. Any IOException, such as a missing file, gives "".
	 */
	private String getXmlBody(String installLocation)
	{
		String temp = "";
		try
		{
			StringBuffer buffer = new StringBuffer();
			String Path = installLocation;
			Path += "/ProductVersion.xml";
			FileInputStream fis = new FileInputStream(Path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1) buffer.append((char)ch);
			in.close();
			temp = buffer.toString();
		}
		catch (IOException ex) { temp = ""; }
		return temp;
	}

	/**
	 * Runs when the installer is built. It declares the services that execute looks up by name,
	 * registers the property-list and file-utility services only when building on macOS, and
	 * packages the installed-product check panel classes. Failures are logged rather than thrown.
	 */
	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("registryService");
		support.putRequiredService("productService");
		support.putRequiredService("win32RegistryService");
        
		try
		{
			if( OS.isMacOSX() )
			{		
                try
                {
                    // A failure to register these services is logged, and the class packaging
                    // below still runs.
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
                }
                catch( GSServiceException gssex )
                {
                    logEvent( this, "err", gssex );
                }        
			}            
            
			support.putClass( GSInstalledProductCheckPanel.class.getName() );
			support.putClass( GSInstalledProductCheckPanelAWTImpl.class.getName() );
			support.putClass( GSInstalledProductCheckPanelBeanInfo.class.getName() );
			support.putClass( GSInstalledProductCheckPanelConsoleImpl.class.getName() );
			support.putClass( GSInstalledProductCheckPanelSwingImpl.class.getName() );
		}
		catch( IOException ioex )
		{
            logEvent( this, "err", ioex );
		}
	}
	
	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductVersionMajorCode(String productVersionMajorCode)
	{
		this.productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMajorCode()
	{
		return productVersionMajorCode;
	}

	public void setProductVersionMinorCode(String productVersionMinorCode)
	{
		this.productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductVersionMinorCode()
	{
		return productVersionMinorCode;
	}

	public void setProductCountryCode(String productCountryCode)
	{
		this.productCountryCode = productCountryCode;
	}

	public String getProductCountryCode()
	{
		return productCountryCode;
	}

	public void setProductReleaseCode(String productReleaseCode)
	{
		this.productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseCode()
	{
		return productReleaseCode;
	}

	/**
	 * The value must contain a space followed by a dot-separated version, as described at the
	 * field, or execute throws when splitting it.
	 */
	public void setSearchPath(String searchPath)
	{
		this.searchPath = searchPath;
	}

	public String getSearchPath()
	{
		return searchPath;
	}

	public void setSearchLanguage(String searchLanguage)
	{
		this.searchLanguage = searchLanguage;
	}

	public String getSearchLanguage()
	{
		return searchLanguage;
	}

	public void setSearchRelease(String searchRelease)
	{
		this.searchRelease = searchRelease;
	}

	public String getSearchRelease()
	{
		return searchRelease;
	}

	public void setSubTypeFullCode(String subTypeFullCode)
	{
		this.subTypeFullCode = subTypeFullCode;
	}

	public String getSubTypeFullCode()
	{
		return subTypeFullCode;
	}

	public void setSubTypeStartCode(String subTypeStartCode)
	{
		this.subTypeStartCode = subTypeStartCode;
	}

	public String getSubTypeStartCode()
	{
		return subTypeStartCode;
	}

	public void setSubTypeStudUnivCode(String subTypeStudUnivCode)
	{
		this.subTypeStudUnivCode = subTypeStudUnivCode;
	}

	public String getSubTypeStudUnivCode()
	{
		return subTypeStudUnivCode;
	}

	public void setSubTypeUnivCode(String subTypeUnivCode)
	{
		this.subTypeUnivCode = subTypeUnivCode;
	}

	public String getSubTypeUnivCode()
	{
		return subTypeUnivCode;
	}

	public void setSubTypeStudCode(String subTypeStudCode)
	{
		this.subTypeStudCode = subTypeStudCode;
	}

	public String getSubTypeStudCode()
	{
		return subTypeStudCode;
	}

	/**
	 * CheckBuildNumber may later replace this value with its four-digit zero-padded form.
	 */
	public void setMinBuildNumber(String minBuildNumber)
	{
		this.minBuildNumber = minBuildNumber;
	}

	public String getMinBuildNumber()
	{
		return minBuildNumber;
	}

	public void setSearchProductNameAndVersion(String searchProductNameAndVersion)
	{
		this.searchProductNameAndVersion = searchProductNameAndVersion;
	}

	public String getSearchProductNameAndVersion()
	{
		return searchProductNameAndVersion;
	}
}
