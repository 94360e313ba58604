package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the uninstaller clears away besides the installed files: the renderer's preferences folder
 * of this installation in the user's home, and the empty "Resources Disabled" folders.
 */
public class UninstallCleanupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void removesThePreferencesOfThisInstallationsRendererAndTheEmptyDisabledResources() throws Exception {
		File install = folder.newFolder("Applications", "ArchiCAD 25");
		File renderer = new File(install, "CineRender");
		renderer.mkdir();
		File disabled = new File(install, "Add-Ons/Resources Disabled");
		disabled.mkdirs();
		File home = folder.newFolder("home");
		// The renderer names its preferences folder after the CRC32 of its own path (decomposed,
		// lower case, UTF-16LE).
		CRC32 crc = new CRC32();
		crc.update(Normalizer.normalize(renderer.getPath(), Normalizer.Form.NFD).toLowerCase().getBytes(StandardCharsets.UTF_16LE));
		File preferences = new File(home, "Library/Preferences/MAXON/CineRender_" + Long.toHexString(crc.getValue()).toUpperCase());
		write(new File(preferences, "prefs/settings.xml"), "<settings/>");
		File otherInstallation = new File(home, "Library/Preferences/MAXON/CineRender_1234ABCD");
		otherInstallation.mkdirs();

		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "user.home=" + home },
			"deletecinerenderpreferencesfolderwizardaction = com.bellano.ishield.DeleteCineRenderPreferencesFolderWizardAction",
			"deleteresourcesdisabledwizardaction = com.bellano.ishield.DeleteResourcesDisabledWizardAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install);

		// rm runs on without being waited for.
		for (int i = 0; i < 50 && preferences.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(preferences.exists());
		assertTrue(otherInstallation.exists());
		assertFalse(disabled.exists());
	}
}
