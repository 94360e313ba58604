/*
 * Runs wizard files in silent mode and checks three after-install steps: listing missing component
 * files, setting up the package creator, and requesting a reboot depending on the Windows version.
 * The wizard helper always starts the file with one product that has a display name, a location
 * under the temp root, a key with version 14.2 and an uninstaller, and then adds each test's own
 * lines. The run helper sends the runner's printout to a stream that nobody reads. The reboot test
 * instead goes through WizardHarness.fork and looks for a message in what it returns.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * After the files are installed: missing files of a component are listed on the finish panel and
 * leave a marker for a calling installer; the package creator gets its program and its list; the
 * Windows 8 gate decides whether a reboot is requested.
 */
public class InstallChecksTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Tests set wizard system properties such as the vpd file and is.home through this rule.
	 */
	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	/**
	 * temp.newFile gives a new, uniquely named file on each call, so one test could build several
	 * wizards.
	 */
	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		// The display name "My App", the folder "App" and the version 14.2 show up again in the
		// package creator's list checked below.
		List<String> all = new ArrayList<String>(Arrays.asList("product:app = com.installshield.product.Product",
			"product:app.displayName = My App",
			"product:app.installLocation = " + new File(temp.getRoot(), "App"),
			"product:app.key.UID = APP00000000000000000000000000000",
			"product:app.key.version.major = 14",
			"product:app.key.version.minor = 2",
			"product:app/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = com.bellano.Uninstall.App"));
		all.addAll(Arrays.asList(lines));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file;
	}

	private static Wizard run(String... args) throws Exception
	{
		return WizardRunner.run(args, new PrintStream(new ByteArrayOutputStream()));
	}

	@Test
	public void missingFilesOfAnInstalledComponentAreListedAndMarked() throws Exception
	{
		// Only app.jar exists. The check also lists lib/missing.jar, relative to the component's
		// location, so exactly one path should be reported.
		File core = temp.newFolder("App", "Core");
		Files.write(new File(core, "app.jar").toPath(), new byte[0]);
		File marker = new File(temp.getRoot(), "CheckingFilesFailed");
		File wizardFile = wizard("install = com.installshield.product.wizardbeans.InstallAction",
			"check = com.bellano.ishield.CheckInstalledComponentFiles",
			"check.featureBeanId = main", "check.componentBeanId = core",
			"check.files[0] = app.jar", "check.files[1] = lib/missing.jar",
			"missinginstalledfilesfinishuserinputpanelgraphisoft = com.bellano.ishield.FinishUserInputPanelBellano",
			"missinginstalledfilesfinishuserinputpanelgraphisoft.active = false",
			"missinginstalledfilesfinishuserinputpanelgraphisoft.fields[0].type = 1",
			"missinginstalledfilesfinishuserinputpanelgraphisoft.fields[0].value = Missing files:",
			"createcalledinstallationcheckingfilesfailedfilewizardaction = com.bellano.ishield.CreateCalledInstallationCheckingFilesFailedFileWizardAction",
			"createcalledinstallationcheckingfilesfailedfilewizardaction.active = false",
			"createcalledinstallationcheckingfilesfailedfilewizardaction.fileName = " + marker,
			"product:app/main = com.installshield.product.ProductFeature",
			"product:app/main/core = com.installshield.product.ProductComponent",
			"product:core.installLocation = " + core,
			"product:core.key.UID = COR00000000000000000000000000000");

		// The vpd file is placed under the temp root for this run.
		settings.set("wizard.vpd.file", new File(temp.getRoot(), "vpd.properties").getPath());
		Wizard wizard = run("-silent", wizardFile.getPath());

		// The finish panel is declared inactive and is expected to be switched on. Its field keeps
		// its text, and the missing file's absolute path follows after a newline and four spaces.
		UserInputPanel panel = (UserInputPanel)wizard.getWizardTree().findWizardBean("missinginstalledfilesfinishuserinputpanelgraphisoft");
		assertTrue(panel.isActive());
		assertEquals("Missing files:\n    " + new File(core, "lib/missing.jar").getAbsolutePath(), panel.getFields()[0].getValue());
		assertTrue(marker.isFile());
	}

	@Test
	public void thePackageCreatorGetsItsProgramAndTheCompanyStandardDefaults() throws Exception
	{
		// is.home is set below to the parent of Programs, which holds the creator program. The App
		// folder's ProductVersion.xml supplies build 3001 and language INT.
		File programs = temp.newFolder("ishome", "Programs");
		Files.write(new File(programs, "InstallPackageCreator.exe").toPath(), "creator".getBytes(StandardCharsets.UTF_8));
		File app = temp.newFolder("App");
		Files.write(new File(app, "ProductVersion.xml").toPath(),
			"<productversion><buildnumber>3001</buildnumber><gslanguage>INT</gslanguage></productversion>".getBytes(StandardCharsets.UTF_8));
		File packages = temp.newFolder("Packages");
		File defaults = temp.newFolder("Standards", "Defaults");
		// The defaults folder is given with a trailing slash; the list checked below expects it
		// without one.
		File wizardFile = wizard("prepare = com.bellano.ishield.PrepareInstallPackageCreatorWizardAction",
			"installpackagelocationuserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"installpackagelocationuserinputpanel.active = false",
			"installpackagelocationuserinputpanel.fields[1].value = " + packages,
			"gscompanystandarddefaultsuserinputpanel = com.bellano.ishield.GSCompanyStandardDefaultsUserInputPanel",
			"gscompanystandarddefaultsuserinputpanel.active = false",
			"gscompanystandarddefaultsuserinputpanel.fields[0].value = has",
			"gscompanystandarddefaultsuserinputpanel.fields[1].value = " + defaults + "/");

		settings.set("is.home", programs.getParent());
		run("-silent", wizardFile.getPath());

		// The creator program is expected to be copied into the product folder byte for byte.
		assertEquals("creator", new String(Files.readAllBytes(new File(app, "InstallPackageCreator.exe").toPath()), StandardCharsets.UTF_8));
		String list = new String(Files.readAllBytes(new File(app, "InstallPackageCreator.txt").toPath()), StandardCharsets.UTF_8);
		// Lines are separated by CRLF. folderpath is the defaults folder and folderpathroot is its
		// parent.
		assertTrue(list, list.contains("\r\nfolderpath=" + defaults + "\r\nfolderpathroot=" + defaults.getParent() + "\r\n"));
		assertTrue(list, list.contains("\r\nfilepath=" + packages + "\\My App INT.AppNameFile\r\n"));
		// The paths are joined with a backslash. With these values, the target is "App14.2 INT
		// 3001.exe": the folder name, the version 14.2, the language, and build 3001.
		assertTrue(list, list.contains("\r\ntarget=" + packages + "\\App14.2 INT 3001.exe\r\n"));
		assertTrue(list, list.endsWith("\r\nbuildnumber=3001\r\ndescription=ArchiCAD 14.2.0 SelfExtract Installer\r\n"));
	}

	@Test
	public void aRebootIsRequestedOnlyFromWindows8On() throws Exception
	{
		File isHome = WizardHarness.isHome(temp.getRoot(), "WinRegistryUtils");
		// The registry is a folder tree: each key is a directory, and CurrentVersion's value lives
		// in CurrentVersion.val.
		File key = temp.newFolder("registry", "HKEY_LOCAL_MACHINE", "SOFTWARE", "Microsoft", "Windows NT", "CurrentVersion");
		File wizardFile = wizard("reboot = com.bellano.ishield.SetRebootOnExitWizardAction",
			"reboot.condition = com.bellano.ishield.PlatformWIN8OrHigherWizardBeanCondition");
		String[] args = { "-silent", "-Dis.home=" + isHome, "-Dwizard.registry.dir=" + new File(temp.getRoot(), "registry"), wizardFile.getPath() };

		// Version 6.1 is expected to give no reboot message, and 6.2, which is Windows 8, is
		// expected to give one; the same arguments are run twice with only the value file changed.
		Files.write(new File(key, "CurrentVersion.val").toPath(), "6.1".getBytes(StandardCharsets.UTF_8));
		assertFalse(WizardHarness.fork(temp.getRoot(), args).contains("a reboot is required"));
		Files.write(new File(key, "CurrentVersion.val").toPath(), "6.2".getBytes(StandardCharsets.UTF_8));
		assertTrue(WizardHarness.fork(temp.getRoot(), args).contains("a reboot is required"));
	}
}
