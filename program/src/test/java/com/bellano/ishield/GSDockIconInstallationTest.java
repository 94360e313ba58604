/*
 * Runs the dock icon installation and uninstallation beans in silent wizards and compares the
 * .dock file line by line. Each line holds a name and a path ending in a slash, separated by a
 * tab. setUp copies the GSMacUtils library into a fresh is.home/lib and points user.home at a temp
 * folder, so the dock file and the library both live under the test's folder. tearDown puts both
 * properties back.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.runner.WizardRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dock icons: the actions put GSMacFileUtilsService into the build, and at run time the service
 * manager hands it out from its home folder, with the native GSMacUtils library put there. The
 * Dock of the native stand-in is the file .dock in user.home.
 */
public class GSDockIconInstallationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String userHome;
	private String isHome;
	private File dock;

	@Before
	public void setUp() throws IOException {
		File lib = folder.newFolder("ishome", "lib");
		String library = System.mapLibraryName("GSMacUtils");
		// Treats java.library.path as one folder that holds the library under this platform's
		// mapped name.
		Files.copy(new File(System.getProperty("java.library.path"), library).toPath(), new File(lib, library).toPath());
		// setProperty returns the old value; keeping it lets tearDown restore it, or clear the
		// property when it was unset.
		isHome = System.setProperty("is.home", lib.getParent());
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", folder.newFolder("home").getPath());
		// The dock path is built after user.home is changed, so it points into the temp home.
		dock = new File(System.getProperty("user.home"), ".dock");
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
		if (isHome == null) {
			System.clearProperty("is.home");
		} else {
			System.setProperty("is.home", isHome);
		}
	}

	@Test
	public void installationAddsTheIconAndUninstallationRemovesIt() throws Exception {
		String app = folder.newFolder("Apps", "Viewer.app").getPath();
		Files.write(dock.toPath(), Collections.singletonList("Finder\t/System/Finder.app/"), StandardCharsets.UTF_8);

		run("dock = com.bellano.ishield.GSDockIconInstallation", "dock.target = " + app, "dock.relativeTarget = false",
			"dock.position = 1");
		// The new line carries the bundle name without .app and the path with a slash added;
		// position 1 puts it straight after Finder.
		assertEquals(java.util.Arrays.asList("Finder\t/System/Finder.app/", "Viewer\t" + app + "/"), dockItems());

		run("undock = com.bellano.ishield.GSDockIconUninstallation", "undock.target = " + app, "undock.relativeTarget = false");
		assertEquals(Collections.singletonList("Finder\t/System/Finder.app/"), dockItems());
	}

	@Test
	public void positionFromTheEndCountsBackFromTheLastItem() throws Exception {
		String app = folder.newFolder("Apps", "Viewer.app").getPath();
		Files.write(dock.toPath(), java.util.Arrays.asList("Finder\t/Finder/", "Mail\t/Mail/", "Safari\t/Safari/", "Trash\t/Trash/"),
			StandardCharsets.UTF_8);

		run("dock = com.bellano.ishield.GSDockIconInstallation", "dock.target = " + app, "dock.relativeTarget = false",
			"dock.position = 3", "dock.positionMethod = 2");
		// Traced: of four items, the new one goes in before Mail, the third counting from the end
		// (Trash, Safari, Mail).
		assertEquals(java.util.Arrays.asList("Finder\t/Finder/", "Viewer\t" + app + "/", "Mail\t/Mail/", "Safari\t/Safari/", "Trash\t/Trash/"),
			dockItems());
	}

	private List<String> dockItems() throws IOException {
		return Files.readAllLines(dock.toPath(), StandardCharsets.UTF_8);
	}

	private void run(String... lines) throws Exception {
		File wizardFile = folder.newFile();
		Files.write(wizardFile.toPath(), java.util.Arrays.asList(lines), StandardCharsets.UTF_8);
		// Output goes to out.txt under the temp folder and is closed in finally, even if the run
		// throws.
		PrintStream out = new PrintStream(new FileOutputStream(new File(folder.getRoot(), "out.txt")));
		try {
			WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, out);
		} finally {
			out.close();
		}
	}
}
