/*
 * Tests how the hotfix wizard writes its log, AutoUpdate.log. setUp fakes an installed German
 * Studio 25 at build 3100, with its Windows registry entry stored as files under
 * wizard.registry.dir. hotfix() writes the wizard file: a play bean logging into logs, a finder
 * for Studio 25, the check panel with a minimum build of 3000 and a hotfix build of 3300, the
 * test's own beans, and a finishing log bean. HotfixTesting.run executes it. The tests then read
 * the log as UTF-16LE and the printout in out.txt.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.productVersion;
import static com.bellano.ishield.HotfixTesting.read;
import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix log AutoUpdate.log: an unattended hotfix writes what it found there, an attended one
 * writes its result when it finishes.
 */
public class AutoHotfixLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Settings such as is.home and system properties are set through this rule for the run.
	 */
	@Rule
	public HotfixTesting settings = new HotfixTesting();

	/**
	 * Used as user.dir; the unattended tests put their setup.ini here.
	 */
	private File cwd;
	/**
	 * The play bean's log location: SearchLanguage.txt is read from here and AutoUpdate.log is
	 * written here.
	 */
	private File logs;
	private File product;

	/**
	 * A German Studio 25 registered in the Windows registry, and the folders of the run.
	 */
	@Before
	public void setUp() throws Exception {
		settings.isHome(folder.newFolder("home"));
		File registry = folder.newFolder("registry");
		settings.set("wizard.registry.dir", registry.getPath());
		settings.set("wizard.vpd.file", new File(folder.getRoot(), "vpd.properties").getPath());
		cwd = folder.newFolder("cwd");
		settings.set("user.dir", cwd.getPath());
		logs = folder.newFolder("logs");
		// The install folder of the found product, which the log messages name.
		product = folder.newFolder("Apps", "Studio 25 GER");
		write(new File(product, "Studio.exe"), "program");
		// Build 3100 lies between the minimum 3000 and the hotfix's 3300, so the installed product
		// can be updated.
		productVersion(product, "Studio", "GER", "FULL", 3100);
		// A registry value is a ".val" file under its key's path. The default value of the Studio
		// 25 GER key holds the path of Studio.exe.
		write(new File(registry, "HKEY_CURRENT_USER/SOFTWARE/Bellano/Studio/Studio 25.0.0 GER R1/(default).val"), new File(product, "Studio.exe").getPath());
	}

	/**
	 * The hotfix wizard's search for Studio 25 and its log beans, then the given lines.
	 */
	private File hotfix(String... lines) throws Exception {
		StringBuilder text = new StringBuilder(
			"play = com.bellano.ishield.PlayHotfixWizardAction\n"
			+ "play.logLocation = \"" + logs + "\"\n"
			+ "setplay = com.bellano.ishield.SetPlayHotfixWizardAction\n"
			+ "setplay.condition = com.bellano.ishield.NeedSilentHotfixInstallWizardBeanCondition\n"
			+ "startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog\n"
			+ "startautohotfixlog.hotfixName = Update 25.3\n"
			+ "finder = com.bellano.ishield.GSInstalledArchiCADPackageFinderAction\n"
			+ "finder.finder.productName = Studio\n"
			+ "finder.finder.productVersionMajorCode = 25\n"
			+ "finder.finder.productVersionMinorCode = 00\n"
			+ "finder.finder.productCountry = GEN\n"
			+ "finder.finder.productRelease = R1\n"
			+ "finder.finder.productType = FULL\n"
			+ "finder.finder.productPlatform = WIN32\n"
			+ "gsinstalledproductcheckpanel = com.bellano.ishield.GSInstalledProductCheckPanel\n"
			+ "gsinstalledproductcheckpanel.finderBeanId = finder\n"
			+ "gsinstalledproductcheckpanel.searchProduct = Studio 25\n");
		// Semicolon-separated product versions whose build fields are 3000 and 3300, compared with
		// the installed 3100.
		text.append("gsinstalledproductcheckpanel.minimumProductVersion = Studio;25.0.0 INT R1;25.0.0;25;3000;0;0;GEN;FULL;WIN32\n")
			.append("gsinstalledproductcheckpanel.hotfixProductVersion = Studio;25.0.0 INT R1;25.0.0;25;3300;0;0;GEN;FULL;WIN32\n");
		// The test's own beans go after the check panel and before the finishing log bean.
		for (String line : lines) {
			text.append(line).append('\n');
		}
		text.append("finishautohotfixlog = com.bellano.ishield.FinishAutoHotfixLog\n")
			.append("finishautohotfixlog.hotfixName = Update 25.3\n")
			.append("finishautohotfixlog.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel\n")
			.append("product:studio = com.installshield.product.Product\n")
			.append("product:studio.displayName = Studio 25 Update\n");
		// write returns the file it wrote, which is handed straight to run.
		return write(new File(folder.getRoot(), "hotfix.wizard"), text.toString());
	}

	private static void assertContains(String text, String part) {
		// The whole text is the failure message, so a failed match shows what was written.
		assertTrue(text, text.contains(part));
	}

	/**
	 * A setup.ini asking for a silent install makes the run unattended; SearchLanguage.txt in the
	 * log location asks for the international version, and only a German one is installed.
	 */
	@Test
	public void unattendedHotfixWritesWhatItFoundIntoAutoUpdateLogInThePlayLocation() throws Exception {
		// A silent install in setup.ini makes the run unattended; the other tests write it
		// lowercase without a section, or leave it out.
		write(new File(cwd, "setup.ini"), "[Setup]\r\nSilentInstall=1\r\n");
		// The language file begins with a byte order mark and ends with CRLF; the assertion shows
		// the INT search value is still read.
		write(new File(logs, "SearchLanguage.txt"), "\uFEFFINT\r\n");

		run(hotfix("stopautohotfixlog = com.bellano.ishield.StopAutoHotfixLog",
			"stopautohotfixlog.hotfixName = Update 25.3",
			"stopautohotfixlog.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"stopautohotfixlog.BellanoInstalledArchiCADPackageFinderActionId = finder"));

		// The log starts with a byte order mark, then a blank line, then a line of 80 dashes. The
		// start and finish lines carry date and time in two-digit fields. \R matches any line
		// break.
		String log = read(new File(logs, "AutoUpdate.log"), StandardCharsets.UTF_16LE);
		assertTrue(log, log.matches("(?s)\uFEFF\\R\\R-{80}\\RUpdate 25\\.3 started on \\d\\d/\\d\\d/\\d{4} at \\d\\d:\\d\\d\\R\\R"
			+ "User name: .*\\RComputer name: .*\\R\\R"
			+ "Studio 25 Update: no INT version of Studio 25 was found\\. A GER version that can be updated was found in \\Q" + product + "\\E\\. Nothing was changed\\.\\R\\R"
			+ "Update 25\\.3 finished on \\d\\d/\\d\\d/\\d{4} at \\d\\d:\\d\\d\\R-{80}\\R"));
		String printout = read(new File(folder.getRoot(), "out.txt"));
		// The printout shows the run as automatic, and shows the finishing log bean as inactive
		// with its written flag true.
		assertContains(printout, "play.auto = YES\n");
		assertContains(printout, "finishautohotfixlog.active = false\n");
		assertContains(printout, "finishautohotfixlog.written = true\n");
	}

	/**
	 * With a reference file named, the installed build is that file's build, here the hotfix's own.
	 */
	@Test
	public void referenceFilesBuildTellsThatTheProductIsUpToDate() throws Exception {
		write(new File(cwd, "setup.ini"), "silentinstall=1");
		write(new File(logs, "SearchLanguage.txt"), "GER");
		// XReadCfg.txt is left empty.
		write(new File(product, "Program/XReadCfg.txt"), "");
		// The reference file carries build 3300, the hotfix's own, so the product counts as up to
		// date although its product version says 3100.
		write(new File(product, "Program/Studio.dll"), GSUpdaterFilesTest.versioned("dll", 25, 3300));

		run(hotfix("hotfixreferencefilewizardaction = com.bellano.ishield.HotfixReferenceFileWizardAction",
			"hotfixreferencefilewizardaction.referenceFile = Studio.dll",
			"stopautohotfixlog = com.bellano.ishield.StopAutoHotfixLog",
			"stopautohotfixlog.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel",
			"stopautohotfixlog.BellanoInstalledArchiCADPackageFinderActionId = finder"));

		assertContains(read(new File(logs, "AutoUpdate.log"), StandardCharsets.UTF_16LE), "\nStudio 25 in " + product + " is already up to date. Nothing was changed.");
	}

	/**
	 * Without the silent install setting the user chose to apply the hotfix; its success is
	 * written at the log path when the wizard finishes.
	 */
	@Test
	public void attendedHotfixWritesItsSuccessAtTheLogPathWhenItFinishes() throws Exception {
		// No setup.ini is written here, so the run is attended.
		write(new File(logs, "SearchLanguage.txt"), "\uFEFFGER\r\n");
		File log = new File(logs, "Hotfix.log");

		// The command line's -W option sets the finishing bean's logPath, so the result goes to
		// Hotfix.log instead of AutoUpdate.log.
		run(hotfix("gsinstalledproductcheckpanel.selectedAction = 2",
			"writeacautohotfixlog = com.bellano.ishield.WriteACAutoHotfixLog",
			"writeacautohotfixlog.GSInstalledProductCheckPanelId = gsinstalledproductcheckpanel"),
			"-W", "finishautohotfixlog.logPath=" + log);

		String text = read(log, StandardCharsets.UTF_16LE);
		assertContains(text, "\nStudio 25 in " + product + " was updated successfully.");
		// The log must start with the byte order mark and end with the finish line and a line of
		// dashes.
		assertTrue(text, text.matches("(?s)\uFEFF.*Update 25\\.3 finished on .*-{80}\\R"));
		// The finishing bean reports that it wrote the log.
		assertTrue(read(new File(folder.getRoot(), "out.txt")).contains("finishautohotfixlog.written = true\n"));
	}
}
