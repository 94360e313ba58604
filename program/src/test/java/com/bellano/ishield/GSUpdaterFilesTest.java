/*
 * setUp creates an is home with a payload folder and a product folder. hotfix writes a wizard file
 * from any extra bean lines, followed by an install action, the product and a GSUpdaterFiles bean
 * under the given id that reads from $A(IS_HOME)/payload, and runs it through HotfixTesting.run.
 * The tests check the product files afterwards, and some then uninstall the bean through
 * HotfixTesting.uninstall and check that the old files are back. versioned builds file contents
 * that carry a version block for the version check.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.uninstall;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix replaces files of the installed product with the files of its payload, keeping the
 * installed ones as backups, and its uninstall puts them back.
 */
public class GSUpdaterFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public HotfixTesting settings = new HotfixTesting();

	private File payload;
	private File product;

	@Before
	public void setUp() throws Exception {
		// The home is set first, and the payload lives inside it, so $A(IS_HOME)/payload resolves
		// to that folder.
		settings.isHome(folder.newFolder("home"));
		payload = folder.newFolder("home", "payload");
		product = folder.newFolder("Apps", "Studio 25");
	}

	/**
	 * For example, hotfix("filesAUTupdate") adds the lines product:studio/filesAUTupdate =
	 * com.bellano.ishield.GSUpdaterFiles and product:filesAUTupdate.source = $A(IS_HOME)/payload
	 * after any extra beans.
	 */
	private Wizard hotfix(String beanId, String... beans) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String bean : beans) {
			text.append(bean).append('\n');
		}
		text.append("install = com.installshield.product.wizardbeans.InstallAction\n")
			.append("product:studio = com.installshield.product.Product\n")
			.append("product:studio.installLocation = ").append(product).append('\n')
			.append("product:studio/").append(beanId).append(" = com.bellano.ishield.GSUpdaterFiles\n")
			.append("product:").append(beanId).append(".source = $A(IS_HOME)/payload\n");
		// TemporaryFolder.newFile throws when the file already exists, so hotfix can run only once
		// per test.
		return run(write(folder.newFile("hotfix.wizard"), text.toString()));
	}

	@Test
	public void replacesInstalledFilesKeepingBackupsAndUninstallPutsThemBack() throws Exception {
		write(new File(payload, "Studio.dll"), "new dll");
		// The payload's Data/readme.txt must replace the installed Support/Data/readme.txt.
		write(new File(payload, "Data/readme.txt"), "new readme");
		// A payload file with no installed counterpart is not added.
		write(new File(payload, "Extra.dll"), "not installed");
		write(new File(product, "Studio.dll"), "old dll");
		write(new File(product, "Support/Data/readme.txt"), "old readme");
		// A file under _backup must be left as it is.
		write(new File(product, "_backup/Studio.dll"), "kept");

		Wizard wizard = hotfix("filesAUTupdate");

		assertEquals("new dll", read(new File(product, "Studio.dll")));
		assertEquals("new readme", read(new File(product, "Support/Data/readme.txt")));
		// The backup carries the three letters after "files" in the bean id.
		assertEquals("old dll", read(new File(product, "Studio.dll.backupAUT")));
		assertFalse(new File(product, "Extra.dll").exists());
		assertEquals("kept", read(new File(product, "_backup/Studio.dll")));

		uninstall(wizard, "filesAUTupdate");

		assertEquals("old dll", read(new File(product, "Studio.dll")));
		assertEquals("old readme", read(new File(product, "Support/Data/readme.txt")));
		// After uninstall, the old contents are back and the backup file is gone.
		assertFalse(new File(product, "Studio.dll.backupAUT").exists());
	}

	/**
	 * A listed file (or the reference file of a "file, reference" entry) is replaced only when its
	 * installed version is not newer than the hotfix's version and build.
	 */
	@Test
	public void versionCheckedFilesAreReplacedOnlyWhenTheInstalledOneIsNotNewer() throws Exception {
		// Older has installed build 2900, which is not above 3000, so it is replaced; Newer has
		// 3100, so it stays; Plugin.apx follows its reference Core.dll at build 2900 and is
		// replaced.
		write(new File(payload, "Older.dll"), versioned("new", 25, 3000));
		write(new File(payload, "Newer.dll"), versioned("new", 25, 3000));
		write(new File(payload, "Plugin.apx"), "new plugin");
		write(new File(product, "Older.dll"), versioned("old", 25, 2900));
		write(new File(product, "Newer.dll"), versioned("old", 25, 3100));
		write(new File(product, "Plugin.apx"), "old plugin");
		write(new File(product, "Core.dll"), versioned("core", 25, 2900));

		// The version check bean lists the files, with "Plugin.apx, Core.dll" pairing a file with
		// its reference, and gives version 25, build 3000.
		hotfix("filesFILEREPLACESECTION",
			"VERSIONCHECKSECTIONWizardAction = com.bellano.ishield.VersionCheckWizardAction",
			"VERSIONCHECKSECTIONWizardAction.files[0] = Older.dll",
			"VERSIONCHECKSECTIONWizardAction.files[1] = Newer.dll",
			"VERSIONCHECKSECTIONWizardAction.files[2] = Plugin.apx, Core.dll",
			"VERSIONCHECKSECTIONWizardAction.version = 25",
			"VERSIONCHECKSECTIONWizardAction.buildNumber = 3000");

		assertTrue(read(new File(product, "Older.dll")).startsWith("new"));
		assertTrue(read(new File(product, "Newer.dll")).startsWith("old"));
		assertEquals("new plugin", read(new File(product, "Plugin.apx")));
	}

	@Test
	public void onMacALinkReplacedByAFileIsALinkAgainAfterUninstall() throws Exception {
		// The Mac os.name makes the link handling apply.
		settings.set("os.name", "Mac OS X");
		write(new File(payload, "libstudio.dylib"), "new library");
		write(new File(product, "libstudio.1.dylib"), "old library");
		Files.createSymbolicLink(new File(product, "libstudio.dylib").toPath(), Paths.get("libstudio.1.dylib"));

		Wizard wizard = hotfix("filesFILEREPLACESECTION");
		assertFalse(Files.isSymbolicLink(new File(product, "libstudio.dylib").toPath()));
		assertEquals("new library", read(new File(product, "libstudio.dylib")));

		uninstall(wizard, "filesFILEREPLACESECTION");

		assertEquals(Paths.get("libstudio.1.dylib"), Files.readSymbolicLink(new File(product, "libstudio.dylib").toPath()));
		// NOFOLLOW_LINKS checks that the link itself exists, not just its target.
		assertTrue(Files.exists(new File(product, "libstudio.dylib").toPath(), LinkOption.NOFOLLOW_LINKS));
	}

	/**
	 * A file holding text and a Windows fixed version information block with this version.
	 */
	static byte[] versioned(String text, int major, int build) {
		// The 16 extra bytes hold the four ints that follow the text.
		ByteBuffer bytes = ByteBuffer.allocate(text.length() + 16).order(ByteOrder.LITTLE_ENDIAN);
		// Written little-endian after the text: the block's signature, a fixed second int, the
		// major version in the upper 16 bits, and the build; for example, major 25 gives 25 << 16
		// = 0x00190000.
		bytes.put(text.getBytes()).putInt(0xFEEF04BD).putInt(0x10000).putInt(major << 16).putInt(build);
		return bytes.array();
	}
}
