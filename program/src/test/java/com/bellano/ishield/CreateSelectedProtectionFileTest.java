/*
 * Checks that the protection type chosen in one install is written to Protection.dat in the
 * uninstaller folder and preselected by the next install, and that the bean writing the file runs
 * only for the custom setup type. Each test builds its wizard from the same bean lines in wizard()
 * and runs it silently, once or twice. Every run points install.dir and the VPD file into one
 * temporary folder, so a later run sees what an earlier run installed.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The protection type chosen at install is kept in the uninstaller folder's Protection.dat and
 * preselected by the next install; the setup type condition lets a bean run only for its type.
 */
public class CreateSelectedProtectionFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The protection panel defaults to "software" and the setup type panel to "typical", while the
	 * condition on createselectedprotectionfile asks for "custom". The product installs into
	 * $J(install.dir)/Demo with its uninstaller in Uninstall.Demo, which gives Demo/Uninstall.Demo
	 * as the folder for Protection.dat.
	 */
	private SilentWizard wizard() throws Exception {
		return new SilentWizard(folder.getRoot(),
			"setinstalledprotection = com.bellano.ishield.SetInstalledProtection",
			"protectionsetuptypepanelgraphisoft = com.bellano.ishield.SetupTypePanelBellano",
			"protectionsetuptypepanelgraphisoft.selectedSetupTypeId = software",
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.selectedSetupTypeId = typical",
			"install = com.installshield.product.wizardbeans.InstallAction",
			"createselectedprotectionfile = com.bellano.ishield.CreateSelectedProtectionFile",
			"createselectedprotectionfile.condition = com.bellano.ishield.IsSetupTypeSelectedWizardBeanCondition",
			"createselectedprotectionfile.condition.setupType = custom",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = $J(install.dir)/Demo",
			"product:demo/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.Demo");
	}

	@Test
	public void theNextInstallPreselectsTheProtectionTypeChosenBefore() throws Exception {
		SilentWizard wizard = wizard();
		// These settings are shared by both runs: install.dir and the VPD file in the temporary
		// folder, plus a -W override that selects the custom setup type so the conditioned bean
		// runs.
		String[] settings = { "-Dinstall.dir=" + folder.getRoot(), "-Dwizard.vpd.file=" + new File(folder.getRoot(), "vpd"), "-W", "setupTypes.selectedSetupTypeId=custom" };
		// The extra -W override chooses hardware in place of the panel's software default.
		wizard.run(settings[0], settings[1], settings[2], settings[3], "-W", "protectionsetuptypepanelgraphisoft.selectedSetupTypeId=hardware");
		File protection = new File(folder.getRoot(), "Demo/Uninstall.Demo/Protection.dat");
		assertEquals("hardware", new String(Files.readAllBytes(protection.toPath()), StandardCharsets.UTF_8));

		// This run leaves out the hardware override, so a "hardware" selection can only come from
		// the first install.
		Wizard next = wizard.run(settings);

		assertEquals("hardware", ((SetupTypePanelBellano)next.getWizardTree().findWizardBean("protectionsetuptypepanelgraphisoft")).getSelectedSetupTypeId());
	}

	@Test
	public void aBeanRunsOnlyForItsSetupType() throws Exception {
		SilentWizard wizard = wizard();
		String[] settings = { "-Dinstall.dir=" + folder.getRoot(), "-Dwizard.vpd.file=" + new File(folder.getRoot(), "vpd") };
		File protection = new File(folder.getRoot(), "Demo/Uninstall.Demo/Protection.dat");

		// With the default typical setup type the condition fails, so no file may appear.
		wizard.run(settings);
		assertFalse(protection.exists());

		// Selecting custom lets the bean run, and the protection panel keeps its software default,
		// which becomes the file's content.
		wizard.run(settings[0], settings[1], "-W", "setupTypes.selectedSetupTypeId=custom");
		assertEquals("software", new String(Files.readAllBytes(protection.toPath()), StandardCharsets.UTF_8));
	}
}
