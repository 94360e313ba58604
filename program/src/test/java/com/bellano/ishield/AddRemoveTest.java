/*
 * Runs the silent wizard on a generated bean script and checks the results on disk. setUp points
 * is.home, the registry directory and the home directory at fresh temp folders through the harness
 * settings rule. run appends a product to the caller's beans and runs the wizard silently with its
 * output discarded; the product installs to App, has version 14.2 and has an uninstaller in
 * App/Uninstall. value reads a registry value back as the text of a file under the Uninstall key's
 * folder. The tests check the entry's values and the numbered key of a second instance, and which
 * files and folders the delete-section action removes or keeps.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.runner.WizardRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Add/Remove Programs: the Uninstall registry entry (a further instance gets a numbered key), and
 * the clean-up of configured files in the install folder and the browser folders. The Windows
 * registry is the stand-in's file store.
 */
public class AddRemoveTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	private File isHome;
	private File registry;

	@Before
	public void setUp() throws Exception
	{
		isHome = WizardHarness.isHome(temp.getRoot(), "WinRegistryUtils");
		registry = temp.newFolder("registry");
		settings.set("is.home", isHome.getPath());
		settings.set("wizard.registry.dir", registry.getPath());
		settings.set("wizard.dir.home", temp.newFolder("home").getPath());
	}

	private void run(String... lines) throws Exception
	{
		// Each run writes a new temp file, so a second run in the same test never overwrites the
		// first script.
		File file = temp.newFile();
		List<String> all = new ArrayList<String>(Arrays.asList(lines));
		all.addAll(Arrays.asList("product:app = com.installshield.product.Product",
			"product:app.vendor = Bellano",
			"product:app.installLocation = " + new File(temp.getRoot(), "App"),
			"product:app.key.version.major = 14",
			"product:app.key.version.minor = 2",
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall"));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		// The wizard's console output is sent to a byte buffer that is never read.
		WizardRunner.run(new String[] { "-silent", file.getPath() }, new PrintStream(new ByteArrayOutputStream()));
	}

	private String value(String key, String name) throws Exception
	{
		// Each registry key is a folder under the registry directory, and each value is a file
		// named after the value with a .val suffix, read as UTF-8.
		File file = new File(registry, "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/" + key + "/" + name + ".val");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void theEntryNamesTheProductAndAFurtherInstanceGetsANumberedKey() throws Exception
	{
		File icons = new File(isHome, "images/Bellano/icons");
		icons.mkdirs();
		// The icon is only put into is.home's images folder; the assertions below expect it copied
		// into the uninstaller folder and named in DisplayIcon.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(icons, "app.ico"));
		File uninstall = temp.newFolder("App", "Uninstall");
		// The expected EstimatedSize of 4 matches these 4096 bytes divided by 1024.
		Files.write(new File(uninstall.getParentFile(), "data.bin").toPath(), new byte[4096]);
		String[] action = { "createaddremovewizardaction = com.bellano.ishield.CreateAddRemoveWizardAction",
			"createaddremovewizardaction.fileName = app.ico", "createaddremovewizardaction.key = AppKey",
			"createaddremovewizardaction.addRemoveString = My App 14",
			"createaddremovewizardaction.componentIDForSetUninstallLocation = componentID",
			"createaddremovewizardaction.relativePathForSetUninstallLocation = relativePath" };

		run(action);
		// Registry paths use backslashes and the folder is given with a trailing one, so the
		// forward slashes of the temp path are swapped on hosts that use them.
		String uninstaller = uninstall.getPath().replace('/', '\\') + "\\";
		assertEquals("My App 14", value("AppKey", "DisplayName"));
		assertEquals(uninstaller + "uninstaller.exe", value("AppKey", "UninstallString"));
		assertEquals(uninstaller + "app.ico", value("AppKey", "DisplayIcon"));
		assertTrue(new File(uninstall, "app.ico").isFile());
		assertEquals(uninstall.getParent(), value("AppKey", "InstallLocation"));
		assertEquals("4", value("AppKey", "EstimatedSize"));
		assertEquals("Bellano", value("AppKey", "Publisher"));
		assertEquals("14.2", value("AppKey", "DisplayVersion"));
		// The expected Version holds only the major number in its top byte, 14 * 16777216 =
		// 234881024. DisplayVersion joins major and minor as 14.2.
		assertEquals(Integer.toString(14 * 16777216), value("AppKey", "Version"));

		// The second run puts a save/restore action with one other install location first. With
		// that further instance known, the entry must go to AppKey-2, and the display name gets
		// the same -2 suffix.
		List<String> further = new ArrayList<String>(Arrays.asList(action));
		further.add(0, "saverestoreinstalledstatuswizardaction = com.bellano.ishield.SaveRestoreInstalledStatusWizardAction");
		further.add(1, "saverestoreinstalledstatuswizardaction.installLocationInstances[0] = " + new File(temp.getRoot(), "Other"));
		run(further.toArray(new String[0]));
		assertEquals("My App 14-2", value("AppKey-2", "DisplayName"));
	}

	@Test
	public void configuredFilesGoFromTheBrowserFolderAndTheInstallFolder() throws Exception
	{
		// This is the browser plugin folder under the home directory set in setUp; the assertions
		// show it is where CHROMEDESTINATION points.
		File plugins = new File(System.getProperty("wizard.dir.home"), "AppData/Local/Google/Chrome/Application/Plugins");
		plugins.mkdirs();
		Files.write(new File(plugins, "np-app.dll").toPath(), new byte[0]);
		Files.write(new File(plugins, "other.dll").toPath(), new byte[0]);
		File app = temp.newFolder("App");
		Files.write(new File(app, "old.txt").toPath(), new byte[0]);
		Files.write(new File(app, "kept.txt").toPath(), new byte[0]);
		File converter = temp.newFolder("App", "Tools", "Converter");
		Files.write(new File(converter, "converter.jar").toPath(), new byte[0]);
		// Cache gets a subfolder, so removing it means deleting a folder that is not empty.
		temp.newFolder("App", "Tools", "Cache", "Sub");

		// Each name is looked for in every destination. np-app.dll goes from the plugin folder,
		// and old.txt goes from the install folder. kept.txt is marked UNINSTALL, so an install
		// run leaves it. Cache is found below Tools, not only at the top of App, and is deleted
		// while the Converter folder stays.
		run("deletesection = com.bellano.ishield.DeleteSectionWizardAction",
			"deletesection.filesDestinations[0] = CHROMEDESTINATION",
			"deletesection.filesDestinations[1] = $P(absoluteInstallLocation)",
			"deletesection.files[0] = np-app.dll",
			"deletesection.files[1] = old.txt",
			"deletesection.files[2] = kept.txt,UNINSTALL",
			"deletesection.files[3] = Cache,../Converter/converter.jar");

		assertFalse(new File(plugins, "np-app.dll").exists());
		assertTrue(new File(plugins, "other.dll").exists());
		assertFalse(new File(app, "old.txt").exists());
		assertTrue("only an uninstaller removes it", new File(app, "kept.txt").exists());
		assertFalse(new File(app, "Tools/Cache").exists());
		assertTrue(converter.isDirectory());
	}

	@Test
	public void aLinkedFolderInADeletedFolderKeepsItsFiles() throws Exception
	{
		File projects = temp.newFolder("Projects");
		Files.write(new File(projects, "plan.pln").toPath(), new byte[0]);
		File cache = temp.newFolder("App", "Cache");
		// Creating a symbolic link can need extra rights on Windows, so this test depends on the
		// host allowing it.
		Files.createSymbolicLink(new File(cache, "Projects").toPath(), projects.toPath());

		run("deletesection = com.bellano.ishield.DeleteSectionWizardAction",
			"deletesection.files[0] = Cache");

		// The folder holding the link goes, but the target's file stays, so the deletion does not
		// descend through the link.
		assertFalse(cache.exists());
		assertTrue(new File(projects, "plan.pln").exists());
	}

	@Test
	public void anEntryAfterAHomeFolderEntryIsStillTakenFromTheInstallFolder() throws Exception
	{
		File home = new File(System.getProperty("wizard.dir.home"));
		Files.write(new File(home, "old.txt").toPath(), new byte[0]);
		File app = temp.newFolder("App");
		Files.write(new File(app, "old.txt").toPath(), new byte[0]);

		// The first entry names a path in the home folder. The second entry, a plain name, must
		// still resolve against the install folder, so only App/old.txt goes and the home folder's
		// old.txt stays.
		run("deletesection = com.bellano.ishield.DeleteSectionWizardAction",
			"deletesection.files[0] = $D(home)/settings.txt",
			"deletesection.files[1] = old.txt");

		assertFalse(new File(app, "old.txt").exists());
		assertTrue(new File(home, "old.txt").exists());
	}
}
