/*
 * Works out, for an installer wizard step, how the module being installed relates to what is
 * already on the machine, and publishes the outcome through string-valued bean properties. execute
 * first looks for an older-style installation and stops if it finds one. Otherwise it gathers
 * installed modules from the installer's registry service and registered modules from the Windows
 * registry or a macOS property list, and keeps them in parallel arrays held in fields. It then
 * compares those arrays with the configured version, build number and earlier-module minimums to
 * set installedStatus and the related flags, returning as soon as certain outcomes are recorded.
 * Inputs must be set through the setters before execute runs, results are read back through the
 * getters, and build declares the services the lookups need.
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
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Every result is a String in which the empty string means not found or not set, and marker words
 * such as "found" mean set, so callers test values with equals rather than against null.
 */
public class GetModuleBIMServerInformationWizardAction extends com.installshield.wizard.WizardAction
{
	/**
	 * The three installed* arrays grow together in searchInstalledBIMServerModules, so index i of
	 * each describes the same module: its four-character folder version, its full UID, and
	 * "release" or "" for its release type.
	 */
	private String installedBIMServerVersions[] = { };
	private String installedBIMServerUIDs[] = { };
	private String installedBIMServerReleaseTypes[] = { };
	private String installedBIMServerLocation = "";
	private String installedBIMServerCountry = "";
	/**
	 * registeredBIMServerVersions and registeredBIMServerBuildNumbers are parallel: the build
	 * number at index i belongs to the version at index i, as read from that version's registry
	 * subkey or plist entry.
	 */
	private String registeredBIMServerVersions[] = { };
	private String registeredBIMServerBuildNumbers[] = { };
	private String registeredBIMServerLocation = "";
	private String registeredBIMServerCountry = "";
	private String productCode = "";
	private String oldStyleProductCode = "";
	private String releaseReleaseTypeCode = "";
    private String country = "";
    private String version = "";
    private String versionThousandForm = "";
    private String buildNumber = "";
    private String releaseType = "";
    private String countryCode = "";
    private String releaseTypeCode = "";
    private String minimumBuildNumber = "";
    /**
     * earlierModulesVersions and earlierModulesMinimumBuildNumbers are parallel inputs: each entry
     * pairs a four-character version with the lowest build number that keeps a registered module
     * of that version out of notSuitableEarlierModulesFound.
     */
    private String earlierModulesVersions[] = { };
    private String earlierModulesMinimumBuildNumbers[] = { };
    private String oldStyleBIMServerFound = "";
    private String oldStyleBIMServerInstallLocation = "";
    private String oldStyleBIMServerID = "";
    private String oldStyleBIMServerReleaseTypeReleaseNumber = "";
    private String oldStyleBIMServerBuildNumber = "";
    private String differentCountryFound = "";
    /**
     * Ends up as "", "registeredNotInstalled", "installedNotRegistered" or "installedRegistered";
     * searchNewerOrOlderBuild can reset it to "" after it was set.
     */
    private String installedStatus = "";
    private String registeredNotInstalledVersion = "";
    private String registeredNotInstalledBuildNumber = "";
    private String newerBuildFound = "";
    private String earlierReleaseTypeFound = "";
    private String earlierBuildFound = "";
    private String earlierBuildNumber = "";
    /**
     * Concatenation of bracketed four-character versions, such as "[2500][2600]", which execute
     * cuts back apart six characters at a time.
     */
    private String notSuitableEarlierModulesFound = "";
    private String notSuitableEarlierModulesFoundText = "";
    private String notSuitableEarlierModuleReleaseTypeVersion = "";
    private String notSuitableEarlierModuleReleaseTypeBuildNumber = "";
    private String otherInstalledNotRegisteredModuleFound = "";
    private String otherModuleFound = "";
    private String otherNewerModuleFound = "";
    private String otherModuleUninstallFolder = "";
    private String masterPath = "";
    private String updaterName = "";

	public void execute( com.installshield.wizard.WizardBeanEvent event )
	{
		// Runs first because a "found" result ends execute before any module scan; a
		// "foundRegistered" result does not stop the scans.
		searchOldStyleBIMServer();

		if ( oldStyleBIMServerFound.equals("found") )
		{
			return;
		}

		searchInstalledBIMServerModules();
		searchRegisteredBIMServerModules();

		// The registered country takes precedence, and the installed module's country is compared
		// only when no registered country was read. When both are empty, differentCountryFound
		// stays empty.
		if ( !registeredBIMServerCountry.equals("") )
		{
			if ( !registeredBIMServerCountry.equals(country) )
			{
				differentCountryFound = "found";
			}
		}
		else
		{
			if ( !installedBIMServerCountry.equals("") )
			{
				if ( !installedBIMServerCountry.equals(country) )
				{
					differentCountryFound = "found";
				}
			}
		}

		// Looks for the first registered version that has no installed module folder, and only
		// that one is reported because the loop breaks. With nothing installed at all, the first
		// registered entry is reported directly.
		if ( registeredBIMServerVersions.length > 0 )
		{
			if ( installedBIMServerVersions.length > 0 )
			{
				for ( int i=0; i<registeredBIMServerVersions.length; i++ )
				{
					int j=0;

					while ( j < installedBIMServerVersions.length &&
							!registeredBIMServerVersions[i].equals(installedBIMServerVersions[j]) )
					{
						j++;
					}

					if ( j == installedBIMServerVersions.length )
					{
						installedStatus = "registeredNotInstalled";

						// The build number is taken at the same index, which relies on the two
						// registered arrays being parallel.
						registeredNotInstalledVersion = splittedVersion(registeredBIMServerVersions[i]);
						registeredNotInstalledBuildNumber = registeredBIMServerBuildNumbers[i];
						break;
					}
				}
			}
			else
			{
				installedStatus = "registeredNotInstalled";

				registeredNotInstalledVersion = splittedVersion(registeredBIMServerVersions[0]);
				registeredNotInstalledBuildNumber = registeredBIMServerBuildNumbers[0];
			}
		}

		// A registered-but-missing module ends execute here, so the debug output below is not
		// printed in this case.
		if ( installedStatus.equals("registeredNotInstalled") )
		{
			return;
		}

		// Example: with versionThousandForm "2600", installed ["2600"] and registered ["2500"],
		// the status becomes installedNotRegistered. If registered also held "2600", the next test
		// would give installedRegistered instead. If "2600" is not installed, installedStatus
		// stays empty.
		if ( searchVersionInVersionArray(versionThousandForm, installedBIMServerVersions) &&
			 !searchVersionInVersionArray(versionThousandForm, registeredBIMServerVersions) )
		{
			installedStatus = "installedNotRegistered";
		}

		if ( searchVersionInVersionArray(versionThousandForm, installedBIMServerVersions) &&
			 searchVersionInVersionArray(versionThousandForm, registeredBIMServerVersions) )
		{
			installedStatus = "installedRegistered";
		}

		// An empty status means this version has no installed module, so this branch reports on
		// the other modules instead.
		if ( installedStatus.equals("") )
		{
			if ( installedBIMServerVersions.length > 0 )
			{
				otherModuleFound = "found";

				// For each registered version, the inner scan skips earlier-module entries that
				// either name another version or name this version with a build at or above its
				// minimum. It stops at the first entry naming the version with a build below the
				// minimum, so j below the array length marks an unsuitable module. Example:
				// registered "2500" with build "3000" against earlier ["2500"] with minimum
				// ["3100"]: entry 0 matches with 3000 < 3100, j stays 0 and "[2500]" is appended.
				// Build strings that are not numeric make Integer.parseInt throw.
				for ( int i=0; i<registeredBIMServerVersions.length; i++ )
				{
					int j=0;

					while ( j < earlierModulesVersions.length &&
							(!registeredBIMServerVersions[i].equals(earlierModulesVersions[j]) ||
							 ( ( registeredBIMServerVersions[i].equals(earlierModulesVersions[j]) ) &&
							 ( Integer.parseInt(registeredBIMServerBuildNumbers[i]) >= Integer.parseInt(earlierModulesMinimumBuildNumbers[j]) ) ) ) )
					{
						j++;
					}

					if ( j < earlierModulesVersions.length )
					{
						notSuitableEarlierModulesFound = notSuitableEarlierModulesFound + "[" + registeredBIMServerVersions[i] + "]";

						// The release type comes from the installed module with the same version.
						// getInstalledBIMServerIndexFromRegisteredIndex gives 0 when that version
						// is not installed, so the first installed module's type is used in that
						// case. The version and build of the last non-release module found this
						// way are the ones kept.
						if ( !installedBIMServerReleaseTypes[getInstalledBIMServerIndexFromRegisteredIndex(registeredBIMServerVersions[i])].equals("release") )
						{
							notSuitableEarlierModuleReleaseTypeVersion = splittedVersion(earlierModulesVersions[j]);
							notSuitableEarlierModuleReleaseTypeBuildNumber = registeredBIMServerBuildNumbers[i];
						}
					}
				}
			}

			if ( notSuitableEarlierModulesFound.length() > 0 )
			{
				// Steps six characters because each entry is "[" plus four characters plus "]".
				// substring(1,5) takes the four version characters, which splittedVersion turns
				// into display form, e.g. "[2650]" gives "26.5". That display version is the
				// argument of the localized string lookup, and the first resolution is passed
				// through resolveString again. Each entry's text is appended in order.
				for ( int i=0; i<notSuitableEarlierModulesFound.length(); i = i + 6 )
				{
					String oneEarlierModule = notSuitableEarlierModulesFound.substring(i, i+6);

					notSuitableEarlierModulesFoundText = notSuitableEarlierModulesFoundText +
														 resolveString(resolveString("$L(GR_Strings, BIMServerModule.text, " + splittedVersion(oneEarlierModule.substring(1,5)) + ")"));
				}

				// Returning here leaves otherInstalledNotRegisteredModuleFound,
				// otherNewerModuleFound and the master paths unset.
				return;
			}

			if ( installedBIMServerVersions.length > 0 )
			{
				// Appends the display version of each installed module that is not registered,
				// with no separator between them. Any installed version numerically greater than
				// this one, e.g. "2700" against "2600", sets otherNewerModuleFound.
				for ( int i=0; i<installedBIMServerVersions.length; i++ )
				{
					if ( !searchVersionInVersionArray(installedBIMServerVersions[i], registeredBIMServerVersions) )
					{
						otherInstalledNotRegisteredModuleFound = otherInstalledNotRegisteredModuleFound + splittedVersion(installedBIMServerVersions[i]);
					}

					if ( Integer.parseInt(installedBIMServerVersions[i]) > Integer.parseInt(versionThousandForm) )
					{
						otherNewerModuleFound = "found";
					}
				}
			}

			// The master version, read from the registry or plist, names both the uninstall folder
			// and the module path under the registered location. When it cannot be read it is "",
			// and the two values end in "Uninstall.BS." and "/Server Modules/" with nothing after
			// them.
			if ( registeredBIMServerVersions.length > 0 )
			{
				String masterVersion = GetMasterVersion();
				otherModuleUninstallFolder = "Uninstall/Uninstall.BS." + masterVersion;
				masterPath = registeredBIMServerLocation + "/Server Modules/" + masterVersion;
			}
		}
		else
		{
			// installedNotRegistered takes this else but neither inner branch, so it falls
			// straight through to the debug output.
			if ( installedStatus.equals("installedRegistered") )
			{
				// Checked only when another version is registered besides this one. The inner loop
				// breaks at the first earlier-module entry for that version whose minimum is not
				// met, so each registered version is appended at most once.
				if ( registeredBIMServerVersions.length > 1 )
				{
					for ( int i=0; i<registeredBIMServerVersions.length; i++ )
					{
						if ( !registeredBIMServerVersions[i].equals(versionThousandForm) )
						{
							for ( int j=0; j<earlierModulesVersions.length; j++ )
							{
								if ( ( registeredBIMServerVersions[i].equals(earlierModulesVersions[j]) ) &&
									 ( Integer.parseInt(registeredBIMServerBuildNumbers[i]) < Integer.parseInt(earlierModulesMinimumBuildNumbers[j]) ) )
								{
									notSuitableEarlierModulesFound = notSuitableEarlierModulesFound + "[" + registeredBIMServerVersions[i] + "]";

									if ( !installedBIMServerReleaseTypes[getInstalledBIMServerIndexFromRegisteredIndex(registeredBIMServerVersions[i])].equals("release") )
									{
										notSuitableEarlierModuleReleaseTypeVersion = splittedVersion(earlierModulesVersions[j]);
										notSuitableEarlierModuleReleaseTypeBuildNumber = registeredBIMServerBuildNumbers[i];
									}

									break;
								}
							}
						}
					}
				}

				// Same six-character decoding and localized lookup as in the empty-status branch.
				if ( notSuitableEarlierModulesFound.length() > 0 )
				{
					for ( int i=0; i<notSuitableEarlierModulesFound.length(); i = i + 6 )
					{
						String oneEarlierModule = notSuitableEarlierModulesFound.substring(i, i+6);

						notSuitableEarlierModulesFoundText = notSuitableEarlierModulesFoundText +
															 resolveString(resolveString("$L(GR_Strings, BIMServerModule.text, " + splittedVersion(oneEarlierModule.substring(1,5)) + ")"));
					}

					return;
				}

				// No check on the registered array is needed here, because installedRegistered
				// already requires this version to be registered.
				String masterVersion = GetMasterVersion();
				otherModuleUninstallFolder = "Uninstall/Uninstall.BS." + masterVersion;
				masterPath = registeredBIMServerLocation + "/Server Modules/" + masterVersion;

				// May reset installedStatus to "" and set earlierBuildFound or newerBuildFound,
				// which the two tests below depend on.
				searchNewerOrOlderBuild();

				// Still installedRegistered only when searchNewerOrOlderBuild found no other
				// matching install whose build differs from buildNumber.
				if ( installedStatus.equals("installedRegistered") )
				{
					//Look up the last updater of this module in its Updater.dat
					updaterName = getUpdaterName(registeredBIMServerLocation + "/Uninstall/Uninstall.BS." + versionThousandForm + "/Updater.dat");
				}

				// A newer build ends execute before the debug output; an earlier build does not.
				if ( !newerBuildFound.equals("") )
				{
					return;
				}
			}
		}

		//Debug output

		System.out.println("installedBIMServerVersions:");

		// Reached only on paths that did not return above; writes every collected array and flag
		// to standard output.
		for ( int i=0; i<installedBIMServerVersions.length; i++ )
		{
			System.out.println(installedBIMServerVersions[i]);
		}

		System.out.println("installedBIMServerUIDs:");

		for ( int i=0; i<installedBIMServerUIDs.length; i++ )
		{
			System.out.println(installedBIMServerUIDs[i]);
		}

		System.out.println("installedBIMServerReleaseTypes:");

		for ( int i=0; i<installedBIMServerReleaseTypes.length; i++ )
		{
			System.out.println(installedBIMServerReleaseTypes[i]);
		}

		System.out.println("installedBIMServerLocation:" + installedBIMServerLocation);
		System.out.println("installedBIMServerCountry:" + installedBIMServerCountry);

		System.out.println("registeredBIMServerVersions:");

		for ( int i=0; i<registeredBIMServerVersions.length; i++ )
		{
			System.out.println(registeredBIMServerVersions[i]);
		}

		System.out.println("registeredBIMServerBuildNumbers:");

		for ( int i=0; i<registeredBIMServerBuildNumbers.length; i++ )
		{
			System.out.println(registeredBIMServerBuildNumbers[i]);
		}

		System.out.println("registeredBIMServerLocation:" + registeredBIMServerLocation);
		System.out.println("registeredBIMServerCountry:" + registeredBIMServerCountry);

		System.out.println("oldStyleBIMServerFound:" + oldStyleBIMServerFound);
		System.out.println("oldStyleBIMServerInstallLocation" + oldStyleBIMServerInstallLocation);
		System.out.println("oldStyleBIMServerID" + oldStyleBIMServerID);
		System.out.println("oldStyleBIMServerReleaseTypeReleaseNumber" + oldStyleBIMServerReleaseTypeReleaseNumber);
		System.out.println("oldStyleBIMServerBuildNumber" + oldStyleBIMServerBuildNumber);

		System.out.println("differentCountryFound:" + differentCountryFound);

		System.out.println("installedStatus:" + installedStatus);

		System.out.println("newerBuildFound:" + newerBuildFound);

		System.out.println("earlierReleaseTypeFound:" + earlierReleaseTypeFound);

		System.out.println("earlierBuildFound:" + earlierBuildFound);

		System.out.println("earlierBuildNumber:" + earlierBuildNumber);

		System.out.println("notSuitableEarlierModulesFound:" + notSuitableEarlierModulesFound);

		System.out.println("notSuitableEarlierModuleReleaseTypeVersion:" + notSuitableEarlierModuleReleaseTypeVersion);
		System.out.println("notSuitableEarlierModuleReleaseTypeBuildNumber:" + notSuitableEarlierModuleReleaseTypeBuildNumber);

		System.out.println("otherInstalledNotRegisteredModuleFound:" + otherInstalledNotRegisteredModuleFound);

		System.out.println("otherModuleFound:" + otherModuleFound);
		System.out.println("otherNewerModuleFound:" + otherNewerModuleFound);
		System.out.println("otherModuleUninstallFolder:" + otherModuleUninstallFolder);
		System.out.println("masterPath:" + masterPath);

		System.out.println("updaterName:" + updaterName);

		return;
	}

	/**
	 * Takes a four-character version, not an index, and returns the index of the first installed
	 * module with that version, or 0 when none matches. Callers use the result to index
	 * installedBIMServerReleaseTypes, so that array must be non-empty when they call it.
	 */
	private int getInstalledBIMServerIndexFromRegisteredIndex( String versionThousandForm )
	{
		for ( int i=0; i<installedBIMServerVersions.length; i++ )
		{
			if ( installedBIMServerVersions[i].equals(versionThousandForm) )
			{
				return i;
			}
		}

		return 0;
	}

	/**
	 * Uses exact string comparison, so "2600" and "26" do not match. The empty-array test gives
	 * the same false that the loop would.
	 */
	private boolean searchVersionInVersionArray( String version, String versionArray[] )
	{
		if ( versionArray.length == 0 )
		{
			return false;
		}

		for ( int i=0; i<versionArray.length; i++ )
		{
			if ( versionArray[i].equals(version) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the whole file as text and returns the content of its last <...> tag, e.g.
	 * "...<Name-1234-X>" yields "Name-1234-X". When that text has two hyphens, the part between
	 * them is parsed as a build number, and "" is returned if buildNumber is at least that value,
	 * e.g. 1300 against 1234. A missing or unreadable file also gives "".
	 */
	private String getUpdaterName( String updaterDatFilePath )
	{
		System.out.println(updaterDatFilePath);

		String lastUpdaterName = "";

		try
		{
			StringBuffer buffer = new StringBuffer();
			// Reads with the platform default character set, one char at a time.
			FileInputStream fis = new FileInputStream(updaterDatFilePath);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;

			while ((ch = in.read()) > -1)
			{
				buffer.append((char)ch);
			}

			in.close();
			lastUpdaterName = buffer.toString();
			System.out.println(lastUpdaterName);
		}
		catch ( IOException ex )
		{
			return "";
		}

		if ( lastUpdaterName.length() > 0 )
		{
			int index = lastUpdaterName.lastIndexOf('<');
			lastUpdaterName = lastUpdaterName.substring(index);

			if ( lastUpdaterName.startsWith("<") )
			{
				lastUpdaterName = lastUpdaterName.substring(1);
			}

			if ( lastUpdaterName.endsWith(">") )
			{
				lastUpdaterName = lastUpdaterName.substring(0, lastUpdaterName.length()-1);
			}

			// With fewer than two hyphens, the name is returned unchanged whatever buildNumber is.
			// A non-numeric part between the hyphens makes Integer.parseInt throw, and that
			// exception is not caught here.
			int indexminussign = lastUpdaterName.indexOf("-");

			if ( indexminussign != -1 )
			{
				int indexsecondminussign = lastUpdaterName.indexOf("-", indexminussign + 1);

				if ( indexsecondminussign != -1 )
				{
					String hotfixBuildNumber = lastUpdaterName.substring(indexminussign + 1, indexsecondminussign);

					if ( Integer.parseInt(buildNumber) >= Integer.parseInt(hotfixBuildNumber) )
					{
						return "";
					}
				}
			}

			return lastUpdaterName;
		}
		else
		{
			return "";
		}
	}

	/**
	 * Searches in a fixed order and stops at the first hit. On Windows it checks installer
	 * registry UIDs matching oldStyleProductCode and then a registry key; on macOS it checks
	 * vpd.properties in the current home, then in every other account's home, then a global plist.
	 * A match whose location has TeamworkServer/ProductVersion.xml sets "found". The key or plist
	 * check sets "foundRegistered" together with the stored build number.
	 */
	private void searchOldStyleBIMServer()
	{
		// Every position after oldStyleProductCode is 'F', which matchToMask treats as any
		// character, except the final three, which must be '0'.
		String mask = oldStyleProductCode + "FFF" + "F" + "FFF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FFFF" + "FF" + "F000";

		if ( !OS.isMacOSX() )
		{
			//Windows

			try
			{
				RegistryService regService = (RegistryService)getService( "registryService" );
				String UIDs[] = regService.getAllSoftwareObjectUIDs();

				for ( int j=0; j<UIDs.length; j++ )
				{
					if ( matchToMask(UIDs[j], mask) )
					{
						String UID = UIDs[j];
						SoftwareObject softObj[] = regService.getSoftwareObjects(UID);
						// Only the first software object returned for the UID is used.
						String location = softObj[0].getInstallLocation();
						// Concatenates the maintenance and update numbers of the object's version
						// as text, e.g. 2 and 3 give "23".
						String ReleaseTypeReleaseNumber = "" + softObj[0].getKey().getVersion().getMaintenance() + softObj[0].getKey().getVersion().getUpdate();

						if ( new File(location + "/TeamworkServer").exists() )
						{
							String productVersionXmlPath = location + "/TeamworkServer/ProductVersion.xml";

							if ( new File(productVersionXmlPath).exists() )
							{
								oldStyleBIMServerFound = "found";
								oldStyleBIMServerInstallLocation = location;
								oldStyleBIMServerID = UID;
								oldStyleBIMServerReleaseTypeReleaseNumber = ReleaseTypeReleaseNumber;

								return;
							}
						}
					}
				}
			}
			catch ( ServiceException se )
			{
			}

			// Fallback reached when no UID matched or the registry service failed.
			String key = "SOFTWARE\\Bellano\\BIM Server";

			try
			{
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
				// wow64Mode is 2 on a 64-bit OS and 1 otherwise, and the same value goes to every
				// registry call on this key.
				int wow64Mode = gswrs.is64BitOS() ? 2 : 1;

				if ( !gswrs.keyExists(3, wow64Mode, key) )
				{
					return;
				}

				String dataFolder = gswrs.getRegistryValue(3, wow64Mode, key, "datafolder", false);

				// A data folder path containing "Server Modules/" has the layout that
				// searchInstalledBIMServerModules scans, so it is not reported here.
				if ( dataFolder.indexOf("Server Modules/") != -1 )
				{
					return;
				}

				if ( !new File(dataFolder).exists() )
				{
					return;
				}

				String registered = gswrs.getRegistryValue(3, wow64Mode, key, "registered", false);

				if ( registered.equals("") )
				{
					return;
				}

				String productVersionXmlPath = dataFolder + "/ProductVersion.xml";

				if ( !new File(productVersionXmlPath).exists() )
				{
					return;
				}

				oldStyleBIMServerFound = "foundRegistered";
				oldStyleBIMServerBuildNumber = gswrs.getRegistryValue(3, wow64Mode, key, "buildnum", false);

				return;
			}
			catch ( GSServiceException gssex )
			{
				// A service failure is logged and leaves oldStyleBIMServerFound as it was.
				logEvent(this, "err", gssex);
			}
		}
		else
		{
			//Macintosh

			//Check in Current User Home
			String currentUserHome = System.getProperty("user.home");

			if ( currentUserHome.endsWith("/") )
			{
				currentUserHome = currentUserHome.substring(0, currentUserHome.length() - 1);
			}

			File propertiesFile = new File(currentUserHome, "vpd.properties");
			System.out.println("Current User Home:" + propertiesFile.getAbsolutePath());

			if ( propertiesFile.exists() )
			{
				try
				{
					FileInputStream fis = new FileInputStream(propertiesFile.getAbsolutePath());
					InputStreamReader isr = new InputStreamReader(fis, "UTF8");
					BufferedReader input2 = new BufferedReader(isr);
					String line2 = "";

					while ( (line2 = input2.readLine()) != null )
					{
						// Each line is split on '|', and at least 13 fields are required: UID in
						// field 0, release number in 3, release type in 4 and install location in
						// 12. The stored value puts the release type before the release number.
						String parts[] = line2.split("\\|");

						if ( parts.length > 12 )
						{
							String UID = parts[0];
							String location = parts[12];
							String releaseType = parts[4];
							String releaseNumber = parts[3];

							if ( matchToMask(UID, mask) )
							{
								if ( new File(location + "/TeamworkServer").exists() )
								{
									String productVersionXmlPath = location + "/TeamworkServer/ProductVersion.xml";

									if ( new File(productVersionXmlPath).exists() )
									{
										oldStyleBIMServerFound = "found";
										oldStyleBIMServerInstallLocation = location;
										oldStyleBIMServerID = UID;
										oldStyleBIMServerReleaseTypeReleaseNumber = releaseType + releaseNumber;

										input2.close();
										return;
									}
								}
							}
						}
					}
					input2.close();
				}
				catch ( IOException ex )
				{
				}
			}

			//Current User Home was not found, check in other User Homes' vpd.properties files
			String command = "";
			String users = "";
			String oneUserHome = "";
			String line = "";
			Process p = null;

			try
			{
				// Lists local accounts with dscl, skips names starting with '_' and joins the rest
				// with '|' for splitting below. If the command fails, users stays "" and the split
				// yields a single empty name.
				command = "dscl . list /users";
				p = Runtime.getRuntime().exec(command);
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

				while ((line = input.readLine()) != null)
				{
					if ( !line.startsWith("_") )
					{
						if ( users.equals("") )
						{
							users = line;
						}
						else
						{
							users = users + "|" + line;
						}
					}
				}
			}
			catch ( IOException ioex )
			{
			}

			if ( p != null )
			{
				try
				{
					// Waits for dscl to exit after its output has been read; an interruption is
					// ignored.
					p.waitFor();
				}
				catch ( InterruptedException iex )
				{
				}
			}

			String usersArray[] = users.split("\\|");

			for ( int i=0; i<usersArray.length; i++ )
			{
				try
				{
					// For each account, reads its record and takes the text after the 18-character
					// "NFSHomeDirectory: " prefix as the home folder. It then scans that folder's
					// vpd.properties with the same field layout as above, so the current user's
					// home is checked a second time.
					command = "dscl . read /users/" + usersArray[i];
					p = Runtime.getRuntime().exec(command);
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

					while ( (line = input.readLine()) != null )
					{
						if ( line.startsWith("NFSHomeDirectory: ") )
						{
							oneUserHome = line.substring(18);

							propertiesFile = new File(oneUserHome, "vpd.properties");

							if ( propertiesFile.exists() )
							{
								try
								{
									FileInputStream fis = new FileInputStream(propertiesFile.getAbsolutePath());
									InputStreamReader isr = new InputStreamReader(fis, "UTF8");
									BufferedReader input2 = new BufferedReader(isr);
									String line2 = "";

									while ( (line2 = input2.readLine()) != null )
									{
										String parts[] = line2.split("\\|");

										if ( parts.length > 12 )
										{
											String UID = parts[0];
											String location = parts[12];
											String releaseType = parts[4];
											String releaseNumber = parts[3];

											if ( matchToMask(UID, mask) )
											{
												if ( new File(location + "/TeamworkServer").exists() )
												{
													String productVersionXmlPath = location + "/TeamworkServer/ProductVersion.xml";

													if ( new File(productVersionXmlPath).exists() )
													{
														oldStyleBIMServerFound = "found";
														oldStyleBIMServerInstallLocation = location;
														oldStyleBIMServerID = UID;
														oldStyleBIMServerReleaseTypeReleaseNumber = releaseType + releaseNumber;

														input2.close();
														return;
													}
												}
											}
										}
									}
									input2.close();
								}
								catch ( IOException ex )
								{
								}
							}
						}
					}
				}
				catch ( IOException ioex )
				{
				}

				if ( p != null )
				{
					try
					{
						p.waitFor();
					}
					catch ( InterruptedException iex )
					{
					}
				}
			}

			//Current User Home and other Users' vpd.properties were not found, check Global Preference File for registration information
			String preferencesPath = "/Library/Preferences/com.bellano.BIM Server.plist";

			if ( !new File(preferencesPath).exists() )
			{
				return;
			}

			// A null from the property list becomes "" so that the path checks below run on a
			// string.
			String dataFolder = getValueFromPlistFile(preferencesPath, "/BIM Server/datafolder");
			if ( dataFolder == null )
			{
				dataFolder = "";
			}

			if ( dataFolder.indexOf("Server Modules/") != -1 )
			{
				return;
			}

			if ( !new File(dataFolder).exists() )
			{
				return;
			}

			String registered = getValueFromPlistFile(preferencesPath, "/BIM Server/registered");

			if ( registered.equals("") )
			{
				return;
			}

			String productVersionXmlPath = dataFolder + "/ProductVersion.xml";

			if ( !new File(productVersionXmlPath).exists() )
			{
				return;
			}

			oldStyleBIMServerFound = "foundRegistered";
			oldStyleBIMServerBuildNumber = getValueFromPlistFile(preferencesPath, "/BIM Server/buildnum");

			return;
		}
	}

	/**
	 * Collects every installed module whose UID matches productCode. Characters 10–11 and 14–15 of
	 * the UID give the major and minor version, e.g. "26" and "50" make module folder "2650". Each
	 * kept module adds one entry to each of the three installed arrays, appended to whatever they
	 * already hold. installedBIMServerLocation and installedBIMServerCountry keep the values from
	 * the last module kept. A registry service failure leaves the arrays as they were.
	 */
	private void searchInstalledBIMServerModules()
	{
		// Same mask shape as the older-style search: the product code prefix, wildcards, and three
		// trailing '0' positions.
		String mask = productCode + "FFF" + "F" + "FFF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FFFF" + "FF" + "F000";

		try
		{
			RegistryService regService = (RegistryService)getService( "registryService" );
			String UIDs[] = regService.getAllSoftwareObjectUIDs();

			for ( int j=0; j<UIDs.length; j++ )
			{
				if ( matchToMask(UIDs[j], mask) )
				{
					String UID = UIDs[j];

					SoftwareObject softObj[] = regService.getSoftwareObjects(UID);
					String location = softObj[0].getInstallLocation();
					String majorVersion = UID.substring(10, 12);
					String minorVersion = UID.substring(14, 16);
					String moduleSubPath = "/Server Modules/" + majorVersion + minorVersion;

					// A matching UID without its module folder is a stale entry: it is skipped and
					// the scan goes on with the next UID.
					if ( !new File(location + moduleSubPath + "/TeamworkServer").exists() )
					{
						continue;
					}

					String productVersionXmlPath = location + moduleSubPath + "/TeamworkServer/ProductVersion.xml";

					if ( !new File(productVersionXmlPath).exists() )
					{
						continue;
					}

					installedBIMServerCountry = getProductVersionXmlValue(productVersionXmlPath, "gslanguage");
					installedBIMServerLocation = location;
					installedBIMServerVersions = addToStringArray( installedBIMServerVersions, majorVersion + minorVersion );
					installedBIMServerUIDs = addToStringArray( installedBIMServerUIDs, UIDs[j] );

					// UID characters 26–27 hold the release type code. A match with
					// releaseReleaseTypeCode is stored as "release", anything else as "".
					String foundReleaseTypeCode = UIDs[j].substring(26, 28);
					installedBIMServerReleaseTypes = addToStringArray( installedBIMServerReleaseTypes, foundReleaseTypeCode.equals(releaseReleaseTypeCode) ? "release" : "" );
				}
			}
		}
		catch ( ServiceException se )
		{
		}
	}

	/**
	 * Both variants fill registeredBIMServerCountry, registeredBIMServerLocation and the two
	 * parallel registered arrays, and leave them unchanged when the key or file is missing.
	 */
	private void searchRegisteredBIMServerModules()
	{
		if ( !OS.isMacOSX() )
		{
			//Windows

			searchRegisteredBIMServerModulesImplWin();
		}
		else
		{
			//Macintosh

			searchRegisteredBIMServerModulesImplMac();
		}
	}

	private void searchRegisteredBIMServerModulesImplWin()
	{
		String key = "SOFTWARE\\Bellano\\BIM Server";

		try
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			int wow64Mode = gswrs.is64BitOS() ? 2 : 1;

			if ( !gswrs.keyExists(3, wow64Mode, key) )
			{
				return;
			}

			registeredBIMServerCountry = gswrs.getRegistryValue(3, wow64Mode, key, "Country", false);
			registeredBIMServerLocation = gswrs.getRegistryValue(3, wow64Mode, key, "BIM Server Path", false);
			String installedModules = gswrs.getRegistryValue(3, wow64Mode, key, "Installed Modules", false);

			if ( installedModules.length() > 0 )
			{
				// Turns a value such as "[2500][2600]" into "2500|2600" and then into ["2500",
				// "2600"]. Each version's build number is then read from a subkey named after that
				// version, so the two arrays end up the same length.
				installedModules = installedModules.replaceAll("\\]\\[", "|");
				installedModules = installedModules.replaceAll("\\[", "");
				installedModules = installedModules.replaceAll("\\]", "");
				String installedModulesArray[] = installedModules.split("\\|");
				registeredBIMServerVersions = installedModulesArray;

				for ( int i=0; i<registeredBIMServerVersions.length; i++ )
				{
					String buildNumber = gswrs.getRegistryValue(3, wow64Mode, key + "\\" + registeredBIMServerVersions[i], "Build Number", false);
					registeredBIMServerBuildNumbers = addToStringArray( registeredBIMServerBuildNumbers, buildNumber );
				}
			}
		}
		catch ( GSServiceException gssex )
		{
			// A service failure is logged, and any values read before it are kept.
			logEvent(this, "err", gssex);
		}
	}

	/**
	 * macOS counterpart that reads the same values as plist paths. Every null result becomes "",
	 * so later equals and length calls always get a string.
	 */
	private void searchRegisteredBIMServerModulesImplMac()
	{
		String preferencesPath = "/Library/Preferences/com.bellano.BIMServer.plist";

		if ( !new File(preferencesPath).exists() )
		{
			return;
		}

		registeredBIMServerCountry = getValueFromPlistFile(preferencesPath, "/Country");
		if ( registeredBIMServerCountry == null )
		{
			registeredBIMServerCountry = "";
		}

		registeredBIMServerLocation = getValueFromPlistFile(preferencesPath, "/BIM Server Path");
		if ( registeredBIMServerLocation == null )
		{
			registeredBIMServerLocation = "";
		}

		String installedModules = getValueFromPlistFile(preferencesPath, "/Installed Modules");
		if ( installedModules == null )
		{
			installedModules = "";
		}

		if ( installedModules.length() > 0 )
		{
			// Same bracket decoding as on Windows, with build numbers taken from the
			// "/<version>/Build Number" path.
			installedModules = installedModules.replaceAll("\\]\\[", "|");
			installedModules = installedModules.replaceAll("\\[", "");
			installedModules = installedModules.replaceAll("\\]", "");
			String installedModulesArray[] = installedModules.split("\\|");
			registeredBIMServerVersions = installedModulesArray;

			for ( int i=0; i<registeredBIMServerVersions.length; i++ )
			{
				String buildNumber = getValueFromPlistFile(preferencesPath, "/" + registeredBIMServerVersions[i] + "/Build Number");
				if ( buildNumber == null )
				{
					buildNumber = "";
				}
				registeredBIMServerBuildNumbers = addToStringArray( registeredBIMServerBuildNumbers, buildNumber );
			}
		}
	}

	/**
	 * Returns "" when the key or file is missing or the registry service fails; execute uses the
	 * result to build otherModuleUninstallFolder and masterPath.
	 */
	private String GetMasterVersion()
	{
		if ( !OS.isMacOSX() )
		{
			//Windows

			return GetMasterVersionImplWin();
		}
		else
		{
			//Macintosh

			return GetMasterVersionImplMac();
		}
	}

	private String GetMasterVersionImplWin()
	{
		String key = "SOFTWARE\\Bellano\\BIM Server";

		try
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			int wow64Mode = gswrs.is64BitOS() ? 2 : 1;

			if ( !gswrs.keyExists(3, wow64Mode, key) )
			{
				return "";
			}

			String masterVersion = gswrs.getRegistryValue(3, wow64Mode, key, "Master Module Version", false);

			return masterVersion;
		}
		catch ( GSServiceException gssex )
		{
			logEvent(this, "err", gssex);
		}

		return "";
	}

	private String GetMasterVersionImplMac()
	{
		String preferencesPath = "/Library/Preferences/com.bellano.BIMServer.plist";

		if ( !new File(preferencesPath).exists() )
		{
			return "";
		}

		String masterVersion = getValueFromPlistFile(preferencesPath, "/Master Module Version");
		if ( masterVersion == null )
		{
			masterVersion = "";
		}

		return masterVersion;
	}

	/**
	 * Turns a four-character version into display form: "2600" gives "26", "2650" gives "26.5" and
	 * "2625" gives "26.25". Input shorter than four characters makes substring throw.
	 */
	private String splittedVersion( String version )
	{
		String versionMajor = version.substring(0,2);
		String versionMinor = version.substring(2,4);

		if ( versionMinor.equals("00") )
		{
			return versionMajor;
		}
		else
		{
			if ( versionMinor.endsWith("0") )
			{
				return versionMajor + "." + versionMinor.substring(0,1);
			}
			else
			{
				return versionMajor + "." + versionMinor;
			}
		}
	}

	/**
	 * Reads the root bean of /product.xml through the product service and returns its bean id, or
	 * "" on a service failure.
	 */
	private String GetProductID()
	{
		try
		{
			ProductService ps = (ProductService)getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			Product product = (Product)root;
			String productID = product.getBeanId();

			return productID;
		}
		catch ( ServiceException e )
		{
			return "";
		}
	}

	/**
	 * Checks other installs of exactly this major.minor version and compares their build numbers
	 * with buildNumber. The first install that differs decides the result: below
	 * minimumBuildNumber sets earlierBuildFound to "notSuitable", below buildNumber sets
	 * "suitable", and above buildNumber sets newerBuildFound. Each of these also clears
	 * installedStatus and stops the scan. An install with an equal build changes nothing, and the
	 * scan goes on.
	 */
	private void searchNewerOrOlderBuild()
	{
		String productID = GetProductID();
		String productUID = resolveString("$P(" + productID + ".key.UID)");
		String majorVersion = "";
		String minorVersion = "";

		// version is "major" or "major.minor", and both parts are padded to two digits: "9" gives
		// "09" and "00", and "26.5" gives "26" and "50".
		if ( version.indexOf(".") == -1 )
		{
			majorVersion = version;
			minorVersion = "00";
		}
		else
		{
			majorVersion = version.substring(0, version.indexOf("."));
			minorVersion = version.substring(version.indexOf(".") + 1);

			if ( minorVersion.length() == 1 )
			{
				minorVersion = minorVersion + "0";
			}
		}

		if ( majorVersion.length() == 1 )
		{
			majorVersion = "0" + majorVersion;
		}

		// Unlike the broader mask, this one fixes the major and minor digits, so only UIDs of this
		// same version match.
		String mask = productCode + "FFF" + "F" + "FFF" + majorVersion + "FF" + minorVersion + "FF" + "FF" + "FF" + "F" + "FF" + "F" + "FF" + "F000";

		try
		{
			RegistryService regService = (RegistryService)getService( "registryService" );
			String UIDs[] = regService.getAllSoftwareObjectUIDs();

			for ( int j=0; j<UIDs.length; j++ )
			{
				if ( matchToMask(UIDs[j], mask) )
				{
					String UID = UIDs[j];

					// The running product's own UID, resolved from its key.UID property, is
					// excluded.
					if ( !UID.equals(productUID) )
					{
						SoftwareObject softObj[] = regService.getSoftwareObjects(UID);
						String location = softObj[0].getInstallLocation();
						String moduleSubPath = "/Server Modules/" + majorVersion + minorVersion;
						String productVersionXmlPath = location + moduleSubPath + "/TeamworkServer/ProductVersion.xml";

						// As in the installed-module scan, a UID without its module folder is skipped.
						if ( !new File(location + moduleSubPath + "/TeamworkServer").exists() )
						{
							continue;
						}

						if ( !new File(productVersionXmlPath).exists() )
						{
							continue;
						}

						String foundBuildNumber = getProductVersionXmlValue(productVersionXmlPath, "buildnumber");

						// The minimum test must come first, or a build below the minimum would be
						// reported as suitable. Example with minimum 3100 and buildNumber 3500: a
						// found 3000 is notSuitable, 3200 is suitable and 3600 is newer.
						if ( Integer.parseInt(foundBuildNumber) < Integer.parseInt(minimumBuildNumber) )
						{
							earlierBuildFound = "notSuitable";
							earlierBuildNumber = foundBuildNumber;
							installedStatus = "";
							return;
						}

						if ( Integer.parseInt(foundBuildNumber) < Integer.parseInt(buildNumber) )
						{
							earlierBuildFound = "suitable";
							earlierBuildNumber = foundBuildNumber;
							installedStatus = "";
							return;
						}

						if ( Integer.parseInt(foundBuildNumber) > Integer.parseInt(buildNumber) )
						{
							newerBuildFound = foundBuildNumber;
							installedStatus = "";
							return;
						}
					}
				}
			}
		}
		catch ( ServiceException se )
		{
		}
	}

	/**
	 * Same scan as searchNewerOrOlderBuild, but it compares the UID's release type code
	 * (characters 26–27) with releaseTypeCode. On a difference it stores the found build number in
	 * earlierReleaseTypeFound and clears installedStatus. Here a missing module folder ends the
	 * whole scan rather than skipping to the next UID.
	 */
	private void searchEarlierReleaseTypeFound()
	{
		String productID = GetProductID();
		String productUID = resolveString("$P(" + productID + ".key.UID)");
		String majorVersion = "";
		String minorVersion = "";

		if ( version.indexOf(".") == -1 )
		{
			majorVersion = version;
			minorVersion = "00";
		}
		else
		{
			majorVersion = version.substring(0, version.indexOf("."));
			minorVersion = version.substring(version.indexOf(".") + 1);

			if ( minorVersion.length() == 1 )
			{
				minorVersion = minorVersion + "0";
			}
		}

		if ( majorVersion.length() == 1 )
		{
			majorVersion = "0" + majorVersion;
		}

		String mask = productCode + "FFF" + "F" + "FFF" + majorVersion + "FF" + minorVersion + "FF" + "FF" + "FF" + "F" + "FF" + "F" + "FF" + "F000";

		try
		{
			RegistryService regService = (RegistryService)getService( "registryService" );
			String UIDs[] = regService.getAllSoftwareObjectUIDs();

			for ( int j=0; j<UIDs.length; j++ )
			{
				if ( matchToMask(UIDs[j], mask) )
				{
					String UID = UIDs[j];

					if ( !UID.equals(productUID) )
					{
						SoftwareObject softObj[] = regService.getSoftwareObjects(UID);
						String location = softObj[0].getInstallLocation();
						String moduleSubPath = "/Server Modules/" + majorVersion + minorVersion;
						String productVersionXmlPath = location + moduleSubPath + "/TeamworkServer/ProductVersion.xml";

						if ( !new File(location + moduleSubPath + "/TeamworkServer").exists() )
						{
							return;
						}

						if ( !new File(productVersionXmlPath).exists() )
						{
							return;
						}

						String foundReleaseTypeCode = UID.substring(26, 28);

						if ( !foundReleaseTypeCode.equals(releaseTypeCode) )
						{
							earlierReleaseTypeFound = getProductVersionXmlValue(productVersionXmlPath, "buildnumber");
							installedStatus = "";
							return;
						}
					}
				}
			}
		}
		catch ( ServiceException se )
		{
		}
	}

	/**
	 * Returns a new array one element longer with s appended, leaving sArray unchanged. A null s
	 * returns sArray as is, and a null sArray gives a one-element array, or null when s is also
	 * null.
	 */
	private String[] addToStringArray(String[] sArray, String s)
	{
		if (sArray == null)
		{
			if (s != null)
			{
				String[] temp = { s };
				return temp;
			}
			else
			{
				return null;
			}
		}
		else
		{
			if (s != null)
			{
				String[] temp = new String[sArray.length + 1];
				System.arraycopy(sArray, 0, temp, 0, sArray.length);
				temp[temp.length - 1] = s;
				return temp;
			}
			else
			{
				return sArray;
			}
		}
	}

	/**
	 * Compares position by position over the UID's length: a mask character 'F' matches anything,
	 * and every other character must be equal. Example: mask "AB0" accepts "AB0" and rejects
	 * "AC0", while mask "AF0" accepts both. The mask must be at least as long as the UID.
	 */
	private boolean matchToMask( String UID, String Mask)
	{
		for ( int i=0; i<UID.length(); i++)
		{
			if ( (UID.charAt(i) != Mask.charAt(i)) && (Mask.charAt(i) != 'F') )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the text between the first <valueName> and the next </valueName>, or "" when either
	 * tag is missing or the file cannot be read. An opening tag that carries attributes is not
	 * matched.
	 */
	private String getProductVersionXmlValue( String path, String valueName )
	{
		//1st step: find opening xml tag for requested value;
		//2nd step: find closing xml tag for requested value;

		//1st step:
		String xmlBody = getXmlBody(path);
		int pos = xmlBody.indexOf("<" + valueName + ">");

		if ( pos != -1 )
		{
			// Skips the '<', the name and the '>', e.g. 11 + 2 = 13 characters for
			// "<buildnumber>".
			pos = pos + 2 + valueName.length();
		}
		else
		{
			return "";
		}

		//we reached the position right after the requested value's opening xml tag;
		//the value runs up to the next closing xml tag of the same name, otherwise an empty string is returned

		//2nd step:
		int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);

		if ( pos2 != -1 )
		{
			return xmlBody.substring(pos, pos2);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Loads the whole file with the platform default character set; any read failure gives "".
	 */
	private String getXmlBody( String path )
	{
		String xmlBody = "";

		try
		{
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;

			while ((ch = in.read()) > -1)
			{
				buffer.append((char)ch);
			}

			in.close();
			xmlBody = buffer.toString();
		}
		catch ( IOException ex )
		{
			xmlBody = "";
		}

		return xmlBody;
	}

	/**
	 * Looks up valueName as a path in the property list at path. It returns "" when the service or
	 * the file cannot be opened, and otherwise whatever getProperty gives, which callers treat as
	 * possibly null.
	 */
	private String getValueFromPlistFile( String path, String valueName )
	{
		GSMacPropertyListService mplService = null;

		try
		{
			mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
		}
		catch ( GSServiceException	gssex )
		{
			logEvent( this, "err", gssex );
		}

		if ( mplService == null )
		{
			return "";
		}

		GSMacPropertyList pList = null;

		try
		{
			pList = mplService.openPropertyList(path);
		}
		catch ( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}

		if ( pList != null )
		{
			return pList.getProperty(valueName);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Runs when the installer is built: it declares the product, registry and win32 services and
	 * packages the service classes. The registry utility service is always added, while the
	 * property-list and file services are added only when OS.isMacOSX() is true at that point.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService("productService");
		support.putRequiredService("registryService");

		try
		{
			// An IOException from putClasses skips adding the registry utility service but not the
			// macOS services.
			GSServiceManager.putClasses(support);

			try
			{
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			}
			catch ( GSServiceException	gssex )
			{
				logEvent(this, "err", gssex);
			}
		}
		catch ( IOException ioex )
		{
			logEvent(this, "err", ioex);
		}

		try
		{
			if ( OS.isMacOSX() )
			{
				//Macintosh
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				}
				catch ( GSServiceException	gssex )
				{
					logEvent(this, "err", gssex);
				}
			}
		}
		catch ( IOException ioex )
		{
			logEvent(this, "err", ioex);
		}
		support.putRequiredService("win32Service");
	}

	/**
	 * Normally filled by execute. Values set here before execute are kept and appended to, because
	 * the scan adds entries rather than replacing the array.
	 */
	public void setInstalledBIMServerVersions( String[] installedBIMServerVersions )
	{
		this.installedBIMServerVersions = installedBIMServerVersions;
	}
	public String[] getInstalledBIMServerVersions( )
	{
		return installedBIMServerVersions;
	}
	public void setInstalledBIMServerUIDs( String[] installedBIMServerUIDs )
	{
		this.installedBIMServerUIDs = installedBIMServerUIDs;
	}
	public String[] getInstalledBIMServerUIDs( )
	{
		return installedBIMServerUIDs;
	}
	public void setInstalledBIMServerReleaseTypes( String[] installedBIMServerReleaseTypes )
	{
		this.installedBIMServerReleaseTypes = installedBIMServerReleaseTypes;
	}
	public String[] getInstalledBIMServerReleaseTypes( )
	{
		return installedBIMServerReleaseTypes;
	}
	public void setInstalledBIMServerLocation( String installedBIMServerLocation )
	{
		this.installedBIMServerLocation = installedBIMServerLocation;
	}
	public String getInstalledBIMServerLocation( )
	{
		return installedBIMServerLocation;
	}
	public void setInstalledBIMServerCountry( String installedBIMServerCountry )
	{
		this.installedBIMServerCountry = installedBIMServerCountry;
	}
	public String getInstalledBIMServerCountry( )
	{
		return installedBIMServerCountry;
	}
	/**
	 * searchRegisteredBIMServerModules replaces this array outright when it reads a non-empty
	 * module list.
	 */
	public void setRegisteredBIMServerVersions( String[] registeredBIMServerVersions )
	{
		this.registeredBIMServerVersions = registeredBIMServerVersions;
	}
	public String[] getRegisteredBIMServerVersions( )
	{
		return registeredBIMServerVersions;
	}
	public void setRegisteredBIMServerBuildNumbers( String[] registeredBIMServerBuildNumbers )
	{
		this.registeredBIMServerBuildNumbers = registeredBIMServerBuildNumbers;
	}
	public String[] getRegisteredBIMServerBuildNumbers( )
	{
		return registeredBIMServerBuildNumbers;
	}
	public void setRegisteredBIMServerLocation( String registeredBIMServerLocation )
	{
		this.registeredBIMServerLocation = registeredBIMServerLocation;
	}
	public String getRegisteredBIMServerLocation( )
	{
		return registeredBIMServerLocation;
	}
	public void setRegisteredBIMServerCountry( String registeredBIMServerCountry )
	{
		this.registeredBIMServerCountry = registeredBIMServerCountry;
	}
	public String getRegisteredBIMServerCountry( )
	{
		return registeredBIMServerCountry;
	}
	/**
	 * Prefix of the UID masks used by the installed-module and same-version scans.
	 */
	public void setProductCode( String productCode )
	{
		this.productCode = productCode;
	}
	public String getProductCode( )
	{
		return productCode;
	}
	/**
	 * Prefix of the UID mask used by the older-style search.
	 */
	public void setOldStyleProductCode( String oldStyleProductCode )
	
	{
		this.oldStyleProductCode = oldStyleProductCode;
	}
	public String getOldStyleProductCode( )
	{
		return oldStyleProductCode;
	}

	/**
	 * Compared with characters 26–27 of each installed module's UID to mark that module "release".
	 */
	public void setReleaseReleaseTypeCode( String releaseReleaseTypeCode )
	{
		this.releaseReleaseTypeCode = releaseReleaseTypeCode;
	}
	public String getReleaseReleaseTypeCode( )
	{
		return releaseReleaseTypeCode;
	}	
	/**
	 * Compared with the registered country, or the installed one when none is registered, to set
	 * differentCountryFound.
	 */
	public void setCountry( String country )
	{
		this.country = country;
	}
	public String getCountry( )
	{
		return country;
	}
	/**
	 * Expected as "major" or "major.minor"; searchNewerOrOlderBuild pads both parts to two digits.
	 */
	public void setVersion( String version )
	{
		this.version = version;
	}
	public String getVersion( )
	{
		return version;
	}
    /**
     * Four-digit form such as "2650", compared exactly with module folder versions and parsed as
     * an int for the newer-module test.
     */
    public void setVersionThousandForm( String versionThousandForm )
    {
        this.versionThousandForm = versionThousandForm;
    }
    public String getVersionThousandForm( )
    {
        return versionThousandForm;
    }
	/**
	 * Parsed with Integer.parseInt in the build comparisons and the updater check, so it must be
	 * numeric whenever those run.
	 */
	public void setBuildNumber( String buildNumber )
	{
		this.buildNumber = buildNumber;
	}
	public String getBuildNumber( )
	{
		return buildNumber;
	}
	public void setReleaseType( String releaseType )
	{
		this.releaseType = releaseType;
	}
	public String getReleaseType( )
	{
		return releaseType;
	}
	public void setCountryCode( String countryCode )
	{
		this.countryCode = countryCode;
	}
	public String getCountryCode( )
	{
		return countryCode;
	}	
	/**
	 * Read only by searchEarlierReleaseTypeFound.
	 */
	public void setReleaseTypeCode( String releaseTypeCode )
	{
		this.releaseTypeCode = releaseTypeCode;
	}
	public String getReleaseTypeCode( )
	{
		return releaseTypeCode;
	}
    /**
     * Parsed as an int; a found build of the same version below it is reported as notSuitable.
     */
    public void setMinimumBuildNumber( String minimumBuildNumber )
    {
        this.minimumBuildNumber = minimumBuildNumber;
    }
    public String getMinimumBuildNumber( )
    {
        return minimumBuildNumber;
    }
    /**
     * Must be as long as earlierModulesMinimumBuildNumbers, because execute reads both arrays at
     * the same index.
     */
    public void setEarlierModulesVersions( String[] earlierModulesVersions )
    {
        this.earlierModulesVersions = earlierModulesVersions;
    }
    public String[] getEarlierModulesVersions( )
    {
        return earlierModulesVersions;
    }
    public void setEarlierModulesMinimumBuildNumbers( String[] earlierModulesMinimumBuildNumbers )
    {
        this.earlierModulesMinimumBuildNumbers = earlierModulesMinimumBuildNumbers;
    }
    public String[] getEarlierModulesMinimumBuildNumbers( )
    {
        return earlierModulesMinimumBuildNumbers;
    }
	/**
	 * Set to "found" or "foundRegistered" by execute; only "found" stops the module scans.
	 */
	public void setOldStyleBIMServerFound( String oldStyleBIMServerFound )
	{
		this.oldStyleBIMServerFound = oldStyleBIMServerFound;
	}
	public String getOldStyleBIMServerFound( )
	{
		return oldStyleBIMServerFound;
	}

	public void setOldStyleBIMServerInstallLocation( String oldStyleBIMServerInstallLocation )
	{
		this.oldStyleBIMServerInstallLocation = oldStyleBIMServerInstallLocation;
	}
	public String getOldStyleBIMServerInstallLocation( )
	{
		return oldStyleBIMServerInstallLocation;
	}
	public void setOldStyleBIMServerID( String oldStyleBIMServerID )
	{
		this.oldStyleBIMServerID = oldStyleBIMServerID;
	}
	public String getOldStyleBIMServerID( )
	{
		return oldStyleBIMServerID;
	}
	public void setOldStyleBIMServerReleaseTypeReleaseNumber( String oldStyleBIMServerReleaseTypeReleaseNumber )
	{
		this.oldStyleBIMServerReleaseTypeReleaseNumber = oldStyleBIMServerReleaseTypeReleaseNumber;
	}
	public String getOldStyleBIMServerReleaseTypeReleaseNumber( )
	{
		return oldStyleBIMServerReleaseTypeReleaseNumber;
	}
	public void setOldStyleBIMServerBuildNumber( String oldStyleBIMServerBuildNumber )
	{
		this.oldStyleBIMServerBuildNumber = oldStyleBIMServerBuildNumber;
	}
	public String getOldStyleBIMServerBuildNumber( )
	{
		return oldStyleBIMServerBuildNumber;
	}

	public void setDifferentCountryFound( String differentCountryFound )
	{
		this.differentCountryFound = differentCountryFound;
	}
	public String getDifferentCountryFound( )
	{
		return differentCountryFound;
	}
	public void setInstalledStatus( String installedStatus )
	{
		this.installedStatus = installedStatus;
	}
	public String getInstalledStatus( )
	{
		return installedStatus;
	}
	public void setRegisteredNotInstalledVersion( String registeredNotInstalledVersion )
	{
		this.registeredNotInstalledVersion = registeredNotInstalledVersion;
	}
	public String getRegisteredNotInstalledVersion( )
	{
		return registeredNotInstalledVersion;
	}
	public void setRegisteredNotInstalledBuildNumber( String registeredNotInstalledBuildNumber )
	{
		this.registeredNotInstalledBuildNumber = registeredNotInstalledBuildNumber;
	}
	public String getRegisteredNotInstalledBuildNumber( )
	{
		return registeredNotInstalledBuildNumber;
	}
	/**
	 * Holds the newer build number found, or "" when none was found.
	 */
	public void setNewerBuildFound( String newerBuildFound )
	{
		this.newerBuildFound = newerBuildFound;
	}
	public String getNewerBuildFound( )
	{
		return newerBuildFound;
	}
	public void setEarlierReleaseTypeFound( String earlierReleaseTypeFound )
	{
		this.earlierReleaseTypeFound = earlierReleaseTypeFound;
	}
	public String getEarlierReleaseTypeFound( )
	{
		return earlierReleaseTypeFound;
	}
	/**
	 * "notSuitable", "suitable" or ""; earlierBuildNumber holds the build that caused the result.
	 */
	public void setEarlierBuildFound( String earlierBuildFound )
	{
		this.earlierBuildFound = earlierBuildFound;
	}
	public String getEarlierBuildFound( )
	{
		return earlierBuildFound;
	}
	public void setEarlierBuildNumber( String earlierBuildNumber )
	{
		this.earlierBuildNumber = earlierBuildNumber;
	}
	public String getEarlierBuildNumber( )
	{
		return earlierBuildNumber;
	}
    public void setNotSuitableEarlierModulesFound( String notSuitableEarlierModulesFound )
    {
        this.notSuitableEarlierModulesFound = notSuitableEarlierModulesFound;
    }
    public String getNotSuitableEarlierModulesFound( )
    {
        return notSuitableEarlierModulesFound;
    }
    /**
     * Localized text built from notSuitableEarlierModulesFound, with one lookup per bracketed
     * entry.
     */
    public void setNotSuitableEarlierModulesFoundText( String notSuitableEarlierModulesFoundText )
    {
        this.notSuitableEarlierModulesFoundText = notSuitableEarlierModulesFoundText;
    }
    public String getNotSuitableEarlierModulesFoundText( )
    {
        return notSuitableEarlierModulesFoundText;
    }
    public void setNotSuitableEarlierModuleReleaseTypeVersion( String notSuitableEarlierModuleReleaseTypeVersion )
    {
        this.notSuitableEarlierModuleReleaseTypeVersion = notSuitableEarlierModuleReleaseTypeVersion;
    }
    public String getNotSuitableEarlierModuleReleaseTypeVersion( )
    {
        return notSuitableEarlierModuleReleaseTypeVersion;
    }
    public void setNotSuitableEarlierModuleReleaseTypeBuildNumber( String notSuitableEarlierModuleReleaseTypeBuildNumber )
    {
        this.notSuitableEarlierModuleReleaseTypeBuildNumber = notSuitableEarlierModuleReleaseTypeBuildNumber;
    }
    public String getNotSuitableEarlierModuleReleaseTypeBuildNumber( )
    {
        return notSuitableEarlierModuleReleaseTypeBuildNumber;
    }
    /**
     * Display versions concatenated with no separator, e.g. "2526.5" for installed "2500" and
     * "2650".
     */
    public void setOtherInstalledNotRegisteredModuleFound( String otherInstalledNotRegisteredModuleFound )
    {
        this.otherInstalledNotRegisteredModuleFound = otherInstalledNotRegisteredModuleFound;
    }
    public String getOtherInstalledNotRegisteredModuleFound( )
    {
        return otherInstalledNotRegisteredModuleFound;
    }
    public void setOtherModuleFound( String otherModuleFound )
    {
        this.otherModuleFound = otherModuleFound;
    }
    public String getOtherModuleFound( )
    {
        return otherModuleFound;
    }
    public void setOtherNewerModuleFound( String otherNewerModuleFound )
    {
        this.otherNewerModuleFound = otherNewerModuleFound;
    }
    public String getOtherNewerModuleFound( )
    {
        return otherNewerModuleFound;
    }
    public void setOtherModuleUninstallFolder( String otherModuleUninstallFolder )
    {
        this.otherModuleUninstallFolder = otherModuleUninstallFolder;
    }
    public String getOtherModuleUninstallFolder( )
    {
        return otherModuleUninstallFolder;
    }
    /**
     * Built as registeredBIMServerLocation plus "/Server Modules/" plus the master version.
     */
    public void setMasterPath( String masterPath )
    {
        this.masterPath = masterPath;
    }
    public String getMasterPath( )
    {
        return masterPath;
    }
    public void setUpdaterName( String updaterName )
	{
		this.updaterName = updaterName;
	}
	/**
	 * "" when the Updater.dat tag's build is at or below buildNumber, or when the file is missing
	 * or empty.
	 */
	public String getUpdaterName( )
	{
		return updaterName;
	}
 }
