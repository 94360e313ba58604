/*
 * Writes a recorded settings file into an installer folder and runs a silent wizard in a separate
 * process started in that folder. The wizard has the check action, the inactive content beans
 * whose paths it reads, and the text panel it switches. replay records two factory choices, one
 * for the default library and one for the templates, and always creates the templates. Each test
 * therefore varies only whether Factory/Default Library exists, whether a size line is present, or
 * the platform. The tests assert on "key = value" lines in the text the fork returns.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertTrue;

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
 * Before an installation is replayed from a settings file recorded earlier (AdvancedLog.txt next
 * to the installer, here the working folder): the recorded destination becomes the install
 * location, and the factory content the recorded choices need is looked for under CompanyDefaults
 * next to the installer, where the content beans read it; what is missing is listed on a panel
 * that is switched on.
 */
public class CheckLogFileExistingTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A per-test rule for system properties, used by the Mac test to change java.class.path.
	 */
	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	/** The recorded size line; a recording of no size has none. */
	private String recordedSize = "totalSize=1048576";

	@Test
	public void factoryContentOfTheRecordedChoicesUnderCompanyDefaultsPasses() throws Exception
	{
		File installer = temp.newFolder("installer");
		// Only this folder decides the outcome, because replay always makes the templates.
		new File(installer, "CompanyDefaults/Factory/Default Library").mkdirs();
		String printed = replay(installer);

		// The recorded destination replaces the product's "Default" location, and the action is
		// set to play the log file beside the installer.
		assertTrue(printed, printed.contains("\napp.installLocation = " + new File(temp.getRoot(), "Recorded Destination") + "\n"));
		assertTrue(printed, printed.contains("\nadvancedlogcreatewizardaction.play = " + new File(installer, "AdvancedLog.txt") + "\n"));
		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false\n"));
	}

	@Test
	public void missingFactoryContentOfTheRecordedChoicesIsListed() throws Exception
	{
		// No Factory/Default Library folder exists here, so the missing default libraries are
		// listed on the panel.
		String printed = replay(temp.newFolder("installer"));

		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = true\n"));
		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.text = My App cannot be installed with the saved settings file:"
			+ "<ul><li>The default libraries are missing.</ul>\n"));
	}

	@Test
	public void aRecordingWithoutTotalSizeIsStillChecked() throws Exception
	{
		// The empty string is written as a blank line where the size line would be.
		recordedSize = "";
		String printed = replay(temp.newFolder("installer"));

		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = true\n"));
	}

	@Test
	public void onTheMacADestinationOnTheRootVolumeFitsInItsFreeSpace() throws Exception
	{
		File installer = temp.newFolder("installer");
		new File(installer, "CompanyDefaults/Factory/Default Library").mkdirs();
		// On the Mac the settings file is read five folders above the code source.
		File classes = new File(installer, "Setup.app/Contents/Resources/Java/classes");
		File copy = new File(classes, "com/bellano/ishield");
		copy.mkdirs();
		// Copies every compiled file whose name starts with the action's name, so any inner
		// classes come too.
		for (File built : new File(CheckLogFileExistingWizardAction.class.getResource("CheckLogFileExistingWizardAction.class").toURI()).getParentFile().listFiles())
			if (built.getName().startsWith("CheckLogFileExistingWizardAction"))
				Files.copy(built.toPath(), new File(copy, built.getName()).toPath());
		// The copy comes ahead of the build output on the class path, so its classes are found
		// first.
		settings.set("java.class.path", classes + File.pathSeparator + System.getProperty("java.class.path"));
		String printed = replay(installer, "-Dos.name=Mac OS X", "-Dis.home=" + WizardHarness.isHome(temp.getRoot(), "GSMacUtils"));

		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false\n"));
	}

	/** Replays a recorded choice of the factory default library and templates, the templates being there. */
	private String replay(File installer, String... runnerSettings) throws Exception
	{
		// Always written to AdvancedLog.txt in the given installer folder, the place the class
		// comment gives for the recording.
		Files.write(new File(installer, "AdvancedLog.txt").toPath(), Arrays.asList("absoluteInstallLocation=" + new File(temp.getRoot(), "Recorded Destination"),
			recordedSize,
			"beanId:defaultlibraryuserinputpanel.active=True",
			"beanId:defaultlibraryuserinputpanel.checkDefaultLibrary=factory",
			"beanId:templatesuserinputpanel.active=True",
			"beanId:templatesuserinputpanel.checkTemplates=factory"), StandardCharsets.UTF_8);
		File templates = new File(installer, "CompanyDefaults/Factory/Templates");
		templates.mkdirs();
		// An empty template file is enough for the templates choice to be satisfied in every test.
		Files.write(new File(templates, "Plan.tpl").toPath(), new byte[0]);
		File wizardFile = temp.newFile();
		// The content beans are inactive so they do not run themselves; the check action still
		// reads their paths.
		Files.write(wizardFile.toPath(), Arrays.asList("advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"setdefaultlibraryuserinputpanel = com.bellano.ishield.SetDefaultLibraryUserInputPanel",
			"setdefaultlibraryuserinputpanel.active = false",
			"setdefaultlibraryuserinputpanel.defaultLibrariesPath = Factory/Default Library",
			"settemplatesuserinputpanel = com.bellano.ishield.SetTemplatesUserInputPanel",
			"settemplatesuserinputpanel.active = false",
			"settemplatesuserinputpanel.templatesPath = Factory/Templates",
			"check = com.bellano.ishield.CheckLogFileExistingWizardAction",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel = com.installshield.wizardx.panels.TextDisplayPanel",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false",
			"product:app = com.installshield.product.Product",
			"product:app.displayName = My App",
			"product:app.installLocation = " + new File(temp.getRoot(), "Default")), StandardCharsets.UTF_8);
		List<String> args = new ArrayList<String>(Arrays.asList(runnerSettings));
		args.addAll(Arrays.asList("-silent", wizardFile.getPath()));
		// The runner settings come before -silent and the wizard file, and the installer folder is
		// passed as the fork's working folder.
		return WizardHarness.fork(installer, args.toArray(new String[0]));
	}
}
