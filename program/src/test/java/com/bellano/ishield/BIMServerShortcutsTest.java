/*
 * Tests how BIM Server module shortcuts are chosen, created, recorded, taken over, recreated from
 * the master's record and removed. windows() fakes a Windows system: a file-store registry holding
 * the desktop and AppData shell folders and master module 2100, and a desktop service that writes
 * link files as text under wizard.desktop.dir. wizard() builds the shortcut panel with a selected
 * desktop shortcut and an unselected Quick Launch one, plus the module 21.5 product whose
 * uninstaller folder receives Shortcut.dat and AllShortcuts.dat. Shortcut.dat holds selected ids
 * in angle brackets. AllShortcuts.dat joins records of the form <folder><name><command><arguments>
 * with "|".
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A module's shortcuts: chosen on the shortcut panel, created and recorded in the uninstaller
 * folder (Shortcut.dat, AllShortcuts.dat), taken over from another module, recreated from the
 * master module's record and removed again. On Windows the desktop folders come from the registry
 * (the file store) and the desktop service writes the links into wizard.desktop.dir; the Windows
 * paths are built with backslashes, which name no folder here, so a desktop link keeps the name
 * the desktop service created it under ("Start &lt;name&gt;").
 */
public class BIMServerShortcutsTest {

	/**
	 * The shell folders key, read under both HKEY_LOCAL_MACHINE and HKEY_CURRENT_USER.
	 */
	private static final String SHELL_FOLDERS = "SOFTWARE/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders/";

	private static final String PANEL = "shortcutpanelgraphisoft";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns system property settings as "name=value". The master tests write their record into
	 * the 2100 uninstaller folder, 2100 being the master version set here.
	 */
	private String[] windows() throws Exception {
		File root = folder.getRoot();
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/" + SHELL_FOLDERS + "Common Desktop.val"), root + "/desktop/AllUsersDesktop");
		JobRun.write(new File(root, "registry/HKEY_CURRENT_USER/" + SHELL_FOLDERS + "AppData.val"), root + "/appdata");
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/SOFTWARE/Bellano/BIM Server/Master Module Version.val"), "2100");
		return new String[] { "os.name=Windows 10", "is.home=" + JobRun.isHome(root, "WinRegistryUtils", "GSMacUtils"),
			"wizard.registry.dir=" + root + "/registry", "wizard.desktop.dir=" + root + "/desktop" };
	}

	/**
	 * The lines with the shortcut panel of a desktop and a Quick Launch shortcut, the product of
	 * the module 21.5 and its uninstaller folder.
	 */
	private String[] wizard(String... beans) {
		// Shortcut 0 is not given a selected value, yet the tests find it selected. Shortcut 1
		// with property type 2 is recorded as "quicklaunch". Only the main component is installed,
		// so shortcuts of "extra" are left out. The uninstaller location is relative to the
		// install location, so the records go to server()/Uninstall/Uninstall.BS.2150.
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.active = false",
			PANEL + " = com.bellano.ishield.ShortcutPanelBellano", PANEL + ".active = false",
			PANEL + ".shortcuts[0].id = shortcuticondesktop_main_1", PANEL + ".shortcuts[0].displayName = BIM Server 21.5",
			PANEL + ".shortcuts[0].description = Configurator on the desktop",
			PANEL + ".shortcuts[0].command = $P(absoluteInstallLocation)/Configurator.exe",
			PANEL + ".shortcuts[1].id = shortcuticondesktop_main_2", PANEL + ".shortcuts[1].displayName = BIM Server 21.5",
			PANEL + ".shortcuts[1].description = Configurator in Quick Launch",
			PANEL + ".shortcuts[1].command = $P(absoluteInstallLocation)/Configurator.exe", PANEL + ".shortcuts[1].propertyType = 2",
			PANEL + ".shortcuts[1].selected = false",
			"product:bimserver = com.installshield.product.Product",
			"product:bimserver.installLocation = " + server(),
			"product:bimserver/main = com.installshield.product.ProductComponent",
			"product:main.installed = true",
			"product:bimserver/extra = com.installshield.product.ProductComponent",
			"product:bimserver/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall/Uninstall.BS.2150"));
		lines.addAll(Arrays.asList(beans));
		return lines.toArray(new String[lines.size()]);
	}

	private File server() {
		return new File(folder.getRoot(), "BIM Server");
	}

	private File uninstaller(String version, String file) {
		return new File(server(), "Uninstall/Uninstall.BS." + version + "/" + file);
	}

	private File link(String folderName, String name) {
		return new File(folder.getRoot(), "desktop/" + folderName + "/" + name + ".lnk");
	}

	/**
	 * $P(absoluteInstallLocation)/Configurator.exe is expected in its Windows form, with every
	 * slash turned into a backslash.
	 */
	private String command() {
		return server().getPath().replace('/', '\\') + "\\Configurator.exe";
	}

	@Test
	public void selectedShortcutsAreCreatedAndAddedToTheRecords() throws Exception {
		// An existing record must survive: the new desktop record is appended after "|".
		JobRun.write(uninstaller("2150", "AllShortcuts.dat"), "<desktop><Old><C:\\Old\\old.exe><>");

		JobRun.silent(folder.getRoot(), windows(), wizard("create = com.bellano.ishield.CreateBIMServerDesktopShortcutsWizardAction"));

		// The link carries the desktop service's "Start" name, and its target is the backslash
		// command.
		assertTrue(JobRun.read(link("AllUsersDesktop", "Start BIM Server 21.5")).contains("target=" + command()));
		assertEquals("<shortcuticondesktop_main_1>", JobRun.read(uninstaller("2150", "Shortcut.dat")));
		assertEquals("<desktop><Old><C:\\Old\\old.exe><>|<desktop><BIM Server 21.5><" + command() + "><>",
			JobRun.read(uninstaller("2150", "AllShortcuts.dat")));
	}

	@Test
	public void recordTakesTheSelectedShortcutsAndTheOtherShortcutsOfInstalledComponents() throws Exception {
		uninstaller("2150", "").mkdirs();

		// Other shortcuts are given as folder|component|command|name. Only the one of the
		// installed main component is recorded.
		JobRun.silent(folder.getRoot(), windows(), wizard("record = com.bellano.ishield.CreateAllShortcutsDatFileWizardAction",
			"record.otherShortcuts[0] = startmenu|main|$P(absoluteInstallLocation)/Configurator.exe|Configurator",
			"record.otherShortcuts[1] = root|extra|$P(absoluteInstallLocation)/Extra.exe|Extra"));

		assertEquals("<shortcuticondesktop_main_1>", JobRun.read(uninstaller("2150", "Shortcut.dat")));
		assertEquals("<desktop><BIM Server 21.5><" + command() + "><>|<startmenu><Configurator><" + command() + "><>",
			JobRun.read(uninstaller("2150", "AllShortcuts.dat")));
		// Recording alone creates no links, so not even the desktop folder appears.
		assertFalse(new File(folder.getRoot(), "desktop").exists());
	}

	@Test
	public void choiceOfTheOtherModuleIsTakenOver() throws Exception {
		// The other module's choice, Quick Launch only, replaces the panel's default choice.
		JobRun.write(uninstaller("2100", "Shortcut.dat"), "<shortcuticondesktop_main_2>");

		Wizard wizard = JobRun.silent(folder.getRoot(), windows(), wizard(
			"getmodulebimserverinformationwizardaction.otherModuleUninstallFolder = Uninstall/Uninstall.BS.2100",
			"bydat = com.bellano.ishield.SetShortcutPanelBellanoByShortcutDatWizardAction"));

		assertEquals("shortcuticondesktop_main_2", panel(wizard).getSelectedShortcuts());
	}

	@Test
	public void masterShortcutsAreRecreatedInTheStartMenuFolderAndRemovedAgain() throws Exception {
		JobRun.write(uninstaller("2100", "AllShortcuts.dat"),
			"<desktop><BIM Server 21><C:\\BIM\\21.exe><-x>|<startmenu><Configurator 21><C:\\BIM\\Configurator.exe><>");
		// StartMenu.dat gives the start menu folder name, ended with CRLF.
		JobRun.write(uninstaller("2150", "StartMenu.dat"), "Bellano BIM Server\r\n");

		JobRun.silent(folder.getRoot(), windows(), wizard("master = com.bellano.ishield.CreateMasterBIMServerAllShortcutsWizardAction"));
		// The start menu link lands in AllUsersPrograms under the folder named in StartMenu.dat,
		// although windows() registers no such folder.
		File startMenuLink = link("AllUsersPrograms", "Bellano BIM Server/Configurator 21");
		assertTrue(JobRun.read(startMenuLink).contains("target=C:\\BIM\\Configurator.exe"));
		assertTrue(JobRun.read(link("AllUsersDesktop", "Start BIM Server 21")).contains("arguments=-x"));

		// A link under the record's own name, "BIM Server 21", is what the delete bean removes,
		// alongside the start menu link.
		JobRun.write(link("AllUsersDesktop", "BIM Server 21"), "target=C:\\BIM\\21.exe\n");
		JobRun.silent(folder.getRoot(), windows(), wizard(
			"getmodulebimserverinformationwizardaction.otherModuleUninstallFolder = Uninstall/Uninstall.BS.2100",
			"delete = com.bellano.ishield.DeleteMasterBIMServerAllShortcutsWizardAction"));
		assertFalse(startMenuLink.exists());
		assertFalse(link("AllUsersDesktop", "BIM Server 21").exists());
	}

	@Test
	public void emptyRecordOfTheMasterRecreatesAndRemovesNothing() throws Exception {
		// The master's record is empty.
		JobRun.write(uninstaller("2100", "AllShortcuts.dat"), "");

		String[] settings = windows();
		SilentWizard run = new SilentWizard(folder.getRoot(), wizard("master = com.bellano.ishield.CreateMasterBIMServerAllShortcutsWizardAction",
			"getmodulebimserverinformationwizardaction.otherModuleUninstallFolder = Uninstall/Uninstall.BS.2100",
			"delete = com.bellano.ishield.DeleteMasterBIMServerAllShortcutsWizardAction"));
		for (int i = 0; i < settings.length; i++) {
			// SilentWizard takes the settings as -D command line options, unlike JobRun.silent.
			settings[i] = "-D" + settings[i];
		}
		run.run(settings);

		// Run's printout must contain no error, and no link folder may be created.
		assertFalse(run.out, run.out.contains("[err]"));
		assertFalse(new File(folder.getRoot(), "desktop").exists());
	}

	@Test
	public void optionsFileRecordsTheChoiceAndReplaysIt() throws Exception {
		Wizard wizard = JobRun.silent(folder.getRoot(), windows(), wizard());
		// Entry type 2 is the options file template. Its text shows the choice both with display
		// names and as the quoted value on its last line.
		String entry = panel(wizard).getOptionsTemplateEntries(2)[0].toString();
		assertTrue(entry, entry.endsWith("\n-W " + PANEL + ".selectedShortcuts=\"shortcuticondesktop_main_1\""));
		assertTrue(entry, entry.contains("-W " + PANEL + ".selectedShortcuts=shortcuticondesktop_main_1 (BIM Server 21.5)"));

		// Setting selectedShortcuts in the wizard file replays a choice: only the Quick Launch
		// shortcut ends up selected.
		wizard = JobRun.silent(folder.getRoot(), windows(), wizard(PANEL + ".selectedShortcuts = shortcuticondesktop_main_2"));
		assertFalse(panel(wizard).getShortcuts()[0].isSelected());
		assertTrue(panel(wizard).getShortcuts()[1].isSelected());
	}

	@Test(timeout = 60000)
	public void shortcutsChosenOnThePanelAreCreated() throws Exception {
		uninstaller("2150", "").mkdirs();
		List<String> lines = new ArrayList<String>(Arrays.asList(wizard("create = com.bellano.ishield.CreateBIMServerDesktopShortcutsWizardAction")));
		// Removing the inactive line makes the panel show, so the run waits for a click.
		lines.remove(PANEL + ".active = false");
		FutureTask<Wizard> run = JobRun.start(folder.getRoot(), windows(), lines.toArray(new String[lines.size()]));

		JobRun.waitFor(JCheckBox.class, null);
		final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (Window window : Window.getWindows()) {
			checkBoxes(window, boxes);
		}
		// Exactly two showing check boxes are expected, one per shortcut.
		assertEquals(2, boxes.size());
		final JButton next = JobRun.waitFor(JButton.class, "Next >");
		// The clicks run on the event dispatch thread: they clear the desktop box, tick the Quick
		// Launch box and press Next.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				boxes.get(0).doClick();
				boxes.get(1).doClick();
				next.doClick();
			}
		});
		// The wizard must finish within 30 seconds of the click, inside the test's 60-second
		// timeout.
		run.get(30, TimeUnit.SECONDS);

		assertEquals("<shortcuticondesktop_main_2>", JobRun.read(uninstaller("2150", "Shortcut.dat")));
		assertEquals("<quicklaunch><BIM Server 21.5><" + command() + "><>", JobRun.read(uninstaller("2150", "AllShortcuts.dat")));
	}

	@Test
	public void dockShortcutOnMacTurnsOnItsDockIcon() throws Exception {
		File app = folder.newFolder("Applications", "BIM Server.app");
		File home = folder.newFolder("home");
		uninstaller("2150", "").mkdirs();

		// On Mac, shortcut 1 becomes the srv shortcut pointing at the application bundle, and
		// shortcut 0 is hidden. The dock bean is inactive and has an absolute target.
		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "user.home=" + home,
			"is.home=" + JobRun.isHome(folder.getRoot(), "GSMacUtils") }, wizard(
			PANEL + ".shortcuts[1].id = shortcuticondesktop_srv", PANEL + ".shortcuts[1].selected = true",
			PANEL + ".shortcuts[1].command = " + app, PANEL + ".shortcuts[0].visible = false",
			"create = com.bellano.ishield.CreateBIMServerDesktopShortcutsWizardAction",
			"gsdockiconinstallation_srv = com.bellano.ishield.GSDockIconInstallation", "gsdockiconinstallation_srv.active = false",
			"gsdockiconinstallation_srv.target = " + app, "gsdockiconinstallation_srv.relativeTarget = false"));

		// The .dock file in user.home gets one line: the name, a tab and the bundle path with a
		// trailing slash.
		assertEquals(Arrays.asList("BIM Server\t" + app + "/"), Files.readAllLines(new File(home, ".dock").toPath(), StandardCharsets.UTF_8));
		// Only the srv id is recorded, so the hidden shortcut 0 is not.
		assertEquals("<shortcuticondesktop_srv>", JobRun.read(uninstaller("2150", "Shortcut.dat")));
		assertEquals("<dock><BIM Server 21.5><" + app + "><>", JobRun.read(uninstaller("2150", "AllShortcuts.dat")));
	}

	private static ShortcutPanelBellano panel(Wizard wizard) {
		return (ShortcutPanelBellano) wizard.getWizardTree().findWizardBean(PANEL);
	}

	/**
	 * Walks the whole component tree but keeps only check boxes that are showing, so hidden ones
	 * in other windows are not counted.
	 */
	private static void checkBoxes(Component c, List<JCheckBox> boxes) {
		if (c instanceof JCheckBox && c.isShowing()) {
			boxes.add((JCheckBox) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				checkBoxes(child, boxes);
			}
		}
	}
}
