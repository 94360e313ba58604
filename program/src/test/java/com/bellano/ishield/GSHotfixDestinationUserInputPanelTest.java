/*
 * Runs the fixture's wizard for INT with the user input panel's field 1 set to a chosen folder,
 * then reads back the install location and the wronghotfixdestinationpanel warning.
 * HotfixFixture.product makes a product folder with a given build number, and the tests expect
 * 5200 to count as older and 5600 as newer than the hotfix. A refused folder leaves the warning
 * active with a text naming the folder. An accepted folder becomes absoluteInstallLocation and
 * leaves the warning off.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * When no product was found the user names the folder to update: the destination panel checks the
 * product in it against the hotfix and either takes the folder as the install location or turns
 * on the warning page.
 */
public class GSHotfixDestinationUserInputPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void aFolderWithAnOlderBuildBecomesTheInstallLocation() throws Exception {
		File chosen = hotfix.product("Chosen", 5200, "INT");

		Wizard wizard = run(chosen.getPath());

		assertEquals(0, wizard.getExitCode());
		assertEquals(chosen.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		assertFalse(wizard.getWizardTree().findWizardBean("wronghotfixdestinationpanel").isActive());
	}

	@Test
	public void aFolderWithANewerBuildTurnsOnTheWarningPage() throws Exception {
		File chosen = hotfix.product("Chosen", 5600, "INT");

		Wizard wizard = run(chosen.getPath());

		GSWelcomePanel warning = (GSWelcomePanel)wizard.getWizardTree().findWizardBean("wronghotfixdestinationpanel");
		assertTrue(warning.isActive());
		assertEquals("The product (21) in " + chosen + " is newer than this hotfix. Choose another folder.", warning.getText());
		assertEquals(5, warning.getNavigationOptions());
	}

	@Test
	public void anEmptyFolderNameKeepsTheUserOnThePanel() throws Exception {
		Wizard wizard = run("");

		assertEquals(1, wizard.getExitCode());
		// The empty field is rejected, so the location keeps the fixture's /nowhere value.
		assertEquals("/nowhere", wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test
	public void aLibraryHotfixWithoutShippedVersionFileNeedsTheLibraryFolder() throws Exception {
		File chosen = hotfix.product("Chosen", 5200, "INT");
		// The library action looks for Library 21. With the reference file action added and no
		// such folder under the chosen product, the warning names the missing library.
		String[] library = { "hotfixlibrarywizardaction = com.bellano.ishield.HotfixLibraryWizardAction",
			"hotfixlibrarywizardaction.acLibFolderNames[0] = Library 21", "hotfixlibrarywizardaction.acSubTypes[0] = FULL",
			"noshippedaclibversionfilewizardaction = com.bellano.ishield.HotfixReferenceFileWizardAction" };

		Wizard wizard = run(chosen.getPath(), library);
		GSWelcomePanel warning = (GSWelcomePanel)wizard.getWizardTree().findWizardBean("wronghotfixdestinationpanel");
		assertEquals("The product (21) was found in " + chosen + ", but its library was not found.", warning.getText());
		assertTrue(warning.isActive());

		// Once the folder exists, a second run must accept the same folder.
		new File(chosen, "Library 21").mkdir();
		wizard = run(chosen.getPath(), library);
		assertFalse(wizard.getWizardTree().findWizardBean("wronghotfixdestinationpanel").isActive());
		assertEquals(chosen.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test
	public void onTheMacAVirtualBuildingExplorerBundleBecomesTheInstallLocation() throws Exception {
		File chosen = hotfix.product("Chosen", 5200, "INT");
		File version = new File(chosen, "ProductVersion.xml");
		// ArchiCAD becomes VBE in the version file, and the wizard's codeName is changed to match,
		// so both name the same product.
		Files.write(version.toPath(), new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8)
			.replace("ArchiCAD", "VBE").getBytes(StandardCharsets.UTF_8));
		// The bundle's Contents/MacOS folder is created under the chosen folder, and with os.name
		// set to Mac the folder must be accepted.
		new File(chosen, "VirtualBuildingExplorer2.app/Contents/MacOS").mkdirs();
		List<String> lines = HotfixFixture.wizard("INT");
		lines.replaceAll(line -> line.replace("codeName = ArchiCAD", "codeName = VBE"));
		lines.add("gshotfixdestinationuserinputpanel.fields[1].value = " + chosen);

		Wizard wizard = hotfix.run(lines, "os.name=Mac OS X");

		assertFalse(wizard.getWizardTree().findWizardBean("wronghotfixdestinationpanel").isActive());
		assertEquals(chosen.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	private Wizard run(String destination, String... beans) throws Exception {
		List<String> lines = HotfixFixture.wizard("INT");
		// The caller's beans go first, before the fixture's lines, and the destination value is
		// appended last.
		lines.addAll(0, Arrays.asList(beans));
		lines.add("gshotfixdestinationuserinputpanel.fields[1].value = " + destination);
		return hotfix.run(lines);
	}
}
