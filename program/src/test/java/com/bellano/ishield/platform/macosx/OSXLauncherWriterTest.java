/*
 * Builds a Mac launcher bundle by running the installer runner silently on a wizard file written
 * for each test, then inspects what lands in the temporary folder. run first makes setup.jar with
 * Start as its main class, then writes the wizard file that names OSXLauncherWriter, the bundle
 * path, the stub, one localized name and that archive. It returns the text of the bundle's
 * Info.plist. The tests check the executable, the plist values, the localized strings and the
 * embedded archive, which is also started in a JVM of its own.
 */
package com.bellano.ishield.platform.macosx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellano.ishield.GSWizardStarter;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac launcher bundle the runner writes at build time for a wizard file that names the launcher
 * writer: from the shipped stub reslib/gsmacosxppk.zip, the executable renamed after the bundle,
 * Info.plist and InfoPlist.strings filled in, and the installer archive copied in with the wizard
 * starter as its start class, which starts the archive's own start class; a stub without the
 * executable is reported.
 */
public class OSXLauncherWriterTest {

	/**
	 * A fresh folder for each test keeps the fixed names setup.jar, mac.wizard and Setup.app from
	 * meeting files of another test; newFile fails on a name that already exists.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The archive's own start class. */
	public static class Start {
		/**
		 * No newline is printed, so the forked JVM's whole output can be compared exactly with
		 * "started [a]".
		 */
		public static void main(String[] args) {
			System.out.print("started " + Arrays.toString(args));
		}
	}

	/**
	 * The settings are "-Dname=value" arguments; they go before "-silent" and the wizard file
	 * path.
	 */
	private String run(String stub, String... settings) throws Exception {
		File archive = folder.newFile("setup.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Start.class.getName());
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive), manifest);
		// getName gives the binary name of the nested class, with its '$', so the entry path
		// matches the class file a class loader will look for inside the jar.
		String entry = Start.class.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new ZipEntry(entry));
		// The compiled class is copied from the test class path, so the archive can start Start
		// without the test classes.
		InputStream in = Start.class.getResourceAsStream("/" + entry);
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			jar.write(buffer, 0, n);
		}
		in.close();
		jar.close();
		File wizardFile = folder.newFile("mac.wizard");
		Files.write(wizardFile.toPath(), Arrays.asList("launcher = " + OSXLauncherWriter.class.getName(),
			"launcher.fileName = " + folder.getRoot() + "/Setup.app", "launcher.launcherStub = " + stub,
			"launcher.localizedNames[0] = en:Setup Localized.app", "launcher.applicationArchive.fileName = " + archive), StandardCharsets.UTF_8);
		// With the two settings of the first test, args becomes [-DGSINSTALLERGUID=...,
		// -DGSBUNDLEVERSION=2.5, -silent, mac.wizard path].
		String[] args = Arrays.copyOf(settings, settings.length + 2);
		args[settings.length] = "-silent";
		args[settings.length + 1] = wizardFile.getPath();
		// Restoring a clone of the properties keeps the run's -D settings from leaking into later
		// tests.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			WizardRunner.run(args, new PrintStream(new ByteArrayOutputStream()));
		} finally {
			System.setProperties(saved);
		}
		return new String(Files.readAllBytes(new File(folder.getRoot(), "Setup.app/Contents/Info.plist").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void bundleIsWrittenFromTheShippedStub() throws Exception {
		String plist = run("reslib/gsmacosxppk.zip", "-DGSINSTALLERGUID=0123-4567", "-DGSBUNDLEVERSION=2.5");

		assertTrue(new File(folder.getRoot(), "Setup.app/Contents/MacOS/Setup").isFile());
		// The "\n\t" in the first two fragments ties each value to the key before it; the bundle
		// name and executable "Setup" come from the bundle file name Setup.app without ".app".
		for (String value : new String[] { "CFBundleName</key>\n\t<string>Setup<", "CFBundleExecutable</key>\n\t<string>Setup<",
				"<string>2.5<", "<string>$JAVAROOT/setup.jar<", "<string>0123-4567<", "<string>/Contents/Resources/Java/archive.jar<" }) {
			assertTrue(value, plist.contains(value));
		}
		// The strings file is read as UTF-16, and the localized name "Setup Localized.app" is
		// expected without its ".app".
		assertEquals(Arrays.asList("CFBundleName = \"Setup Localized\";"), Files.readAllLines(
			new File(folder.getRoot(), "Setup.app/Contents/Resources/en.lproj/InfoPlist.strings").toPath(), StandardCharsets.UTF_16));
		File embedded = new File(folder.getRoot(), "Setup.app/Contents/Resources/Java/setup.jar");
		JarFile jar = new JarFile(embedded);
		assertEquals(GSWizardStarter.class.getName(), jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
		jar.close();
		// The error stream is merged so that any exception text shows up in the failed comparison
		// of the output.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", embedded.getPath(), "a").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = java.getInputStream().read(buffer); n > 0; n = java.getInputStream().read(buffer)) {
			out.write(buffer, 0, n);
		}
		assertEquals(0, java.waitFor());
		// The output "started [a]" shows that the wizard starter reached the archive's own
		// Start.main and passed on the argument unchanged.
		assertEquals("started [a]", out.toString("UTF-8"));
	}

	@Test
	public void anEarlierBundleIsReplaced() throws Exception {
		// A file left by an earlier bundle must be gone after the run, so the bundle is replaced
		// as a whole, not written over.
		File old = new File(folder.getRoot(), "Setup.app/Contents/MacOS/Old");
		old.getParentFile().mkdirs();
		old.createNewFile();

		run("reslib/gsmacosxppk.zip", "-DGSINSTALLERGUID=0123-4567", "-DGSBUNDLEVERSION=2.5");

		assertTrue(new File(folder.getRoot(), "Setup.app/Contents/MacOS/Setup").isFile());
		assertFalse(old.exists());
	}

	@Test
	public void stubWithoutTheExecutableIsReported() throws Exception {
		// The stub holds only an empty Contents/Info.plist and no executable under Contents/MacOS.
		File stub = folder.newFile("broken.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stub));
		zip.putNextEntry(new ZipEntry("Contents/"));
		zip.putNextEntry(new ZipEntry("Contents/Info.plist"));
		zip.close();
		try {
			// The stub is given as a file URI rather than a path like the shipped stub's.
			run(stub.toURI().toString());
			fail("no launcher without its executable");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The executable java launcher file isn't found"));
		}
	}
}
