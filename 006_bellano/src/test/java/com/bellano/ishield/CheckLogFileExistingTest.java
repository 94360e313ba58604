package com.bellano.ishield;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Before an installation is replayed from a settings file recorded earlier (AdvancedLog.txt next
 * to the installer, here the working folder): the recorded destination becomes the install
 * location, and the factory content the recorded choices need is looked for next to the
 * installer; what is missing is listed on a panel that is switched on.
 */
public class CheckLogFileExistingTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void missingFactoryContentOfTheRecordedChoicesIsListed() throws Exception
	{
		File installer = temp.newFolder("installer");
		File destination = new File(temp.getRoot(), "Recorded Destination");
		Files.write(new File(installer, "AdvancedLog.txt").toPath(), Arrays.asList("absoluteInstallLocation=" + destination,
			"totalSize=1048576",
			"beanId:ifctranslatorsuserinputpanel.active=True",
			"beanId:ifctranslatorsuserinputpanel.checkIFCTranslators=factory",
			"beanId:templatesuserinputpanel.active=True",
			"beanId:templatesuserinputpanel.checkTemplates=factory"), StandardCharsets.UTF_8);
		File templates = new File(installer, "Factory/Templates");
		templates.mkdirs();
		Files.write(new File(templates, "Plan.tpl").toPath(), new byte[0]);
		File wizardFile = temp.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("advancedlogcreatewizardaction = com.bellano.ishield.AdvancedLogCreateWizardAction",
			"advancedlogcreatewizardaction.active = false",
			"setifctranslatorsuserinputpanel = com.bellano.ishield.SetIFCTranslatorsUserInputPanel",
			"setifctranslatorsuserinputpanel.active = false",
			"setifctranslatorsuserinputpanel.ifcTranslatorsPath = Factory/IFC Translators",
			"settemplatesuserinputpanel = com.bellano.ishield.SetTemplatesUserInputPanel",
			"settemplatesuserinputpanel.active = false",
			"settemplatesuserinputpanel.templatesPath = Factory/Templates",
			"check = com.bellano.ishield.CheckLogFileExistingWizardAction",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel = com.installshield.wizardx.panels.TextDisplayPanel",
			"installbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = false",
			"product:app = com.installshield.product.Product",
			"product:app.displayName = My App",
			"product:app.installLocation = " + new File(temp.getRoot(), "Default")), StandardCharsets.UTF_8);

		String printed = WizardHarness.fork(installer, "-silent", wizardFile.getPath());

		assertTrue(printed, printed.contains("\napp.installLocation = " + destination + "\n"));
		assertTrue(printed, printed.contains("\nadvancedlogcreatewizardaction.play = " + new File(installer, "AdvancedLog.txt") + "\n"));
		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.active = true\n"));
		assertTrue(printed, printed.contains("\ninstallbyadvancedlogfilecannotbeprocessedtextdisplaypanel.text = My App cannot be installed with the saved settings file:"
			+ "<ul><li>The IFC translators are missing.</ul>\n"));
	}
}
