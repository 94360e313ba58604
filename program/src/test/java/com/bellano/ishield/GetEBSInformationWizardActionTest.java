/*
 * Each test builds a BIMcloud installation in a temporary folder: a vpd entry pointing at it, part
 * folders each holding a ProductVersion.xml, and optionally registry values naming a part folder.
 * run() writes a wizard containing the information action, the status action and panel, the
 * install-location setter and two Wow64 actions under their conditions, then runs it silently. The
 * tests read the resulting bean states. setUp points is.home, the registry file store and the vpd
 * file at the temporary folder through system properties. tearDown then puts back or clears the
 * previous values.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BIM Server (EBS) side of a hotfix: GetEBSInformationWizardAction reads an installation made
 * here (a vpd entry, the parts' ProductVersion.xml, the registration in the registry file store),
 * and the conditions, the status panel, the install location and the auto log follow from it.
 */
public class GetEBSInformationWizardActionTest {

	/**
	 * registerPart turns this key into nested folders under wizard.registry.dir; each value is a
	 * file named after the value with ".val" appended.
	 */
	private static final String BIMCLOUD = "HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIMcloud";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File ebs;
	private String[] saved;

	@Before
	public void setUp() throws IOException {
		File lib = folder.newFolder("ishome", "lib");
		String library = System.mapLibraryName("WinRegistryUtils");
		// The native registry library is copied into ishome/lib because is.home is set to the
		// parent of that folder below.
		Files.copy(new File(System.getProperty("java.library.path"), library).toPath(), new File(lib, library).toPath());
		File vpd = folder.newFile("vpd.properties");
		ebs = folder.newFolder("BIMcloud");
		// The entry is pipe-separated and its last field is the BIMcloud folder; the tests expect
		// that path both as the install location and in the status texts.
		Files.write(vpd.toPath(), Arrays.asList("EBSFFFFFFFFFFFFFFFFFFFFFFFFF000|2019|0|1|0|0|||BIMcloud||||" + ebs), StandardCharsets.UTF_8);
		// System.setProperty returns the previous value or null, so saved lists what tearDown must
		// restore, in the same order as its names array.
		saved = new String[] { System.setProperty("is.home", lib.getParent()),
			System.setProperty("wizard.registry.dir", folder.newFolder("registry").getPath()),
			System.setProperty("wizard.vpd.file", vpd.getPath()) };
	}

	@After
	public void tearDown() {
		String[] names = { "is.home", "wizard.registry.dir", "wizard.vpd.file" };
		for (int i = 0; i < names.length; i++) {
			// System.setProperty throws on a null value, so a property that was unset before the
			// test is cleared instead.
			if (saved[i] == null) {
				System.clearProperty(names[i]);
			} else {
				System.setProperty(names[i], saved[i]);
			}
		}
	}

	@Test
	public void hotfixableServerIsShownAndBecomesTheInstallLocation() throws Exception {
		// Build 5000 is below the wizard's buildNumber 5100 and INT matches its countryFilter, so
		// with both parts registered here the server counts as hotfixable.
		registerPart("Portal Server Path", part("BIMcloud Manager", "5000", "INT"));
		registerPart("BIM Model Server Path", part("BIMcloud Server 2019", "5000", "INT"));

		WizardTree tree = run().getWizardTree();

		UserInputPanelBellano panel = (UserInputPanelBellano) tree.findWizardBean("bimserverstatuspanel");
		assertTrue(panel.isActive());
		// Two fields are declared in run(), but only the status field is left after the wizard
		// runs.
		assertEquals(1, panel.getFields().length);
		assertEquals(status("GSStatusUserInputPanel.statusTextHotfixable", ebs.getPath()), panel.getFields()[0].getValue());
		// The product's install location starts as the "unset" folder, so getting the ebs path
		// here shows that tobs moved it.
		assertEquals(ebs.getPath(), tree.findWizardBean("tobs").resolveString("$P(installLocation)"));
		assertTrue(tree.findWizardBean("bcm").conditionsTrue());
		assertTrue(tree.findWizardBean("bcs").conditionsTrue());
	}

	@Test
	public void hotfixableModelServerAloneGivesTheInstallLocation() throws Exception {
		registerPart("BIM Model Server Path", part("BIMcloud Server 2019", "5000", "INT"));

		WizardTree tree = run().getWizardTree();

		assertTrue(tree.findWizardBean("bcs").conditionsTrue());
		assertEquals(status("GSStatusUserInputPanel.statusTextHotfixable", ebs.getPath()), statusText(tree));
		assertEquals(ebs.getPath(), tree.findWizardBean("tobs").resolveString("$P(installLocation)"));
	}

	@Test
	public void hotfixedCountryAndConfigurationDecideTheStatus() throws Exception {
		// Builds 5100 and 5200 are not below the wizard's 5100, which leads to the "Hotfixes"
		// status and a false tobs condition.
		registerPart("Portal Server Path", part("BIMcloud Manager", "5100", "INT"));
		registerPart("BIM Model Server Path", part("BIMcloud Server 2019", "5200", "INT"));
		WizardTree tree = run().getWizardTree();
		assertEquals(status("GSStatusUserInputPanel.statusTextHotfixes", ebs.getPath()), statusText(tree));
		assertFalse(tree.findWizardBean("tobs").conditionsTrue());

		// part rewrites the existing Manager's ProductVersion.xml while its registry value still
		// names that folder, so only the country changes, to GER against the INT filter.
		part("BIMcloud Manager", "4000", "GER");
		tree = run().getWizardTree();
		assertEquals(LocalizedStringResolver.resolve("GR_Strings", "GSStatusUserInputPanel.statusTextNotHotfixableCountry",
			new String[] { "BIM Server", "GER", ebs.getPath() }), statusText(tree));
		assertFalse(tree.findWizardBean("tobs").conditionsTrue());

		// Registered in another folder: installed, but not configured here.
		part("BIMcloud Manager", "4000", "INT");
		// The registry value now names a folder under the root that no part was written to, while
		// the part itself stays in the ebs folder.
		registerPart("BIM Model Server Path", new File(folder.getRoot(), "other"));
		tree = run().getWizardTree();
		GetEBSInformationWizardAction info = (GetEBSInformationWizardAction) tree.findWizardBean("getebsinformationwizardaction");
		assertEquals("installedNotConfigured", info.getConfiguredStatusBIMModel());
		assertEquals("found", info.getHotfixablePortalServerFound());
		assertFalse(tree.findWizardBean("tobs").conditionsTrue());
	}

	@Test
	public void serverInstalledButRegisteredNowhereIsNotConfigured() throws Exception {
		// The parts exist, but registerPart is never called for them.
		part("BIMcloud Manager", "5000", "INT");
		part("BIMcloud Server 2019", "5000", "INT");
		File log = new File(folder.getRoot(), "debug.log");

		// The extra lines add GSLogAll writing to debug.log, which is read below as UTF-16LE.
		WizardTree tree = run("gslogall = com.bellano.ishield.GSLogAll", "gslogall.logFile = " + log).getWizardTree();

		assertFalse(tree.findWizardBean("tobs").conditionsTrue());
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_16LE);
		// Passing the whole log text as the message shows it when the check fails.
		assertTrue(text, text.contains("CanHotfixableBIMServerWizardBeanCondition: : Not configured BIM Server found."));
	}

	@Test
	public void autoLogTellsWhyTheServerWasNotUpdated() throws Exception {
		registerPart("Portal Server Path", part("BIMcloud Manager", "5000", "INT"));

		StartAutoHotfixLog log = (StartAutoHotfixLog) run(
			"startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog",
			"sethotfixfinishpanel = com.bellano.ishield.SetHotfixFinishPanel",
			"sethotfixfinishpanel.active = false",
			"writebsstopfailedautologwizardactionbcm = com.bellano.ishield.WriteBSStopFailedAutoLogWizardAction",
			"writebsautohotfixlog = com.bellano.ishield.WriteBSAutoHotfixLog").getWizardTree().findWizardBean("startautohotfixlog");

		String failed = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFailed.message", new String[] { "BIM Server", ebs.getPath() });
		String stopped = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogBIMServerManagerCannotBeStopped.message", new String[] { ebs.getPath() });
		// The log must end with the failure message directly followed by the stop message and a
		// blank line; the check below shows that the failure message brings its own line break.
		assertTrue(log.getMessage(), log.getMessage().endsWith("\n" + failed + stopped + "\n\n"));
		assertTrue(failed.endsWith("\n"));
	}

	/**
	 * Files.write truncates by default, so calling this again for the same name replaces that
	 * part's build and country; the folder is returned for registerPart.
	 */
	private File part(String name, String build, String country) throws IOException {
		File part = new File(ebs, name);
		part.mkdirs();
		Files.write(new File(part, "ProductVersion.xml").toPath(), Arrays.asList("<productversion>", "<codename>BIMcloud</codename>",
			"<versionstring>2019.0.0</versionstring>", "<shortversionstring>2019</shortversionstring>", "<buildnumber>" + build + "</buildnumber>",
			"<gslanguage>" + country + "</gslanguage>", "<gsprodtype>Studio</gsprodtype>", "<platform>WIN</platform>", "</productversion>"),
			StandardCharsets.UTF_8);
		return part;
	}

	private void registerPart(String value, File part) throws IOException {
		File key = new File(System.getProperty("wizard.registry.dir"), BIMCLOUD);
		key.mkdirs();
		// The value file holds only the part's path in UTF-8, with no line ending.
		Files.write(new File(key, value + ".val").toPath(), part.getPath().getBytes(StandardCharsets.UTF_8));
	}

	private String status(String key, String location) {
		// Every status text here takes the product name "BIM Server" and the location as its two
		// arguments.
		return LocalizedStringResolver.resolve("GR_Strings", key, new String[] { "BIM Server", location });
	}

	private static String statusText(WizardTree tree) {
		return ((UserInputPanelBellano) tree.findWizardBean("bimserverstatuspanel")).getFields()[0].getValue();
	}

	/**
	 * Each call rewrites the same ebs.wizard file with the fixed beans plus the extra lines. The
	 * values buildNumber 5100 and countryFilter INT are what the tests' builds and countries are
	 * measured against. The product's "unset" location differs from the ebs folder, so a match
	 * with ebs can only come from tobs.
	 */
	private Wizard run(String... more) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"getebsinformationwizardaction = com.bellano.ishield.GetEBSInformationWizardAction",
			"getebsinformationwizardaction.productCode = EBS",
			"getebsinformationwizardaction.version = 2019",
			"getebsinformationwizardaction.buildNumber = 5100",
			"getebsinformationwizardaction.countryFilter = INT",
			"setbimserverstatus = com.bellano.ishield.SetBIMServerStatusPanelWizardAction",
			"bimserverstatuspanel = com.bellano.ishield.UserInputPanelBellano",
			"bimserverstatuspanel.fields[0].name = status",
			"bimserverstatuspanel.fields[1].name = more",
			"tobs = com.bellano.ishield.SetInstallLocationToBS",
			"tobs.condition = com.bellano.ishield.CanHotfixableBIMServerWizardBeanCondition",
			"bcm = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"bcm.condition = com.bellano.ishield.IsBSBCMForUpdateWizardBeanCondition",
			"bcs = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"bcs.condition = com.bellano.ishield.IsBSBCSForUpdateWizardBeanCondition",
			"product:bs = com.installshield.product.Product",
			"product:bs.installLocation = " + new File(folder.getRoot(), "unset")));
		lines.addAll(Arrays.asList(more));
		File wizardFile = new File(folder.getRoot(), "ebs.wizard");
		Files.write(wizardFile.toPath(), lines, StandardCharsets.UTF_8);
		return WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));
	}
}
