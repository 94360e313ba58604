package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The uninstallers of the other products beside this one that asked for it (Auto.dat) run
 * silently; this product's own and the others stay. Each uninstaller here is a script that notes
 * its folder and arguments and empties its folder, as an uninstaller does.
 */
public class UninstallThirdPartiesWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theOtherUninstallersAskedForRunSilently() throws Exception {
		File product = folder.newFolder("Demo");
		File log = new File(folder.getRoot(), "log");
		for (String name : new String[] { "Uninstall.Demo", "Uninstall.Extra", "Uninstall.GD/Goodie", "Uninstall.NoAuto" }) {
			File macOS = new File(product, name + "/uninstaller.app/Contents/MacOS");
			macOS.mkdirs();
			File script = new File(macOS, "Uninstaller");
			Files.write(script.toPath(), Arrays.asList("#!/bin/sh", "echo \"" + name + " $*\" >> '" + log + "'", "rm -rf '" + new File(product, name) + "'/*"),
				StandardCharsets.UTF_8);
			script.setExecutable(true);
			if (!name.equals("Uninstall.NoAuto")) {
				new File(product, name + "/Auto.dat").createNewFile();
			}
		}

		new SilentWizard(folder.getRoot(),
			"uninstallthirdparties = com.bellano.ishield.UninstallThirdPartiesWizardBeanCondition",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = " + product,
			"product:demo/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.Demo").run();

		List<String> ran = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		Collections.sort(ran);
		assertEquals(Arrays.asList("Uninstall.Extra -W play.auto=YES", "Uninstall.GD/Goodie -W play.auto=YES"), ran);
		assertFalse(new File(product, "Uninstall.Extra").exists());
		assertFalse(new File(product, "Uninstall.GD").exists());
		assertTrue(new File(product, "Uninstall.Demo/Auto.dat").exists());
	}
}
