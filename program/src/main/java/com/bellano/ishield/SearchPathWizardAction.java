/*
 * Looks for an already installed copy of a product version and, when one is found, stores its
 * folder as the product's install location through the product service; when nothing suitable is
 * found it activates a warning panel instead. execute drives the whole search from bean
 * properties. It splits searchPath, builds masks for the installer registry and tries them with
 * match, then falls back to parsing Windows registry subkey names with matchInRegistry or Mac
 * preference file names with matchInPlist. With a non-empty minBuildNumber it first gathers
 * candidates through the getInstallationLocation* variants and then checks each folder's build
 * number read from its ProductVersion.xml. Every successful lookup ends in SetInstallLocation,
 * which also records foundInstallLocation, and build registers the services these lookups fetch at
 * run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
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
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The search configuration comes from the bean properties set through the accessors at the end. At
 * run time only foundInstallLocation (set by SetInstallLocation) and minBuildNumber (padded by
 * CheckBuildNumber) are changed by this class itself.
 */
public class SearchPathWizardAction extends WizardAction
{
	/**
	 * These platform codes are written into the platform slot of a mask and compared, as strings,
	 * with productPlatformCode. Because 'F' is a wildcard in MatchToMask, a productPlatformCode of
	 * "F" makes the 64-bit Windows search try both the 64 and the 32 code.
	 */
	public static final int PLATFORM_WIN32 = 1;
	public static final int PLATFORM_WIN64 = 2;
	public static final int PLATFORM_MAC32 = 3;
	public static final int PLATFORM_MAC64 = 4;

	/**
	 * This product code forms the first segment of the masks for the full kind; the start, solo,
	 * spec and BTC codes below play the same role for their kinds. Every mask is built as code +
	 * "FFF" + platform + "FFF" + major + "FF" + minor + "FF" + country + subtype + "FFFF" +
	 * release + "F000".
	 */
	private String productCode = "";
	private String productStartCode = "";
	private String productSoloCode = "";
	private String productSpecCode = "";
	private String productBTCCode = "";
	/**
	 * Holds either a single code equal to one of the PLATFORM constants or "F". On a 64-bit
	 * Windows system, "F" allows both bit widths and also skips the platform-specific warning when
	 * nothing is found.
	 */
	private String productPlatformCode = "";
	private String productVersionMajorCode = "";
	private String productVersionMinorCode = "";
	/**
	 * In the any-country masks this code is replaced by "FF", which lines up position by position
	 * when the code is two characters long.
	 */
	private String productCountryCode = "";
	private String productReleaseCode = "";
	
	/**
	 * Expected in the form "<product> <major>.<minor>", e.g. "Prod 15.0". execute needs both the
	 * space and the dot, otherwise its substring calls throw.
	 */
	private String searchPath = "";
	/**
	 * The language an entry must carry in the exact registry and plist steps. The any-country
	 * steps pass an empty language instead, which accepts any language.
	 */
	private String searchLanguage = "";
	/**
	 * The release letter prefix an entry must carry, e.g. "R" for an entry whose release is "R5".
	 * The registry scans also accept "v" entries when this is "R"; the plist scans accept "R"
	 * entries when this is "v".
	 */
	private String searchRelease = "";
	/**
	 * The preferred release number, written as decimal digits. The first pass of each matcher
	 * accepts only this number and the second accepts the highest one found. It is parsed with
	 * Integer.parseInt whenever a first pass has a candidate.
	 */
	private String searchReleaseNumber = "";
	
	/**
	 * Subtype codes are placed into the masks right after the country code, one code per search
	 * kind.
	 */
	private String subTypeFullCode = "";
	private String subTypeStudUnivCode = "";
	private String subTypeUnivCode = "";
	private String subTypeStudCode = "";
	private String subTypeStartCode = "";
	private String subTypeSoloCode = "";
	private String subTypeSpecCode = "";
	private String subTypeBTCCode = "";
	
	/**
	 * When empty, execute runs the plain first-hit search. Otherwise it is a threshold compared as
	 * a string with the zero-padded four-digit values from getBuildNumber, so it should have the
	 * same form, e.g. "0250".
	 */
	private String minBuildNumber = "";

	/**
	 * Product text inserted into the platform and found-but-older warning messages.
	 */
	private String searchProductNameAndVersion = "";
	/**
	 * Compared case-insensitively with "MAC64" on the Mac to choose the 64-bit preference name of
	 * the product.
	 */
	private String searchPlatform = "";
	/**
	 * The last location stored by SetInstallLocation; only CheckBuildNumber reads it, for its
	 * message.
	 */
	private String foundInstallLocation = "";
	
	
	/**
	 * Runs the whole search and returns at the first success. Without minBuildNumber, each system
	 * tries, in order: exact mask, exact registry or plist entry, then the same two with any
	 * country and language, each for the kinds that the searchsubtype bean allows. With
	 * minBuildNumber, only the full kind is searched, candidates are gathered first, and the build
	 * check chooses among them.
	 */
	public void execute(WizardBeanEvent event)
	{
		// Logging goes through an optional bean with id "gslogall". Every log call checks it for
		// null, so the action also runs without that bean.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if(wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + ")");

		// Example: "Prod 15.0" gives searchProduct "Prod", then "15.0" splits at its first dot
		// into major "15" and minor "0". Further dots stay in the minor part, so "15.0.1" gives
		// minor "0.1".
		int pos = searchPath.indexOf(' ');
		String searchProduct = searchPath.substring(0, pos);
		String searchVersionMajor = searchPath.substring(pos + 1);
		pos = searchVersionMajor.indexOf('.');
		String searchVersionMinor = searchVersionMajor.substring(pos + 1);
		searchVersionMajor = searchVersionMajor.substring(0, pos);
		
		// All five kinds are searched unless a bean with id "searchsubtype" exists. In that case
		// each flag follows the matching isX answer; the flags can only drop kinds from the fixed
		// order, never reorder it.
		boolean fullToSearch =  true;
		boolean startToSearch =  true;
		boolean soloToSearch =  true;
		boolean btcToSearch =  true;
		boolean specToSearch =  true;
		
		wizardBean = getWizardTree().findWizardBean("searchsubtype");
		if(wizardBean != null)
		{
			SearchSubTypeWizardAction searchSubTypeWizardAction = (SearchSubTypeWizardAction)wizardBean;
			if(searchSubTypeWizardAction.isFull() == false)
				fullToSearch = false;
			if(searchSubTypeWizardAction.isStart() == false)
				startToSearch = false;
			if(searchSubTypeWizardAction.isSolo() == false)
				soloToSearch = false;
			if(searchSubTypeWizardAction.isBtc() == false)
				btcToSearch = false;
			if(searchSubTypeWizardAction.isSpec() == false)
				specToSearch = false;
		}

		// An empty minBuildNumber selects the first-hit search that follows; a non-empty one
		// selects the gather-then-check search in the else branch.
		if(minBuildNumber.length() == 0)
		{
			if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): without minimum build number");

//Windows
		if(OS.isMacOSX() == false)
		{
			// The subkeys of these keys, listed in the chosen registry view, are the entries that
			// matchInRegistry parses. The "-64" key holds the 64-bit entries, and their product
			// names carry the same suffix.
			String key = "SOFTWARE\\Bellano\\" + searchProduct;
			String key64 = "SOFTWARE\\Bellano\\" + searchProduct + "-64";
			// The registry view passed to every registry call is 1 by default and 2 when the
			// wizard tree holds a bean with id "wow64mode64keywizardaction". matchInRegistry
			// applies the same rule when it reads values.
			int wow64Mode = 1;
			if(getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				wow64Mode = 2;
			
			try {		
				// A failed service lookup throws GSServiceException. The empty catch at the end of
				// this try swallows it, so the search then ends at the not-found panel.
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);

				// A missing key leaves an empty array, so the registry matchers simply find
				// nothing instead of failing.
				String subKeyName[] = new String[0];
				if(gswrs.keyExists(0, wow64Mode, key) == true)
					subKeyName = gswrs.getSubKeyNames(0, wow64Mode, key);
				int length = subKeyName.length;
				
				String[] subKeyName64 = new String[0];
				if(gswrs.keyExists(0, wow64Mode, key64) == true)
					subKeyName64 = gswrs.getSubKeyNames(0, wow64Mode, key64);
				int length64 = subKeyName64.length;

				// On a 64-bit system every step is tried first for the 64-bit variant and then for
				// the 32-bit one. Each variant is only tried when productPlatformCode is "F" or
				// equals that variant's PLATFORM constant.
				if(gswrs.is64BitOS() == true)
				{
					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): 64 bit os");

// 1. exact mask
// 2. exact registry
// 3. any country exact mask
// 4. any country registry

//Windows 64
// 64: 64-32
	
// 1. exact mask 64
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							// Example with made-up values productCode "AB", major "15", minor
							// "00", country "DE", subtype "1", release "R":
							// "ABFFF2FFF15FF00FFDE1FFFFRF000". Every 'F', including one inside an
							// inserted code, is a wildcard; only the trailing zeros must match
							// literally.
							String ExactMaskFull64 = productCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							// match has already stored the install location when it returns true,
							// so a hit here only needs to log and return.
							if(match(ExactMaskFull64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask full 64 match");
								return;
							}
						}
					}
					
// 2. exact registry 64
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							// In the exact registry step for 64 bits, the product name gets the
 							// "-64" suffix to match the subkeys under key64. The exact language is
 							// required, and the empty subtype selects only entries without a
 							// subtype word, which is the full kind.
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 64 match in registry");
								return;
							}
						}
					}

// 1. exact mask 32
					if(fullToSearch == true)
					{
						// The 32-bit exact mask uses the PLATFORM_WIN32 code. For each kind it is
						// tried only after both 64-bit steps of that kind have failed.
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String ExactMaskFull32 = productCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskFull32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask full 32 match");
								return;
							}
						}
					}

// 2. exact registry 32
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							// 32-bit registry entries sit under the unsuffixed key and carry the
 							// plain product name.
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 32 match in registry");
								return;
							}
						}
					}

					// The start, solo, spec and BTC blocks repeat the full block with their own
					// product and subtype codes. Each passes its subtype word, which must equal
					// the entry's trailing subtype exactly.
					if(startToSearch == true)
					{
// 1. exact mask start 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String ExactMaskStart64 = productStartCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskStart64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask start 64 match");
								return;
							}
						}
						
// 2. exact registry start 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							// Registry entries for the start kind must end with the word START
 							// after the release; the solo, spec and BTC blocks below use SOLO,
 							// SPEC and BTC.
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "START", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 64 start in registry");
								return;
							}
						}
	
// 1. exact mask start 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String ExactMaskStart32 = productStartCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskStart32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask start 32 match");
								return;
							}
						}

// 2. exact registry start 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 32 start in registry");
								return;
							}
						}
					}
					
				// Solo kind, in the same order as before: mask 64, registry 64, mask 32, registry
				// 32.
				if(soloToSearch == true)
				{
// 1. exact mask solo 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
						String ExactMaskSolo64 = productSoloCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskSolo64, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask solo 64 match");
							return;
						}
					}
					
// 2. exact registry solo 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
 						if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "SOLO", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 64 solo in registry");
							return;
						}
					}

// 1. exact mask solo 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
						String ExactMaskSolo32 = productSoloCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskSolo32, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask solo 32 match");
							return;
						}
					}

// 2. exact registry solo 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
 						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SOLO", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 32 solo in registry");
							return;
						}
					}
				}
					
				// Spec kind, in the same four-step order, using productSpecCode and
				// subTypeSpecCode.
				if(specToSearch == true)
				{
// 1. exact mask spec 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
						String ExactMaskSpec64 = productSpecCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskSpec64, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask spec 64 match");
							return;
						}
					}
					
// 2. exact registry spec 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
 						if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "SPEC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 64 spec in registry");
							return;
						}
					}

// 1. exact mask spec 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
						String ExactMaskSpec32 = productSpecCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskSpec32, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask spec 32 match");
							return;
						}
					}

// 2. exact registry spec 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
 						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SPEC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 32 spec in registry");
							return;
						}
					}
				}
					
				// BTC kind, the last of the exact steps, after which the any-country steps restart
				// from the full kind.
				if(btcToSearch == true)
				{
// 1. exact mask BTC 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
						String ExactMaskBTC64 = productBTCCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskBTC64, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask BTC 64 match");
							return;
						}
					}
					
// 2. exact registry BTC 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
 						if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "BTC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 64 BTC in registry");
							return;
						}
					}

// 1. exact mask BTC 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
						String ExactMaskBTC32 = productBTCCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + productCountryCode + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
						if(match(ExactMaskBTC32, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask BTC 32 match");
							return;
						}
					}

// 2. exact registry BTC 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
 						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "BTC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full 32 BTC in registry");
							return;
						}
					}
				}
				
// 3. any country mask 64
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							// The any-country mask sets the country slot to "FF" wildcards, so an
							// installer registry UID with any two-character country code at that
							// position matches.
							String AnyCountryMaskFull64 = productCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskFull64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask full 64 match");
								return;
							}
						}
					
	// 4. any country registry 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							// The any-country registry step passes an empty language, which
 							// matchInRegistry treats as any language; the subtype filter still
 							// applies.
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 match in registry");
								return;
							}
						}

	// 3. any country mask 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							// The 32-bit any-country mask comes after both 64-bit any-country
							// steps of the same kind.
							String AnyCountryMaskFull32 = productCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskFull32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask full 32 match");
								return;
							}
						}
					
	// 4. any country registry 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 32 match in registry");
								return;
							}
						}
					}
									
					// The any-country start, solo, spec and BTC blocks follow the full block in
					// the same kind order as the exact steps.
					if(startToSearch == true)
					{
// 3. any country mask start 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String AnyCountryMaskStart64 = productStartCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskStart64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask start 64 match");
								return;
							}
						}
					
	// 4. any country registry start 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "START", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 start in registry");
								return;
							}
						}

	// 3. any country mask start 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String AnyCountryMaskStart32 = productStartCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskStart32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask start 32 match");
								return;
							}
						}
					
	// 4. any country registry start 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 32 start in registry");
								return;
							}
						}
					}
	
// 3. any country mask solo 64
					if(soloToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String AnyCountryMaskSolo64 = productSoloCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskSolo64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask solo 64 match");
								return;
							}
						}
					
	// 4. any country registry solo 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "SOLO", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 solo in registry");
								return;
							}
						}

	// 3. any country mask solo 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String AnyCountryMaskSolo32 = productSoloCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskSolo32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask solo 32 match");
								return;
							}
						}
					
	// 4. any country registry solo 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SOLO", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 32 solo in registry");
								return;
							}
						}
					}
					
					if(specToSearch == true)
					{
// 3. any country mask spec 64
   					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
						String AnyCountryMaskSpec64 = productSpecCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskSpec64, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask spec 64 match");
							return;
						}
					}
					
	// 4. any country registry spec 64
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
					{
 						if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "SPEC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 spec in registry");
							return;
						}
					}

// 3. any country mask spec 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
						String AnyCountryMaskSpec32 = productSpecCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskSpec32, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask spec 32 match");
							return;
						}
					}
					
	// 4. any country registry spec 32
					if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
					{
 						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SPEC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 32 spec in registry");
							return;
						}
					}
				}
					
					if(btcToSearch == true)
					{
// 3. any country mask BTC 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String AnyCountryMaskBTC64 = productBTCCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskBTC64, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask BTC 64 match");
								return;
							}
						}
					
	// 4. any country registry BTC 64
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
 							if(matchInRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "BTC", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 BTC in registry");
								return;
							}
						}

	// 3. any country mask BTC 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String AnyCountryMaskBTC32 = productBTCCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
							if(match(AnyCountryMaskBTC32, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask BTC 32 match");
								return;
							}
						}
					
	// 4. any country registry BTC 32
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "BTC", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 32 BTC in registry");
								return;
							}
						}
					}

					// Reached only when every 64-bit step has failed. With a fixed platform code
					// the user gets a platform-specific message: code "1" gives the text with 32,
					// and any other fixed code gives the text with 64. With "F", control falls
					// through to the generic not-found panel at the end of execute.
					if(productPlatformCode.equals("F") == false)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): bit version product not found");

						// Assumes that the panel bean exists and is a GSUserInputPanel; the first
						// of its fields receives the message.
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);
						
						int fieldNum = gsSUserInputPanel.getFields().length;
						// The freshly allocated array is replaced by getFields() two steps later,
						// so only the panel's own field objects are written.
						UserInputField userInputField[] = new UserInputField[fieldNum];
						
						userInputField = gsSUserInputPanel.getFields();
						if(productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							// The localized string is resolved twice, so any variable expression
							// produced by the first resolution is expanded as well.
							userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathNotFoundWarning.textPlatform, 32, " + searchProductNameAndVersion + ")")));
						}
						else
						{
							userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathNotFoundWarning.textPlatform, 64, " + searchProductNameAndVersion + ")")));						
						}
						return;
					}
				}
				else
				{
// 1. exact mask
// 2. exact registry

//Windows 32
// 32: 32
					
// 1. exact mask full 32
					{
						// On a 32-bit system productPlatformCode goes into the masks unchanged and
						// only the unsuffixed key is searched. With "F" the platform slot becomes
						// a wildcard.
						if(fullToSearch == true)
						{
							// Same layout as the 64-bit masks, but the platform digit is taken
							// from the configuration instead of a PLATFORM constant.
							String ExactMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskFull, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask full match");
								return;
							}
						}
					
// 2. exact registry 32
						if(fullToSearch == true)
						{
 							// Only subkeys under the unsuffixed key are parsed, matched against
 							// the plain product name.
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full match in registry");
								return;
							}
						}
					}

					// On a 32-bit system the start, solo, spec and BTC blocks have no platform
					// condition; each tries its mask and then its registry entry.
					if(startToSearch == true)
					{
// 1. exact mask start
						{
							String ExactMaskStart = productStartCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskStart, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask start match");
								return;
							}
						}
						
// 2. exact registry start
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full start in registry");
								return;
							}
						}
					}

					if(soloToSearch == true)
					{
// 1. exact mask solo
						{
							String ExactMaskSolo = productSoloCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskSolo, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask solo match");
								return;
							}
						}
					
// 2. exact registry solo
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SOLO", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full solo in registry");
								return;
							}
						}
					}

					if(specToSearch == true)
					{
// 1. exact mask spec
						{
							String ExactMaskSpec = productSpecCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskSpec, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask spec match");
								return;
							}
						}
					
// 2. exact registry spec
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SPEC", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full spec in registry");
								return;
							}
						}
					}

					if(btcToSearch == true)
					{
// 1. exact mask BTC
						{
							String ExactMaskBTC = productBTCCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
							if(match(ExactMaskBTC, searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask BTC match");
								return;
							}
						}
					
// 2. exact registry BTC
						{
 							if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "BTC", searchReleaseNumber) == true)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full BTC in registry");
								return;
							}
						}
					}
				
// 3. any country mask
					if(fullToSearch == true)
					{
						// The any-country steps on a 32-bit system reuse the same key and language
						// rule as on 64 bits, with a single platform slot.
						String AnyCountryMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskFull, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask full match");
							return;
						}
					
	// 4. any country registry
						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full match in registry");
							return;
						}
					}
					
					// Any-country start step, with "START" as the required subtype word.
					if(startToSearch == true)
					{
// 3. any country mask start
						String AnyCountryMaskStart = productStartCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskStart, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask start match");
							return;
						}
					
	// 4. any country registry start
						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 start in registry");
							return;
						}
					}
				
					if(soloToSearch == true)
					{
// 3. any country mask solo
						String AnyCountryMaskSolo = productSoloCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskSolo, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask solo match");
							return;
						}
					
// 4. any country registry solo
						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SOLO", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full solo in registry");
							return;
						}
					}
					
					if(specToSearch == true)
					{
// 3. any country mask spec
						String AnyCountryMaskSpec = productSpecCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskSpec, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask spec match");
							return;
						}
					
// 4. any country registry spec
						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SPEC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full spec in registry");
							return;
						}
					}
					
					if(btcToSearch == true)
					{
// 3. any country mask BTC
						String AnyCountryMaskBTC = productBTCCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																			"FF" + "FF" + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
						if(match(AnyCountryMaskBTC, searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask BTC match");
							return;
						}
					
// 4. any country registry BTC
						if(matchInRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "BTC", searchReleaseNumber) == true)
						{
							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full BTC in registry");
							return;
						}
					}
				}
			}
			catch (GSServiceException gssex) 
			{
			}
		}
//Mac
		else
		{
			// On the Mac, one specific product name is replaced by the short name used in
			// preference file names, with a "-64" suffix when searchPlatform is "MAC64". Other
			// names pass through unchanged.
			if(searchProduct.compareToIgnoreCase("ArchiCAD") == 0)
			{
				searchProduct = "AC";
				if(searchPlatform.compareToIgnoreCase("MAC64") == 0)
				{
					searchProduct = "AC-64";
				}
			}

			// Preference files are looked up under the user's home folder as resolved from the
			// wizard's $D(home) variable. If that folder is missing, every step is skipped and the
			// search ends as not found.
			String preferencesPath = resolveString("$D(home)");
			preferencesPath = preferencesPath + "/Library/Preferences";
			File preferencesFolder = new File(preferencesPath); 
			
			if(preferencesFolder.exists() == true)
			{
				// The folder is listed once and the list is reused by every plist step; its length
				// is passed alongside as the scan bound.
				File[] preferencesFiles = preferencesFolder.listFiles();
				int length = preferencesFiles.length;
				
// 1. exact mask full
				if(fullToSearch == true)
				{
					// Mac masks use productPlatformCode directly, as the 32-bit Windows branch
					// does. The plist step that follows each mask uses the same name filters as
					// the registry step, but reads the location from the matching file.
					String ExactMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
					if(match(ExactMaskFull, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask full match");
						return;
					}
				
// 2. exact plist full match
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full match in plist");
						return;
					}
				}
					
				if(startToSearch == true)
				{
// 1. exact mask start
					String ExactMaskStart = productStartCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
					if(match(ExactMaskStart, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask start match");
						return;
					}
				
// 2. exact plist start
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "START", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full start in plist");
						return;
					}
				}

				if(soloToSearch == true)
				{
// 1. exact mask solo
					String ExactMaskSolo = productSoloCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
					if(match(ExactMaskSolo, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask solo match");
						return;
					}
				
// 2. exact plist solo
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SOLO", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full solo in plist");
						return;
					}
				}

				if(specToSearch == true)
				{
// 1. exact mask spec
					String ExactMaskSpec = productSpecCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
					if(match(ExactMaskSpec, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask spec match");
						return;
					}
				
// 2. exact plist spec
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "SPEC", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full spec in plist");
						return;
					}
				}

				if(btcToSearch == true)
				{
// 1. exact mask BTC
					String ExactMaskBTC = productBTCCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
					if(match(ExactMaskBTC, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact mask BTC match");
						return;
					}
				
// 2. exact plist BTC
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "BTC", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact full BTC in plist");
						return;
					}
				}
			
// 3. any country mask
				if(fullToSearch == true)
				{
					String AnyCountryMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
					if(match(AnyCountryMaskFull, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask full match");
						return;
					}
					
// 4. any country plist full match
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full match in plist");
						return;
					}
				}

				if(startToSearch == true)
				{
// 3. any country mask start
					String AnyCountryMaskStart = productStartCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeStartCode + "FFFF" + productReleaseCode+"F000";
					if(match(AnyCountryMaskStart, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask start match");
						return;
					}
					
// 4. any country plist start
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "START", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full 64 start in plist");
						return;
					}
				}
				
				if(soloToSearch == true)
				{
// 3. any country mask solo
					String AnyCountryMaskSolo = productSoloCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeSoloCode + "FFFF" + productReleaseCode+"F000";
					if(match(AnyCountryMaskSolo, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask solo match");
						return;
					}
					
// 4. any country plist solo
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SOLO", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full solo in plist");
						return;
					}
				}
				
				if(specToSearch == true)
				{
// 3. any country mask spec
					String AnyCountryMaskSpec = productSpecCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeSpecCode + "FFFF" + productReleaseCode+"F000";
					if(match(AnyCountryMaskSpec, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask spec match");
						return;
					}
					
// 4. any country plist spec
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "SPEC", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full spec in plist");
						return;
					}
				}
				
				if(btcToSearch == true)
				{
// 3. any country mask BTC
					String AnyCountryMaskBTC = productBTCCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeBTCCode + "FFFF" + productReleaseCode+"F000";
					if(match(AnyCountryMaskBTC, searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any mask BTC match");
						return;
					}
					
// 4. any country plist BTC
					if(matchInPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "BTC", searchReleaseNumber) == true)
					{
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any full BTC in plist");
						return;
					}
				}
			}
		}
		
		// Reached when no step returned, which includes the cases where the registry service could
		// not be obtained or the preference folder is missing. Unlike the platform case, the
		// panel's field text is left unchanged.
		if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): not found product");

		WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
		GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
		gsSUserInputPanel.setActive(true);
		}
//Minimum build number
		else
		{
		if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): with minimum build number");

//Windows
		if(OS.isMacOSX() == false)
		{
			// Same keys and registry view as in the search without a build minimum.
			String key = "SOFTWARE\\Bellano\\" + searchProduct;
			String key64 = "SOFTWARE\\Bellano\\" + searchProduct + "-64";
			int wow64Mode = 1;
			if(getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				wow64Mode = 2;
			
			try {		
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);

				String[] subKeyName = new String[0];
				if(gswrs.keyExists(0, wow64Mode, key) == true)
					subKeyName = gswrs.getSubKeyNames(0, wow64Mode, key);
				int length = subKeyName.length;
				
				String[] subKeyName64 = new String[0];
				if(gswrs.keyExists(0, wow64Mode, key64) == true)
					subKeyName64 = gswrs.getSubKeyNames(0, wow64Mode, key64);
				int length64 = subKeyName64.length;

				if(gswrs.is64BitOS() == true)
				{
// 1. exact mask full 64 additional check by build number
// 2. exact registry full 64 additional check by build number
// 1. exact mask full 32 additional check by build number
// 2. exact registry full 32 additional check by build number
					boolean exact64GoodBuildNum = false;
					// For the exact candidates, the installer registry is asked first for the
					// highest installed copy, and the registry subkeys only when that gives
					// nothing. Neither lookup applies the build minimum; isGoodBuildNum checks the
					// result afterwards.
					boolean exact32GoodBuildNum = false;
					String exactInstallLocation64 = "";
					String exactInstallLocation32 = "";
					// Only the full kind takes part in the build-checked search on 64 bits, and
					// only if fullToSearch allows it; otherwise all four candidates stay empty and
					// the not-found panel follows.
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String ExactMaskFull64 = productCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							exactInstallLocation64 = getInstallationLocationFromVpd(ExactMaskFull64, "", gsLogAll);
							if(exactInstallLocation64.length() == 0)
							{
								exactInstallLocation64 = getInstallationLocationFromRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, searchLanguage, "", "");
							}
							// For an empty location, getBuildNumber finds no file and returns
							// "0000". The length check in the final decision keeps such a value
							// from counting.
							exact64GoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation64));
						}

						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String ExactMaskFull32 = productCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							exactInstallLocation32 = getInstallationLocationFromVpd(ExactMaskFull32, "", gsLogAll);
							if(exactInstallLocation32.length() == 0)
							{
								exactInstallLocation32 = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", "");
							}
							exact32GoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation32));
						}
					}
					
// 3. any country mask full 64 additional check by build number
// 4. any country registry full 64 additional check by build number
// 3. any country mask full 32 additional check by build number
// 4. any country registry full 32 additional check by build number
					boolean anyCountry64GoodBuildNum = false;
					// Any-country candidates are looked up twice. The first lookup applies the
					// build minimum, so a hit is marked good. If it finds nothing, a second lookup
					// without the minimum records an older copy with the flag false.
					boolean anyCountry32GoodBuildNum = false;
					String anyCountryInstallLocation64 = "";
					String anyCountryInstallLocation32 = "";
					if(fullToSearch == true)
					{
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN64)))
						{
							String AnyCountryMaskFull64 = productCode + "FFF" + Integer.toString(PLATFORM_WIN64) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							// Example: an installed copy with build "0100" and minBuildNumber
							// "0200" fails the first lookup and is found by the second. That leads
							// to the found-but-older message instead of not found.
							anyCountry64GoodBuildNum = true;
							anyCountryInstallLocation64 = getInstallationLocationFromVpd(AnyCountryMaskFull64, minBuildNumber, gsLogAll);
							if(anyCountryInstallLocation64.length() == 0)
							{
								// The registry fallback receives minBuildNumber as well, so it
								// returns "" when the folder of its highest matching release has
								// an older build.
								anyCountryInstallLocation64 = getInstallationLocationFromRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
							}
							if(anyCountryInstallLocation64.length() == 0)
							{
								anyCountry64GoodBuildNum = false;
							}
							if(anyCountryInstallLocation64.length() == 0)
							{
								// Without the minimum, the highest copy is returned whatever its
								// build, only to tell "older" apart from "missing".
								anyCountryInstallLocation64 = getInstallationLocationFromVpd(AnyCountryMaskFull64, "", gsLogAll);
								if(anyCountryInstallLocation64.length() == 0)
								{
									anyCountryInstallLocation64 = getInstallationLocationFromRegistry(gswrs, key64, subKeyName64, length64, searchProduct + "-64", searchVersionMajor, searchVersionMinor, "", "", "");
								}
							}
						}
						
						if(productPlatformCode.equals("F") || productPlatformCode.equals(Integer.toString(PLATFORM_WIN32)))
						{
							String AnyCountryMaskFull32 = productCode + "FFF" + Integer.toString(PLATFORM_WIN32) + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																				"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
							anyCountry32GoodBuildNum = true;
							anyCountryInstallLocation32 = getInstallationLocationFromVpd(AnyCountryMaskFull32, minBuildNumber, gsLogAll);
							if(anyCountryInstallLocation32.length() == 0)
							{
								anyCountryInstallLocation32 = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
							}
							if(anyCountryInstallLocation32.length() == 0)
							{
								anyCountry32GoodBuildNum = false;
							}
							if(anyCountryInstallLocation32.length() == 0)
							{
								anyCountryInstallLocation32 = getInstallationLocationFromVpd(AnyCountryMaskFull32, "", gsLogAll);
								if(anyCountryInstallLocation32.length() == 0)
								{
									anyCountryInstallLocation32 = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", "");
								}
							}
						}
					}
					
					// The decision order is exact 64, exact 32, any-country 64, any-country 32,
					// each accepted only with a good build. The first one that qualifies becomes
					// the install location.
					if(exactInstallLocation64.length() != 0 && exact64GoodBuildNum == true)
					{
						SetInstallLocation(exactInstallLocation64);
						System.out.println("exactInstallLocation64:"+exactInstallLocation64);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact 64 product found with good min build num");
						return;
					}

					if(exactInstallLocation32.length() != 0 && exact32GoodBuildNum == true)
					{
						SetInstallLocation(exactInstallLocation32);
						System.out.println("exactInstallLocation32:"+exactInstallLocation32);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact 32 product found with good min build num");
						return;
					}

					if(anyCountryInstallLocation64.length() != 0 && anyCountry64GoodBuildNum == true)
					{
						SetInstallLocation(anyCountryInstallLocation64);
						System.out.println("anyCountryInstallLocation64:"+anyCountryInstallLocation64);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any 64 product found with good min build num");
						return;
					}

					if(anyCountryInstallLocation32.length() != 0 && anyCountry32GoodBuildNum == true)
					{
						SetInstallLocation(anyCountryInstallLocation32);
						System.out.println("anyCountryInstallLocation32:"+anyCountryInstallLocation32);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any 32 product found with good min build num");
						return;
					}

					// No candidate of any kind was found, so the panel is shown without a message
					// text.
					if(exactInstallLocation64.length() == 0 &&
						 exactInstallLocation32.length() == 0 &&
						 anyCountryInstallLocation64.length() == 0 &&
						 anyCountryInstallLocation32.length() == 0)
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);

						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product not found");

						return;
					}

					// Some candidate exists, but none passed the build check. The panel gets the
					// found-but-older text built from the display name and the product text, and
					// its navigation options are changed as well.
					WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
					GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
					gsSUserInputPanel.setActive(true);
					
					int fieldNum = gsSUserInputPanel.getFields().length;
					UserInputField userInputField[] = new UserInputField[fieldNum];
					
					userInputField = gsSUserInputPanel.getFields();
					userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")")));
					gsSUserInputPanel.setNavigationOptions(0);

					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product found but old build num");

					return;

				}
				else
				{
// 1. exact mask full additional check by build num
// 2. exact registry full additional check by build num
					boolean exactGoodBuildNum = false;
					// The 32-bit system uses the same scheme with one exact and one any-country
					// candidate, built from productPlatformCode and the unsuffixed key. The
					// subtype flags are not consulted here.
					String exactInstallLocation = "";
					String ExactMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
					exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "", gsLogAll);
					if(exactInstallLocation.length() == 0)
					{
 						exactInstallLocation = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", "");
					}
					// The exact candidate is checked after the lookup, so an older exact copy
					// still counts as found for the decision that follows.
					exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation));

// 3. any country mask full additional check by build num
// 4. any country registry full additional check by build num
					boolean anyCountryGoodBuildNum = false;
					String anyCountryInstallLocation = "";
					String AnyCountryMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																		"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
					// The flag starts true and is cleared when the lookup with the minimum finds
					// nothing, the same two-step rule as on 64 bits.
					anyCountryGoodBuildNum = true;
					anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, minBuildNumber, gsLogAll);
					if(anyCountryInstallLocation.length() == 0)
					{
						anyCountryInstallLocation = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
					}
					if(anyCountryInstallLocation.length() == 0)
					{
						anyCountryGoodBuildNum = false;
					}
					if(anyCountryInstallLocation.length() == 0)
					{
						anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "", gsLogAll);
						if(anyCountryInstallLocation.length() == 0)
						{
							anyCountryInstallLocation = getInstallationLocationFromRegistry(gswrs, key, subKeyName, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", "");
						}
					}

					// The exact candidate wins over the any-country one when both pass the build
					// check.
					if(exactInstallLocation.length() != 0 && exactGoodBuildNum == true)
					{
						SetInstallLocation(exactInstallLocation);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact product found with good min build num");
						return;
					}
					
					if(anyCountryInstallLocation.length() != 0 && anyCountryGoodBuildNum == true)
					{
						SetInstallLocation(anyCountryInstallLocation);
						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any product found with good min build num");
						return;
					}

					// Found-but-older is shown only when at least one of the two lookups returned
					// a folder.
					if(exactInstallLocation.length() == 0 &&
						 anyCountryInstallLocation.length() == 0)
					{
						WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
						GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
						gsSUserInputPanel.setActive(true);

						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product not found");

						return;
					}

					WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
					GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
					gsSUserInputPanel.setActive(true);
					
					int fieldNum = gsSUserInputPanel.getFields().length;
					UserInputField userInputField[] = new UserInputField[fieldNum];
					
					userInputField = gsSUserInputPanel.getFields();
					userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")")));
					gsSUserInputPanel.setNavigationOptions(0);

					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product found but old build num");

					return;
				}
			}
			catch (GSServiceException gssex) 
			{
			}
		}
//Mac
		else
		{
			// Same product name mapping as in the search without a build minimum.
			if(searchProduct.compareToIgnoreCase("ArchiCAD") == 0)
			{
				searchProduct = "AC";
				if(searchPlatform.compareToIgnoreCase("MAC64") == 0)
				{
					searchProduct = "AC-64";
				}
			}

			// If the preference folder is missing, this branch falls through to the not-found
			// panel at the end of execute.
			String preferencesPath = resolveString("$D(home)");
			preferencesPath = preferencesPath + "/Library/Preferences";
			File preferencesFolder = new File(preferencesPath); 
			
			if(preferencesFolder.exists() == true)
			{
				File[] preferencesFiles = preferencesFolder.listFiles();
				int length = preferencesFiles.length;
				
// 1. exact mask full additional check by build num
// 2. exact plist full additional check by build num
				boolean exactGoodBuildNum = false;
				// Unlike the Windows exact lookup, the exact plist lookup on the Mac already
				// receives minBuildNumber. An older exact copy from the plists therefore yields an
				// empty location instead of counting as found.
				String exactInstallLocation = "";
				String ExactMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																	"FF" + productCountryCode + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
				exactInstallLocation = getInstallationLocationFromVpd(ExactMaskFull, "", gsLogAll);
				if(exactInstallLocation.length() == 0)
				{
 					exactInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, searchLanguage, "", minBuildNumber);
				}
				// Only a location from the installer registry can reach this check with an older
				// build; a plist hit has already passed the minimum.
				exactGoodBuildNum = isGoodBuildNum(getBuildNumber(exactInstallLocation));

// 3. any country mask full additional check by build num
// 4. any country plist full additional check by build num
				boolean anyCountryGoodBuildNum = false;
				String anyCountryInstallLocation = "";
				String AnyCountryMaskFull = productCode + "FFF" + productPlatformCode + "FFF" + productVersionMajorCode + "FF" + productVersionMinorCode +
																	"FF" + "FF" + subTypeFullCode + "FFFF" + productReleaseCode+"F000";
				// Any-country lookup with the two-step rule: first with the minimum, then without
				// it, so that an older copy is still detected.
				anyCountryGoodBuildNum = true;
				anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, minBuildNumber, gsLogAll);
				if(anyCountryInstallLocation.length() == 0)
				{
					anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", minBuildNumber);
				}
				if(anyCountryInstallLocation.length() == 0)
				{
					anyCountryGoodBuildNum = false;
				}
				if(anyCountryInstallLocation.length() == 0)
				{
					anyCountryInstallLocation = getInstallationLocationFromVpd(AnyCountryMaskFull, "", gsLogAll);
					if(anyCountryInstallLocation.length() == 0)
					{
						anyCountryInstallLocation = getInstallationLocationFromPlist(preferencesFiles, length, searchProduct, searchVersionMajor, searchVersionMinor, "", "", "");
					}
				}

				// The exact candidate is tried before the any-country one, each requiring a good
				// build.
				if(exactInstallLocation.length() != 0 && exactGoodBuildNum == true)
				{
					SetInstallLocation(exactInstallLocation);
					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): exact product found with good min build num");
					return;
				}
				
				if(anyCountryInstallLocation.length() != 0 && anyCountryGoodBuildNum == true)
				{
					SetInstallLocation(anyCountryInstallLocation);
					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): any product found with good min build num");
					return;
				}

				// Neither lookup found a folder, so the plain not-found panel is shown.
				if(exactInstallLocation.length() == 0 &&
					 anyCountryInstallLocation.length() == 0)
				{
					WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
					GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
					gsSUserInputPanel.setActive(true);
					
					if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product not found");
					
					return;
				}

				// A folder was found but its build is below the minimum, so the found-but-older
				// text is shown with the same arguments as on Windows.
				WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
				GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
				gsSUserInputPanel.setActive(true);
				
				int fieldNum = gsSUserInputPanel.getFields().length;
				UserInputField userInputField[] = new UserInputField[fieldNum];
				
				userInputField = gsSUserInputPanel.getFields();
				userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, $P(displayName), " + searchProductNameAndVersion + ", " + searchProductNameAndVersion + ")")));
				gsSUserInputPanel.setNavigationOptions(0);
				
				if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): product found but old build num");
				
				return;
			}
		}
			
		// Reached only when the registry service lookup failed on Windows or the preference folder
		// is missing on the Mac; every other path has already returned.
		if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): not found product");

		WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
		GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
		gsSUserInputPanel.setActive(true);
		}
	
	}
	
	/**
	 * Searches the installer registry for UIDs that fit the mask and whose installed files still
	 * exist, then stores the folder of the highest-release copy. It makes two passes over all
	 * UIDs: the first accepts a UID only if its highest copy's number equals searchReleaseNumber,
	 * and the second accepts the first UID with any existing copy. Returns false when nothing fits
	 * or the service throws ServiceException.
	 */
	private boolean match(String mask, String searchReleaseNumber)
	{
		try{
			// "registryService" is declared as a required service in build.
			RegistryService regService = (RegistryService) getService("registryService");
			String [] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			// Pass 0 prefers the searched release number and pass 1 accepts any. Example: copies
			// with updates "12" and "14A" and searchReleaseNumber "12". The highest copy is 14A,
			// so pass 0 skips this UID and pass 1 stores the 14A folder.
			for(int m = 0; m < 2; m++)
			{
				for(int j = 0; j < UIDs.length; j++)
				{
					if(MatchToMask(UIDs[j], mask) == true)
					{
						UID = UIDs[j];
						
						// Every software object registered under the UID is checked on its own,
						// and only those whose files exist compete for highest.
						SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
						int indexhighest = -1;
						String highestinstalledReleaseNumber = "";
						int highestinstalledReleaseNumberPartNumber = 0;
						String highestinstalledReleaseNumberPartLetter = " ";
						// The highest release wins by number first and by trailing capital letter
						// second, so "12" < "12A" < "13". A plain number gets a space as its
						// letter, and a space sorts before every capital.
						for(int i = 0; i < softObj.length; i++)
						{
							String installedReleaseInstallLocation = softObj[i].getInstallLocation();
							String installedArchiCADBinaryPath = "";
							if(OS.isMacOSX() == false)
							{
								// On Windows, existence is checked for the executable inside the
								// install folder. installedArchiCADBinaryPath stays empty there,
								// so that file alone decides.
								installedReleaseInstallLocation = installedReleaseInstallLocation + "\\ArchiCAD.exe";
							}
							else
							{
								// The Mac bundle name depends on the version, compared as a
								// number. Example: major "15" with minor "00" gives
								// "ArchiCAD 15.app"; minor "05" gives "ArchiCAD 15.5.app", because
								// substring(1) drops the first minor digit.
								if(productVersionMajorCode.matches("\\d+") && Integer.parseInt(productVersionMajorCode) > 13)
								{
 									installedReleaseInstallLocation = installedReleaseInstallLocation + "/ArchiCAD " +
									productVersionMajorCode +
									(productVersionMinorCode.equals("00") ? "" : "." +
									productVersionMinorCode.substring(1)) + ".app";
								}
								else
								{
									installedReleaseInstallLocation = installedReleaseInstallLocation + "/ArchiCAD.app";
								}
								installedArchiCADBinaryPath = installedReleaseInstallLocation + "/Contents/MacOS/ArchiCAD";

								// If the versioned bundle is missing but the folder exists, the
								// folder's entries are scanned for a bundle with the prefix tested
								// below and a four-character part before ".app" that parses to at
								// least 2010. The first such entry replaces both paths.
								if(!new File(installedReleaseInstallLocation).exists() && new File(softObj[i].getInstallLocation()).exists())
								{
									File[] files = new File(softObj[i].getInstallLocation()).listFiles();
									for(int k = 0; k < files.length; k++)
									{
										String name = files[k].getName();
										if(name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
										{
											// 12 is the length of the prefix tested above, so a
											// name made of that prefix followed by "2011.app"
											// yields yearString "2011"; a non-numeric part parses
											// to 0 and is rejected.
											String yearString = name.substring(12,name.length() - 4);
											if(yearString.length() == 4)
											{
												int year = 0;
												try
												{
													year = Integer.parseInt(yearString);
												}
												catch (NumberFormatException e)
												{
													year = 0;
												}
												if(year >= 2010)
												{
													installedReleaseInstallLocation = files[k].getAbsolutePath();
													installedArchiCADBinaryPath = installedReleaseInstallLocation + "/Contents/MacOS/ArchiCAD";
													break;
												}
											}
										}
									}
								}
							}
							File installedArchiCAD = new File(installedReleaseInstallLocation);
							 
							// A copy counts as present when its path exists and, on the Mac, when
							// the binary inside the bundle exists too.
							boolean exists = false;
							if(installedArchiCAD.exists())
							{
								if(installedArchiCADBinaryPath.equals(""))
								{
									exists = true;
								}
								else if(new File(installedArchiCADBinaryPath).exists())
								{
									exists = true;
								}
							}
							
							if(exists == true)
							{
								// The release number is the update field of the object's version.
								// It must be decimal digits with at most one trailing capital
								// letter, otherwise parseInt throws NumberFormatException.
								String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
								int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
								String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
								if(highestinstalledReleaseNumber.compareTo("") == 0)
								{
									highestinstalledReleaseNumber = installedReleaseNumber;
									highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
									highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
									indexhighest = i;
								}
								else
								{
									if(installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ||
										installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber &&
										installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0)
									{
										highestinstalledReleaseNumber = installedReleaseNumber;
										highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
										highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
										indexhighest = i;							
									}
								}
							}
						}

						if(indexhighest != -1)
						{
							// Evaluates as (m == 0 && highest equals the searched number) || m ==
							// 1, so searchReleaseNumber is parsed only on the first pass and only
							// when a copy exists. The stored location is the copy's install
							// folder, not the path that was checked for existence.
							if(m == 0 &&
								 (highestinstalledReleaseNumberPartNumber == Integer.parseInt(searchReleaseNumber)) ||
								 m == 1)
							{
								SetInstallLocation(softObj[indexhighest].getInstallLocation());
								return true;
							}
						}
					}
				}
			}
		}
		catch (ServiceException se) 
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns the folder of the highest existing copy under the first UID matching the mask, or ""
	 * when there is none. A non-empty buildNum only switches the build check on, with
	 * minBuildNumber as the threshold, and a UID whose highest copy is older is skipped so that
	 * later UIDs can still match. On the Mac, the user's vpd.properties is tried next.
	 */
	private String getInstallationLocationFromVpd(String mask, String buildNum, GSLogAll gsLogAll)
	{
		
		try{
			RegistryService regService = (RegistryService) getService("registryService");
			String [] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): getInstallationLocationFromVpd");
			// Unlike match there is only one pass, so the first suitable UID wins whatever its
			// release number.
			for(int j = 0; j < UIDs.length; j++)
			{
				if(MatchToMask(UIDs[j], mask) == true)
				{
					UID = UIDs[j];
					
					SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
					int indexhighest = -1;
					String highestinstalledReleaseNumber = "";
					int highestinstalledReleaseNumberPartNumber = 0;
					String highestinstalledReleaseNumberPartLetter = " ";
					for(int i = 0; i < softObj.length; i++)
					{
						String installedReleaseInstallLocation = softObj[i].getInstallLocation();
						String installedArchiCADBinaryPath = "";
						if(OS.isMacOSX() == false)
						{
							installedReleaseInstallLocation = installedReleaseInstallLocation + "\\ArchiCAD.exe";
						}
						else
						{
							// The bundle name and the fallback scan follow the same rules as in
							// match.
							if(productVersionMajorCode.matches("\\d+") && Integer.parseInt(productVersionMajorCode) > 13)
							{
 								installedReleaseInstallLocation = installedReleaseInstallLocation + "/ArchiCAD " +
								productVersionMajorCode +
								(productVersionMinorCode.equals("00") ? "" : "." +
								productVersionMinorCode.substring(1)) + ".app";
							}
							else
							{
								installedReleaseInstallLocation = installedReleaseInstallLocation + "/ArchiCAD.app";
							}
							installedArchiCADBinaryPath = installedReleaseInstallLocation + "/Contents/MacOS/ArchiCAD";

							if(!new File(installedReleaseInstallLocation).exists() && new File(softObj[i].getInstallLocation()).exists())
							{
								File[] files = new File(softObj[i].getInstallLocation()).listFiles();
								for(int k = 0; k < files.length; k++)
								{
									String name = files[k].getName();
									if(name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
									{
										String yearString = name.substring(12,name.length() - 4);
										if(yearString.length() == 4)
										{
											int year = 0;
											try
											{
												year = Integer.parseInt(yearString);
											}
											catch (NumberFormatException e)
											{
												year = 0;
											}
											if(year >= 2010)
											{
												installedReleaseInstallLocation = files[k].getAbsolutePath();
												installedArchiCADBinaryPath = installedReleaseInstallLocation + "/Contents/MacOS/ArchiCAD";
												break;
											}
										}
									}
								}
							}
						}
						File installedArchiCAD = new File(installedReleaseInstallLocation);
						 
						boolean exists = false;
						if(installedArchiCAD.exists())
						{
							if(installedArchiCADBinaryPath.equals(""))
							{
								exists = true;
							}
							else if(new File(installedArchiCADBinaryPath).exists())
							{
								exists = true;
							}
						}
						
						if(exists == true)
						{
							String installedReleaseNumber = softObj[i].getKey().getVersion().getUpdate();
							int installedReleaseNumberPartNumber = getReleaseNumberPartNumber(installedReleaseNumber);
							String installedReleaseNumberPartLetter = getReleaseNumberPartLetter(installedReleaseNumber);
							if(highestinstalledReleaseNumber.compareTo("") == 0)
							{
								highestinstalledReleaseNumber = installedReleaseNumber;
								highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
								highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
								indexhighest = i;
							}
							else
							{
								if(installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ||
									installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber &&
									installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0)
								{
									highestinstalledReleaseNumber = installedReleaseNumber;
									highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
									highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
									indexhighest = i;							
								}
							}
						}
					}

					if(indexhighest != -1)
					{
						// Without a build check the highest copy is returned at once; with one,
						// the loop continues to later UIDs when this copy is older.
						if(buildNum.length() == 0)
						{
							return softObj[indexhighest].getInstallLocation();
						}
						else
						{
							String foundBuildNum = getBuildNumber(softObj[indexhighest].getInstallLocation());
							// Build numbers compare as strings; getBuildNumber pads them to four
							// digits, so "95" becomes "0095".
							if(foundBuildNum.compareTo(minBuildNumber) >= 0)
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): getInstallationLocationFromVpd - found");
								return softObj[indexhighest].getInstallLocation();
							}
						}
					}
				}
			}

			// Only the Mac falls back to the user's vpd.properties; on Windows, an empty result
			// ends the lookup.
			if(OS.isMacOSX() == false)
			{
				return("");
			}
			else
			{
				if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): getInstallationLocationFromVpd - read user home vpd.properties");
				String currentUserHome = System.getProperty("user.home");
				if(currentUserHome.endsWith("/"))
				{
					currentUserHome = currentUserHome.substring(0, currentUserHome.length() - 1);
				}
				// The file is looked up directly in the user's home folder, taken from the
				// user.home system property; a missing file gives "".
				File propertiesFile = new File(currentUserHome, "vpd.properties");
				if(propertiesFile.exists() == false)
				{
					return("");
				}

				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(propertiesFile.getAbsolutePath());
					InputStreamReader isr = new InputStreamReader(fis, "UTF8");
					BufferedReader input2 = new BufferedReader(isr);
					String line2;
					int indexhighest = -1;
					String highestinstalledReleaseNumber = "";
					int highestinstalledReleaseNumberPartNumber = 0;
					String highestinstalledReleaseNumberPartLetter = " ";
					String highestInstallLocation = "";
					while((line2 = input2.readLine()) != null)
					{
						// Each line is split at '|', and only lines with at least 13 fields are
						// used: field 0 is the UID, field 3 the release number and field 12 the
						// install folder.
						String parts[] = line2.split("\\|");
						if(parts.length > 12)
						{
							UID = parts[0];
							String location = parts[12];
							String releaseType = parts[4];
							String releaseNumber = parts[3];
							if(MatchToMask(UID, mask) == true)
							{
								String installedReleaseInstallLocation = location;
								// Here the bundle name is fixed and does not depend on the
								// version, unlike the installer registry path above.
								installedReleaseInstallLocation = installedReleaseInstallLocation + "/ArchiCAD.app";
								String installedArchiCADBinaryPath = installedReleaseInstallLocation + "/Contents/MacOS/ArchiCAD";

								File installedArchiCAD = new File(installedReleaseInstallLocation);
								 
								boolean exists = false;
								if(installedArchiCAD.exists())
								{
									if(installedArchiCADBinaryPath.equals(""))
									{
										exists = true;
									}
									else if(new File(installedArchiCADBinaryPath).exists())
									{
										exists = true;
									}
								}
								
								if(exists == true)
								{
									String installedReleaseNumber = releaseNumber;
									// The release field must be plain decimal digits. Its letter
									// part is always a space, so copies compare by number only and
									// the first of several equal numbers is kept.
									int installedReleaseNumberPartNumber = Integer.parseInt(releaseNumber);
									String installedReleaseNumberPartLetter = " ";
									if(highestinstalledReleaseNumber.compareTo("") == 0)
									{
										highestinstalledReleaseNumber = installedReleaseNumber;
										highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
										highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
										highestInstallLocation = location;
										// indexhighest only marks that a copy was found; the
										// location itself is kept in highestInstallLocation.
										indexhighest = 1;
									}
									else
									{
										if(installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber ||
											installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber &&
											installedReleaseNumberPartLetter.compareTo(highestinstalledReleaseNumberPartLetter) > 0)
										{
											highestinstalledReleaseNumber = installedReleaseNumber;
											highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber(highestinstalledReleaseNumber);
											highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter(highestinstalledReleaseNumber);
											highestInstallLocation = location;
											indexhighest = 1;							
										}
									}
								}
							}
						}
					}

					if(indexhighest == -1)
					{
						return("");
					}
					else
					{
						// The same buildNum rule as for the installer registry: empty returns the
						// folder, otherwise the minBuildNumber threshold decides.
						if(buildNum.length() == 0)
						{
							return(highestInstallLocation);
						}
						else
						{
							String foundBuildNum = getBuildNumber(highestInstallLocation);
							if(foundBuildNum.compareTo(minBuildNumber) < 0)
							{
								return("");
							}
							else
							{
								if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): getInstallationLocationFromVpd - found user home vpd.properties");
								return(highestInstallLocation);
							}
						}
					}
				}
				catch (java.io.IOException ex)
				{
					// A read failure yields "", as if no line had matched; the finally block
					// closes the stream in every case.
					return("");
				}
				finally
				{
					if(fis != null)
					{
						try
						{
							fis.close();
						}
						catch (java.io.IOException ex)
						{
						}
					}
				}
			}
		}
		catch (ServiceException se) 
		{
			// A ServiceException from the registry service yields "", which callers treat as not
			// found.
			return("");
		}
		
	}
	
	/**
	 * Scans the given subkey names for entries that match product, version, release letter,
	 * language and subtype, and for each whose default value names an existing file records the
	 * folder of the highest release number. Like match it makes two passes, the first requiring
	 * searchReleaseNumber and the second accepting the highest; on success it calls
	 * SetInstallLocation and returns true. length bounds the scan.
	 */
	private boolean matchInRegistry(GSWinRegistryUtilsService gswrs, String key, String[] subKeyName, int length,
																	String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType, String searchReleaseNumber)
	{
		String registeredProduct;
		String registeredVersionMajor;
		String registeredVersionMinor;
		String registeredLanguage;
		String registeredSubType;
		
		// highestReleaseNumber is not reset between passes. Pass 1 therefore keeps the value from
		// pass 0, since only strictly higher numbers replace it.
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		for(int m = 0; m < 2; m++)
		{
			for(int i = 0; i < length; i++)
			{
				// Subkey names are parsed as: product, space, major, dot, minor, dot, a skipped
				// part up to the next space, language, space, release, and an optional space and
				// subtype. "P 15.0.7 ENG R5 START" gives "P", "15", "0", "ENG", "R5" and "START";
				// a name missing any separator is skipped.
				registeredProduct = subKeyName[i];
				
				int pos = registeredProduct.indexOf(' ');
				if(pos == -1)
				{
					continue;
				}
				
				registeredVersionMajor = registeredProduct.substring(pos + 1);
				registeredProduct = registeredProduct.substring(0, pos);
				
				pos = registeredVersionMajor.indexOf('.');
				if(pos == -1)
				{
					continue;
				}
				
				registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
				registeredVersionMajor = registeredVersionMajor.substring(0, pos);
				
				pos = registeredVersionMinor.indexOf('.');
				if(pos == -1)
				{
					continue;
				}
				
				registeredLanguage = registeredVersionMinor.substring(pos + 1);
				registeredVersionMinor = registeredVersionMinor.substring(0, pos);
				
				pos = registeredLanguage.indexOf(' ');
				if(pos == -1)
				{
					continue;
				}
				registeredLanguage = registeredLanguage.substring(pos + 1);
				
				pos = registeredLanguage.indexOf(' ');
				if(pos == -1)
				{
					continue;
				}
				
				String registeredRelease = registeredLanguage.substring(pos + 1);
				registeredLanguage = registeredLanguage.substring(0, pos);
				
				registeredSubType = "";
				pos = registeredRelease.indexOf(' ');
				if(pos != -1)
				{
					registeredSubType = registeredRelease.substring(pos + 1);
					registeredRelease = registeredRelease.substring(0, pos);
				}
				
				pos = 0;
				int registeredReleaseLength = registeredRelease.length();
				// Splits the release into its leading non-digit prefix and its number: "R5" gives
				// "R" and 5, "v12" gives "v" and 12. A release with no digits is skipped; one with
				// non-digits after the first digit makes Integer.parseInt throw
				// NumberFormatException, which nothing in this class catches.
				while(pos < registeredReleaseLength)
				{
					if(registeredRelease.charAt(pos) >= '0' && registeredRelease.charAt(pos) <= '9')
					{
						break;
					}
					pos++;
				}
				
				String registeredReleaseLetter = registeredRelease.substring(0, pos);
				String registeredReleaseNumber = registeredRelease.substring(pos);
				if(registeredReleaseNumber.length() == 0)
				{
					continue;
				}
				int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
				
				// The filters require exact product, major and minor, and a release letter equal
				// to searchRelease (or "v" in the entry when searchRelease is "R"). An empty
				// searchLanguage accepts any language. Subtypes must be equal, so "" matches only
				// entries without one.
				if(registeredProduct.compareTo(searchProduct) == 0 &&
					 registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
					 registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
					 (registeredReleaseLetter.compareTo(searchRelease) == 0 ||
						registeredReleaseLetter.compareTo("v") == 0 && searchRelease.compareTo("R") == 0) &&
					 (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
 					 registeredSubType.compareTo(searchSubType) == 0)
				{

					// This view rule is the same as the one execute used to list the subkeys, so
					// the value is read from the same view.
					int wow64Mode = 1;
					if(getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
					{
						
						wow64Mode = 2;
					}

					// The subkey's default value is read as a file path and only existing paths
					// count. The stored folder drops the last path element, e.g.
					// "C:\Apps\P\run.exe" gives "C:\Apps\P".
					String registeredInstallationLocation = gswrs.getRegistryValue(0, wow64Mode, key + "\\" + subKeyName[i], "", false);
					File registeredFile = new File(registeredInstallationLocation);
					if(registeredFile.exists() == true)
					{
							// On equal numbers the first entry in subkey order is kept; only a
							// strictly higher number replaces it.
							if(highestReleaseNumber == -1)
							{
								highestReleaseNumber = registeredReleaseNumberInt;
								pos = registeredInstallationLocation.lastIndexOf('\\');
								highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
							}
							else if(registeredReleaseNumberInt > highestReleaseNumber)
							{
								highestReleaseNumber = registeredReleaseNumberInt;
								pos = registeredInstallationLocation.lastIndexOf('\\');
								highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
							}
					}
				}
			}
	
			// On pass 1 the value kept from pass 0 is accepted without comparing it to
			// searchReleaseNumber.
			if(highestReleaseNumber != -1)
			{
				if(m == 0 &&
					 (highestReleaseNumber == Integer.parseInt(searchReleaseNumber)) ||
					 m == 1)
				{

					SetInstallLocation(highestReleaseInstallLocation);

					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same parsing and filters as matchInRegistry in a single pass, and returns the
	 * folder of the highest matching release instead of storing it. With a non-empty buildNum, a
	 * folder whose ProductVersion.xml build is below minBuildNumber yields "", with no retry on a
	 * lower release.
	 */
	private String getInstallationLocationFromRegistry(GSWinRegistryUtilsService gswrs, String key, String[] subKeyName, int length,
																										 String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage,
																										 String searchSubType, String buildNum)
	{
		String registeredProduct;
		String registeredVersionMajor;
		String registeredVersionMinor;
		String registeredLanguage;
		String registeredSubType;
		
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		// The subkey name layout and the skip rules are the same as in matchInRegistry.
		for(int i = 0; i < length; i++)
		{
			registeredProduct = subKeyName[i];
			
			int pos = registeredProduct.indexOf(' ');
			if(pos == -1)
			{
				continue;
			}
			
			registeredVersionMajor = registeredProduct.substring(pos + 1);
			registeredProduct = registeredProduct.substring(0, pos);
			
			pos = registeredVersionMajor.indexOf('.');
			if(pos == -1)
			{
				continue;
			}
			
			registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
			registeredVersionMajor = registeredVersionMajor.substring(0, pos);
			
			pos = registeredVersionMinor.indexOf('.');
			if(pos == -1)
			{
				continue;
			}
			
			registeredLanguage = registeredVersionMinor.substring(pos + 1);
			registeredVersionMinor = registeredVersionMinor.substring(0, pos);
			
			pos = registeredLanguage.indexOf(' ');
			if(pos == -1)
			{
				continue;
			}
			registeredLanguage = registeredLanguage.substring(pos + 1);
			
			pos = registeredLanguage.indexOf(' ');
			if(pos == -1)
			{
				continue;
			}
			
			String registeredRelease = registeredLanguage.substring(pos + 1);
			registeredLanguage = registeredLanguage.substring(0, pos);
			
			registeredSubType = "";
			pos = registeredRelease.indexOf(' ');
			if(pos != -1)
			{
				registeredSubType = registeredRelease.substring(pos + 1);
				registeredRelease = registeredRelease.substring(0, pos);
			}
			
			pos = 0;
			int registeredReleaseLength = registeredRelease.length();
			while(pos < registeredReleaseLength)
			{
				if(registeredRelease.charAt(pos) >= '0' && registeredRelease.charAt(pos) <= '9')
				{
					break;
				}
				pos++;
			}
			
			String registeredReleaseLetter = registeredRelease.substring(0, pos);
			String registeredReleaseNumber = registeredRelease.substring(pos);
			if(registeredReleaseNumber.length() == 0)
			{
				continue;
			}
			int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			
			if(registeredProduct.compareTo(searchProduct) == 0 &&
				 registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
				 registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
				 (registeredReleaseLetter.compareTo(searchRelease) == 0 ||
					registeredReleaseLetter.compareTo("v") == 0 && searchRelease.compareTo("R") == 0) &&
				 (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
				 registeredSubType.compareTo(searchSubType) == 0)
			{

				int wow64Mode = 1;
				// Uses the same WOW64 view as the subkey listing in execute.
				if(getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				{
					wow64Mode = 2;
				}

				String registeredInstallationLocation = gswrs.getRegistryValue(0, wow64Mode, key + "\\" + subKeyName[i], "", false);
				File registeredFile = new File(registeredInstallationLocation);
				if(registeredFile.exists() == true)
				{
					if(highestReleaseNumber == -1)
					{
						highestReleaseNumber = registeredReleaseNumberInt;
						pos = registeredInstallationLocation.lastIndexOf('\\');
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					}
					else if(registeredReleaseNumberInt > highestReleaseNumber)
					{
						highestReleaseNumber = registeredReleaseNumberInt;
						pos = registeredInstallationLocation.lastIndexOf('\\');
						highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
					}
				}
			}
		}

		// As in getInstallationLocationFromVpd, buildNum only switches the check on and
		// minBuildNumber is the threshold.
		if(highestReleaseNumber != -1)
		{
			if(buildNum.length() == 0)
			{
				return(highestReleaseInstallLocation);
			}
			else
			{
				String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
				if(foundBuildNum.compareTo(minBuildNumber) < 0)
				{
					return("");
				}
				else
				{
					return(highestReleaseInstallLocation);
				}
			}
		}

		return("");
	}
	
	/**
	 * Mac counterpart of matchInRegistry over com.bellano preference files, with the same
	 * two-pass preference for the searched release number.
	 */
	private boolean matchInPlist(File[] preferencesFiles, int length,
															 String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage, String searchSubType, String searchReleaseNumber)
	{
		String registeredProduct;
		String registeredVersionMajor;
		String registeredVersionMinor;
		String registeredLanguage;
		String registeredSubType;
		
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		// This method fetches its own optional logger bean, as execute does, because none is
		// passed in.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if(wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		for(int m = 0; m < 2; m++)
		{
			// Only the file name is parsed; the file's contents are read only after all name
			// filters match.
			for(int i = 0; i < length; i++)
			{
				String preferencesFileName = preferencesFiles[i].getName();
				// Only files named "com.bellano.<name>.plist" are considered. 12 is the length
				// of "com.bellano." and 6 the length of ".plist". The remaining name uses the
				// same layout as the Windows subkeys.
				if(preferencesFileName.startsWith("com.bellano.") == true)
				{
					preferencesFileName = preferencesFileName.substring(12);
					if(preferencesFileName.endsWith(".plist"))
					{
						preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length() - 6);

						if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): preferencesFileName: " + preferencesFileName);
						
						registeredProduct = preferencesFileName;
						
						int pos = registeredProduct.indexOf(' ');
						if(pos == -1)
						{
							continue;
						}
						
						registeredVersionMajor = registeredProduct.substring(pos + 1);
						registeredProduct = registeredProduct.substring(0, pos);
						
						pos = registeredVersionMajor.indexOf('.');
						if(pos == -1)
						{
							continue;
						}
						
						registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
						registeredVersionMajor = registeredVersionMajor.substring(0, pos);
						
						pos = registeredVersionMinor.indexOf('.');
						if(pos == -1)
						{
							continue;
						}
						
						registeredLanguage = registeredVersionMinor.substring(pos + 1);
						registeredVersionMinor = registeredVersionMinor.substring(0, pos);
						
						pos = registeredLanguage.indexOf(' ');
						if(pos == -1)
						{
							continue;
						}
						registeredLanguage = registeredLanguage.substring(pos + 1);
						
						pos = registeredLanguage.indexOf(' ');
						if(pos == -1)
						{
							continue;
						}
						
						String registeredRelease = registeredLanguage.substring(pos + 1);
						registeredLanguage = registeredLanguage.substring(0, pos);
						
						registeredSubType = "";
						pos = registeredRelease.indexOf(' ');
						if(pos != -1)
						{
							registeredSubType = registeredRelease.substring(pos + 1);
							registeredRelease = registeredRelease.substring(0, pos);
						}
						
						pos = 0;
						int registeredReleaseLength = registeredRelease.length();
						while(pos < registeredReleaseLength)
						{
							if(registeredRelease.charAt(pos) >= '0' && registeredRelease.charAt(pos) <= '9')
							{
								break;
							}
							pos++;
						}
						
						// The release is split into letter and number as in matchInRegistry. It
						// must contain digits here, because parseInt of an empty string throws
						// NumberFormatException.
						String registeredReleaseLetter = registeredRelease.substring(0, pos);
						String registeredReleaseNumber = registeredRelease.substring(pos);
						int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
			
						// The letter rule mirrors the registry one in reverse: an entry with "R"
						// also matches when searchRelease is "v".
						if(registeredProduct.compareTo(searchProduct) == 0 &&
							 registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
							 registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
							 (registeredReleaseLetter.compareTo(searchRelease) == 0 ||
								registeredReleaseLetter.compareTo("R") == 0 && searchRelease.compareTo("v") == 0) &&
							 (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
 							 registeredSubType.compareTo(searchSubType) == 0)
						{
							// The location comes from the plist's last started path property, and
							// an empty value skips the file.
							String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath());

							if(gsLogAll != null) gsLogAll.log("SearchPathWizardAction (" + getBeanId() + "): registeredInstallationLocation: " + registeredInstallationLocation);

							if(registeredInstallationLocation.length() == 0)
							{
								continue;
							}
							
							File registeredFile = new File(registeredInstallationLocation);
							if(registeredFile.exists() == true)
							{
								if(highestReleaseNumber == -1)
								{
									highestReleaseNumber = registeredReleaseNumberInt;
									// The stored folder is the path up to its last '/', e.g.
									// "/Apps/P/P.app" gives "/Apps/P".
									pos = registeredInstallationLocation.lastIndexOf('/');
									highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
								}
								else if(registeredReleaseNumberInt > highestReleaseNumber)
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
	
			// The same pass rule as matchInRegistry: pass 0 needs searchReleaseNumber, pass 1
			// accepts the highest value kept from pass 0.
			if(highestReleaseNumber != -1)
			{
				if(m == 0 &&
					 (highestReleaseNumber == Integer.parseInt(searchReleaseNumber)) ||
					 m == 1)
				{

					SetInstallLocation(highestReleaseInstallLocation);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The single-pass plist counterpart of getInstallationLocationFromRegistry. It parses the same
	 * file names and returns the folder of the highest matching release, or "" when none is found
	 * or, with a non-empty buildNum, when its build is below minBuildNumber.
	 */
	private String getInstallationLocationFromPlist(File[] preferencesFiles, int length,
																										 String searchProduct, String searchVersionMajor, String searchVersionMinor, String searchLanguage,
																										 String searchSubType, String buildNum)
	{
		String registeredProduct;
		String registeredVersionMajor;
		String registeredVersionMinor;
		String registeredLanguage;
		String registeredSubType;
		
		int highestReleaseNumber = -1;
		String highestReleaseInstallLocation = "";

		for(int i = 0; i < length; i++)
		{
			String preferencesFileName = preferencesFiles[i].getName();
			if(preferencesFileName.startsWith("com.bellano.") == true)
			{
				preferencesFileName = preferencesFileName.substring(12);
				if(preferencesFileName.endsWith(".plist"))
				{
					preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length() - 6);

					registeredProduct = preferencesFileName;
					
					int pos = registeredProduct.indexOf(' ');
					if(pos == -1)
					{
						continue;
					}
					
					registeredVersionMajor = registeredProduct.substring(pos + 1);
					registeredProduct = registeredProduct.substring(0, pos);
					
					pos = registeredVersionMajor.indexOf('.');
					if(pos == -1)
					{
						continue;
					}
					
					registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
					registeredVersionMajor = registeredVersionMajor.substring(0, pos);
					
					pos = registeredVersionMinor.indexOf('.');
					if(pos == -1)
					{
						continue;
					}
					
					registeredLanguage = registeredVersionMinor.substring(pos + 1);
					registeredVersionMinor = registeredVersionMinor.substring(0, pos);
					
					pos = registeredLanguage.indexOf(' ');
					if(pos == -1)
					{
						continue;
					}
					registeredLanguage = registeredLanguage.substring(pos + 1);
					
					pos = registeredLanguage.indexOf(' ');
					if(pos == -1)
					{
						continue;
					}
					
					String registeredRelease = registeredLanguage.substring(pos + 1);
					registeredLanguage = registeredLanguage.substring(0, pos);
					
					registeredSubType = "";
					pos = registeredRelease.indexOf(' ');
					if(pos != -1)
					{
						registeredSubType = registeredRelease.substring(pos + 1);
						registeredRelease = registeredRelease.substring(0, pos);
					}
					
					pos = 0;
					int registeredReleaseLength = registeredRelease.length();
					while(pos < registeredReleaseLength)
					{
						if(registeredRelease.charAt(pos) >= '0' && registeredRelease.charAt(pos) <= '9')
						{
							break;
						}
						pos++;
					}
					
					String registeredReleaseLetter = registeredRelease.substring(0, pos);
					String registeredReleaseNumber = registeredRelease.substring(pos);
					int registeredReleaseNumberInt = Integer.parseInt(registeredReleaseNumber);
		
					if(registeredProduct.compareTo(searchProduct) == 0 &&
						 registeredVersionMajor.compareTo(searchVersionMajor) == 0 &&
						 registeredVersionMinor.compareTo(searchVersionMinor) == 0 &&
						 (registeredReleaseLetter.compareTo(searchRelease) == 0 ||
							registeredReleaseLetter.compareTo("R") == 0 && searchRelease.compareTo("v") == 0) &&
						 (searchLanguage.length() <= 0 || registeredLanguage.compareTo(searchLanguage) == 0) &&
						 registeredSubType.compareTo(searchSubType) == 0)
					{
						// Files whose stored path is empty are skipped before the existence check.
						String registeredInstallationLocation = getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath());

						if(registeredInstallationLocation.length() == 0)
						{
							continue;
						}
						
						File registeredFile = new File(registeredInstallationLocation);
						if(registeredFile.exists() == true)
						{
							if(highestReleaseNumber == -1)
							{
								highestReleaseNumber = registeredReleaseNumberInt;
								pos = registeredInstallationLocation.lastIndexOf('/');
								highestReleaseInstallLocation = registeredInstallationLocation.substring(0, pos);
							}
							else if(registeredReleaseNumberInt > highestReleaseNumber)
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

		// buildNum only switches the check on; minBuildNumber is the threshold, as in the registry
		// variant.
		if(highestReleaseNumber != -1)
		{
			if(buildNum.length() == 0)
			{
				return(highestReleaseInstallLocation);
			}
			else
			{
				String foundBuildNum = getBuildNumber(highestReleaseInstallLocation);
				if(foundBuildNum.compareTo(minBuildNumber) < 0)
				{
					return("");
				}
				else
				{
					return(highestReleaseInstallLocation);
				}
			}
		}

		return("");
	}
	
	/**
	 * Opens the property list through the Mac property list service and returns its "/Last Started
	 * Path" value. Returns "" when the file is missing or not a regular file, or when getting the
	 * service or opening the list fails; these failures are logged.
	 */
	private String getInstallationLocationFromPlistFile(String plistPath)
	{
		String installationLocation = "";

		File propertyListFile = new File(plistPath);
		if(propertyListFile.exists() == true && propertyListFile.isFile())
		{
			GSMacPropertyListService mplService = null;
			try
			{
				mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
			if(mplService != null)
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
				if(propertyList != null)
				{
					installationLocation = propertyList.getProperty("/Last Started Path");
				}
			}
		}
		return installationLocation;
	}
	
	/**
	 * Returns the number part of a release: a trailing capital letter is stripped, so "12B" and
	 * "12" both give 12. An empty string makes charAt throw.
	 */
	private int getReleaseNumberPartNumber(String releaseNumber)
	{
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if(lastChar >= 'A' && lastChar <= 'Z')
		{
			releaseNumber = releaseNumber.substring(0, releaseNumber.length() - 1);
		}
		return(Integer.parseInt(releaseNumber));
	}
	
	/**
	 * Returns the letter part of a release: "12B" gives "B" and "12" gives a single space, which
	 * sorts below every capital letter, so a plain number ranks below its lettered variants.
	 */
	private String getReleaseNumberPartLetter(String releaseNumber)
	{
		char lastChar = releaseNumber.charAt(releaseNumber.length() - 1);
		if(lastChar >= 'A' && lastChar <= 'Z')
		{
			return(String.valueOf(lastChar));
		}
		else
		{
			return(" ");
		}
	}
	
	/**
	 * Compares position by position over the UID's length, and an 'F' in the mask accepts any
	 * character. With mask "AFC1", the UIDs "ABC1" and "AXC1" match, while "ABD1" fails at
	 * position 2. Mask positions past the UID's end are not checked, and a mask shorter than the
	 * UID makes charAt throw.
	 */
	private boolean MatchToMask(String UID, String Mask)
	{
		for(int i = 0; i < UID.length(); i++)
		{
			if(UID.charAt(i) != Mask.charAt(i) && Mask.charAt(i) != 'F')
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes installLocation on the root bean of the "/product.xml" product tree and records the
	 * value in foundInstallLocation. A ServiceException leaves both unchanged without any signal
	 * to the caller.
	 */
	private void SetInstallLocation(String installLocation)
	{
		try{
			ProductService ps = (ProductService) getService("productService");
			// The root of the product tree is cast to Product so that its bean id can address the
			// property.
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();
			ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
			foundInstallLocation = installLocation;
		}
		catch (ServiceException se) 
		{
		}
	}
	
	/**
	 * Reads the text between the first <buildnumber> and the following </buildnumber> in the
	 * folder's ProductVersion.xml and keeps the last four characters after left-padding with
	 * zeros: "123" gives "0123", "12345" gives "2345". Returns "0000" when the file, the tag or
	 * its end tag is missing.
	 */
	private String getBuildNumber(String installLocation)
	{
		String xmlBody = getXmlBody(installLocation);
		int pos;
		pos = xmlBody.indexOf("<buildnumber>");
		if(pos != -1)
		{
			// 13 is the length of "<buildnumber>", so pos moves to the first character of the
			// value.
			pos += 13;
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if(pos2 != -1)
			{
				String buildNumber = xmlBody.substring(pos, pos2);
				// Padding makes values of up to four digits compare correctly as strings.
				buildNumber = "0000" + buildNumber;
				buildNumber = buildNumber.substring(buildNumber.length() - 4);

				return(buildNumber);
			}
		}
		return "0000";
	}
	
	/**
	 * Uses a string comparison, so it matches numeric order only when both sides have the same
	 * length; the padding guarantees that for the found value.
	 */
	private boolean isGoodBuildNum(String buildNumber)
	{
		if(buildNumber.compareTo(minBuildNumber) >= 0)
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}
	
	/**
	 * Checks the folder's build against minBuildNumber and counts a missing tag as too old. Once
	 * the tag pair is found, it pads minBuildNumber in place to four digits, e.g. "95" becomes
	 * "0095". For a build that is too old it activates the warning panel and fills its first field
	 * with the found-but-older text naming foundInstallLocation.
	 */
	private void CheckBuildNumber(String installLocation)
	{
		boolean badBuildNumber = false;
		String xmlBody = getXmlBody(installLocation);
		int pos;
		pos = xmlBody.indexOf("<buildnumber>");
		if(pos != -1)
		{
			pos += 13;
			int pos2 = xmlBody.indexOf("</buildnumber>", pos);
			if(pos2 != -1)
			{
				String buildNumber = xmlBody.substring(pos, pos2);
				buildNumber = "0000" + buildNumber;
				buildNumber = buildNumber.substring(buildNumber.length() - 4);
				// This changes the field itself, so every later comparison against minBuildNumber
				// sees the padded form.
				minBuildNumber = "0000" + minBuildNumber;
				minBuildNumber = minBuildNumber.substring(minBuildNumber.length() - 4);
				if(buildNumber.compareTo(minBuildNumber) < 0)
				{
					badBuildNumber = true;
				}
			}
			else
			{
				badBuildNumber = true;
			}
		}
		else
		{
			badBuildNumber = true;
		}

		// A good build leaves the panel untouched.
		if(badBuildNumber == false)
		{
			return;
		}
			
		WizardBean mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
		GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
		gsSUserInputPanel.setActive(true);
		
		int fieldNum = gsSUserInputPanel.getFields().length;
		UserInputField userInputField[] = new UserInputField[fieldNum];
		
		userInputField = gsSUserInputPanel.getFields();


		// The path shown is the last one stored by SetInstallLocation, not necessarily
		// installLocation.
		String tempPath = foundInstallLocation;

		if(OS.isMacOSX() == true)
		{
			// On the Mac the path is converted to HFS form; toHfsStylePath yields null when its
			// service is unavailable.
			tempPath = toHfsStylePath(tempPath);
		}
		
		// Unlike execute, the message arguments here are the product text and the path.
		userInputField[0].setValue(resolveString(resolveString("$L(GR_Strings, SearchPathFoundButOlder.text, " + searchProductNameAndVersion + ", " + tempPath + ")")));
	}
	
	/**
	 * Converts a POSIX path through the Mac file utilities service, and returns null after logging
	 * when the service cannot be obtained.
	 */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		if(mfService != null)
		{
			return mfService.toHfsStylePath(path);
		}
		return null;
	}
	
	/**
	 * Reads the whole ProductVersion.xml under installLocation with the platform default charset.
	 * Any IOException, including a missing file, yields "".
	 */
	private String getXmlBody(String installLocation)
	{
		String temp = "";
		try {
					StringBuffer buffer = new StringBuffer();
					String Path = installLocation;
					Path = Path + "/ProductVersion.xml";
					FileInputStream fis = new FileInputStream(Path);
					InputStreamReader isr = new InputStreamReader(fis);
					Reader in = new BufferedReader(isr);
					int ch;
					// Reads one character at a time until read returns -1.
					while ((ch = in.read()) > -1)
					{
						buffer.append((char)ch);
					}
					in.close();
					temp = buffer.toString();
			} catch (java.io.IOException ex)
			{
				temp = "";
			}
		
		return temp;
	}

	/**
	 * Runs while the installer is built. It declares the registry and product services that the
	 * lookups fetch at run time and adds the helper service classes. Depending on OS.isMacOSX at
	 * build time, it also adds the Windows registry service or the Mac property list and file
	 * utility services. Failures are logged and do not stop the build.
	 */
	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("registryService");
		support.putRequiredService("productService");
		
		try{
			// putClasses adds the helper classes; an IOException from it is logged and skips the
			// Windows registry service.
			GSServiceManager.putClasses(support);

			if(OS.isMacOSX() == false)
			{
				try {		
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				}
				catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (java.io.IOException ioex) {
			logEvent(this, "err", ioex);
		}

		try {
			if(OS.isMacOSX() == true)
			{
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
					// The file utility service is registered under its class name, while the
					// property list service uses its NAME constant.
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				}
				catch(GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}
		} catch (java.io.IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * These accessors expose the search configuration that execute reads; setting a value has no
	 * side effect.
	 */
	public void setProductCode(String productCode) 
	{
		this.productCode = productCode;
	}

	public String getProductCode() 
	{
		return this.productCode;
	}

	public void setProductStartCode(String productStartCode) 
	{
		this.productStartCode = productStartCode;
	}

	public String getProductStartCode() 
	{
		return this.productStartCode;
	}

	public void setProductSoloCode(String productSoloCode) 
	{
		this.productSoloCode = productSoloCode;
	}

	public String getProductSoloCode() 
	{
		return this.productSoloCode;
	}
	public void setProductSpecCode(String productSpecCode) 
	{
		this.productSpecCode = productSpecCode;
	}

	public String getProductSpecCode() 
	{
		return this.productSpecCode;
	}
	public void setProductBTCCode(String productBTCCode) 
	{
		this.productBTCCode = productBTCCode;
	}

	public String getProductBTCCode() 
	{
		return this.productBTCCode;
	}
	public void setProductPlatformCode(String productPlatformCode) 
	{
		this.productPlatformCode = productPlatformCode;
	}

	public String getProductPlatformCode() 
	{
		return this.productPlatformCode;
	}

	public void setProductVersionMajorCode(String productVersionMajorCode) 
	{
		this.productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMajorCode() 
	{
		return this.productVersionMajorCode;
	}

	public void setProductVersionMinorCode(String productVersionMinorCode) 
	{
		this.productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductVersionMinorCode() 
	{
		return this.productVersionMinorCode;
	}

	public void setProductCountryCode(String productCountryCode) 
	{
		this.productCountryCode = productCountryCode;
	}

	public String getProductCountryCode() 
	{
		return this.productCountryCode;
	}

	public void setProductReleaseCode(String productReleaseCode) 
	{
		this.productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseCode() 
	{
		return this.productReleaseCode;
	}

	/**
	 * The value must follow the "<product> <major>.<minor>" form that execute splits.
	 */
	public void setSearchPath(String searchPath) 
	{
		this.searchPath = searchPath;
	}

	public String getSearchPath() 
	{
		return this.searchPath;
	}

	public void setSearchLanguage(String searchLanguage) 
	{
		this.searchLanguage = searchLanguage;
	}

	public String getSearchLanguage() 
	{
		return this.searchLanguage;
	}

	public void setSearchRelease(String searchRelease) 
	{
		this.searchRelease = searchRelease;
	}

	public String getSearchRelease() 
	{
		return this.searchRelease;
	}

	/**
	 * The value should be decimal digits; the matchers parse it whenever a first pass has a
	 * candidate.
	 */
	public void setSearchReleaseNumber(String searchReleaseNumber) 
	{
		this.searchReleaseNumber = searchReleaseNumber;
	}

	public String getSearchReleaseNumber() 
	{
		return this.searchReleaseNumber;
	}

	public void setSubTypeFullCode(String subTypeFullCode) 
	{
		this.subTypeFullCode = subTypeFullCode;
	}

	public String getSubTypeFullCode() 
	{
		return this.subTypeFullCode;
	}

	public void setSubTypeStartCode(String subTypeStartCode) 
	{
		this.subTypeStartCode = subTypeStartCode;
	}

	public String getSubTypeStartCode() 
	{
		return this.subTypeStartCode;
	}

	public void setSubTypeSoloCode(String subTypeSoloCode) 
	{
		this.subTypeSoloCode = subTypeSoloCode;
	}

	public String getSubTypeSoloCode() 
	{
		return this.subTypeSoloCode;
	}
	public void setSubTypeSpecCode(String subTypeSpecCode) 
	{
		this.subTypeSpecCode = subTypeSpecCode;
	}

	public String getSubTypeSpecCode() 
	{
		return this.subTypeSpecCode;
	}
	public void setSubTypeBTCCode(String subTypeBTCCode) 
	{
		this.subTypeBTCCode = subTypeBTCCode;
	}

	public String getSubTypeBTCCode() 
	{
		return this.subTypeBTCCode;
	}

	public void setSubTypeStudUnivCode(String subTypeStudUnivCode) 
	{
		this.subTypeStudUnivCode = subTypeStudUnivCode;
	}

	public String getSubTypeStudUnivCode() 
	{
		return this.subTypeStudUnivCode;
	}

	public void setSubTypeUnivCode(String subTypeUnivCode) 
	{
		this.subTypeUnivCode = subTypeUnivCode;
	}

	public String getSubTypeUnivCode() 
	{
		return this.subTypeUnivCode;
	}

	public void setSubTypeStudCode(String subTypeStudCode) 
	{
		this.subTypeStudCode = subTypeStudCode;
	}

	public String getSubTypeStudCode() 
	{
		return this.subTypeStudCode;
	}


	/**
	 * An empty value selects the first-hit search; CheckBuildNumber may later replace the value
	 * with its four-digit padded form.
	 */
	public void setMinBuildNumber(String minBuildNumber) 
	{
		this.minBuildNumber = minBuildNumber;
	}

	public String getMinBuildNumber() 
	{
		return this.minBuildNumber;
	}

	public void setSearchProductNameAndVersion(String searchProductNameAndVersion) 
	{
		this.searchProductNameAndVersion = searchProductNameAndVersion;
	}

	public String getSearchProductNameAndVersion() 
	{
		return this.searchProductNameAndVersion;
	}

	public void setSearchPlatform(String searchPlatform) 
	{
		this.searchPlatform = searchPlatform;
	}

	public String getSearchPlatform() 
	{
		return this.searchPlatform;
	}
}
