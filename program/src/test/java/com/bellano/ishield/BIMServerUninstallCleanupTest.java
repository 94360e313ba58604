/*
 * Checks what a module's uninstall actions remove and keep, each case running a silent wizard on a
 * fresh temporary root. run() adds a product whose install location is server() and an uninstaller
 * archive at Uninstall/Uninstall.BS.2150, the folder uninstaller() points into, then places the
 * beans under test ahead of them. Some tests run twice in a row on the same files, so the first
 * run's result is the second run's input. The exit-time deletion runs in its own process, because
 * it only happens once that process ends.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a module's uninstaller clears away: the module's data and configuration, the run records
 * of its uninstaller folder (UnRun.dat kept over a maintenance run), the uninstaller folder, a
 * folder at exit; and the reboot page without Back when a reboot is pending.
 */
public class BIMServerUninstallCleanupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File server() {
		return new File(folder.getRoot(), "BIM Server");
	}

	/**
	 * An empty name gives the uninstaller folder itself, which the tests list or check for
	 * existence.
	 */
	private File uninstaller(String file) {
		return new File(server(), "Uninstall/Uninstall.BS.2150/" + file);
	}

	/**
	 * The product lines come after the caller's beans; the uninstaller archive's location,
	 * relative to the product, names the same folder as uninstaller().
	 */
	private Wizard run(String... beans) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(beans));
		lines.addAll(Arrays.asList("product:bimserver = com.installshield.product.Product", "product:bimserver.installLocation = " + server(),
			"product:bimserver/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall/Uninstall.BS.2150"));
		File root = folder.getRoot();
		return JobRun.silent(root, new String[] { "is.home=" + JobRun.isHome(root, "WinRegistryUtils") }, lines.toArray(new String[lines.size()]));
	}

	@Test
	public void moduleDataIsDeletedAndWhatTheUserAddedStays() throws Exception {
		// versionThousandForm 2150 picks this folder; the 2100 folder made below checks that other
		// modules are left alone.
		File module = new File(server(), "Server Modules/2150");
		String[] data = { "TeamworkServer/Logs/2024/server.log", "TeamworkServer/Config/server.xml", "TeamworkServer/Repository.lock",
			"TeamworkMessagingServer/data/queue.db", "TeamworkMessagingServer/bin/broker" };
		for (String file : data) {
			JobRun.write(new File(module, file), "x");
		}
		JobRun.write(new File(module, "TeamworkServer/Backups/project.bak"), "x");
		new File(server(), "Server Modules/2100/TeamworkServer/Logs").mkdirs();

		run("getmodulebimserverinformationuninstallwizardaction = com.bellano.ishield.GetModuleBIMServerInformationUninstallWizardAction",
			"getmodulebimserverinformationuninstallwizardaction.active = false",
			"getmodulebimserverinformationuninstallwizardaction.versionThousandForm = 2150",
			"moduledata = com.bellano.ishield.DeleteBIMServerModuleDataWizardAction");

		// Every listed data file is gone, but TeamworkServer stays because its Backups folder
		// still holds the user's file.
		assertEquals(Arrays.asList("TeamworkServer"), Arrays.asList(module.list()));
		assertEquals(Arrays.asList("Backups"), Arrays.asList(new File(module, "TeamworkServer").list()));
		assertTrue(new File(server(), "Server Modules/2100/TeamworkServer/Logs").isDirectory());

		// With the user's file gone, a second run finds nothing to keep and removes the whole
		// module folder.
		new File(module, "TeamworkServer/Backups/project.bak").delete();
		run("getmodulebimserverinformationuninstallwizardaction = com.bellano.ishield.GetModuleBIMServerInformationUninstallWizardAction",
			"getmodulebimserverinformationuninstallwizardaction.active = false",
			"getmodulebimserverinformationuninstallwizardaction.versionThousandForm = 2150",
			"moduledata = com.bellano.ishield.DeleteBIMServerModuleDataWizardAction");
		assertFalse(module.exists());
	}

	@Test
	public void unRunRecordIsKeptOverAMaintenanceRunAndTheRunRecordsDeleted() throws Exception {
		JobRun.write(uninstaller("UnRun.dat"), "first run");
		JobRun.write(uninstaller("Run.dat"), "run");

		// The first UnRun.dat is copied aside before the maintenance run overwrites it on the next
		// line; the save action puts the saved copy back.
		run("copy = com.bellano.ishield.CopyUnrunDatFileWizardAction");
		JobRun.write(uninstaller("UnRun.dat"), "maintenance run");
		run("save = com.bellano.ishield.SaveUnrunDatFileWizardAction");
		assertEquals("first run", JobRun.read(uninstaller("UnRun.dat")));

		// Copy then delete leaves UnRun.dat alone: Run.dat and the copy made aside are both
		// removed.
		run("copy = com.bellano.ishield.CopyUnrunDatFileWizardAction", "delete = com.bellano.ishield.DeleteRunUnrunDatFilesWizardAction");
		assertEquals(Arrays.asList("UnRun.dat"), Arrays.asList(uninstaller("").list()));
	}

	@Test
	public void unRunRecordIsCopiedByteForByte() throws Exception {
		// The text holds a character outside ASCII, written as a single ISO-8859-1 byte, so any
		// decoding and re-encoding on the way would change the bytes compared below.
		byte[] record = "<C:\\Programme\\M\u00fcller>".getBytes(StandardCharsets.ISO_8859_1);
		uninstaller("").mkdirs();
		Files.write(uninstaller("UnRun.dat").toPath(), record);

		run("copy = com.bellano.ishield.CopyUnrunDatFileWizardAction");

		assertArrayEquals(record, Files.readAllBytes(uninstaller("UnRunTemp.dat").toPath()));
	}

	@Test
	public void uninstallerFolderIsDeleted() throws Exception {
		JobRun.write(uninstaller("lib/uninstall.jar"), "x");
		JobRun.write(uninstaller("UnRun.dat"), "x");

		run("deleteuninstaller = com.bellano.ishield.DeleteUninstallFolderWizardAction");

		assertFalse(uninstaller("").exists());
		// Only the module's own uninstaller folder goes; its parent Uninstall folder stays for
		// other modules.
		assertTrue(new File(server(), "Uninstall").isDirectory());
	}

	/**
	 * The uninstaller folder's action whose product service lookup fails.
	 */
	public static class NoProductService extends DeleteUninstallFolderWizardAction {
		/**
		 * Every service lookup fails, so the action cannot learn the install location the
		 * uninstaller folder is found from.
		 */
		public Object getService(String name) throws ServiceException {
			throw new ServiceException(301, "no such service: " + name);
		}
	}

	@Test
	public void installLocationStaysWhenTheUninstallerFolderIsUnknown() throws Exception {
		JobRun.write(uninstaller("UnRun.dat"), "x");

		run("deleteuninstaller = " + NoProductService.class.getName());

		// The run still finishes, and nothing is deleted when the folder cannot be located.
		assertTrue(uninstaller("UnRun.dat").exists());
	}

	@Test
	public void folderIsDeletedWhenTheUninstallerEnds() throws Exception {
		File left = new File(folder.getRoot(), "BIM Server/Server Modules");
		JobRun.write(new File(left, "2150/TeamworkServer/left.txt"), "x");
		// $P(absoluteInstallLocation) resolves to the product's install location, so the folder to
		// delete is server()/Server Modules, holding the file made above.
		SilentWizard wizard = new SilentWizard(folder.getRoot(), "ondelete = com.bellano.ishield.DeleteDirectoryOnExitWizardAction",
			"ondelete.folder = $P(absoluteInstallLocation)/Server Modules", "ondelete.recursive = true",
			"product:bimserver = com.installshield.product.Product", "product:bimserver.installLocation = " + server());

		// Exit code 0 from the separate process is expected; its output is the failure message,
		// and the check on left comes only after that process has ended.
		assertEquals(wizard.out, 0, wizard.runInOwnProcess(null));

		assertFalse(left.exists());
	}

	@Test
	public void rebootPageLosesBackWhenARebootIsPending() throws Exception {
		// Without a pending reboot the action leaves the reboot page's navigation options at 0.
		Wizard wizard = run("nodisable = com.bellano.ishield.SetBackButtonDisabledUninstallWizardAction",
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel", "rebootPanel.active = false");
		assertEquals(0, ((WizardPanel) wizard.getWizardTree().findWizardBean("rebootPanel")).getNavigationOptions());

		// SetRebootRequired runs before the disable action in the same wizard, which changes the
		// options to 6.
		wizard = run("reboot = com.bellano.ishield.SetRebootRequired", "disable = com.bellano.ishield.SetBackButtonDisabledUninstallWizardAction",
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel", "rebootPanel.active = false");
		assertEquals(6, ((WizardPanel) wizard.getWizardTree().findWizardBean("rebootPanel")).getNavigationOptions());
	}
}
