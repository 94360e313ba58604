/*
 * Drives the Swing UI of a three-panel wizard through WizardHarness. The panels are a welcome
 * text, the setup type panel with typical and advanced, and a last panel that shows the chosen id.
 * Two blank GIFs named record.gif and notrecord.gif go into an icons folder below an is.home made
 * in the temporary folder. The test checks Next's enabled state, the status label for advanced,
 * and that Back resets the choice to typical and clears the label. Finally it checks the setup
 * type the panel bean holds after Cancel.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.Wizard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The setup type panel's view: Next waits for a choice; "advanced" shows the record status in the
 * frame's custom label; Back from "advanced" turns the choice back to "typical". Needs a display.
 */
public class SetupTypePanelBellanoSwingImplTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Rule
	public WizardHarness.Settings settings = new WizardHarness.Settings();

	/**
	 * A UI that stops responding fails after 60 seconds instead of holding up the run.
	 */
	@Test(timeout = 60000)
	public void advancedShowsTheRecordStatusAndBackTurnsItToTypical() throws Exception
	{
		File icons = temp.newFolder("ishome", "images", "Bellano", "icons");
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "gif", new File(icons, "record.gif"));
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "gif", new File(icons, "notrecord.gif"));
		File wizardFile = temp.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"welcome = com.bellano.ishield.TextDisplayPanelBellano",
			"welcome.text = Welcome",
			"options = com.bellano.ishield.SetupTypePanelBellano",
			"options.setupTypes[0].id = typical",
			"options.setupTypes[0].displayName = &Typical",
			"options.setupTypes[1].id = advanced",
			"options.setupTypes[1].displayName = &Advanced",
			"last = com.bellano.ishield.TextDisplayPanelBellano",
			"last.text = Chosen: $W(options.selectedSetupTypeId)"), StandardCharsets.UTF_8);

		// icons is ishome/images/Bellano/icons. Two getParentFile steps and a getParent lead back
		// to the ishome folder, which becomes is.home.
		settings.set("is.home", icons.getParentFile().getParentFile().getParent());
		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		harness.click("Next >");
		AbstractButton next = harness.find(AbstractButton.class, "Next >");
		// Finding the Advanced button makes sure the setup type panel is showing before Next is
		// checked. The buttons are found by their display names without the &.
		harness.find(AbstractButton.class, "Advanced");
		assertFalse(next.isEnabled());
		harness.click("Advanced");
		assertTrue(next.isEnabled());
		// The label is found by the resolved RecordStatus.text from GR_Strings and kept, so its
		// text can be checked again after Back.
		JLabel status = harness.find(JLabel.class, LocalizedStringResolver.resolve("GR_Strings", "RecordStatus.text"));

		// Back leads to the welcome panel, and Next returns to the setup type panel. That panel
		// must now have typical selected and the status label empty.
		harness.click("< Back");
		harness.click("Next >");
		assertTrue(harness.find(AbstractButton.class, "Typical").isSelected());
		assertEquals("", status.getText());
		harness.click("Next >");
		// The Next before this moves on to the last panel. Cancel ends the run, and finish returns
		// the wizard, whose panel bean must still hold typical.
		harness.click("Cancel");
		Wizard wizard = harness.finish();
		assertEquals("typical", ((SetupTypePanelBellano)wizard.getWizardTree().findWizardBean("options")).getSelectedSetupTypeId());
	}
}
