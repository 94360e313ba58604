/*
 * Runs CustomExecInstallAction over a Run.dat that lists the suffixes 1 and 2, then checks what
 * each activated bean left behind. Every other bean starts inactive, so it can run only when an
 * entry activates it. Suffix 1 covers the shell exec, the after-restart exec, both delete beans
 * and the reboot flag, and suffix 2 covers the registry write. execwizardaction3 is not listed and
 * must stay inactive. With os.name set to Windows, registry values land as .val files under
 * wizard.registry.dir, and is.home comes from JobRun.isHome.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The post-install exec chain: Run.dat in the uninstaller folder lists "<execwizardactionN>"
 * entries (as CustomExecAction writes them); each activates its exec action and the related
 * beans with the same suffix, which then run in their turn; Run.dat is deleted. The registry is
 * the file store under wizard.registry.dir.
 */
public class CustomExecInstallActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void execChainsListedInRunDatRun() throws Exception {
		File root = folder.getRoot();
		File install = new File(root, "AC");
		// Run.dat names the suffixes 1 and 2 only. left1.txt and left2.txt are the targets of
		// deleteafterexecwizardaction1_1 and 1_2, which show that beans with the suffix 1 and an
		// underscore index are activated too.
		JobRun.write(new File(install, "Uninstall.AC/Run.dat"), "<execwizardaction1><execwizardaction2>");
		JobRun.write(new File(install, "left1.txt"), "");
		JobRun.write(new File(install, "left2.txt"), "");
		Wizard wizard = JobRun.silent(root, new String[] { "os.name=Windows 10", "wizard.registry.dir=" + root + "/registry",
			"is.home=" + JobRun.isHome(root, "WinRegistryUtils") },
			"customexecinstallaction = com.bellano.ishield.CustomExecInstallAction",
			"execwizardaction1 = com.installshield.wizardx.actions.ExecWizardAction",
			"execwizardaction1.active = false",
			"execwizardaction1.command = /bin/sh",
			"execwizardaction1.arguments[0] = -c",
			"execwizardaction1.arguments[1] = echo ran > '$P(absoluteInstallLocation)/ran.txt'",
			"execafterrestartwizardaction1 = com.bellano.ishield.ExecAfterRestartWizardAction",
			"execafterrestartwizardaction1.active = false",
			"execafterrestartwizardaction1.command = $P(absoluteInstallLocation)/setup.exe",
			"execafterrestartwizardaction1.arguments[0] = /q",
			"deleteafterexecwizardaction1_1 = com.bellano.ishield.DeleteAfterExecWizardAction",
			"deleteafterexecwizardaction1_1.active = false",
			"deleteafterexecwizardaction1_1.files[0] = left1.txt",
			"deleteafterexecwizardaction1_2 = com.bellano.ishield.DeleteAfterExecWizardAction",
			"deleteafterexecwizardaction1_2.active = false",
			"deleteafterexecwizardaction1_2.files[0] = left2.txt",
			"setrebootrequired1 = com.bellano.ishield.SetRebootRequired",
			"setrebootrequired1.active = false",
			"writeregistrywizardaction2 = com.bellano.ishield.WriteRegistryWizardAction",
			"writeregistrywizardaction2.active = false",
			"writeregistrywizardaction2.programVersionFolder = ArchiCAD 22",
			"writeregistrywizardaction2.registryKey = Vbe",
			"writeregistrywizardaction2.registryValueName = VbePath",
			"writeregistrywizardaction2.registryValue = $P(absoluteInstallLocation)",
			"execwizardaction3 = com.installshield.wizardx.actions.ExecWizardAction",
			"execwizardaction3.active = false",
			"execwizardaction3.command = /bin/false",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install,
			"product:ac/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC");

		// The shell exec ran, with $P(absoluteInstallLocation) resolved to the product's install
		// folder.
		assertEquals("ran\n", JobRun.read(new File(install, "ran.txt")));
		// The after-restart exec is not run. It is stored as a RunOnce value named after its bean,
		// holding the quoted command followed by each quoted argument.
		assertEquals("\"" + install + "/setup.exe\" \"/q\"",
			JobRun.read(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/RunOnce/execafterrestartwizardaction1.val")));
		// The key path is built below SOFTWARE/Bellano/ArchiCAD from programVersionFolder and
		// registryKey, and the value is named by registryValueName, with its $P resolved.
		assertEquals(install.getPath(), JobRun.read(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/ArchiCAD/ArchiCAD 22/Vbe/VbePath.val")));
		assertFalse(new File(install, "left1.txt").exists());
		assertFalse(new File(install, "left2.txt").exists());
		// Activating setrebootrequired1 marks a reboot as required in the system util service.
		assertTrue(((SystemUtilService) wizard.getServices().getService("systemUtilService")).isRebootRequired());
		assertFalse(wizard.getWizardTree().findWizardBean("execwizardaction3").isActive());
		// Run.dat is removed once the chain has run, so a later start does not run the chain
		// again.
		assertFalse(new File(install, "Uninstall.AC/Run.dat").exists());
	}
}
