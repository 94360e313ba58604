/*
 * Runs the add-on search action in silent wizards built from property lines and checks where it
 * leaves the add-on. Registry keys are folders under a temporary registry directory, and each
 * value is a ".val" file. started() writes an entry whose default value names a program file, plus
 * a ProductVersion.xml that holds the build. wizard() places the caller's lines between the fixed
 * search beans and the product. Results are read back from the absoluteInstallLocation property,
 * the warning panel's state and text, the reboot flag or the log file.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Locating the installed product for an add-on or update: the Windows registry entries written
 * when the product starts (the stand-in's file store, where a value names the started program),
 * the Mac preference files, and the check of the folder the user chose.
 */
public class SearchPathTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	private File isHome;
	private File bellano;

	/**
	 * Every run shares these settings: an installer home with both native utility libraries, the
	 * registry folder, and a product registry file path that starts out absent.
	 */
	@Before
	public void setUp() throws Exception
	{
		isHome = WizardHarness.isHome(temp.getRoot(), "WinRegistryUtils", "GSMacUtils");
		// This is the SOFTWARE subkey that started() writes entries under; the search reads them
		// from here.
		bellano = temp.newFolder("registry", "HKEY_CURRENT_USER", "SOFTWARE", "Bellano");
		settings.set("is.home", isHome.getPath());
		settings.set("wizard.registry.dir", new File(temp.getRoot(), "registry").getPath());
		settings.set("wizard.vpd.file", new File(temp.getRoot(), "vpd.properties").getPath());
	}

	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		// The search asks for language INT, release R and release number 1, so only entries ending
		// in "INT R1" match. The warning panel starts inactive with the text "Not found", so
		// finding it active shows that the search turned it on.
		List<String> all = new ArrayList<String>(Arrays.asList("gslogall = com.bellano.ishield.GSLogAll",
			"gslogall.logFile = " + new File(temp.getRoot(), "log.txt"),
			"search = com.bellano.ishield.SearchPathWizardAction",
			"search.searchPath = ArchiCAD 14.0",
			"search.searchProductNameAndVersion = ArchiCAD 14",
			"search.searchLanguage = INT",
			"search.searchRelease = R",
			"search.searchReleaseNumber = 1",
			"search.productPlatformCode = F",
			"searchpathwarninguserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"searchpathwarninguserinputpanel.active = false",
			"searchpathwarninguserinputpanel.fields[0].value = Not found"));
		// The caller's lines come after the warning panel and before the product, so beans such as
		// a minimum build apply to the fixed search bean.
		all.addAll(Arrays.asList(lines));
		// The product's default location is "<temp>/Default". A run that finds nothing suitable
		// leaves absoluteInstallLocation there, as the too-old case checks.
		all.addAll(Arrays.asList("product:addon = com.installshield.product.Product",
			"product:addon.displayName = Add-On",
			"product:addon.installLocation = " + new File(temp.getRoot(), "Default")));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * A registry entry "product major.minor.x language release" whose default value names the
	 * started ArchiCAD.exe of folder, joined with a backslash as on Windows.
	 */
	private File started(String key, String entry, String folder, String build) throws Exception
	{
		// Off Windows the backslash is part of one file name, for example "AC INT\ArchiCAD.exe" in
		// the temp root. Cutting the registered value at its last backslash gives "<temp>/AC INT",
		// which is the folder made on the next line.
		File program = new File(temp.getRoot(), folder + "\\ArchiCAD.exe");
		Files.write(program.toPath(), new byte[0]);
		File product = temp.newFolder(folder);
		// Only the build number is written, because only the minimum-build comparison reads it in
		// these cases.
		Files.write(new File(product, "ProductVersion.xml").toPath(), ("<productversion><buildnumber>" + build + "</buildnumber></productversion>").getBytes(StandardCharsets.UTF_8));
		// The key and entry become nested folders, for example "ArchiCAD-64/ArchiCAD-64 14.0.0 INT
		// R1".
		File value = new File(bellano, key + "/" + entry);
		value.mkdirs();
		Files.write(new File(value, "(default).val").toPath(), program.getPath().getBytes(StandardCharsets.UTF_8));
		// The product folder, not the program file, is what the search is expected to report.
		return product;
	}

	private static Wizard run(File wizardFile) throws Exception
	{
		// Output goes to a buffer that is thrown away, so a silent run prints nothing to the
		// console.
		return WizardRunner.run(new String[] { "-silent", wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));
	}

	private static GSUserInputPanel warning(Wizard wizard)
	{
		return (GSUserInputPanel)wizard.getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
	}

	@Test
	public void theLastStarted64BitProductOfTheLanguageIsFound() throws Exception
	{
		// The GER entry is written first and does not match the searched language INT. The INT
		// entry must win even with an entry of another language present.
		started("ArchiCAD-64", "ArchiCAD-64 14.0.0 GER R1", "AC GER", "3000");
		File found = started("ArchiCAD-64", "ArchiCAD-64 14.0.0 INT R1", "AC INT", "3000");

		Wizard wizard = run(wizard());

		assertEquals(found.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
		// A successful search leaves the warning panel off.
		assertFalse(warning(wizard).isActive());
	}

	@Test
	public void anEntryWhoseReleaseHasNoNumberIsPassedOver() throws Exception
	{
		// "Beta" has no release number after its letter, so it cannot match release R1. The search
		// skips it and goes on to the INT R1 entry.
		started("ArchiCAD-64", "ArchiCAD-64 14.0.0 INT Beta", "AC Beta", "3000");
		File found = started("ArchiCAD-64", "ArchiCAD-64 14.0.0 INT R1", "AC INT", "3000");

		Wizard wizard = run(wizard());

		assertEquals(found.getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test
	public void anOlder64BitBuildOfAnotherLanguageIsReportedAsTooOld() throws Exception
	{
		// The only entry is GER with build 1000, and the required minimum is 2000. The entry is
		// still reported as too old rather than as missing, and the location stays at the product
		// default.
		started("ArchiCAD-64", "ArchiCAD-64 14.0.0 GER R1", "AC GER", "1000");

		Wizard wizard = run(wizard("search.minBuildNumber = 2000"));

		assertTrue(warning(wizard).isActive());
		assertEquals("The build found (ArchiCAD 14) is older than the one required for Add-On. Update it, then run this installer again.",
			warning(wizard).getFields()[0].getValue());
		assertEquals(new File(temp.getRoot(), "Default").getPath(), wizard.getServices().resolveString("$P(absoluteInstallLocation)"));
	}

	@Test
	public void onMacThePreferenceFileOfTheProductIsRead() throws Exception
	{
		// An empty preference file under a fake home stands for the Mac install. Its name carries
		// the version, language and release that the search matches.
		File preferences = temp.newFolder("home", "Library", "Preferences");
		Files.write(new File(preferences, "com.bellano.AC 14.0.0 INT R1.plist").toPath(), new byte[0]);

		// The Mac os.name and home are passed to a separate process, so they hold only there. The
		// home is "<temp>/home": Preferences, then its parent Library, then that folder's parent.
		WizardHarness.fork(temp.getRoot(), "-silent", "-Dos.name=Mac OS X", "-Dwizard.dir.home=" + preferences.getParentFile().getParent(),
			"-Dis.home=" + isHome, wizard().getPath());

		// The log file is decoded as UTF-16. The logged name has the file's prefix and the
		// ".plist" suffix stripped.
		String log = new String(Files.readAllBytes(new File(temp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_16);
		assertTrue(log, log.contains("SearchPathWizardAction (search): preferencesFileName: AC 14.0.0 INT R1\n"));
		assertTrue(log, log.contains("SearchPathWizardAction (search): registeredInstallationLocation: "));
	}

	@Test
	public void theChosenFolderMustHoldTheRequiredBuild() throws Exception
	{
		// The chosen folder holds the program and a full version file with build 3000, platform
		// WIN64 and short version 14.
		File chosen = temp.newFolder("Chosen");
		Files.write(new File(chosen, "ArchiCAD.exe").toPath(), new byte[0]);
		Files.write(new File(chosen, "ProductVersion.xml").toPath(), ("<productversion><codename>AC</codename><prefspostfix>14</prefspostfix>"
			+ "<versionstring>14.0.0</versionstring><shortversionstring>14</shortversionstring><buildnumber>3000</buildnumber>"
			+ "<gslanguage>INT</gslanguage><gsprodtype>FULL</gsprodtype><platform>WIN64</platform></productversion>").getBytes(StandardCharsets.UTF_8));
		String[] lines = { "searchproductwarninguserinputpanel = com.bellano.ishield.GSUserInputPanel",
			"searchproductwarninguserinputpanel.active = false",
			"searchproductwarninguserinputpanel.fields[0].value = ",
			"good = com.bellano.ishield.SetRebootRequired",
			"good.condition = com.bellano.ishield.IsGoodSearchProductWizardBeanCondition",
			"good.condition.searchProductNameAndVersion = ArchiCAD 14",
			"good.condition.minimumProductVersion.versionString = 14.0.0",
			"good.condition.minimumProductVersion.shortVersionString = 14",
			"good.condition.minimumProductVersion.platform = WIN64",
			"product:addon = com.installshield.product.Product",
			"product:addon.displayName = Add-On",
			"product:addon.installLocation = " + chosen };

		// The condition's minimum build is the last line, so the second run can swap it in place.
		File wizardFile = temp.newFile();
		List<String> required = new ArrayList<String>(Arrays.asList(lines));
		required.add("good.condition.minimumProductVersion.buildNumber = 3000");
		Files.write(wizardFile.toPath(), required, StandardCharsets.UTF_8);
		Wizard wizard = run(wizardFile);
		// SetRebootRequired runs only when the condition holds, so the reboot flag shows the
		// result. With required 3000 and found 3000 the folder is good.
		assertTrue(((com.installshield.wizard.service.system.SystemUtilService)wizard.getServices().getService("systemUtilService")).isRebootRequired());

		// Raising the minimum to 3100 makes build 3000 too old. The flag stays off and the warning
		// panel's text names the chosen folder.
		required.set(required.size() - 1, "good.condition.minimumProductVersion.buildNumber = 3100");
		Files.write(wizardFile.toPath(), required, StandardCharsets.UTF_8);
		wizard = run(wizardFile);
		assertFalse(((com.installshield.wizard.service.system.SystemUtilService)wizard.getServices().getService("systemUtilService")).isRebootRequired());
		assertEquals("ArchiCAD 14 was found in " + chosen + ", but Add-On needs a newer build. Update ArchiCAD 14 first, then install Add-On again.",
			((GSUserInputPanel)wizard.getWizardTree().findWizardBean("searchproductwarninguserinputpanel")).getFields()[0].getValue());
	}

	@Test
	public void onMacWithoutTheMacFileUtilsServiceAFolderWithoutTheProductIsNamedUnconverted() throws Exception
	{
		File chosen = temp.newFolder("Chosen");
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager(null);
		try
		{
			// The installer home is an empty folder, so no native library is present at all.
			Wizard wizard = JobRun.silent(temp.getRoot(), new String[] { "os.name=Mac OS X", "is.home=" + temp.newFolder("empty") },
				"searchproductwarninguserinputpanel = com.bellano.ishield.GSUserInputPanel",
				"searchproductwarninguserinputpanel.active = false",
				"searchproductwarninguserinputpanel.fields[0].value = ",
				"good = com.bellano.ishield.SetRebootRequired",
				"good.condition = com.bellano.ishield.IsGoodSearchProductWizardBeanCondition",
				"good.condition.searchProductNameAndVersion = ArchiCAD 14",
				"good.condition.minimumProductVersion.shortVersionString = 14",
				"good.condition.minimumProductVersion.platform = MAC64",
				"product:addon = com.installshield.product.Product",
				"product:addon.installLocation = " + chosen);
			// The folder holds no program, so the message names the chosen path exactly as given.
			assertEquals("ArchiCAD 14 was not found in " + chosen + ". This product needs ArchiCAD 14. Install ArchiCAD 14 first, or choose the folder where it is installed.",
				((GSUserInputPanel)wizard.getWizardTree().findWizardBean("searchproductwarninguserinputpanel")).getFields()[0].getValue());
		}
		finally
		{
			HotfixFixture.swapServiceManager(saved);
		}
	}
}
