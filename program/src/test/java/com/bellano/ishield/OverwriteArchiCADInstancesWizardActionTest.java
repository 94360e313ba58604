/*
 * Builds an install folder holding the updated "ArchiCAD 21.app", another ArchiCAD copy, an SE
 * copy and an unrelated app. It runs the overwrite action through a hotfix wizard with os.name set
 * to Mac OS X, then checks the files that result. The second test leaves out the updated app, so
 * the copy must keep its old content. The write and read helpers handle UTF-8 text files, and
 * write creates any missing parent folders first.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the Mac, other copies of the ArchiCAD application in the install location are replaced by a
 * fresh copy of the updated one, without its backup files (a backup reached through a link stays);
 * other applications and the SE application stay as they are.
 */
public class OverwriteArchiCADInstancesWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void otherArchiCADCopiesBecomeCopiesOfTheUpdatedOne() throws Exception {
		HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
		File ac21 = folder.newFolder("ArchiCAD 21");
		write(ac21, "ArchiCAD 21.app/Contents/MacOS/ArchiCAD", "updated");
		write(ac21, "ArchiCAD 21.app/Contents/Resources/strings.backup", "backup");
		// The relative link points from MacOS back to Resources/strings.backup, so the updated app
		// holds a backup both as a plain file and through a link; only the plain file is left out
		// of the copy.
		Files.createSymbolicLink(new File(ac21, "ArchiCAD 21.app/Contents/MacOS/link.backup").toPath(), Paths.get("../Resources/strings.backup"));
		write(ac21, "ArchiCAD copy.app/Contents/MacOS/ArchiCAD", "old");
		// old.txt exists only in the copy, so its absence afterwards shows the copy was replaced
		// rather than merged into.
		write(ac21, "ArchiCAD copy.app/Contents/old.txt", "old");
		// The SE app's name also starts with "ArchiCAD", and its content must stay "se".
		write(ac21, "ArchiCAD SE 2011.app/Contents/MacOS/ArchiCAD", "se");
		// A file whose name contains ArchiCAD, inside an app not named ArchiCAD, must stay
		// untouched.
		write(ac21, "Other.app/Contents/MacOS/ArchiCAD.txt", "other");

		// shortVersionString 21 matches the updated app's name "ArchiCAD 21.app", the product's
		// location is the folder holding all the apps, and the second argument sets the Mac
		// os.name.
		hotfix.run(Arrays.asList(
			"overwrite = com.bellano.ishield.OverwriteArchiCADInstancesWizardAction",
			"overwrite.shortVersionString = 21",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21), "os.name=Mac OS X");

		assertEquals("updated", read(ac21, "ArchiCAD copy.app/Contents/MacOS/ArchiCAD"));
		assertFalse(new File(ac21, "ArchiCAD copy.app/Contents/old.txt").exists());
		assertFalse(new File(ac21, "ArchiCAD copy.app/Contents/Resources/strings.backup").exists());
		// The link is carried over as a link even though its target file was not copied.
		assertTrue(Files.isSymbolicLink(new File(ac21, "ArchiCAD copy.app/Contents/MacOS/link.backup").toPath()));
		assertTrue(new File(ac21, "ArchiCAD 21.app/Contents/Resources/strings.backup").exists());
		assertEquals("se", read(ac21, "ArchiCAD SE 2011.app/Contents/MacOS/ArchiCAD"));
		assertEquals("other", read(ac21, "Other.app/Contents/MacOS/ArchiCAD.txt"));
	}

	@Test
	public void withoutTheUpdatedApplicationTheOtherCopiesStay() throws Exception {
		HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
		File ac21 = folder.newFolder("ArchiCAD 21");
		// Only the old copy exists; with no "ArchiCAD 21.app" to copy from, it must keep its
		// content.
		write(ac21, "ArchiCAD copy.app/Contents/MacOS/ArchiCAD", "old");

		hotfix.run(Arrays.asList(
			"overwrite = com.bellano.ishield.OverwriteArchiCADInstancesWizardAction",
			"overwrite.shortVersionString = 21",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21), "os.name=Mac OS X");

		assertEquals("old", read(ac21, "ArchiCAD copy.app/Contents/MacOS/ArchiCAD"));
	}

	private static void write(File folder, String name, String text) throws Exception {
		File file = new File(folder, name);
		// Names may be nested paths, so their parent folders are created before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File folder, String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}
}
