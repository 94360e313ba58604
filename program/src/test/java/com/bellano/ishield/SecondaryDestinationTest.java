/*
 * Drives silent wizard runs that install an add-on into an existing version-25 install of the host
 * program, and checks the folder picked, the component locations, the warning panels and where the
 * VBE path is written. setUp prepares an installer home with native libraries and a RunPrivileged
 * program, an empty registry folder and a product registry file path. run() passes these together
 * with the OS name. Each test assembles its bean lines with lines() from search(), panel() and
 * PRODUCT, in that order. Windows installs are faked through registry default values; Mac installs
 * through the product registry file or a folder given on the panel.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.productVersion;
import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardTree;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An add-on installed into an existing ArchiCAD 25 (the secondary destination): the search for the
 * ArchiCAD, the panel where the user confirms its folder, the components placed inside it and the
 * VBE path recorded for that ArchiCAD.
 */
public class SecondaryDestinationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File isHome;
	private File registry;
	private File vpd;

	@Before
	public void setUp() throws Exception {
		isHome = JobRun.isHome(folder.getRoot(), "WinRegistryUtils", "GSMacUtils");
		// Copies the RunPrivileged program found two levels above the native library path into the
		// installer home's Programs folder.
		write(new File(isHome, "Programs/RunPrivileged"), read(new File(System.getProperty("java.library.path"), "../../programs/RunPrivileged")));
		// Registry keys and values become folders and ".val" files under this folder.
		registry = folder.newFolder("registry");
		// Only the path is set here; the Mac tests write registration lines into it themselves.
		vpd = new File(folder.getRoot(), "vpd.properties");
	}

	/**
	 * An ArchiCAD 25 folder as installed on Windows: the registry's default value of its key names
	 * the program as a Windows path, "<folder>\ArchiCAD.exe", a file beside the folder on this disk.
	 */
	private File windowsArchiCAD(String release, int build) throws Exception {
		// Two files are written. One is the program inside the folder. The other is a sibling
		// whose name ends in "\ArchiCAD.exe". That sibling's path is the registered value, and
		// cutting it at the backslash gives the folder back. For release "R10" the value is
		// "<root>/Programs/ArchiCAD 25 R10\ArchiCAD.exe".
		File archiCAD = new File(folder.getRoot(), "Programs/ArchiCAD 25 " + release);
		write(new File(archiCAD, "ArchiCAD.exe"), "program");
		String program = write(new File(archiCAD.getPath() + "\\ArchiCAD.exe"), "program").getPath();
		// The entry name carries version 25.0.0, language INT and the release, so each release
		// gets its own key.
		write(new File(registry, "HKEY_CURRENT_USER/SOFTWARE/Bellano/ArchiCAD/ArchiCAD 25.0.0 INT " + release + "/(default).val"), program);
		productVersion(archiCAD, "ArchiCAD", "INT", "FULL", build);
		return archiCAD;
	}

	/**
	 * The platform code is "1" in the Windows case and "3" in the Mac case. The warning panel
	 * starts inactive, so finding it active shows that the search raised it.
	 */
	private static String[] search(String platform) {
		return new String[] {
			"searchpathsecondarylocationwizardaction = com.bellano.ishield.SearchPathSecondaryLocationWizardAction",
			"searchpathsecondarylocationwizardaction.searchPath = ArchiCAD 25.0",
			"searchpathsecondarylocationwizardaction.searchRelease = R",
			"searchpathsecondarylocationwizardaction.searchLanguage = INT",
			"searchpathsecondarylocationwizardaction.productCode = 001",
			"searchpathsecondarylocationwizardaction.productPlatformCode = " + platform,
			"searchpathsecondarylocationwizardaction.productVersionMajorCode = 25",
			"searchpathsecondarylocationwizardaction.productVersionMinorCode = 0",
			"searchpathsecondarylocationwizardaction.productCountryCode = 30",
			"searchpathsecondarylocationwizardaction.productReleaseCode = 1",
			"searchpathsecondarylocationwizardaction.subTypeFullCode = 1",
			"searchpathsecondarylocationwizardaction.subTypeStartCode = 2",
			"searchpathsecondarylocationwizardaction.searchProductNameAndVersion = ArchiCAD 25",
			"searchpathsecondarylocationwarninguserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"searchpathsecondarylocationwarninguserinputpanel.active = false",
			"searchpathsecondarylocationwarninguserinputpanel.fields[0].type = 1" };
	}

	/**
	 * Field 1 holds the folder the user confirms; an empty string means nothing was chosen. The
	 * wrong-destination panel starts inactive and turns active only when the panel rejects the
	 * folder.
	 */
	private static String[] panel(String location) {
		return new String[] {
			"gssecondarydestinationuserinputpanel = com.bellano.ishield.GSSecondaryDestinationUserInputPanel",
			"gssecondarydestinationuserinputpanel.fields[0].type = 1",
			"gssecondarydestinationuserinputpanel.fields[1].type = 5",
			"gssecondarydestinationuserinputpanel.fields[1].value = " + location,
			"gssecondarydestinationuserinputpanel.shortVersionString = 25",
			"gssecondarydestinationuserinputpanel.toWriteRegistry = true",
			"wrongsecondarydestinationpanel = com.installshield.product.wizardbeans.WelcomePanel",
			"wrongsecondarydestinationpanel.active = false" };
	}

	/**
	 * Keeps the parts in the given order, because bean order in the wizard file follows line
	 * order.
	 */
	private static String[] lines(String[]... parts) {
		java.util.List<String> all = new java.util.ArrayList<String>();
		for (String[] part : parts) {
			all.addAll(java.util.Arrays.asList(part));
		}
		return all.toArray(new String[all.size()]);
	}

	/**
	 * "$D(install)" resolves under the wizard.dir.install passed by run(), giving
	 * "<root>/install/Addon". The VBE path expectations below are built from that.
	 */
	private static final String[] PRODUCT = {
		"product:addon = com.installshield.product.Product",
		"product:addon.displayName = Addon",
		"product:addon.installLocation = $D(install)/Addon",
		"product:addon/tools = com.installshield.product.ProductComponent" };

	private Wizard run(String os, String... lines) throws Exception {
		// Home is the temp root, so Mac preference lookups go to "<root>/Library/Preferences".
		return JobRun.silent(folder.getRoot(), new String[] { "os.name=" + os, "is.home=" + isHome, "wizard.registry.dir=" + registry,
			"wizard.vpd.file=" + vpd, "wizard.dir.install=" + folder.getRoot() + "/install", "wizard.dir.home=" + folder.getRoot() }, lines);
	}

	@Test
	public void addOnGoesIntoTheNewestReleaseOfArchiCADFoundInTheRegistry() throws Exception {
		// Two releases are registered, R9 with build 3009 and R10 with build 3010. The add-on must
		// go into R10.
		windowsArchiCAD("R9", 3009);
		File r10 = windowsArchiCAD("R10", 3010);
		// The mask ".apx" must match both "a.apx" and "b.APX" for a second occurrence to exist, so
		// case is not compared. Both files are in Tools, so the component lands there and not in
		// the default "Add-Ons".
		write(new File(r10, "Tools/a.apx"), "");
		write(new File(r10, "Tools/b.APX"), "");

		Wizard wizard = run("Windows 10", lines(search("1"), new String[] {
			"setsecondarydestinationuserinputpanel = com.bellano.ishield.SetSecondaryDestinationUserInputPanel" }, panel(""), new String[] {
			"setcomponentlocationbyreferencemask = com.bellano.ishield.SetComponentLocationByReferenceMask",
			"setcomponentlocationbyreferencemask.componentId = tools",
			"setcomponentlocationbyreferencemask.referenceMask = .apx",
			"setcomponentlocationbyreferencemask.referenceMaskOccurrence = 2",
			"setcomponentlocationbyreferencemask.defaultLocation = Add-Ons",
			"setcomponentlocationbyreferencemask.intoSecondaryDestination = true",
			"writemaininstallationpathtoregistrywizardaction = com.bellano.ishield.WriteRegistryWizardAction" }, PRODUCT));

		WizardTree tree = wizard.getWizardTree();
		assertEquals(r10.getPath(), ((GSSecondaryDestinationUserInputPanel) tree.findWizardBean("gssecondarydestinationuserinputpanel")).getFields()[1].getValue());
		// The folder found is accepted, so the wrong-destination panel stays off.
		assertFalse(tree.findWizardBean("wrongsecondarydestinationpanel").isActive());
		assertEquals(new File(r10, "Tools").getPath(), wizard.getServices().resolveString("$P(tools.installLocation)"));
		// The VBE path is the add-on's install location with a trailing slash. It is written under
		// HKEY_LOCAL_MACHINE, in an entry whose name carries release R1 although the folder found
		// is R10's.
		assertEquals(folder.getRoot() + "/install/Addon/",
			read(new File(registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/ArchiCAD/ArchiCAD 25.0.0 INT R1/Vbe/VbePath.val")));
	}

	@Test
	public void panelReportsAFolderWithoutArchiCADOrWithAnOlderBuildAndBlocksOnlyAnEmptyOne() throws Exception {
		File archiCAD = windowsArchiCAD("R1", 3000);
		File other = folder.newFolder("Other");

		// "Other" holds no program, so the panel is turned on with the "not found" text.
		Wizard wizard = run("Windows 10", lines(panel(other.getPath()), PRODUCT));
		WelcomePanel wrong = (WelcomePanel) wizard.getWizardTree().findWizardBean("wrongsecondarydestinationpanel");
		assertTrue(wrong.isActive());
		assertTrue(wrong.getText(), wrong.getText().startsWith("ArchiCAD 25 was not found in " + other + ". This product needs ArchiCAD 25. Install ArchiCAD 25 first"));

		// The folder's build is 3000 against a minimum of 3100, so the panel shows the older-build
		// message.
		wizard = run("Windows 10", lines(panel(archiCAD.getPath()), new String[] { "gssecondarydestinationuserinputpanel.minBuildNumber = 3100" }, PRODUCT));
		wrong = (WelcomePanel) wizard.getWizardTree().findWizardBean("wrongsecondarydestinationpanel");
		assertTrue(wrong.isActive());
		// The panel resolves its text as it shows it.
		assertTrue(wrong.getText(), wrong.resolveString(wrong.getText()).startsWith("ArchiCAD 25 was found in " + archiCAD + ", but Addon needs a newer build."));

		// With an empty location the run ends with exit code 1. The GSLogAll bean placed after the
		// panel gives the run a step beyond it.
		wizard = run("Windows 10", lines(panel(""), new String[] { "after = com.bellano.ishield.GSLogAll" }, PRODUCT));
		assertEquals(1, wizard.getExitCode());
	}

	@Test
	public void searchWithMinimumBuildWarnsWhenOnlyAnOlderArchiCADIsRegistered() throws Exception {
		// A Mac folder with the application bundle and build 3000 is registered in the product
		// registry file. The empty Preferences folder gives the search no preference file to use.
		File archiCAD = folder.newFolder("Applications", "ArchiCAD 25");
		new File(archiCAD, "ArchiCAD.app").mkdir();
		productVersion(archiCAD, "ArchiCAD", "INT", "FULL", 3000);
		write(vpd, "00100030002500000301000010000|25|0|1||1|||ArchiCAD 25||||" + archiCAD + "\n");
		new File(folder.getRoot(), "Library/Preferences").mkdirs();

		Wizard wizard = run("Mac OS X", lines(search("3"), new String[] { "searchpathsecondarylocationwizardaction.minBuildNumber = 3100" }, PRODUCT));

		GSUserInputPanel warning = (GSUserInputPanel) wizard.getWizardTree().findWizardBean("searchpathsecondarylocationwarninguserinputpanel");
		assertTrue(warning.isActive());
		assertEquals("The build found (ArchiCAD 25) is older than the one required for Addon. Update it, then run this installer again.", warning.getFields()[0].getValue());
		// No folder is reported when the only one found is older than the minimum.
		assertEquals("", ((SearchPathSecondaryLocationWizardAction) wizard.getWizardTree().findWizardBean("searchpathsecondarylocationwizardaction")).getFoundInstallLocation());
	}

	@Test
	public void onMacTheVbePathGoesToThePreferencesOfTheArchiCADHoldingTheAddOnsComponent() throws Exception {
		File archiCAD = folder.newFolder("Applications", "ArchiCAD 25");
		productVersion(archiCAD, "ArchiCAD", "GER", "FULL", 3000);
		// The product registry file records the add-on's component inside
		// "<folder>/Add-Ons/Addon". The preference name is built from that install's version file,
		// hence GER.
		write(vpd, "COMP0000000000000001|1|0|0||1|||Addon files||||" + archiCAD + "/Add-Ons/Addon\n");
		File written = new File(folder.getRoot(), "defaults.txt");

		// /bin/echo runs unauthenticated with its output sent to a file, so the arguments the
		// action would hand to the defaults command are captured as text.
		run("Mac OS X", lines(new String[] {
			"setmaininstallationpathtoregistrywizardaction = com.bellano.ishield.SetMainInstallationPathToRegistryWizardAction",
			"setmaininstallationpathtoregistrywizardaction.secondaryTargetComponentID = COMP0000000000000001",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.command = /bin/echo",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.authenticated = false",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.stdoutDestination = " + written }, PRODUCT));

		assertEquals("write /Library/Preferences/com.bellano.AC 25.0.0 GER R1 Vbe -dict VbePath " + folder.getRoot() + "/install/Addon/\n", read(written));
	}

	@Test
	public void onMacTheVbePathGoesToThePreferencesOfAStartEditionChosenOnThePanel() throws Exception {
		File archiCAD = folder.newFolder("Applications", "ArchiCAD 25");
		new File(archiCAD, "ArchiCAD.app").mkdir();
		// A START edition with language INT is chosen directly on the panel. It gets the same
		// preference name, "AC 25.0.0 INT R1", that the expectation below holds.
		productVersion(archiCAD, "ArchiCAD", "INT", "START", 3000);
		File written = new File(folder.getRoot(), "defaults.txt");

		run("Mac OS X", lines(panel(archiCAD.getPath()), new String[] {
			"writemaininstallationpathtoplistmacauthenticatedwizardaction = com.bellano.ishield.GSMacAuthenticatedExecWizardAction",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.command = /bin/echo",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.authenticated = false",
			"writemaininstallationpathtoplistmacauthenticatedwizardaction.stdoutDestination = " + written }, PRODUCT));

		assertEquals("write /Library/Preferences/com.bellano.AC 25.0.0 INT R1 Vbe -dict VbePath " + folder.getRoot() + "/install/Addon/\n", read(written));
	}
}
