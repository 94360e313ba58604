package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix removes what it lists from the product: a folder found by name ("name\*.*"), a folder
 * by its path ("path\*.*"), the folder beside every match of a file ("folder\*.*,file"), a file
 * found by name; backups stay, and each entry is written to the hotfix log.
 */
public class RemoveWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;
	private File ac21;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
		ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		for (String file : new String[] { "Add-Ons/Old Set/sub/a.txt", "Add-Ons/Tools/Cache/x/y", "Add-Ons/Tools/old.apx",
				"Add-Ons/Tools/Data/stale.dat", "Goodies/legacy.dll", "_backup/Goodies/legacy.dll" }) {
			new File(ac21, file).getParentFile().mkdirs();
			new File(ac21, file).createNewFile();
		}
	}

	@Test
	public void theListedFilesAndFoldersGoAndAreLogged() throws Exception {
		hotfix.run(Arrays.asList(
			"remove = com.bellano.ishield.RemoveWizardAction",
			"remove.logFile = $P(absoluteInstallLocation)/hotfix.log",
			"remove.files[0] = Old Set\\*.*",
			"remove.files[1] = Add-Ons\\Tools\\Cache\\*.*",
			"remove.files[2] = Data\\*.*,old.apx",
			"remove.files[3] = legacy.dll",
			"remove.files[4] = nothere.dll",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21));

		assertFalse(new File(ac21, "Add-Ons/Old Set").exists());
		assertFalse(new File(ac21, "Add-Ons/Tools/Cache").exists());
		assertFalse(new File(ac21, "Add-Ons/Tools/Data").exists());
		assertFalse(new File(ac21, "Goodies/legacy.dll").exists());
		assertTrue(new File(ac21, "Add-Ons/Tools/old.apx").exists());
		assertTrue(new File(ac21, "_backup/Goodies/legacy.dll").exists());
		assertEquals(Arrays.asList(
			"\uFEFFDeleted: " + new File(ac21, "Add-Ons/Old Set"),
			"Deleted: " + new File(ac21, "Add-Ons/Tools/Cache"),
			"Deleted: " + new File(ac21, "Add-Ons/Tools/Data"),
			"Deleted: " + new File(ac21, "Goodies/legacy.dll"),
			"Skipped: nothere.dll"),
			Files.readAllLines(new File(ac21, "hotfix.log").toPath(), StandardCharsets.UTF_16LE));
	}

	/**
	 * A section for the ArchiCAD that a Virtual Building Explorer belongs to runs in the VBE's
	 * location; the registry names the ArchiCAD whose VBE path it is.
	 */
	@Test
	public void theArchiCADSectionOfAVBEWorksInItsArchiCAD() throws Exception {
		File vbe = folder.newFolder("VBE 21");
		new File(vbe, "legacy.dll").createNewFile();
		File key = new File(hotfix.registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/ArchiCAD/ArchiCAD 21.0.0 INT R1/Vbe");
		key.mkdirs();
		Files.write(new File(key, "VBePath.val").toPath(), (vbe + File.separator).getBytes(StandardCharsets.UTF_8));
		key = new File(hotfix.registry, "HKEY_CURRENT_USER/SOFTWARE/Bellano/ArchiCAD-64/ArchiCAD-64 21.0.0 INT R1");
		key.mkdirs();
		Files.write(new File(key, "(default).val").toPath(), new File(ac21, "ArchiCAD.exe").getPath().getBytes(StandardCharsets.UTF_8));

		hotfix.run(Arrays.asList(
			"INTREMOVESECTIONINARCHICADWizardAction = com.bellano.ishield.RemoveWizardAction",
			"INTREMOVESECTIONINARCHICADWizardAction.logFile = " + new File(folder.getRoot(), "hotfix.log"),
			"INTREMOVESECTIONINARCHICADWizardAction.files[0] = legacy.dll",
			"product:vbe = com.installshield.product.Product",
			"product:vbe.installLocation = " + vbe));

		assertFalse(new File(ac21, "Goodies/legacy.dll").exists());
		assertTrue(new File(vbe, "legacy.dll").exists());
	}
}
