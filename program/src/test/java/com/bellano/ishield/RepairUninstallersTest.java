/*
 * Tests RepairUninstallers and RepairUninstallers17forJava8, which copy class files from is.home's
 * classes folder into uninstaller archive.jar files. setUp makes a home folder used as is.home,
 * the product folder Apps/Vendor/Studio 25, and the Uninstall folder two levels above it. In each
 * test, classes writes class files, repair runs a one-bean wizard file naming the action and the
 * product location, and map builds the expected entries. The tests cover which archives are
 * touched, which existing entries are replaced or kept, classes absent from the build, and a
 * same-named file in the temp folder.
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repair of existing uninstallers: class files packed at build time from IS_HOME go into the
 * archive.jar of the uninstallers beside the installed product and of the server uninstallers two
 * folders above it.
 */
public class RepairUninstallersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public HotfixTesting settings = new HotfixTesting();

	private File home;
	private File product;
	private File uninstall;

	@Before
	public void setUp() throws Exception {
		home = folder.newFolder("home");
		settings.set("is.home", home.getPath());
		product = folder.newFolder("Apps", "Vendor", "Studio 25");
		uninstall = folder.newFolder("Apps", "Uninstall");
	}

	private void repair(String className) throws Exception {
		// The wizard file is created with folder.newFile, which throws if repair.wizard already
		// exists, so repair can run only once per test.
		run(write(folder.newFile("repair.wizard"), "repair = com.bellano.ishield." + className + "\n"
			+ "product:studio = com.installshield.product.Product\n"
			+ "product:studio.installLocation = " + product + "\n"));
	}

	/**
	 * The parameter folder hides the TemporaryFolder field; it is a path below home, such as
	 * classes/sun/beans/editors. Each file holds "<name> new" so the assertions can tell new
	 * content from an archive's "old".
	 */
	private void classes(String folder, String... names) throws Exception {
		for (String name : names) {
			write(new File(home, folder + "/" + name + ".class"), name + " new");
		}
	}

	/**
	 * Takes alternating keys and values. An odd count makes entries[i + 1] throw
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> map(String... entries) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < entries.length; i += 2) {
			map.put(entries[i], entries[i + 1]);
		}
		return map;
	}

	@Test
	public void addsTheMissingEditorsAndReplacesTheCleanupAction() throws Exception {
		classes("classes/sun/beans/editors", "BoolEditor", "IntEditor");
		classes("classes/com/bellano/ishield", "DeleteSpecialitiesWizardAction");
		// The main uninstaller already has IntEditor and the cleanup action. IntEditor is expected
		// to stay "old", the cleanup action to be replaced, and the missing BoolEditor to be
		// added.
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "sun/beans/editors/IntEditor.class", "old",
			"com/bellano/ishield/DeleteSpecialitiesWizardAction.class", "old");
		File hotfix = jar(new File(product, "Uninstall.HF/archive.jar"), "a.txt", "a");
		// Of the server uninstallers only the one numbered 1500 is repaired, and it receives all
		// three classes because it has none yet. Uninstall.HF and the one numbered 1600 keep just
		// a.txt.
		File oldServer = jar(new File(uninstall, "Uninstall.BS.1500/archive.jar"), "a.txt", "a");
		File newServer = jar(new File(uninstall, "Uninstall.BS.1600/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers");

		assertEquals(map("com/bellano/ishield/DeleteSpecialitiesWizardAction.class", "DeleteSpecialitiesWizardAction new",
			"sun/beans/editors/BoolEditor.class", "BoolEditor new", "sun/beans/editors/IntEditor.class", "old"), entries(main));
		assertEquals(map("a.txt", "a"), entries(hotfix));
		assertEquals(map("a.txt", "a", "com/bellano/ishield/DeleteSpecialitiesWizardAction.class", "DeleteSpecialitiesWizardAction new",
			"sun/beans/editors/BoolEditor.class", "BoolEditor new", "sun/beans/editors/IntEditor.class", "IntEditor new"), entries(oldServer));
		assertEquals(map("a.txt", "a"), entries(newServer));
	}

	@Test
	public void aClassMissingFromTheBuildLeavesTheUninstallerWhole() throws Exception {
		classes("classes/sun/beans/editors", "BoolEditor", "IntEditor");
		// No DeleteSpecialitiesWizardAction is written under home, yet both editors must still be
		// added and a.txt kept.
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers");

		assertEquals(map("a.txt", "a", "sun/beans/editors/BoolEditor.class", "BoolEditor new",
			"sun/beans/editors/IntEditor.class", "IntEditor new"), entries(main));
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		classes("classes/sun/beans/editors", "BoolEditor");
		File tmp = folder.newFolder("tmp");
		// A file named like a class already sits in java.io.tmpdir. Afterwards that folder must
		// hold only this file, with its content unchanged.
		write(new File(tmp, "BoolEditor.class"), "another class");
		settings.set("java.io.tmpdir", tmp.getPath());
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers");

		assertEquals(map("a.txt", "a", "sun/beans/editors/BoolEditor.class", "BoolEditor new"), entries(main));
		assertEquals(Arrays.asList("BoolEditor.class"), Arrays.asList(tmp.list()));
		assertEquals("another class", read(new File(tmp, "BoolEditor.class")));
	}

	@Test
	public void forJava8AFileOfTheSameNameInTheTempFolderStays() throws Exception {
		// This is the same temp-folder check run through the Java 8 variant, using ByteEditor.
		classes("classes/sun/beans/editors", "ByteEditor");
		File tmp = folder.newFolder("tmp");
		write(new File(tmp, "ByteEditor.class"), "another class");
		settings.set("java.io.tmpdir", tmp.getPath());
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers17forJava8");

		assertEquals(map("a.txt", "a", "sun/beans/editors/ByteEditor.class", "ByteEditor new"), entries(main));
		assertEquals(Arrays.asList("ByteEditor.class"), Arrays.asList(tmp.list()));
		assertEquals("another class", read(new File(tmp, "ByteEditor.class")));
	}

	@Test
	public void forJava8AClassMissingFromTheBuildLeavesTheUninstallerWhole() throws Exception {
		classes("classes/sun/beans/editors", "ByteEditor");
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers17forJava8");

		assertEquals(map("a.txt", "a", "sun/beans/editors/ByteEditor.class", "ByteEditor new"), entries(main));
	}

	@Test
	public void forJava8AddsTheMissingEditorsAlsoToAddOnAndVersion17ServerUninstallers() throws Exception {
		// The Java 8 variant handles these nine editors. In the main archive only the existing
		// StringEditor stays "old". The add-on uninstaller nested under Uninstall.GD and the
		// server uninstaller numbered 1700 get all nine, and the one numbered 1600 gets none.
		String[] editors = { "ByteEditor", "ColorEditor", "DoubleEditor", "FloatEditor", "FontEditor", "LongEditor",
			"NumberEditor", "ShortEditor", "StringEditor" };
		classes("classes/sun/beans/editors", editors);
		File main = jar(new File(product, "Uninstall.AC/archive.jar"), "sun/beans/editors/StringEditor.class", "old");
		File addOn = jar(new File(product, "Uninstall.GD/Uninstall.Tool/archive.jar"), "a.txt", "a");
		File server = jar(new File(uninstall, "Uninstall.BS.1700/archive.jar"), "a.txt", "a");
		File otherServer = jar(new File(uninstall, "Uninstall.BS.1600/archive.jar"), "a.txt", "a");

		repair("RepairUninstallers17forJava8");

		Map<String, String> all = new TreeMap<String, String>();
		for (String editor : editors) {
			all.put("sun/beans/editors/" + editor + ".class", editor + " new");
		}
		// expected is a copy, so changing its StringEditor entry leaves all unchanged. all is
		// reused, with a.txt added, for the add-on and server checks.
		Map<String, String> expected = new TreeMap<String, String>(all);
		expected.put("sun/beans/editors/StringEditor.class", "old");
		assertEquals(expected, entries(main));
		all.put("a.txt", "a");
		assertEquals(all, entries(addOn));
		assertEquals(all, entries(server));
		assertEquals(map("a.txt", "a"), entries(otherServer));
	}
}
