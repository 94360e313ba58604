package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The last-used install folder on Windows: the default value of the program version folder's key
 * under HKEY_CURRENT_USER (the registry file store) names the program file that was started last;
 * its folder is the result. The value is a Windows path, cut at its last backslash, so here the
 * program file is one whose name holds the backslash. A missing key or value gives no folder, as a
 * value naming a missing file does.
 */
public class SearchInstallationWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String searchFor(String programVersionFolder, String registryFolder, String selectedSetupType) throws Exception {
		File root = folder.getRoot();
		File program = new File(root, "AC\\ArchiCAD.exe");
		JobRun.write(program, "");
		JobRun.write(new File(root, "registry/HKEY_CURRENT_USER/SOFTWARE/GRAPHISOFT/ARCHICAD/" + registryFolder + "/(default).val"), program.getPath());
		Wizard wizard = JobRun.silent(root, new String[] { "os.name=Windows 10", "wizard.registry.dir=" + root + "/registry",
			"is.home=" + JobRun.isHome(root, "WinRegistryUtils") },
			"options = com.bellano.ishield.SetupTypePanelBellano",
			"options.setupTypes[0].id = Metric",
			"options.setupTypes[1].id = Imperial",
			"options.selectedSetupTypeId = " + selectedSetupType,
			"search = com.bellano.ishield.SearchInstallationWizardAction",
			"search.programVersionFolder = " + programVersionFolder);
		return ((SearchInstallationWizardAction) wizard.getWizardTree().findWizardBean("search")).getInstallationLocation();
	}

	@Test
	public void lastStartedFolderOfTheSelectedSetupTypeIsFound() throws Exception {
		assertEquals(folder.getRoot() + "/AC", searchFor("ARCHICAD 22 Metric/Imperial", "ARCHICAD 22 Imperial", "Imperial"));
	}

	@Test
	public void folderNameWithoutASpaceIsTheSelectedSetupType() throws Exception {
		assertEquals(folder.getRoot() + "/AC", searchFor("Metric/Imperial", "Imperial", "Imperial"));
	}

	@Test
	public void noKeyOrAKeyNamingAMissingFileGivesNoFolder() throws Exception {
		assertEquals("", searchFor("ARCHICAD 23", "ARCHICAD 22", "Metric"));
		JobRun.write(new File(folder.getRoot(), "registry/HKEY_CURRENT_USER/SOFTWARE/GRAPHISOFT/ARCHICAD/ARCHICAD 23/(default).val"), folder.getRoot() + "/gone\\ArchiCAD.exe");
		assertEquals("", searchFor("ARCHICAD 23", "ARCHICAD 22", "Metric"));
	}

	@Test
	public void macPropertyListWithoutTheLastStartedPathGivesNoFolder() throws Exception {
		File root = folder.getRoot();
		JobRun.write(new File(root, "Library/Preferences/com.bellano.ARCHICAD 22.plist"), "<plist version=\"1.0\"><dict/></plist>");
		Wizard wizard = JobRun.silent(root, new String[] { "os.name=Mac OS X", "wizard.dir.home=" + root, "is.home=" + JobRun.isHome(root, "WinRegistryUtils", "GSMacUtils") },
			"search = com.bellano.ishield.SearchInstallationWizardAction",
			"search.programVersionFolder = ARCHICAD 22");
		assertEquals("", ((SearchInstallationWizardAction) wizard.getWizardTree().findWizardBean("search")).getInstallationLocation());
	}

	@Test
	public void withoutTheMacFileUtilsServiceTheVisibleFolderIsThePath() throws Exception {
		File root = folder.getRoot();
		JobRun.write(new File(root, "AC/ArchiCAD"), "");
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			Wizard wizard = JobRun.silent(root, new String[] { "os.name=Mac OS X", "wizard.dir.home=" + root, "is.home=" + JobRun.isHome(root, "WinRegistryUtils") },
				"search = com.bellano.ishield.SearchInstallationWizardAction",
				"search.programVersionFolder = ARCHICAD 22",
				"search.installationLocation = " + root + "/AC/ArchiCAD");
			assertEquals(root + "/AC", ((SearchInstallationWizardAction) wizard.getWizardTree().findWizardBean("search")).getVisibleInstallationLocation());
		} finally {
			HotfixFixture.swapServiceManager(saved);
		}
	}
}
