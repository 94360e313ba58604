/*
 * Checks that reading the product registry again during a run lets a later search find a product
 * registered after an earlier search. One wizard runs the same search twice. Between the two
 * searches, a copy step puts a ready vpd.properties where the wizard expects its registry file,
 * and InitializeRegistryWizardAction follows it.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.productVersion;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The product registry read again before it is searched, so that what was registered or removed
 * since the wizard first read it counts.
 */
public class InitializeRegistryWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void searchAfterTheRegistryIsReadAgainSeesAProductRegisteredMeanwhile() throws Exception {
		// The installed folder holds an app bundle and a ProductVersion.xml. Its registration line
		// is written to a separate folder, so the wizard's own vpd file does not contain it at
		// first.
		File archiCAD = folder.newFolder("Applications", "ArchiCAD 25");
		new File(archiCAD, "ArchiCAD.app").mkdir();
		productVersion(archiCAD, "ArchiCAD", "INT", "FULL", 3000);
		File registered = write(new File(folder.getRoot(), "registered/vpd.properties"), "00100030002500000301000010000|25|0|1||1|||ArchiCAD 25||||" + archiCAD + "\n");
		// Only the folder is created; vpd.properties itself does not exist until the copy step
		// fills it.
		File vpd = new File(folder.newFolder("vpd"), "vpd.properties");
		new File(folder.getRoot(), "Library/Preferences").mkdirs();
		// Both searches use these same nine property suffixes, so any difference in their results
		// comes only from the registry being read again.
		String[] search = {
			".searchPath = ArchiCAD 25.0",
			".searchRelease = R",
			".productCode = 001",
			".productPlatformCode = 3",
			".productVersionMajorCode = 25",
			".productVersionMinorCode = 0",
			".productCountryCode = 30",
			".productReleaseCode = 1",
			".subTypeFullCode = 1" };
		StringBuilder lines = new StringBuilder(
			"searchpathsecondarylocationwarninguserinputpanel = com.bellano.ishield.GSUserInputPanel\n"
			+ "searchpathsecondarylocationwarninguserinputpanel.active = false\n"
			+ "before = com.bellano.ishield.SearchPathSecondaryLocationWizardAction\n");
		// The search bean before the copy is named "before"; the one after the re-read uses the
		// same settings under "after".
		for (String line : search) {
			lines.append("before").append(line).append('\n');
		}
		// Another installer registers the ArchiCAD while this wizard runs.
		lines.append("register = com.bellano.ishield.CopyFolderWizardAction\n")
			.append("register.source = ").append(registered.getParent()).append('\n')
			.append("register.target = ").append(vpd.getParent()).append('\n')
			.append("initializeregistrywizardaction = com.bellano.ishield.InitializeRegistryWizardAction\n")
			.append("after = com.bellano.ishield.SearchPathSecondaryLocationWizardAction\n");
		for (String line : search) {
			lines.append("after").append(line).append('\n');
		}

		// The built text is split on newlines, so each line becomes one property line of the
		// wizard.
		Wizard wizard = JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "wizard.vpd.file=" + vpd, "wizard.dir.home=" + folder.getRoot() },
			lines.toString().split("\n"));

		// The first search finds nothing and returns an empty string; the second returns the
		// folder registered in between.
		assertEquals("", ((SearchPathSecondaryLocationWizardAction) wizard.getWizardTree().findWizardBean("before")).getFoundInstallLocation());
		assertEquals(archiCAD.getPath(), ((SearchPathSecondaryLocationWizardAction) wizard.getWizardTree().findWizardBean("after")).getFoundInstallLocation());
	}
}
