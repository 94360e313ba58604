/*
 * Runs the same silent install twice into one temporary folder and reads the two record files in
 * the uninstaller folder. Two CustomExecAction beans with the suffixes 5 and 12 sit under one
 * component. Each adds its install-time entry to Run.dat and its uninstall entry to UnRunTemp.dat,
 * in bean order. The second run is an install over the first, and it must not double any entry.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installing (and installing again, which replaces) records each exec step once in the
 * uninstaller folder: the install-time step in Run.dat, the uninstall-time one in UnRunTemp.dat.
 */
public class CustomExecActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachStepIsRecordedOnceForInstallAndUninstall() throws Exception {
		// The number at the end of each bean name becomes the N of its entries:
		// customexecactioninstall5 yields <execwizardaction5> and <execwizardactionuninstall5>.
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"install = com.installshield.product.wizardbeans.InstallAction",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = $J(install.dir)/Demo",
			"product:demo/main = com.installshield.product.ProductComponent",
			"product:main.key.UID = 22222222222222222222222222222222",
			"product:demo/main/customexecactioninstall5 = com.bellano.ishield.CustomExecAction",
			"product:demo/main/customexecactioninstall12 = com.bellano.ishield.CustomExecAction",
			"product:demo/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.Demo");
		String[] settings = { "-Dinstall.dir=" + folder.getRoot(), "-Dwizard.vpd.file=" + new File(folder.getRoot(), "vpd") };

		// Both runs share the VPD file, so the second run replaces the first install; a repeated
		// entry would show up as <execwizardaction5> twice in the strings checked below.
		wizard.run(settings);
		wizard.run(settings);

		File uninstaller = new File(folder.getRoot(), "Demo/Uninstall.Demo");
		assertEquals("<execwizardaction5><execwizardaction12>", new String(Files.readAllBytes(new File(uninstaller, "Run.dat").toPath()), StandardCharsets.UTF_8));
		assertEquals("<execwizardactionuninstall5><execwizardactionuninstall12>",
			new String(Files.readAllBytes(new File(uninstaller, "UnRunTemp.dat").toPath()), StandardCharsets.UTF_8));
	}
}
