/*
 * Sets up an IS home holding a launcher and a splash image, an installed product AC whose
 * uninstaller archive carries both editor classes, and two other products registered in a vpd
 * file. It then runs the fixing beans silently and inspects the files and the jars' entries. Every
 * jar entry is written with content equal to its name, so entries() prints only names unless some
 * content changed. Each call of run() rewrites the vpd and places the product lines after the
 * given beans.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uninstaller fixes: this product's uninstaller gets the bundled launcher and splash image; the
 * uninstallers of the other registered products (UIDs of the mask's release) get the two property
 * editor classes of this product's uninstaller archive that they lack.
 */
public class UninstallerFixesTest {

	private static final String BOOL = "sun/beans/editors/BoolEditor.class";
	private static final String INT = "sun/beans/editors/IntEditor.class";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String path) {
		return new File(folder.getRoot(), path);
	}

	/**
	 * Each entry's bytes are its own name in UTF-8, which lets entries() show just the name while
	 * the content is untouched.
	 */
	private void jar(String path, String... entries) throws IOException {
		file(path).getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file(path)));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes(StandardCharsets.UTF_8));
		}
		out.close();
	}

	/** The entries of a jar, each with its content if that differs from its name. */
	private String entries(String path) throws IOException {
		List<String> entries = new ArrayList<String>();
		ZipFile jar = new ZipFile(file(path));
		for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			// Reads at most 100 bytes of an entry, enough for the short contents jar() writes; for
			// an empty entry read returns -1, and Math.max turns that into an empty string.
			byte[] buffer = new byte[100];
			InputStream in = jar.getInputStream(entry);
			String content = new String(buffer, 0, Math.max(0, in.read(buffer)), StandardCharsets.UTF_8);
			entries.add(entry.getName() + (content.equals(entry.getName()) ? "" : "=" + content));
		}
		jar.close();
		return entries.toString();
	}

	private void run(String... beans) throws Exception {
		// Two products are registered, with UIDs that differ in the digits 15 and 16 and install
		// locations Other and Later. The first test expects Other's archive to be repaired and
		// Later's to stay as it was.
		JobRun.write(file("vpd"), "00000000001500000000000000000000|15|0|1||0|||Other||||" + file("Other") + "\n"
			+ "00000000001600000000000000000000|16|0|1||0|||Later||||" + file("Later") + "\n");
		String[] product = { "product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + file("AC"),
			"product:ac/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC" };
		// Bean lines come before the product lines in the wizard file.
		String[] lines = new String[beans.length + product.length];
		System.arraycopy(beans, 0, lines, 0, beans.length);
		System.arraycopy(product, 0, lines, beans.length, product.length);
		SilentWizard wizard = new SilentWizard(folder.getRoot(), lines);
		wizard.run("-Dis.home=" + file("ishome"), "-Dwizard.vpd.file=" + file("vpd"));
	}

	@Test
	public void launcherAndSplashAreReplacedAndOtherUninstallersRepaired() throws Exception {
		JobRun.write(file("ishome/reslib/gswinppk/WindowsLauncher.exe"), "launcher");
		JobRun.write(file("ishome/images/Bellano/Splash/splash.gif"), "splash");
		JobRun.write(file("AC/Uninstall.AC/uninstaller.exe"), "old launcher");
		JobRun.write(file("AC/Uninstall.AC/archive.gif"), "old splash");
		jar("AC/Uninstall.AC/archive.jar", "a.class", BOOL, INT);
		jar("Other/Uninstall.Other/archive.jar", "x.class", INT);
		jar("Later/Uninstall.Later/archive.jar", "y.class");

		run("replace = com.bellano.ishield.ReplaceUninstallerLauncherWizardAction",
			"replace.splashName = splash.gif",
			"repair = com.bellano.ishield.RepairOtherUninstallers");

		assertEquals("launcher", JobRun.read(file("AC/Uninstall.AC/uninstaller.exe")));
		assertEquals("splash", JobRun.read(file("AC/Uninstall.AC/archive.gif")));
		// Other lacked BOOL, so it is appended after the existing entries, and INT, already
		// present, is not added twice.
		assertEquals("[x.class, " + INT + ", " + BOOL + "]", entries("Other/Uninstall.Other/archive.jar"));
		assertEquals("[y.class]", entries("Later/Uninstall.Later/archive.jar"));
		assertEquals("[a.class, " + BOOL + ", " + INT + "]", entries("AC/Uninstall.AC/archive.jar"));
		// The launcher and splash are replaced in place, so AC still holds only its Uninstall.AC
		// folder.
		assertEquals(1, file("AC").list().length);
	}

	@Test
	public void anEditorMissingFromThisArchiveLeavesTheOtherUninstallersAlone() throws Exception {
		jar("AC/Uninstall.AC/archive.jar", BOOL);
		jar("Other/Uninstall.Other/archive.jar", "x.class");

		run("repair = com.bellano.ishield.RepairOtherUninstallers");

		// Even with INT absent from this product's archive, the BOOL editor it does hold is still
		// added to Other's jar.
		assertEquals("[x.class, " + BOOL + "]", entries("Other/Uninstall.Other/archive.jar"));
	}
}
