package com.bellano.ishield.platform.macosx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.installshield.util.jvm.ApplicationArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
 * The Mac launcher bundle written at build time from a stub zip (its entries written as a stream,
 * with no sizes in their headers): the executable renamed after the bundle, the Info.plist and
 * InfoPlist.strings placeholders filled in, and the installer archive copied in with the wizard
 * starter as its start class.
 */
public class OSXLauncherWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
	}

	@Test
	public void bundleIsWrittenFromTheStub() throws Exception {
		File stub = folder.newFile("gsmacosxppk.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stub));
		zip.putNextEntry(new ZipEntry("Contents/"));
		zip.putNextEntry(new ZipEntry("Contents/MacOS/"));
		zip.putNextEntry(new ZipEntry("Contents/Resources/"));
		zip.putNextEntry(new ZipEntry("Contents/Resources/en.lproj/"));
		put(zip, "Contents/MacOS/JavaApplicationStub", "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
		put(zip, "Contents/Info.plist", ("<key>CFBundleName</key><string>{application-name}</string>\n"
			+ "<key>ClassPath</key><string>{classpath}</string>\n<key>GUID</key><string>{FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF}</string>\n"
			+ "<key>Archive</key><string>{installer-path}</string>\n").getBytes(StandardCharsets.UTF_8));
		put(zip, "Contents/Resources/en.lproj/InfoPlist.strings", "CFBundleName = \"<LOC_REPLACE>\";\n".getBytes(StandardCharsets.UTF_16));
		zip.close();

		File archive = folder.newFile("setup.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "run");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive), manifest);
		jar.putNextEntry(new ZipEntry("run.class"));
		jar.close();

		File bundle = new File(folder.getRoot(), "Setup.app");
		OSXLauncherWriter writer = new OSXLauncherWriter();
		writer.setFileName(bundle.getPath());
		writer.setLauncherStub(stub.toURI().toURL());
		ApplicationArchive applicationArchive = new ApplicationArchive();
		applicationArchive.setFileName(archive.getPath());
		writer.setApplicationArchive(applicationArchive);
		writer.setLocalizedNames(new String[] { "en:Setup Localized.app" });
		String guid = System.setProperty("GSINSTALLERGUID", "{0123}");
		try {
			writer.write();
		} finally {
			if (guid == null) {
				System.clearProperty("GSINSTALLERGUID");
			} else {
				System.setProperty("GSINSTALLERGUID", guid);
			}
		}

		assertEquals("#!/bin/sh\n", new String(Files.readAllBytes(new File(writer.getExecutableFileName()).toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("<key>CFBundleName</key><string>Setup</string>", "<key>ClassPath</key><string>$JAVAROOT/setup.jar</string>",
			"<key>GUID</key><string>{0123}</string>", "<key>Archive</key><string>/Contents/Resources/Java/archive.jar</string>"),
			Files.readAllLines(new File(bundle, "Contents/Info.plist").toPath(), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("CFBundleName = \"Setup Localized\";"),
			Files.readAllLines(new File(bundle, "Contents/Resources/en.lproj/InfoPlist.strings").toPath(), StandardCharsets.UTF_16));
		JarFile embedded = new JarFile(new File(bundle, "Contents/Resources/Java/setup.jar"));
		try {
			Attributes main = embedded.getManifest().getMainAttributes();
			assertEquals("com.bellano.ishield.GSWizardStarter", main.getValue(Attributes.Name.MAIN_CLASS));
			assertEquals("run", main.getValue("GS-Start-Class"));
			assertNotNull(embedded.getEntry("com/bellano/ishield/GSWizardStarter.class"));
			assertNotNull(embedded.getEntry("run.class"));
		} finally {
			embedded.close();
		}
	}
}
