/*
 * Runs one silent wizard twice: once before and once after an Option.dat holding "Lite" is written
 * into the product's uninstaller folder. Each run's reboot panel text, which refers to the
 * action's selectedOption, is then resolved and compared.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.RebootPanel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The option an installed product was installed with, read from its uninstaller folder's
 * Option.dat for the beans that refer to it; none recorded reads as "No Selection".
 */
public class OptionDatWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theInstalledOptionIsReadFromOptionDat() throws Exception {
		// The uninstaller's location "Uninstall.Demo" lies under the product's location Demo, and
		// the test later creates that same folder by hand.
		SilentWizard wizard = new SilentWizard(folder.getRoot(),
			"optiondatwizardaction = com.bellano.ishield.OptionDatWizardAction",
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel",
			"rebootPanel.text = Installed option: $W(optiondatwizardaction.selectedOption)",
			"product:demo = com.installshield.product.Product",
			"product:demo.installLocation = " + folder.getRoot() + "/Demo",
			"product:demo/uninstaller = com.installshield.product.actions.UninstallerArchive",
			"product:uninstaller.installLocation = Uninstall.Demo");
		// This first run happens before any Option.dat exists, so its text must show the fallback.
		Wizard none = wizard.run();
		File uninstaller = new File(folder.getRoot(), "Demo/Uninstall.Demo");
		uninstaller.mkdirs();
		// The file holds only the option name, in UTF-8, with no line ending.
		Files.write(new File(uninstaller, "Option.dat").toPath(), "Lite".getBytes(StandardCharsets.UTF_8));

		Wizard lite = wizard.run();

		assertEquals("Installed option: No Selection", text(none));
		assertEquals("Installed option: Lite", text(lite));
	}

	/**
	 * Resolves the $W(...) reference in the panel's text against the finished wizard's beans, so
	 * the result shows what the action left in selectedOption.
	 */
	private static String text(Wizard wizard) {
		RebootPanel panel = (RebootPanel)wizard.getWizardTree().findWizardBean("rebootPanel");
		return panel.resolveString(panel.getText());
	}
}
