/*
 * Tests how the installer of BIM Server module 21.5 (build 4000) detects other modules, and how
 * the uninstall action and the conditions read the registered ones. install() adds product
 * registry entries to the vpd list, and with a build it also writes the module's
 * ProductVersion.xml. registerModules() writes the server's registry values as files under KEY.
 * detect() writes vpd.properties from the list and runs the detection silently as Windows, with
 * the registry library in is.home. The tests then read the detection bean's results.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which server modules are installed (product registry, module folders) and registered (the
 * registry key of the server), and the install, upgrade, repair or uninstall choice made from
 * them, on the Windows side: the registry is the file store under wizard.registry.dir.
 */
public class BIMServerModuleDetectionTest {

	/**
	 * A registry key is a folder in the file store and each value a ".val" file inside it,
	 * relative to the temporary root.
	 */
	private static final String KEY = "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIM Server/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects vpd lines across calls, so every install() must come before the detect() that
	 * writes the file.
	 */
	private final List<String> vpd = new ArrayList<String>();

	/**
	 * A product registry UID: product code, major version at 10, minor at 14, release type at 26.
	 */
	private static String uid(String code, String serial, String major, String minor, String releaseType) {
		// Assumes a 3-letter code and a 7-character serial, which gives the 32-character UID. For
		// example, uid("BSV", "0000009", "21", "50", "01") puts 21 at offset 10, 50 at 14 and 01
		// at 26.
		return code + serial + major + "00" + minor + "0000000000" + releaseType + "0000";
	}

	private File server() {
		return new File(folder.getRoot(), "BIM Server");
	}

	/**
	 * Records an installed module in the product registry; with a build number, also its folder.
	 */
	private String install(String serial, String version, String build, File location) throws Exception {
		// "2150" splits into major "21" and minor "50". The release type is always "01".
		String uid = uid("BSV", serial, version.substring(0, 2), version.substring(2), "01");
		vpd.add(uid + "|" + version.substring(0, 2) + "|" + version.substring(2) + "|0|0|0|||BIM Server||||" + location);
		// Without a build only the registry entry exists and no folder is written, as for the
		// entries in the missing "removed" folder.
		if (build != null) {
			JobRun.write(new File(location, "Server Modules/" + version + "/TeamworkServer/ProductVersion.xml"),
				"<productversion><gslanguage>INT</gslanguage><buildnumber>" + build + "</buildnumber></productversion>");
		}
		return uid;
	}

	private void register(String value, String text) throws Exception {
		JobRun.write(new File(folder.getRoot(), KEY + value + ".val"), text);
	}

	/**
	 * Registers the modules with their build numbers (version, build, version, build, ...) and
	 * the first as the master.
	 */
	private void registerModules(String... versionsAndBuilds) throws Exception {
		// The first version is always registered as the master module.
		register("Country", "INT");
		register("BIM Server Path", server().getPath());
		register("Master Module Version", versionsAndBuilds[0]);
		String modules = "";
		// Takes the arguments in pairs, so an odd count throws ArrayIndexOutOfBoundsException. For
		// ("2150", "4000", "2100", "3500") the installed modules value is "[2150][2100]".
		for (int i = 0; i < versionsAndBuilds.length; i += 2) {
			modules += "[" + versionsAndBuilds[i] + "]";
			register(versionsAndBuilds[i] + "/Build Number", versionsAndBuilds[i + 1]);
		}
		register("Installed Modules", modules);
	}

	/**
	 * Runs the detection of the installer of module 21.5 (build 4000) and the further lines.
	 */
	private Wizard detect(String productUID, String... lines) throws Exception {
		// Written on every call, so a second detect in one test sees all installs made so far.
		JobRun.write(new File(folder.getRoot(), "vpd.properties"), join(vpd, "\n"));
		// These properties describe the installer being run: version 21.5, thousand form 2150,
		// build 4000, minimum build 3000. The product UID decides which serial counts as this
		// install.
		List<String> all = new ArrayList<String>(Arrays.asList(
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.productCode = BSV",
			"getmodulebimserverinformationwizardaction.oldStyleProductCode = BSO",
			"getmodulebimserverinformationwizardaction.releaseReleaseTypeCode = 01",
			"getmodulebimserverinformationwizardaction.country = INT",
			"getmodulebimserverinformationwizardaction.version = 21.5",
			"getmodulebimserverinformationwizardaction.versionThousandForm = 2150",
			"getmodulebimserverinformationwizardaction.buildNumber = 4000",
			"getmodulebimserverinformationwizardaction.minimumBuildNumber = 3000",
			"product:bimserver = com.installshield.product.Product",
			"product:bimserver.key.UID = " + productUID));
		all.addAll(Arrays.asList(lines));
		File root = folder.getRoot();
		// The registry library named in is.home makes the file-store registry available to the
		// detection.
		return JobRun.silent(root, new String[] { "os.name=Windows 10", "is.home=" + JobRun.isHome(root, "WinRegistryUtils"),
			"wizard.registry.dir=" + root + "/registry", "wizard.vpd.file=" + root + "/vpd.properties" }, all.toArray(new String[all.size()]));
	}

	private static GetModuleBIMServerInformationWizardAction detection(Wizard wizard) {
		return (GetModuleBIMServerInformationWizardAction) wizard.getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
	}

	private static String join(List<String> lines, String separator) {
		StringBuilder s = new StringBuilder();
		for (String line : lines) {
			// The separator goes only between lines, and an empty list gives "".
			s.append(s.length() == 0 ? "" : separator).append(line);
		}
		return s.toString();
	}

	@Test
	public void installedAndRegisteredModuleIsFoundBehindAStaleRegistryEntry() throws Exception {
		// A stale 2100 entry whose folder does not exist comes before the real 2150 install with
		// the same serial as the product UID.
		install("0000000", "2100", null, new File(folder.getRoot(), "removed"));
		String uid = install("0000000", "2150", "4000", server());
		registerModules("2150", "4000");
		// The uninstaller folder's Updater.dat lists two hotfixes; the test expects
		// "hotfix-4100-2" as the updater name.
		JobRun.write(new File(server(), "Uninstall/Uninstall.BS.2150/Updater.dat"), "<hotfix-3500-1><hotfix-4100-2>");

		GetModuleBIMServerInformationWizardAction detection = detection(detect(uid));

		// Only 2150 is listed, so the stale 2100 entry does not count as installed.
		assertArrayEquals(new String[] { "2150" }, detection.getInstalledBIMServerVersions());
		assertEquals("installedRegistered", detection.getInstalledStatus());
		assertEquals(server() + "/Server Modules/2150", detection.getMasterPath());
		assertEquals("Uninstall/Uninstall.BS.2150", detection.getOtherModuleUninstallFolder());
		assertEquals("hotfix-4100-2", detection.getUpdaterName());
	}

	@Test
	public void registeredModuleWithoutItsFolderEndsTheDetection() throws Exception {
		String uid = install("0000000", "2150", "4000", server());
		// 2100 with build 3500 is registered but has no vpd entry or folder.
		registerModules("2150", "4000", "2100", "3500");

		GetModuleBIMServerInformationWizardAction detection = detection(detect(uid));

		assertEquals("registeredNotInstalled", detection.getInstalledStatus());
		assertEquals("21", detection.getRegisteredNotInstalledVersion());
		assertEquals("3500", detection.getRegisteredNotInstalledBuildNumber());
		// The empty master path shows that the detection stopped at the registered module without
		// a folder.
		assertEquals("", detection.getMasterPath());
	}

	@Test
	public void newerModuleMakesThisOneAnAddedModuleAndAnEarlierBelowItsMinimumBuildIsNotSuitable() throws Exception {
		install("0000000", "2200", "5000", server());
		registerModules("2200", "5000");
		// Serial 0000009 matches no vpd entry, so this module is not installed itself, and the
		// installed 2200 is newer than 21.5.
		GetModuleBIMServerInformationWizardAction detection = detection(detect(uid("BSV", "0000009", "21", "50", "01")));
		assertEquals("found", detection.getOtherModuleFound());
		assertEquals("found", detection.getOtherNewerModuleFound());
		assertEquals(server() + "/Server Modules/2200", detection.getMasterPath());

		// Build 2500 is below the minimum of 2600 given for earlier module 2100 further down, so
		// 2100 is not suitable.
		install("0000001", "2100", "2500", server());
		registerModules("2200", "5000", "2100", "2500");
		// The vpd list still holds the 2200 entry, so this run sees both modules.
		detection = detection(detect(uid("BSV", "0000009", "21", "50", "01"), "getmodulebimserverinformationwizardaction.earlierModulesVersions[0] = 2100",
			"getmodulebimserverinformationwizardaction.earlierModulesMinimumBuildNumbers[0] = 2600"));
		assertEquals("[2100]", detection.getNotSuitableEarlierModulesFound());
		assertEquals("\n- BIM Server module 21", detection.getNotSuitableEarlierModulesFoundText());
		assertEquals("", detection.getMasterPath());
	}

	@Test
	public void otherInstallOfThisVersionWithANewerBuildIsFoundBehindAStaleEntry() throws Exception {
		// Two installs of 2150 under other serials: a stale one and one at build 5000, newer than
		// this installer's 4000.
		install("0000001", "2150", null, new File(folder.getRoot(), "removed"));
		install("0000002", "2150", "5000", server());
		registerModules("2150", "5000");

		GetModuleBIMServerInformationWizardAction detection = detection(detect(uid("BSV", "0000009", "21", "50", "01")));

		assertEquals("5000", detection.getNewerBuildFound());
		assertEquals("", detection.getInstalledStatus());
		// With a newer build found, neither an installed status nor an updater is set.
		assertEquals("", detection.getUpdaterName());
	}

	@Test
	public void oldStyleServerEndsTheDetection() throws Exception {
		File old = new File(folder.getRoot(), "Old Server");
		// The old-style server has its own folder and product version file, under code BSO, the
		// oldStyleProductCode of detect().
		JobRun.write(new File(old, "TeamworkServer/ProductVersion.xml"), "<productversion/>");
		String oldUid = uid("BSO", "0000000", "16", "00", "01");
		vpd.add(oldUid + "|16|0|2|5|0|||BIM Server||||" + old);
		String uid = install("0000000", "2150", "4000", server());
		registerModules("2150", "4000");

		GetModuleBIMServerInformationWizardAction detection = detection(detect(uid));

		assertEquals("found", detection.getOldStyleBIMServerFound());
		assertEquals(oldUid, detection.getOldStyleBIMServerID());
		assertEquals("52", detection.getOldStyleBIMServerReleaseTypeReleaseNumber());
		// Finding the old-style server leaves the installed status empty.
		assertEquals("", detection.getInstalledStatus());
	}

	@Test
	public void conditionsReadTheMasterAndTheRegisteredModules() throws Exception {
		// Registers master 2150 with modules 2150 and 2100. The uninstall action below is set to
		// 2200 and the detection action is off, so the conditions read only the registry.
		registerModules("2150", "4000", "2100", "3500");
		String[] conditions = { "IsMasterBIMServerModuleWizardBeanCondition", "IsThisMasterBIMServerModuleWizardBeanCondition",
			"IsRegisteredBIMServerModuleWizardBeanCondition", "IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition",
			"IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition" };
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"getmodulebimserverinformationwizardaction.active = false",
			"getmodulebimserverinformationuninstallwizardaction = com.bellano.ishield.GetModuleBIMServerInformationUninstallWizardAction",
			"getmodulebimserverinformationuninstallwizardaction.versionThousandForm = 2200"));
		for (int i = 0; i < conditions.length; i++) {
			// each condition that holds turns its mark off
			lines.addAll(Arrays.asList("set" + i + " = com.bellano.ishield.SetWizardBeanActiveProperty", "set" + i + ".stringBeanId = mark" + i,
				"set" + i + ".booleanActive = false", "set" + i + ".condition = com.bellano.ishield." + conditions[i],
				"mark" + i + " = com.bellano.ishield.GSWaitWizardAction", "mark" + i + ".seconds = 0"));
		}
		Wizard wizard = detect(uid("BSV", "0000009", "21", "50", "01"), lines.toArray(new String[lines.size()]));

		boolean[] held = new boolean[conditions.length];
		for (int i = 0; i < conditions.length; i++) {
			held[i] = !wizard.getWizardTree().findWizardBean("mark" + i).isActive();
		}
		// Expects all conditions but the fourth to hold in this registry state.
		assertTrue(Arrays.equals(new boolean[] { true, true, true, false, true }, held));
	}

	@Test
	public void conditionsLogARegistryServiceThatCannotBeHad() throws Exception {
		String[] conditions = { "IsMasterBIMServerModuleWizardBeanCondition", "IsThisMasterBIMServerModuleWizardBeanCondition",
			"IsRegisteredBIMServerModuleWizardBeanCondition", "IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition",
			"IsRegisteredOtherBIMServerModuleAfterUninstallWizardBeanCondition" };
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.active = false"));
		for (int i = 0; i < conditions.length; i++) {
			// The conditions sit on the marks themselves, so each is evaluated when its mark's
			// turn comes.
			lines.addAll(Arrays.asList("mark" + i + " = com.bellano.ishield.GSWaitWizardAction", "mark" + i + ".seconds = 0",
				"mark" + i + ".condition = com.bellano.ishield." + conditions[i]));
		}
		// a service manager of its own, without the services that earlier runs in this JVM loaded
		Object saved = HotfixFixture.swapServiceManager(null);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printout = new ByteArrayOutputStream();
		// Captures standard output so the logged errors can be searched; it is restored in the
		// finally block together with the service manager.
		System.setOut(new PrintStream(printout, true, "UTF-8"));
		try {
			// no registry library in IS_HOME, so the registry service cannot be had at run time
			JobRun.silent(folder.getRoot(), new String[] { "os.name=Windows 10", "is.home=" + JobRun.isHome(folder.getRoot()) },
				lines.toArray(new String[lines.size()]));
		} finally {
			System.setOut(stdout);
			HotfixFixture.swapServiceManager(saved);
		}

		String out = printout.toString("UTF-8");
		for (String condition : conditions) {
			// Each of the five conditions must log the GSServiceException under its own class
			// name.
			assertTrue(out, out.contains("[err] " + condition + ": com.bellano.ishield.GSServiceException"));
		}
	}

	@Test
	public void uninstallOfTheMasterWithOtherModulesIsNoSingleUninstall() throws Exception {
		registerModules("2150", "4000", "2100", "3500");

		// Uses an empty product UID, and no install() calls come first, so the vpd file is empty.
		// Only the registry describes the modules.
		GetModuleBIMServerInformationUninstallWizardAction uninstall = (GetModuleBIMServerInformationUninstallWizardAction) detect("",
			"getmodulebimserverinformationwizardaction.active = false",
			"getmodulebimserverinformationuninstallwizardaction = com.bellano.ishield.GetModuleBIMServerInformationUninstallWizardAction",
			"getmodulebimserverinformationuninstallwizardaction.versionThousandForm = 2150").getWizardTree()
			.findWizardBean("getmodulebimserverinformationuninstallwizardaction");

		// 2150 is the registered master and 2100 its slave, so uninstalling 2150 is not a single
		// uninstall.
		assertEquals("found", uninstall.getFoundMeAsMaster());
		assertEquals("found", uninstall.getFoundAmongInstalledModules());
		assertEquals("found", uninstall.getFoundSlaveModules());
		assertEquals("", uninstall.getFoundMeAsSlave());
		assertEquals("", uninstall.getFoundSingleUninstall());
		assertEquals(server() + "/Server Modules/2150", uninstall.getMasterPath());
	}
}
