/*
 * Runs a hotfix wizard through HotfixFixture against product folders it builds in the per-test
 * temporary folder, then reads the outcome off the finder bean registered under
 * HotfixFixture.FINDER. Each test lays down one or more product folders, enters them with
 * installed (with a country code) and/or registered (with a language), runs the wizard lines from
 * HotfixFixture.wizard, sometimes edited, and checks the finder's occurrence counters, the product
 * it settled on and what the wizard resolves as the install location.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.installshield.wizard.Wizard;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Finding the installed product a hotfix updates: the finder reads the product registry and the
 * Windows registry, builds the product from its version files, keeps the ones the hotfix fits, and
 * the wizard takes the found folder as the product's install location.
 */
public class GSInstalledArchiCADPackageFinderActionTest {

	/**
	 * A fresh folder for each test, so the registries and product folders one test writes never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		// Built here rather than at field initialisation, because the rule creates the folder's
		// root only when each test starts.
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void theProductInBothRegistriesBecomesTheInstallLocation() throws Exception {
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.installed(ac21, "030");
		hotfix.registered(ac21, "INT");

		// One folder entered in both places, so each counter below counts one occurrence and the
		// destination input panel ends up inactive.
		Wizard wizard = hotfix.run(HotfixFixture.wizard("INT"));

		GSInstalledArchiCADPackageFinderAction finder = (GSInstalledArchiCADPackageFinderAction)wizard.getWizardTree().findWizardBean(HotfixFixture.FINDER);
		assertEquals(1, finder.getRealInstalledOccurrenceFound());
		assertEquals(1, finder.getOnlyRegisteredOccurrenceFound());
		assertEquals(ac21, finder.getProduct().getProductInstallLocation());
		assertEquals(5010, finder.getProduct().getProductVersion().getBuildNumber());
		assertEquals(ac21.getAbsolutePath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertFalse(wizard.getWizardTree().findWizardBean("gshotfixdestinationuserinputpanel").isActive());
	}

	@Test
	public void aCountryFilterKeepsOnlyTheListedLanguagesOfAGenericHotfix() throws Exception {
		File german = hotfix.product("ArchiCAD 21 GER", 5010, "GER");
		File french = hotfix.product("ArchiCAD 21 FRA", 5010, "FRA");
		hotfix.registered(french, "FRA");
		hotfix.registered(german, "GER");
		List<String> lines = HotfixFixture.wizard("GEN");
		// Inserted at the front of the wizard lines; with GER AUT only the German folder is kept,
		// although both folders are registered.
		lines.addAll(0, Arrays.asList("countryfilterwizardaction = com.bellano.ishield.CountryFilterWizardAction",
			"countryfilterwizardaction.countryFilter = GER AUT"));

		Wizard wizard = hotfix.run(lines);

		GSInstalledArchiCADPackageFinderAction finder = (GSInstalledArchiCADPackageFinderAction)wizard.getWizardTree().findWizardBean(HotfixFixture.FINDER);
		assertEquals(1, finder.getOnlyRegisteredOccurrenceFound());
		assertEquals(german, finder.getProduct().getProductInstallLocation());
	}

	@Test
	public void aVirtualBuildingExplorerWithoutVersionFileGetsTheMinimumBuildAndItsStringsLanguage() throws Exception {
		File vbe = folder.newFolder("VBE");
		new File(vbe, "VirtualBuildingExplorer2.exe").createNewFile();
		new File(vbe, "Data/Strings").mkdirs();
		DataOutputStream strings = new DataOutputStream(new FileOutputStream(new File(vbe, "Data/Strings/Strings.bin")));
		strings.writeByte(1);
		// DataOutputStream writes big-endian, so reverseBytes puts the int into the file in
		// little-endian byte order after the single leading byte.
		strings.writeInt(Integer.reverseBytes(12000));
		strings.close();
		hotfix.installed(vbe, "030");
		List<String> lines = HotfixFixture.wizard("GER");
		// Retargets the generic 64-bit wizard lines to a 32-bit explorer of version 2.0.0 in
		// German; with no version file the build must come out as the hotfix's minimum, 5000.
		lines.replaceAll(line -> line.replace("codeName = ArchiCAD", "codeName = VBE").replace("productName = ArchiCAD", "productName = VBE")
			.replace("prefsPostFix = 21.0.0 INT R1", "prefsPostFix = 2.0.0 GER R1").replace("versionString = 21.0.0", "versionString = 2.0.0")
			.replace("shortVersionString = 21", "shortVersionString = 2").replace("platform = WIN64", "platform = WIN32"));

		Wizard wizard = hotfix.run(lines);

		GSInstalledArchiCADPackageFinderAction finder = (GSInstalledArchiCADPackageFinderAction)wizard.getWizardTree().findWizardBean(HotfixFixture.FINDER);
		GSProductVersion version = finder.getProduct().getProductVersion();
		assertEquals("2.0.0 GER R1", version.getPrefsPostFix());
		assertEquals(5000, version.getBuildNumber());
		// The explorer was entered only through installed, so the registered-only side finds
		// nothing.
		assertNull(finder.getOnlyRegisteredProduct());
	}
}
