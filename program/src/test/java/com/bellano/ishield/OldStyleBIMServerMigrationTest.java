/*
 * Builds an old-layout server folder, with product registry records and an uninstall registry key
 * on Windows or the user's vpd.properties on Mac. It then silently runs the wizard that lines()
 * gives and checks the files, records, key and shortcut choices left afterwards. The shared lines
 * place the server-information action and the shortcut panel before the three migration actions.
 * Each test passes its system settings to SilentWizard.run as -D arguments.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Moving a BIM Server of the old layout (everything in the install folder, uninstall data in
 * Uninstall.BS) to the module layout (Server Modules/2100): the shortcuts it had are chosen
 * again, its folders move, its logs move to the versioned uninstall folder, and its product
 * registry records and uninstall registry key go.
 */
public class OldStyleBIMServerMigrationTest {

	/**
	 * The old server's id appears in its vpd record, in the part record that points to it, in the
	 * uninstall key name before "-R1", and in the information action's settings.
	 */
	private static final String ID = "00500030021000000030100001R10000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anOldStyleServerMovesToTheModuleLayout() throws Exception {
		// Shortcut.dat lists desktop and bimservermanager, and the versioned uninstall folder
		// Uninstall.BS.2100 already exists.
		File server = folder.newFolder("BIM Server");
		write(new File(server, "Uninstall.BS/Updater.log"), "log");
		write(new File(server, "Uninstall.BS/Shortcut.dat"), "<desktop><bimservermanager>");
		write(new File(server, "TeamworkServer/sub/b.txt"), "b");
		write(new File(server, "readme.txt"), "readme");
		new File(server, "Uninstall/Uninstall.BS.2100").mkdirs();
		File vpd = new File(folder.getRoot(), "vpd.properties");
		// Three records: the server itself, a part whose seventh field is the server's id, and an
		// unrelated one; only the last, starting with 007, must remain.
		Files.write(vpd.toPath(), Arrays.asList(
			ID + "|21|0|1|R|1|||BIM Server 21||||" + server,
			"00600030021000000030100001R10000|21|0|1|R|1|" + ID + "|1|BIM Server part||||" + server,
			"00700030021000000030100001R10000|21|0|1|R|1|||Other||||" + folder.getRoot()), StandardCharsets.UTF_8);
		// Named with the id and R1, the release value given to the information action.
		File key = new File(folder.getRoot(), "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/" + ID + "-R1");
		key.mkdirs();

		SilentWizard wizard = new SilentWizard(folder.getRoot(), lines(server));
		// is.home, the vpd file and the registry folder go to the runner as -D settings.
		Wizard run = wizard.run("-Dis.home=" + wizard.isHome(), "-Dwizard.vpd.file=" + vpd, "-Dwizard.registry.dir=" + new File(folder.getRoot(), "registry"));

		ShortcutBellano[] shortcuts = ((ShortcutPanelBellano)run.getWizardTree().findWizardBean("shortcutpanelgraphisoft")).getShortcuts();
		// startmenu was selected in the lines but ends unselected, while desktop and
		// bimservermanager, the two in Shortcut.dat, end selected.
		assertEquals("true false true", shortcuts[0].isSelected() + " " + shortcuts[1].isSelected() + " " + shortcuts[2].isSelected());
		// Moved under Server Modules/2100, the versionThousandForm given to the information
		// action.
		assertEquals("b", read(new File(server, "Server Modules/2100/TeamworkServer/sub/b.txt")));
		assertEquals("readme", read(new File(server, "Server Modules/2100/readme.txt")));
		assertFalse(new File(server, "TeamworkServer").exists());
		assertEquals("log", read(new File(server, "Uninstall/Uninstall.BS.2100/Updater.log")));
		assertFalse(new File(server, "Uninstall.BS").exists());
		List<String> records = Files.readAllLines(vpd.toPath(), StandardCharsets.UTF_8);
		assertEquals(1, records.size());
		assertTrue(records.get(0).startsWith("007"));
		assertFalse(key.exists());
	}

	@Test
	public void onMacTheRecordsOfTheServerGoFromTheUsersProductRegistry() throws Exception {
		File server = folder.newFolder("BIM Server");
		write(new File(server, "TeamworkServer/a.txt"), "a");
		// Server Modules is there, its version folder is not yet.
		new File(server, "Server Modules").mkdirs();
		File home = folder.newFolder("home");
		String n = System.lineSeparator();
		// The second record differs from the id only in its last three characters, and it must go
		// as well; the 006 record must stay.
		write(new File(home, "vpd.properties"), ID + "|a" + n + "00500030021000000030100001R10123|b" + n + "00600030021000000030100001R10000|c" + n);

		// There is no is.home or registry setting on Mac; the records are read from vpd.properties
		// in the user.home given here.
		new SilentWizard(folder.getRoot(), lines(server)).run("-Dos.name=Mac OS X", "-Duser.home=" + home);

		// Compared exactly, so the rewritten file must keep the platform line separator after the
		// remaining record.
		assertEquals("00600030021000000030100001R10000|c" + n, read(new File(home, "vpd.properties")));
		assertEquals("a", read(new File(server, "Server Modules/2100/TeamworkServer/a.txt")));
		assertFalse(new File(server, "TeamworkServer").exists());
	}

	@Test
	public void whatCannotBeMovedStaysInTheInstallFolder() throws Exception {
		File server = folder.newFolder("BIM Server");
		write(new File(server, "TeamworkServer/sub/b.txt"), "b");
		// Server Modules links to a disk that is not there, so nothing can be moved into it.
		Files.createSymbolicLink(new File(server, "Server Modules").toPath(), new File(folder.getRoot(), "unplugged").toPath());

		SilentWizard wizard = new SilentWizard(folder.getRoot(), lines(server));
		wizard.run("-Dis.home=" + wizard.isHome(), "-Dwizard.vpd.file=" + new File(folder.getRoot(), "vpd.properties"),
			"-Dwizard.registry.dir=" + new File(folder.getRoot(), "registry"));

		// The file stays at its old place, and the run still finishes.
		assertEquals("b", read(new File(server, "TeamworkServer/sub/b.txt")));
	}

	/**
	 * The information about the old server (as the module information action finds it), the
	 * shortcut panel, and the three migration actions in the order they run.
	 */
	private static String[] lines(File server) {
		// The information action and the shortcut panel are inactive; the shortcut, move and
		// delete actions follow in that order, and the product bean gives the install location.
		return new String[] {
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.active = false",
			"getmodulebimserverinformationwizardaction.oldStyleBIMServerID = " + ID,
			"getmodulebimserverinformationwizardaction.oldStyleBIMServerReleaseTypeReleaseNumber = R1",
			"getmodulebimserverinformationwizardaction.versionThousandForm = 2100",
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.active = false",
			"shortcutpanelgraphisoft.shortcuts[0].id = desktop",
			"shortcutpanelgraphisoft.shortcuts[1].id = startmenu",
			"shortcutpanelgraphisoft.shortcuts[1].selected = true",
			"shortcutpanelgraphisoft.shortcuts[2].id = bimservermanager",
			"setshortcuts = com.bellano.ishield.SetShortcutPanelBellanoByOldStyleShortcutDatWizardAction",
			"moveoldstyle = com.bellano.ishield.MoveOldStyleBIMServerToServerModuleWizardAction",
			"moveoldstyle.filesFoldersToMove[0] = TeamworkServer",
			"moveoldstyle.filesFoldersToMove[1] = readme.txt",
			"deleteoldstyle = com.bellano.ishield.DeleteOldStyleBIMServerInstallationInformation",
			"product:bs = com.installshield.product.Product",
			"product:bs.installLocation = " + server };
	}

	/**
	 * Creates the parent folders first, so nested paths such as Uninstall.BS/Updater.log can be
	 * written directly.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the bytes as UTF-8 without changing line ends, which the Mac test relies on.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
