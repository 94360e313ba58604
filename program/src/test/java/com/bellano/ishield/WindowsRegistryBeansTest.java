/*
 * Each test sets up registry values and files, then writes bean lines plus a product installed in
 * install, with its uninstaller in Uninstall.AC, into windows.wizard. It runs that file silently
 * and inspects the registry folder, the written files or the beans' conditions. The registry and
 * the desktop are plain folders in the temporary folder. System properties set in setUp point to
 * them, and tearDown restores those properties. The native libraries are copied from
 * java.library.path into ishome/lib, whose parent becomes is.home.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.WizardTree;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Windows beans of a hotfix that work on the registry, here the file store of the native
 * stand-in: Start Menu shortcuts recreated, the Add/Remove Programs entry and the backup files
 * removed, and the platform gates.
 */
public class WindowsRegistryBeansTest {

	private static final String CURRENT_VERSION = "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion";
	/**
	 * These are system properties the beans read; setUp keeps each one's earlier value in saved at
	 * the same index.
	 */
	private static final String[] SETTINGS = { "is.home", "wizard.registry.dir", "wizard.desktop.dir", "user.name" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File install;
	private File registry;
	/**
	 * Holds the earlier values of SETTINGS, null where a property was unset, so that tearDown
	 * clears it rather than setting it.
	 */
	private String[] saved = new String[SETTINGS.length];

	@Before
	public void setUp() throws IOException {
		File lib = folder.newFolder("ishome", "lib");
		for (String name : new String[] { "WinRegistryUtils", "ShellLink" }) {
			// mapLibraryName gives the platform's file name, such as libShellLink.so on Linux;
			// java.library.path is taken here as one folder.
			String library = System.mapLibraryName(name);
			Files.copy(new File(System.getProperty("java.library.path"), library).toPath(), new File(lib, library).toPath());
		}
		install = folder.newFolder("install");
		registry = folder.newFolder("registry");
		// is.home is the parent of lib, that is ishome, and user.name keeps the current user until
		// a test changes it.
		String[] values = { lib.getParent(), registry.getPath(), folder.newFolder("desktop").getPath(), System.getProperty("user.name") };
		for (int i = 0; i < SETTINGS.length; i++) {
			saved[i] = System.setProperty(SETTINGS[i], values[i]);
		}
	}

	@After
	public void tearDown() {
		for (int i = 0; i < SETTINGS.length; i++) {
			if (saved[i] == null) {
				System.clearProperty(SETTINGS[i]);
			} else {
				System.setProperty(SETTINGS[i], saved[i]);
			}
		}
	}

	@Test
	public void startMenuShortcutsIntoThisInstallationAreRecreated() throws Exception {
		// The Common Programs value in the registry points the beans at this folder as the
		// all-users Start Menu programs.
		File programs = new File(System.getProperty("wizard.desktop.dir"), "AllUsersPrograms");
		value(CURRENT_VERSION + "/Explorer/Shell Folders", "Common Programs", programs.getPath());
		// StartMenu.dat names the Start Menu folder, ArchiCAD 23, in which the shortcuts are
		// looked for.
		write(new File(install, "Uninstall.AC/StartMenu.dat"), "ArchiCAD 23");
		// Shortcuts here are text files of key=value lines; only the one targeting this
		// installation is expected to be rewritten.
		File ours = write(new File(programs, "ArchiCAD 23/ArchiCAD 23.lnk"), "target=" + install + "/ArchiCAD.exe\n");
		File other = write(new File(programs, "ArchiCAD 23/Other.lnk"), "target=/other/ArchiCAD.exe\n");
		File log = new File(install, "Uninstall.AC/Updater.log");

		run("recreate = com.bellano.ishield.RecreateStartMenuWizardAction", "recreate.names[0] = ArchiCAD.exe",
			"recreate.names[1] = Missing.exe", "recreate.logFile = " + log);

		// The rewritten target uses backslashes, and the working directory is that target cut at
		// its last backslash.
		String target = (install + "/ArchiCAD.exe").replace('/', '\\');
		assertTrue(read(ours).startsWith("target=" + target + "\n"));
		assertTrue(read(ours).contains("workingDirectory=" + target.substring(0, target.lastIndexOf('\\')) + "\n"));
		assertEquals("target=/other/ArchiCAD.exe\n", read(other));
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_16LE);
		// The UTF-16LE log names both entries of names, including Missing.exe, for which no
		// shortcut exists.
		assertTrue(text, text.contains("ArchiCAD.exe") && text.contains("Missing.exe"));
	}

	@Test
	public void addRemoveEntryAndBackupsOfThisInstallationAreDeleted() throws Exception {
		String uninstall = CURRENT_VERSION + "/Uninstall/";
		// Two Add/Remove entries share the key {ABC} with different suffixes; only the one whose
		// UninstallString points into this installation is expected to go.
		value(uninstall + "{ABC}-10", "UninstallString", "C:\\Other\\Uninstall.AC\\uninstaller.exe");
		value(uninstall + "{ABC}-20", "UninstallString", install + "\\Uninstall.AC\\uninstaller.exe");
		// Each RunOnce value Delete plus a file name pairs with a backup file; c.DLL checks letter
		// case, and keep.dll has no backup.
		for (String name : new String[] { "a.dll", "b.dll", "c.DLL", "keep.dll" }) {
			value(CURRENT_VERSION + "/RunOnce", "Delete" + name, "cmd");
		}
		// Backups are matched by a .backup suffix, with or without a tag after it and in any case,
		// in subfolders too.
		File[] backups = { write(new File(install, "a.dll.backup"), ""), write(new File(install, "sub/b.dll.backupENG"), ""),
			write(new File(install, "sub/c.DLL.BACKUP"), "") };
		File keep = write(new File(install, "keep.dll"), "");

		run("deleteaddremove = com.bellano.ishield.DeleteAddRemoveWizardAction", "deleteaddremove.key = {ABC}",
			"deletebackups = com.bellano.ishield.DeleteBackupsWizardAction");

		assertArrayEquals(new String[] { "{ABC}-10" }, new File(registry, uninstall).list());
		for (File backup : backups) {
			assertFalse(backup.getPath(), backup.exists());
		}
		assertTrue(keep.exists());
		// The RunOnce values of the deleted backups go as well, while keep.dll's value stays.
		assertArrayEquals(new String[] { "Deletekeep.dll.val" }, new File(registry, CURRENT_VERSION + "/RunOnce").list());
	}

	@Test
	public void platformGatesFollowTheRegistryAndTheUser() throws Exception {
		value("HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows NT/CurrentVersion", "CurrentVersion", "6.3");
		String[] gated = { "win32 = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"win32.condition = com.bellano.ishield.PlatformWIN32WizardBeanCondition",
			"admin = com.bellano.ishield.Wow64Mode64KeyWizardAction",
			"admin.condition = com.bellano.ishield.IsAdministratorWizardBeanCondition" };

		// With root as the user name, the admin gate is expected to hold.
		System.setProperty("user.name", "root");
		WizardTree tree = run(gated);
		assertTrue(tree.findWizardBean("win32").conditionsTrue());
		assertTrue(tree.findWizardBean("admin").conditionsTrue());

		// This adds the Wow6432Node copy of the version key next to the existing one.
		value("HKEY_LOCAL_MACHINE/SOFTWARE/Wow6432Node/Microsoft/Windows NT/CurrentVersion", "CurrentVersion", "6.3");
		System.setProperty("user.name", "guest");
		tree = run(gated);
		// With the Wow6432Node key present and a guest user, both gates fail.
		assertFalse(tree.findWizardBean("win32").conditionsTrue());
		assertFalse(tree.findWizardBean("admin").conditionsTrue());
	}

	/**
	 * Writes one registry value as a .val file in its key's folder, creating the folders as
	 * needed.
	 */
	private void value(String key, String name, String value) throws IOException {
		write(new File(registry, key + "/" + name + ".val"), value);
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Bean lines come first, then the product. The same windows.wizard file is overwritten on each
	 * call, so one test can run twice.
	 */
	private WizardTree run(String... beans) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(beans));
		lines.addAll(Arrays.asList("product:ac = com.installshield.product.Product", "product:ac.installLocation = " + install,
			"product:ac/uninstaller = com.installshield.product.actions.UninstallerArchive", "product:uninstaller.installLocation = Uninstall.AC"));
		File wizardFile = new File(folder.getRoot(), "windows.wizard");
		Files.write(wizardFile.toPath(), lines, StandardCharsets.UTF_8);
		return WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream())).getWizardTree();
	}
}
