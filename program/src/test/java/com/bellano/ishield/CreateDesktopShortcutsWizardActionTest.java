/*
 * Runs silent installs and uninstalls through JobRun, with system settings that pose as Windows or
 * Mac OS X, and checks the links, Dock entries and Shortcut.dat records left in a temporary
 * folder. windows writes an is.home folder with RefreshDesktop.exe and registry value files that
 * place the common desktop and AppData inside that folder. product appends a Viewer product with
 * an uninstaller archive to any bean lines, and shortcutDat names the record file in that
 * archive's folder. The tests vary which shortcuts are selected, whether the refresh program or a
 * file of the same name in the temp folder exists, and which records or links already exist.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Desktop, Quick Launch and Dock shortcuts: created at install from the shortcut panel and recorded
 * in Shortcut.dat of the uninstaller folder, removed at uninstall. On Windows the desktop folders
 * come from the registry (the file store under wizard.registry.dir) and the links are written by
 * the desktop service into wizard.desktop.dir. The Windows branch builds its paths with
 * backslashes, which name no folder on this machine, so a link keeps the name the desktop service
 * created it under ("Start <name>").
 */
public class CreateDesktopShortcutsWizardActionTest {

	/**
	 * The registry key path used under both hives; each value is a file named after the value with
	 * a .val ending, holding the value's data.
	 */
	private static final String SHELL_FOLDERS = "SOFTWARE/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Besides returning the settings, each call writes the is.home folder, RefreshDesktop.exe and
	 * the registry files again under the root.
	 */
	private String[] windows() throws Exception {
		File root = folder.getRoot();
		File isHome = JobRun.isHome(root, "WinRegistryUtils");
		// The refresh program; one test deletes it to show that shortcuts are still made without
		// it.
		JobRun.write(new File(isHome, "Programs/RefreshDesktop.exe"), "#!/bin/sh\n");
		// The all-users desktop folder, where the tests expect the links.
		JobRun.write(new File(root, "registry/HKEY_LOCAL_MACHINE/" + SHELL_FOLDERS + "Common Desktop.val"), root + "/desktop/AllUsersDesktop");
		JobRun.write(new File(root, "registry/HKEY_CURRENT_USER/" + SHELL_FOLDERS + "AppData.val"), root + "/appdata");
		return new String[] { "os.name=Windows 10", "is.home=" + isHome, "wizard.registry.dir=" + root + "/registry",
			"wizard.desktop.dir=" + root + "/desktop" };
	}

	/**
	 * Puts the given bean lines first, then a Viewer product whose uninstaller archive lives in
	 * Uninstall.AC, the folder of Shortcut.dat.
	 */
	private String[] product(String... beans) {
		String[] product = { "product:viewer = com.installshield.product.Product",
			"product:viewer.installLocation = " + folder.getRoot() + "/Viewer",
			"product:viewer/uninst = com.installshield.product.actions.UninstallerArchive",
			"product:uninst.installLocation = Uninstall.AC" };
		// copyOf pads the bean lines with nulls, which arraycopy then overwrites with the product
		// lines.
		String[] lines = Arrays.copyOf(beans, beans.length + product.length);
		System.arraycopy(product, 0, lines, beans.length, product.length);
		return lines;
	}

	private File shortcutDat() {
		return new File(folder.getRoot(), "Viewer/Uninstall.AC/Shortcut.dat");
	}

	@Test
	public void selectedShortcutsAreCreatedRecordedAndRemovedAtUninstall() throws Exception {
		// Creates the uninstaller folder that will hold Shortcut.dat.
		new File(folder.getRoot(), "Viewer/Uninstall.AC").mkdirs();
		// Two selected Viewer entries, the second with propertyType 2, and an unselected Other
		// entry.
		JobRun.silent(folder.getRoot(), windows(), product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].command = $P(absoluteInstallLocation)/Viewer.exe",
			"shortcutpanelgraphisoft.shortcuts[1].id = shortcuticondesktop_main_2",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[1].command = $P(absoluteInstallLocation)/Viewer.exe",
			"shortcutpanelgraphisoft.shortcuts[1].propertyType = 2",
			"shortcutpanelgraphisoft.shortcuts[2].id = shortcuticondesktop_main_3",
			"shortcutpanelgraphisoft.shortcuts[2].displayName = Other",
			"shortcutpanelgraphisoft.shortcuts[2].command = $P(absoluteInstallLocation)/Other.exe",
			"shortcutpanelgraphisoft.shortcuts[2].selected = false",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction"));

		// The link carries the "Start " prefix of the name the desktop service gave it.
		File link = new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Viewer.lnk");
		assertTrue(JobRun.read(link).contains("Viewer.exe"));
		assertFalse(new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Other.lnk").exists());
		// The ids are recorded in reverse panel order, each in angle brackets, and the unselected
		// Other is neither linked nor recorded.
		assertEquals("<shortcuticondesktop_main_2><shortcuticondesktop_main_1>", JobRun.read(shortcutDat()));

		// A second run uninstalls, naming the link by its desktop: entry.
		JobRun.silent(folder.getRoot(), windows(), product(
			"deletedesktopshortcutswizardaction = com.bellano.ishield.DeleteDesktopShortcutsWizardAction",
			"deletedesktopshortcutswizardaction.desktopIcons[0] = desktop:Start Viewer"));
		assertFalse(link.exists());
	}

	@Test
	public void shortcutsAreCreatedAndRecordedWithoutTheRefreshProgram() throws Exception {
		new File(folder.getRoot(), "Viewer/Uninstall.AC").mkdirs();
		String[] settings = windows();
		// Deletes the refresh program that windows() has just written.
		new File(folder.getRoot(), "ishome/Programs/RefreshDesktop.exe").delete();
		JobRun.silent(folder.getRoot(), settings, product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].command = $P(absoluteInstallLocation)/Viewer.exe",
			"shortcutpanelgraphisoft.shortcuts[1].id = shortcuticondesktop_main_3",
			"shortcutpanelgraphisoft.shortcuts[1].displayName = Other",
			"shortcutpanelgraphisoft.shortcuts[1].command = $P(absoluteInstallLocation)/Other.exe",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction"));

		assertTrue(new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Viewer.lnk").exists());
		// Both selected shortcuts are recorded, again with the last one first.
		assertEquals("<shortcuticondesktop_main_3><shortcuticondesktop_main_1>", JobRun.read(shortcutDat()));
	}

	@Test
	public void aFileOfTheSameNameInTheTempFolderStays() throws Exception {
		File tmp = folder.newFolder("tmp");
		JobRun.write(new File(tmp, "RefreshDesktop.exe"), "another program");
		// copyOf grows the settings to five entries, and the fifth points java.io.tmpdir at a
		// folder holding a file named like the refresh program.
		String[] settings = Arrays.copyOf(windows(), 5);
		settings[4] = "java.io.tmpdir=" + tmp;
		JobRun.silent(folder.getRoot(), settings, product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].command = $P(absoluteInstallLocation)/Viewer.exe",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction"));

		assertTrue(new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Viewer.lnk").exists());
		// The run must neither overwrite nor delete that file.
		assertEquals("another program", JobRun.read(new File(tmp, "RefreshDesktop.exe")));
	}

	@Test
	public void aShortcutAlreadyGoneDoesNotKeepTheNextFromBeingRemoved() throws Exception {
		File link = new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Viewer.lnk");
		// Only Viewer's link exists, so the Other entry listed first is already gone and must not
		// stop the second entry from being removed.
		JobRun.write(link, "Viewer.exe");
		JobRun.silent(folder.getRoot(), windows(), product(
			"deletedesktopshortcutswizardaction = com.bellano.ishield.DeleteDesktopShortcutsWizardAction",
			"deletedesktopshortcutswizardaction.desktopIcons[0] = desktop:Start Other",
			"deletedesktopshortcutswizardaction.desktopIcons[1] = desktop:Start Viewer"));
		assertFalse(link.exists());
	}

	@Test
	public void shortcutRecordedInShortcutDatIsCreatedAgainWhenNotSelected() throws Exception {
		// A record from an earlier install. The panel is inactive and the shortcut is unselected,
		// yet the shortcut is created again and the record appears only once.
		JobRun.write(shortcutDat(), "<shortcuticondesktop_main_3>");
		JobRun.silent(folder.getRoot(), windows(), product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.active = false",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_3",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Other",
			"shortcutpanelgraphisoft.shortcuts[0].command = $P(absoluteInstallLocation)/Other.exe",
			"shortcutpanelgraphisoft.shortcuts[0].selected = false",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction"));

		assertTrue(new File(folder.getRoot(), "desktop/AllUsersDesktop/Start Other.lnk").exists());
		assertEquals("<shortcuticondesktop_main_3>", JobRun.read(shortcutDat()));
	}

	/** This machine has no osascript, so Finder's alias cannot be made. */
	@Test
	public void desktopAliasOnMacThatCannotBeMadeIsNotRecorded() throws Exception {
		// Skipped where osascript exists, because there the alias could be made.
		Assume.assumeFalse(new File("/usr/bin/osascript").exists());
		new File(folder.getRoot(), "Viewer/Uninstall.AC").mkdirs();
		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "user.home=" + folder.newFolder("home"),
			"is.home=" + JobRun.isHome(folder.getRoot(), "GSMacUtils") }, product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcuticondesktop_main_1",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].command = $P(absoluteInstallLocation)/Viewer.app",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction"));

		// Shortcut.dat is written but holds no record.
		assertEquals("", JobRun.read(shortcutDat()));
	}

	@Test
	public void dockShortcutWithTheDefaultIdActivatesItsDockBean() throws Exception {
		// The target app folder, and a home whose .dock file lists Finder as a tab-separated name
		// and path line.
		File app = folder.newFolder("Applications", "Viewer.app");
		File home = folder.newFolder("home");
		File dock = new File(home, ".dock");
		JobRun.write(dock, "Finder\t/System/Finder.app/\n");
		new File(folder.getRoot(), "Viewer/Uninstall.AC").mkdirs();
		JobRun.silent(folder.getRoot(), new String[] { "os.name=Mac OS X", "user.home=" + home,
			"is.home=" + JobRun.isHome(folder.getRoot(), "GSMacUtils") }, product(
			"shortcutpanelgraphisoft = com.bellano.ishield.ShortcutPanelBellano",
			"shortcutpanelgraphisoft.shortcuts[0].id = shortcut_Bellano3",
			"shortcutpanelgraphisoft.shortcuts[0].displayName = Viewer",
			"shortcutpanelgraphisoft.shortcuts[0].propertyType = 2",
			"createdesktopshortcutswizardaction = com.bellano.ishield.CreateDesktopShortcutsWizardAction",
			"gsdockiconinstallation3 = com.bellano.ishield.GSDockIconInstallation",
			"gsdockiconinstallation3.active = false",
			"gsdockiconinstallation3.target = " + app,
			"gsdockiconinstallation3.relativeTarget = false",
			"gsdockiconinstallation3.position = 1"));

		// Viewer is added after Finder, at position 1, with a trailing slash, so the inactive bean
		// gsdockiconinstallation3 ran for the matching id shortcut_Bellano3.
		assertEquals(Arrays.asList("Finder\t/System/Finder.app/", "Viewer\t" + app + "/"), Files.readAllLines(dock.toPath(), StandardCharsets.UTF_8));
		// The Dock shortcut is recorded like a desktop one.
		assertEquals("<shortcut_Bellano3>", JobRun.read(shortcutDat()));
	}
}
