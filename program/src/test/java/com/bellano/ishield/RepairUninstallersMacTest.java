/*
 * Tests the RepairUninstallersMac action. Each test writes replacement class files under is.home's
 * Programs/ExtraClasses folder, builds archive.jar files under a product folder and under the
 * Uninstall folder two levels above it, and runs a one-bean wizard file naming that product's
 * installLocation. It then compares each archive's entries with an expected map. System properties
 * are changed through the HotfixTesting rule, and that class's static helpers write files, build
 * jars from name and content pairs, run the wizard file and read the entries back.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.entries;
import static com.bellano.ishield.HotfixTesting.jar;
import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repair of old Mac uninstallers: the property list service's classes, packed at build time
 * from IS_HOME, replace those in the uninstallers beside the product and in the server
 * uninstallers up to version 1500.
 */
public class RepairUninstallersMacTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public HotfixTesting settings = new HotfixTesting();

	@Test
	public void replacesThePropertyListClassesInOldUninstallers() throws Exception {
		File home = folder.newFolder("home");
		settings.set("is.home", home.getPath());
		// Holds the expected content of each class entry, keyed by its path inside the jar. Map
		// equality ignores order, so the comparison holds whatever order the archive stores its
		// entries in.
		Map<String, String> classes = new TreeMap<String, String>();
		// GSMacPropertyList$1 is an inner class file, so a name containing a dollar sign must be
		// packed and written like the others.
		for (String name : new String[] { "GSMacPropertyListService", "GSMacPropertyList", "GSMacPropertyList$1" }) {
			write(new File(home, "Programs/ExtraClasses/" + name + ".class"), name + " new");
			classes.put("com/bellano/ishield/services/" + name + ".class", name + " new");
		}
		File product = folder.newFolder("Apps", "Vendor", "Studio 25");
		// Only Uninstall.AC already holds a copy of one class. That "old" content must be
		// overwritten, while a.txt stays.
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "com/bellano/ishield/services/GSMacPropertyList.class", "old", "a.txt", "a");
		// Uninstall.HF beside it and the server uninstaller numbered 1600 must stay untouched,
		// while the one numbered 1500 gets the classes.
		File hotfix = jar(new File(product, "Uninstall.HF/archive.jar"), "a.txt", "a");
		File oldServer = jar(new File(folder.getRoot(), "Apps/Uninstall/Uninstall.BS.1500/archive.jar"), "a.txt", "a");
		File newServer = jar(new File(folder.getRoot(), "Apps/Uninstall/Uninstall.BS.1600/archive.jar"), "a.txt", "a");

		run(write(folder.newFile("repair.wizard"), "repair = com.bellano.ishield.RepairUninstallersMac\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		// After the run, each repaired archive holds every class plus its original a.txt.
		classes.put("a.txt", "a");
		assertEquals(classes, entries(main));
		assertEquals(classes, entries(oldServer));
		Map<String, String> untouched = new TreeMap<String, String>();
		untouched.put("a.txt", "a");
		assertEquals(untouched, entries(hotfix));
		assertEquals(untouched, entries(newServer));
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		File home = folder.newFolder("home");
		settings.set("is.home", home.getPath());
		write(new File(home, "Programs/ExtraClasses/GSMacPropertyListService.class"), "GSMacPropertyListService new");
		File tmp = folder.newFolder("tmp");
		// A file with the same name is already in java.io.tmpdir. After the run the folder must
		// hold only that file, with its content unchanged.
		write(new File(tmp, "GSMacPropertyListService.class"), "another class");
		settings.set("java.io.tmpdir", tmp.getPath());
		File product = folder.newFolder("Apps", "Vendor", "Studio 25");
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		run(write(folder.newFile("repair.wizard"), "repair = com.bellano.ishield.RepairUninstallersMac\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		assertEquals("GSMacPropertyListService new", entries(main).get("com/bellano/ishield/services/GSMacPropertyListService.class"));
		assertEquals(Arrays.asList("GSMacPropertyListService.class"), Arrays.asList(tmp.list()));
		assertEquals("another class", read(new File(tmp, "GSMacPropertyListService.class")));
	}

	@Test
	public void aClassMissingFromTheBuildLeavesTheUninstallerWhole() throws Exception {
		File home = folder.newFolder("home");
		settings.set("is.home", home.getPath());
		// Only one of the three classes is present in the build here. The archive is still
		// expected to receive that class and keep a.txt.
		write(new File(home, "Programs/ExtraClasses/GSMacPropertyListService.class"), "GSMacPropertyListService new");
		File product = folder.newFolder("Apps", "Vendor", "Studio 25");
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		run(write(folder.newFile("repair.wizard"), "repair = com.bellano.ishield.RepairUninstallersMac\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));

		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("a.txt", "a");
		expected.put("com/bellano/ishield/services/GSMacPropertyListService.class", "GSMacPropertyListService new");
		assertEquals(expected, entries(main));
	}
}
