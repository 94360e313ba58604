/*
 * Builds a stand-alone installer bundle by running the wizard runner silently in a child Java
 * process whose working folder is a prepared installer folder, so the install package creator
 * action takes the installer's own files from there. The test lays out that folder with a random
 * payload and a .DS_Store, a product location set up by the server helper of the BIMServer finder
 * test, a wizard file whose location panel names the output folder, and an app bundle template
 * under the wizard's is.home. It then checks the bundle name, the copied files, the launcher's
 * execute bit and that nothing else was copied.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.runner.WizardRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A standalone installer application: the installer app bundle put into the build is written to
 * the chosen folder under the product's name, version, language and build, and the installer's
 * own folder (where it runs from) is copied into it.
 */
public class InstallPackageCreatorWizardActionTest {

	/**
	 * A fresh root for each test, removed afterwards, so the installer, product and output folders
	 * of one run never meet another's.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theInstallerBecomesAnApplicationOfItsOwn() throws Exception {
		File installer = folder.newFolder("Installer");
		byte[] data = new byte[100000];
		// The fixed seed 1 makes the 100000-byte payload the same in every run, so a byte mismatch
		// can be reproduced.
		new Random(1).nextBytes(data);
		new File(installer, "Setup").mkdirs();
		Files.write(new File(installer, "Setup/data.bin").toPath(), data);
		// The empty .DS_Store is there only to show that the copy leaves such files out.
		new File(installer, ".DS_Store").createNewFile();
		File ac = folder.newFolder("ArchiCAD 21");
		GSInstalledBIMServerFinderActionTest.server(ac, 5010, "INT");
		File output = folder.newFolder("output");
		// The location panel is inactive so the silent run never waits for input, and its field at
		// index 1 carries the output folder the bundle is written to.
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"installpackagelocationuserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"installpackagelocationuserinputpanel.active = false",
			"installpackagelocationuserinputpanel.fields[1].value = " + output,
			"installpackagecreatorwizardaction = com.bellano.ishield.InstallPackageCreatorWizardAction",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac,
			"product:ac.key.version.major = 21",
			"product:ac.key.version.minor = 0",
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.ArchiCAD");
		// The template bundle is placed after the wizard is created because its path comes from
		// the wizard's isHome().
		File app = new File(wizard.isHome(), "Programs/ArchiCAD Installer.app/Contents");
		new File(app, "MacOS").mkdirs();
		Files.write(new File(app, "Info.plist").toPath(), "plist".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app, "MacOS/ArchiCAD Installer").toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));

		// the installer's folder is the one it runs in
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), WizardRunner.class.getName(), "-silent",
			"-Dis.home=" + wizard.isHome(), "-Dos.name=Windows 10", wizard.file.getPath()).directory(installer).redirectErrorStream(true)
			.redirectOutput(new File(folder.getRoot(), "out.txt")).start();
		// The child must exit with 0; its merged output is kept in out.txt under the root for
		// reading when this fails.
		assertEquals(0, run.waitFor());

		// The expected name joins ArchiCAD with major version 21, the language INT and the 5010
		// given to the server helper: "ArchiCAD21 INT 5010.app".
		File contents = new File(output, "ArchiCAD21 INT 5010.app/Contents");
		assertEquals("plist", new String(Files.readAllBytes(new File(contents, "Info.plist").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(contents, "MacOS/ArchiCAD Installer").canExecute());
		assertArrayEquals(data, Files.readAllBytes(new File(contents, "Setup/data.bin").toPath()));
		assertFalse(new File(contents, ".DS_Store").exists());
		// Sorting makes the check independent of File.list order; exactly these three entries
		// means only the template and the installer's Setup folder were copied.
		assertEquals(Arrays.asList("Info.plist", "MacOS", "Setup"), sorted(contents.list()));
	}

	/**
	 * Sorts the given array in place and returns a list view over that same array.
	 */
	private static java.util.List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
