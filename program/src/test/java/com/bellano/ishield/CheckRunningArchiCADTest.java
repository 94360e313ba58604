package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The panel before an update keeps the user on it while ArchiCAD runs (its program cannot be
 * opened for writing; here a folder stands in the program's place) and lets him go on once it
 * has quit. Needs a display.
 */
public class CheckRunningArchiCADTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void nextWaitsUntilArchiCADHasQuit() throws Exception
	{
		File product = temp.newFolder("AC 14");
		// the Windows path of the program, joined with a backslash
		File program = new File(temp.getRoot(), "AC 14\\ArchiCAD.exe");
		program.mkdir();
		File wizardFile = temp.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"checkrunning = com.bellano.ishield.CheckRunningArchiCADTextDisplayPanelBellano",
			"checkrunning.text = Quit ArchiCAD before the update.",
			"checkrunning.nextButtonText = Update",
			"last = com.bellano.ishield.TextDisplayPanelBellano",
			"last.text = Updated.",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + product), StandardCharsets.UTF_8);

		WizardHarness harness = new WizardHarness(wizardFile.getPath());
		harness.click("Update");
		harness.find(JLabel.class, "The application in " + product + " is running. Quit it, then click Next again.");
		harness.click("OK");
		assertEquals("Update", harness.find(AbstractButton.class, "Update").getText());

		program.delete();
		Files.write(program.toPath(), new byte[0]);
		harness.click("Update");
		AbstractButton back = harness.find(AbstractButton.class, "< Back");
		for (int i = 0; i < 100 && !back.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue("the next panel is shown", back.isEnabled());
		assertEquals("Next >", harness.find(AbstractButton.class, "Next >").getText());
		harness.click("Cancel");
		assertEquals(1, harness.finish().getExitCode());
	}
}
