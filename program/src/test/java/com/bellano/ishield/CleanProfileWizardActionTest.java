/*
 * clean writes an installed-product record with one entry for the component, or an empty record.
 * It then runs the clean action in a separate process, with the platform name, home folder and
 * record file given as system properties, and returns that process's exit code. Each test lays out
 * profile folders for version "Demo 13" and for another version, then checks which ones are left
 * after the process has ended.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On uninstall, the user's profile, caches and preferences of this version are deleted when the
 * program ends, if the component is installed; other versions' stay. The wizard runs in a process
 * of its own, whose end deletes them. The Windows branch runs here with its '\' paths as names.
 */
public class CleanProfileWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int clean(String osName, File home, boolean installed) throws Exception {
		File vpd = new File(folder.getRoot(), "vpd");
		// When installed, the entry carries the same key as product:main.key.UID below and the
		// product's install location.
		Files.write(vpd.toPath(), (installed ? "33333333333333333333333333333333|||||0|||||||" + folder.getRoot() + "/Demo\n" : "").getBytes(StandardCharsets.UTF_8));
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"cleanprofile = com.bellano.ishield.CleanProfileWizardAction",
			"cleanprofile.programVersionFolder = Demo 13",
			"cleanprofile.componentId = main",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = " + folder.getRoot() + "/Demo",
			"product:demo/main = com.installshield.product.ProductComponent",
			"product:main.key.UID = 33333333333333333333333333333333");
		// The exit code is returned, so each test can check that the run ended with 0.
		return wizard.runInOwnProcess(null, "-Dos.name=" + osName, "-Dis.home=" + wizard.isHome(), "-Dwizard.dir.home=" + home, "-Dwizard.vpd.file=" + vpd);
	}

	@Test
	public void theMacProfileOfThisVersionGoes() throws Exception {
		File home = folder.newFolder("home");
		File preferences = new File(home, "Library/Preferences");
		new File(preferences, "Bellano/Demo 13/settings").mkdirs();
		// The other version's folder, which must stay.
		new File(preferences, "Bellano/Demo 12").mkdirs();
		new File(home, "Library/Caches/Bellano/Demo Cache/Demo 13").mkdirs();
		new File(preferences, "com.bellano.Demo 13.plist").createNewFile();
		new File(preferences, "com.bellano.Demo 12.plist").createNewFile();

		assertEquals(0, clean("Mac OS X", home, true));

		assertFalse(new File(preferences, "Bellano/Demo 13").exists());
		assertFalse(new File(home, "Library/Caches/Bellano/Demo Cache/Demo 13").exists());
		assertFalse(new File(preferences, "com.bellano.Demo 13.plist").exists());
		assertTrue(new File(preferences, "Bellano/Demo 12").exists());
		assertTrue(new File(preferences, "com.bellano.Demo 12.plist").exists());
	}

	@Test
	public void theWindowsProfilesOfThisVersionGo() throws Exception {
		File home = folder.newFolder("home");
		new File(home, "Documents").mkdir();
		// On a Unix-like file system these backslash paths are single names directly under home,
		// so mkdir needs no parents.
		File roaming = new File(home + "\\AppData\\Roaming\\Bellano\\Demo 13");
		File underDocuments = new File(home + "\\Documents\\Bellano\\Demo 13");
		roaming.mkdir();
		new File(home + "\\Documents\\Bellano").mkdir();
		underDocuments.mkdir();

		assertEquals(0, clean("Windows 10", home, true));

		assertFalse(roaming.exists());
		assertFalse(underDocuments.exists());
	}

	@Test
	public void nothingGoesWhenTheComponentIsNotInstalled() throws Exception {
		File home = folder.newFolder("home");
		File profile = new File(home, "Library/Preferences/Bellano/Demo 13");
		profile.mkdirs();

		// Even with nothing to delete, the run still ends with 0.
		assertEquals(0, clean("Mac OS X", home, false));

		assertTrue(profile.exists());
	}
}
