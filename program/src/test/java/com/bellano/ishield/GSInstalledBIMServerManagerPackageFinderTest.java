/*
 * Builds manager folders with a program and ProductVersion.xml, enters them in the fixture's vpd
 * through the server test's record with product code 007 or under the fixture's registry folder
 * tree, and runs a wizard in which the manager check panel's selectedAction decides what happens.
 * The finder's fields are set through its nested finder bean, while the general check panel
 * carries the minimum and hotfix versions; setinstalllocationtobm then puts the chosen location
 * into $P(absoluteInstallLocation). The Mac tests set os.name and user.home per run, and one
 * starts a real process so the running check can see it.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BIM Server Manager part of a hotfix: the finder looks for the manager in the product
 * registry and in the platform registry (Windows registry, Mac preference files), the user's
 * choice on its check panel decides whether and where it is updated, and the update waits while
 * the manager runs.
 */
public class GSInstalledBIMServerManagerPackageFinderTest {

	/**
	 * The panel id is the manager's own check panel, separate from the general
	 * gsinstalledproductcheckpanel declared beside it.
	 */
	private static final String FINDER = "graphisoftinstalledbimservermanagerpackagefinderaction";
	private static final String PANEL = "gsinstalledproductcheckpanelbimservermanager";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void theManagerChosenForTheUpdateBecomesTheInstallLocation() throws Exception {
		File installed = manager(new File(folder.getRoot(), "Manager"), "BIM Server Manager.exe", "WIN64");
		GSInstalledBIMServerFinderActionTest.record(hotfix.vpd, "007", installed);
		File registered = manager(new File(folder.getRoot(), "Manager 2"), "BIM Server Manager.exe", "WIN64");
		// One manager only in the product registry and a second only in the registry tree, so each
		// counter below reaches one.
		registered(registered);

		// Action 2 updates the found product, and the location comes from the product-registry
		// entry, not the registered one.
		Wizard wizard = hotfix.run(wizard("WIN64", 2));

		GSInstalledBIMServerManagerPackageFinderAction finder = (GSInstalledBIMServerManagerPackageFinderAction)wizard.getWizardTree().findWizardBean(FINDER);
		assertEquals(1, finder.getRealInstalledOccurrenceFound());
		assertEquals(1, finder.getOnlyRegisteredOccurrenceFound());
		assertEquals(registered, finder.getOnlyRegisteredProduct().getProductInstallLocation());
		assertEquals(installed.getAbsolutePath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertTrue(wizard.getWizardTree().findWizardBean("updatebimservermanager").conditionsTrue());

		List<String> another = wizard("WIN64", 3);
		// Action 3 with anotherLocation set to the registered folder makes that folder the install
		// location.
		another.add(PANEL + ".anotherLocation = " + registered);
		wizard = hotfix.run(another);
		assertEquals(registered.getAbsolutePath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertTrue(wizard.getWizardTree().findWizardBean("updatebimservermanager").conditionsTrue());

		// Action 4 updates nothing, so the update bean's condition is false.
		wizard = hotfix.run(wizard("WIN64", 4));
		assertFalse(wizard.getWizardTree().findWizardBean("updatebimservermanager").conditionsTrue());
	}

	@Test
	public void aLongerRecordedUIDStartingLikeTheManagersIsPassedOver() throws Exception {
		File installed = manager(new File(folder.getRoot(), "Manager"), "BIM Server Manager.exe", "WIN64");
		// Written without APPEND, so it replaces any earlier vpd content; its UID is the 31
		// characters record builds for 007 plus one more 0, 32 in all, and it must not be taken
		// for the manager although it starts the same way.
		Files.write(hotfix.vpd.toPath(), ("00700030002100000003010000100000|21|0|1|0|1|||Other 21||||/other" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		GSInstalledBIMServerFinderActionTest.record(hotfix.vpd, "007", installed);

		Wizard wizard = hotfix.run(wizard("WIN64", 2));

		assertEquals(installed.getAbsolutePath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test
	public void theManagerOfAServerIsNotUpdatedAsAManagerOfItsOwn() throws Exception {
		// Registered only, inside a TeamworkServer folder under a server folder, and the finder
		// sets no product for it.
		registered(manager(new File(folder.getRoot(), "BIM Server/TeamworkServer"), "BIM Server Manager.exe", "WIN64"));

		Wizard wizard = hotfix.run(wizard("WIN64", 2));

		assertNull(((GSInstalledBIMServerManagerPackageFinderAction)wizard.getWizardTree().findWizardBean(FINDER)).getProduct());
	}

	@Test
	public void onMacTheVersionIsReadFromTheNameOfThePreferenceFile() throws Exception {
		File manager = manager(new File(folder.getRoot(), "Manager"), "BIM Server Manager.app", "MAC64");
		File preferences = new File(folder.getRoot(), "home/Library/Preferences");
		preferences.mkdirs();
		// The file name carries version 21.0.1 INT R1, and the plist's string names the
		// application bundle inside the manager folder.
		Files.write(new File(preferences, "com.bellano.BIM Server Manager 21.0.1 INT R1.plist").toPath(), Arrays.asList(
			"<plist version=\"1.0\"><dict><key>null</key><string>" + new File(manager, "BIM Server Manager.app") + "</string></dict></plist>"),
			StandardCharsets.UTF_8);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The finder's parsed parts are seen only on standard output, so System.out is captured
		// for the run and restored in finally even when the run throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// preferences.getParentFile().getParent() is the home folder, two levels above
			// Preferences.
			hotfix.run(wizard("MAC64", 2), "os.name=Mac OS X", "user.home=" + preferences.getParentFile().getParent());
		} finally {
			System.setOut(stdout);
		}

		// the finder prints each version part it read from the name beside the one it searches
		String n = System.lineSeparator();
		// Each line pairs a value read from the file name with the searched one: 21, 0, INT and
		// R1, each twice.
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("21 21" + n + "0 0" + n + "INT INT" + n + "R1 R1" + n));
	}

	@Test
	public void aRunningManagerIsToldAndKeepsTheUpdateWaiting() throws Exception {
		File manager = folder.newFolder("Manager");
		File binary = new File(manager, "BIM Server Manager.app/Contents/MacOS/BIM Server Manager");
		binary.getParentFile().mkdirs();
		Files.copy(Paths.get("/bin/sleep"), binary.toPath());
		binary.setExecutable(true);
		// Copies /bin/sleep to the bundle's Contents/MacOS path and runs it for 60 seconds, so a
		// process runs from inside the manager's bundle; this needs a system with /bin/sleep.
		Process running = new ProcessBuilder(binary.getPath(), "60").start();
		try {
			TextDisplayPanelBellano panel = null;
			// Polls up to 50 times 100 ms apart, about five seconds, since the started process may
			// not show at once; each pass builds a new wizard.
			for (int i = 0; i < 50 && (panel == null || !waits(panel)); i++) {
				Thread.sleep(100);
				panel = runningPanel(manager);
			}
			assertTrue(waits(panel));
			// the Mac form of the location (volume:folder:...:Manager)
			String text = panel.resolveString(panel.getText());
			// The pattern allows any volume name without slashes before the colon, then the
			// manager folder's name.
			assertTrue(text, text.matches("BIM Server Manager is running from [^/]+:" + manager.getName() + "\\. Quit BIM Server Manager before you continue\\."));
		} finally {
			running.destroy();
			// waitFor after destroy makes sure the process has ended before the final check that
			// the panel no longer waits.
			running.waitFor();
		}
		assertFalse(waits(runningPanel(manager)));
	}

	@Test
	public void withoutTheMacFileUtilsServiceTheRunningManagerTextNamesThePath() throws Exception {
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			// Runs without the fixture and with no condition on the panel, so the text is set
			// whether or not anything runs.
			Wizard wizard = JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "is.home=" + folder.newFolder("empty") },
				"setcheckrunningbimservermanagerpaneltext = com.bellano.ishield.SetCheckRunningBIMServerManagerPanelTextWizardAction",
				"checkrunningbimservermanagerpanel = com.bellano.ishield.TextDisplayPanelBellano",
				"product:bm = com.installshield.product.Product",
				"product:bm.installLocation = /Apps/Manager");
			TextDisplayPanelBellano panel = (TextDisplayPanelBellano)wizard.getWizardTree().findWizardBean("checkrunningbimservermanagerpanel");
			// The location appears exactly as given, in slash form.
			assertEquals("BIM Server Manager is running from /Apps/Manager. Quit BIM Server Manager before you continue.", panel.resolveString(panel.getText()));
		} finally {
			HotfixFixture.swapServiceManager(saved);
		}
	}

	/**
	 * Runs the page that tells the user to quit the manager, on the Mac branch.
	 */
	private TextDisplayPanelBellano runningPanel(File manager) throws Exception {
		// A new wizard per call, so each poll sets the panel's text and condition afresh.
		Wizard wizard = hotfix.run(Arrays.asList(
			"setcheckrunningbimservermanagerpaneltext = com.bellano.ishield.SetCheckRunningBIMServerManagerPanelTextWizardAction",
			"checkrunningbimservermanagerpanel = com.bellano.ishield.TextDisplayPanelBellano",
			"checkrunningbimservermanagerpanel.condition = com.bellano.ishield.IsRunningBIMServerManagerWizardBeanCondition",
			"product:bm = com.installshield.product.Product",
			"product:bm.installLocation = " + manager), "os.name=Mac OS X");
		return (TextDisplayPanelBellano)wizard.getWizardTree().findWizardBean("checkrunningbimservermanagerpanel");
	}

	/**
	 * Whether the page is shown, that is the manager runs (asked on the Mac branch).
	 */
	private static boolean waits(TextDisplayPanelBellano panel) throws Exception {
		String osName = System.getProperty("os.name");
		// The condition is evaluated after the run, so the Mac value is set only while it runs and
		// the previous os.name is restored afterwards.
		System.setProperty("os.name", "Mac OS X");
		try {
			return panel.conditionsTrue();
		} finally {
			System.setProperty("os.name", osName);
		}
	}

	/**
	 * A manager's folder: its program and its ProductVersion.xml.
	 */
	private static File manager(File folder, String program, String platform) throws Exception {
		// a program file on Windows, an application bundle (a folder) on the Mac
		folder.mkdirs();
		// An .exe name becomes a file, any other name a folder.
		if (program.endsWith(".exe")) {
			new File(folder, program).createNewFile();
		} else {
			new File(folder, program).mkdirs();
		}
		// Build 5010 lies between the check panel's minimum 5000 and the hotfix's 5500.
		GSInstalledBIMServerFinderActionTest.productVersion(folder, "BIMServerManager", 5010, "INT", platform);
		return folder;
	}

	/**
	 * Records the manager in the Windows registry: HKCU\SOFTWARE\Bellano\BIM Server Manager\ with
	 * a version key whose default value names the program.
	 */
	private void registered(File manager) throws Exception {
		File key = new File(hotfix.registry, "HKEY_CURRENT_USER/SOFTWARE/Bellano/BIM Server Manager/X21.0.1 INT R1");
		key.mkdirs();
		// The key folder's name carries the version X21.0.1 INT R1, and its default value is the
		// .exe path inside the given folder.
		Files.write(new File(key, "(default).val").toPath(), new File(manager, "BIM Server Manager.exe").getAbsolutePath().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The manager's finder, the hotfix version it is compared with, its check panel with the
	 * user's choice (2 update the found one, 3 another location, 4 none), the action taking the
	 * chosen location and a bean that runs when the manager is to be updated.
	 */
	private static List<String> wizard(String platform, int selectedAction) {
		List<String> lines = new ArrayList<String>();
		// Prefix that reaches the properties of the finder's nested finder bean.
		String f = FINDER + ".finder.";
		lines.addAll(Arrays.asList(
			FINDER + " = com.bellano.ishield.GSInstalledBIMServerManagerPackageFinderAction",
			f + "productCode = 007", f + "productPlatformCode = 3", f + "productVersionMajorCode = 21", f + "productVersionMinorCode = 00",
			f + "productCountryCode = 030", f + "productReleaseCode = 1", f + "productReleaseNumber = 1", f + "productSubTypeCode = 1",
			f + "productName = BIM Server Manager", f + "localizedProductNames[0] = BIM Server Manager", f + "productCountry = INT",
			f + "productRelease = R1", f + "productType = FULL", f + "productPlatform = " + platform,
			"gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanel.active = false"));
		// The same eight properties are written for both versions; only the build differs, 5000
		// for the one whose name starts with min and 5500 for the hotfix.
		for (String version : new String[] { "minimumProductVersion", "hotfixProductVersion" }) {
			String v = "gsinstalledproductcheckpanel." + version + ".";
			lines.addAll(Arrays.asList(v + "codeName = BIMServerManager", v + "prefsPostFix = 21.0.0 INT R1", v + "versionString = 21.0.0",
				v + "shortVersionString = 21", v + "buildNumber = " + (version.startsWith("min") ? 5000 : 5500), v + "language = INT",
				v + "productType = FULL", v + "platform = " + platform));
		}
		lines.addAll(Arrays.asList(
			PANEL + " = com.bellano.ishield.GSInstalledProductCheckPanel",
			PANEL + ".finderBeanId = " + FINDER,
			PANEL + ".selectedAction = " + selectedAction,
			"setinstalllocationtobm = com.bellano.ishield.SetInstallLocationToBM",
			"updatebimservermanager = com.bellano.ishield.DummyRealRunningWizardAction",
			"updatebimservermanager.condition = com.bellano.ishield.IsBMForUpdateWizardBeanCondition",
			"product:bm = com.installshield.product.Product",
			"product:bm.installLocation = /nowhere"));
		return lines;
	}
}
