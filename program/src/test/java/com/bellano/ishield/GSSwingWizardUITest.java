/*
 * Tests the GSSwingWizardUI frame through a WizardHarness run in this JVM, a forked run, and a
 * plain WizardRunner run. The upgrade warning tests use a shell script as the upgrade tool: one
 * script records its working folder and arguments, the other writes a large output, and each
 * leaves a file that the test checks. The font test sets wizard.font through the Settings rule,
 * changes the default locale between calls to getDefaultFont, and restores the locale in finally.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizard frame: leaving the wizard on the BIM Server upgrade warning starts the upgrade tool,
 * and the automatic font override keeps the wizard's font for the listed locales. Needs a display.
 */
public class GSSwingWizardUITest
{
	/**
	 * The bean id that each wizard file uses for the warning panel and its tool properties.
	 */
	private static final String WARNING = "upgradestep2bimserverupgradewarninguserinputpanelgraphisoft";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	/**
	 * Writes the lines as UTF-8, one per line, to a new temporary file.
	 */
	private File wizard(String... lines) throws Exception
	{
		File file = temp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	@Test(timeout = 60000)
	public void cancelOnTheUpgradeWarningStartsTheUpgradeToolAndWaitsForIt() throws Exception
	{
		File tool = new File(temp.newFolder("tool dir"), "upgrade.sh");
		File ran = new File(temp.getRoot(), "ran.txt");
		// The script writes its working folder, its argument count and its arguments to ran.txt.
		Files.write(tool.toPath(), ("#!/bin/sh\necho \"$(pwd) $# $*\" > '" + ran + "'\n").getBytes(StandardCharsets.UTF_8));
		tool.setExecutable(true);
		File wizardFile = wizard("ui = com.bellano.ishield.GSSwingWizardUI",
			"gslogall = com.bellano.ishield.GSLogAll",
			WARNING + " = com.bellano.ishield.BIMServerUpgradeWarningUserInputPanelBellano",
			WARNING + ".upgradeToolPath = " + tool,
			WARNING + ".upgradeToolParameters[0] = -silent",
			WARNING + ".upgradeToolParameters[1] = -port=5000");

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		// Cancel is pressed while the upgrade warning is showing.
		harness.click("Cancel");

		// Exit code 1, and ran.txt shows that the tool ran in its own folder with the two
		// parameters in order.
		assertEquals(1, harness.finish().getExitCode());
		assertEquals(tool.getParent() + " 2 -silent -port=5000", new String(Files.readAllBytes(ran.toPath()), StandardCharsets.UTF_8).trim());
	}

	@Test(timeout = 60000)
	public void onMacCancelOnTheUpgradeWarningEndsOnceAToolWithMuchOutputIsDone() throws Exception
	{
		File tool = new File(temp.getRoot(), "upgrade.sh");
		File ran = new File(temp.getRoot(), "ran.txt");
		// head writes 1,000,000 bytes to standard output before the script touches ran.txt.
		Files.write(tool.toPath(), ("#!/bin/sh\nhead -c 1000000 /dev/zero\ntouch '" + ran + "'\n").getBytes(StandardCharsets.UTF_8));
		tool.setExecutable(true);

		// The forked run has to return before the check below, so ran.txt existing shows that the
		// tool got past its large output and finished.
		WizardHarness.fork(temp.getRoot(), "-window", "-Dos.name=Mac OS X", wizard("ui = com.bellano.ishield.GSSwingWizardUI",
			"gslogall = com.bellano.ishield.GSLogAll",
			WARNING + " = com.bellano.ishield.BIMServerUpgradeWarningUserInputPanelBellano",
			WARNING + ".upgradeToolPath = " + tool).getPath());
		assertTrue(ran.exists());
	}

	@Test
	public void automaticFontOverrideKeepsTheWizardFontForTheListedLocales() throws Exception
	{
		Locale locale = Locale.getDefault();
		settings.set("wizard.font", "Serif-PLAIN-14");
		try
		{
			Wizard wizard = WizardRunner.run(new String[] { wizard("ui = com.bellano.ishield.GSSwingWizardUI",
				"ui.AutomaticFontOverride = true", "gslogall = com.bellano.ishield.GSLogAll").getPath() },
				new PrintStream(new ByteArrayOutputStream()));
			GSSwingWizardUI ui = (GSSwingWizardUI)wizard.getUI();

			// For en_TR_GS and zh_TW, the font stays Serif from wizard.font; for Germany it takes
			// the JLabel default name but keeps size 14.
			Locale.setDefault(new Locale("en", "TR", "GS"));
			assertEquals("Serif", ui.getDefaultFont().getName());
			Locale.setDefault(new Locale("zh", "TW"));
			assertEquals("Serif", ui.getDefaultFont().getName());
			Locale.setDefault(Locale.GERMANY);
			assertEquals(new JLabel().getFont().getName(), ui.getDefaultFont().getName());
			assertEquals(14, ui.getDefaultFont().getSize());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}
}
