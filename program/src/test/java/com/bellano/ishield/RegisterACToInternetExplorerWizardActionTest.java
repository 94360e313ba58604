/*
 * Runs the register wizard action silently against a fresh ArchiCAD install location, then reads
 * back through the registry service the single DragDrop entry it created. It next adds a second
 * entry by hand and runs the unregister action, checking that only the hand-made entry survives.
 * setUp copies the WinRegistryUtils library from java.library.path into a temporary lib folder,
 * points is.home at that folder's parent and points wizard.registry.dir at an empty temporary
 * folder. tearDown puts both properties back as they were.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.wizard.runner.WizardRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Internet Explorer drag and drop rights for ArchiCAD: the actions put GSWinRegistryUtilsService
 * into the build and write and read the registry through it at run time, here the file store of
 * the native stand-in under wizard.registry.dir.
 */
public class RegisterACToInternetExplorerWizardActionTest {

	private static final String DRAG_DROP = "SOFTWARE\\Microsoft\\Internet Explorer\\Low Rights\\DragDrop";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These hold the values that is.home and wizard.registry.dir had before setUp, as
	 * System.setProperty returns them. A null here means the property was unset, and restore then
	 * clears it instead of setting it.
	 */
	private String isHome;
	private String registryDir;

	@Before
	public void setUp() throws IOException {
		File lib = folder.newFolder("ishome", "lib");
		String library = System.mapLibraryName("WinRegistryUtils");
		// The library is looked up as one file inside java.library.path, so the copy throws an
		// IOException unless that property names a single folder holding the mapped library name.
		Files.copy(new File(System.getProperty("java.library.path"), library).toPath(), new File(lib, library).toPath());
		isHome = System.setProperty("is.home", lib.getParent());
		registryDir = System.setProperty("wizard.registry.dir", folder.newFolder("registry").getPath());
	}

	@After
	public void tearDown() {
		restore("is.home", isHome);
		restore("wizard.registry.dir", registryDir);
	}

	@Test
	public void registrationWritesTheRightsAndUnregistrationDeletesOnlyThisInstallation() throws Exception {
		String installLocation = folder.newFolder("ArchiCAD 21").getPath();
		run("register = com.bellano.ishield.RegisterACToInternetExplorerWizardAction", installLocation);

		GSWinRegistryUtilsService registry = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME);
		// Exactly one subkey is expected, so registering one installation must create a single
		// entry under DragDrop, whatever its name.
		String[] keys = registry.getSubKeyNames(3, 2, DRAG_DROP);
		assertEquals(1, keys.length);
		String key = DRAG_DROP + "\\" + keys[0];
		assertEquals("ArchiCAD.exe", registry.getRegistryValue(3, 2, key, "AppName", false));
		assertEquals(installLocation, registry.getRegistryValue(3, 1, key, "AppPath", false));
		assertEquals(3, registry.get32BitValue(3, 1, key, "Policy"));

		// The extra entry has the same AppName but a different AppPath. Unregistering must
		// therefore tell entries apart by their path, not just by the program name, for the final
		// assertion to hold.
		registry.createKey(3, 1, DRAG_DROP + "\\{other}");
		registry.setRegistryValue(3, 1, DRAG_DROP + "\\{other}", "AppName", "ArchiCAD.exe");
		registry.setRegistryValue(3, 1, DRAG_DROP + "\\{other}", "AppPath", "C:\\Other");
		run("unregister = com.bellano.ishield.UnregisterACFromInternetExplorerWizardAction", installLocation);
		assertArrayEquals(new String[] { "{other}" }, registry.getSubKeyNames(3, 2, DRAG_DROP));
	}

	private void run(String bean, String installLocation) throws Exception {
		File wizardFile = folder.newFile();
		// The bean file has three lines: the action bean, then a product bean whose
		// installLocation the action under test is run with.
		Files.write(wizardFile.toPath(), Arrays.asList(bean, "product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + installLocation), StandardCharsets.UTF_8);
		// The runner's output goes to out.txt, which each run overwrites. The stream is closed in
		// finally even when the run throws.
		PrintStream out = new PrintStream(new FileOutputStream(new File(folder.getRoot(), "out.txt")));
		try {
			WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, out);
		} finally {
			out.close();
		}
	}

	private static void restore(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}
}
