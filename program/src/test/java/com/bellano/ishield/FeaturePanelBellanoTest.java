/*
 * Drives the feature panel through the Swing harness and checks the finished wizard. A wizard file
 * with two product features is written, the Extras row of the panel's tree gets a space key press
 * on the event thread, and the wizard is moved on and then cancelled. The product properties must
 * record Extras as off and Main as on, and the panel's options template entries must record the
 * same.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Feature selection: the space key on a feature of the panel's tree turns it off in the product,
 * and the panel's options file entries follow. Needs a display.
 */
public class FeaturePanelBellanoTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void spaceOnAFeatureTurnsItOff() throws Exception
	{
		File wizardFile = temp.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"features = com.bellano.ishield.FeaturePanelBellano",
			"last = com.bellano.ishield.TextDisplayPanelBellano",
			"product:p = com.installshield.product.Product",
			"product:p.installLocation = " + temp.getRoot(),
			"product:p/main = com.installshield.product.ProductFeature",
			"product:main.displayName = Main program",
			"product:p/extras = com.installshield.product.ProductFeature",
			"product:extras.displayName = Extras"), StandardCharsets.UTF_8);

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		final JTree tree = harness.find(JTree.class, null);
		// Tree reads, the selection and the key event all run on the Swing event thread;
		// invokeAndWait holds the test until they are done, so Next is clicked only after the
		// space key took effect.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Rows are matched by the start of the node's label; if several match, the last
				// one stays selected.
				for (int row = 0; row < tree.getRowCount(); row++)
					if (tree.getPathForRow(row).getLastPathComponent().toString().startsWith("Extras"))
						tree.setSelectionRow(row);
				tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
			}
		});
		harness.click("Next >");
		harness.click("Cancel");
		Wizard wizard = harness.finish();

		assertEquals("false", wizard.getServices().resolveString("$P(extras.active)"));
		assertEquals("true", wizard.getServices().resolveString("$P(main.active)"));
		FeaturePanelBellano panel = (FeaturePanelBellano)wizard.getWizardTree().findWizardBean("features");
		// The second entry returned for argument 2 must end in the -P line that turns extras off.
		assertTrue(panel.getOptionsTemplateEntries(2)[1].toString().endsWith("\n-P extras.active=false"));
	}
}
