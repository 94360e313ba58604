package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;

import java.awt.Cursor;
import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text panel that checks for a running ARCHICAD keeps Next from leaving it, with a message,
 * while ARCHICAD.exe in the install location is in use (it cannot be opened for writing: here it
 * is a folder), and lets the wizard go on once it is free, with the wait cursor of the check
 * gone.
 */
public class TextDisplayPanelBellanoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void click(final JButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	@Test
	public void nextIsRefusedWhileTheProgramRuns() throws Exception {
		File install = folder.newFolder("AC");
		File program = new File(folder.getRoot(), "AC\\ARCHICAD.exe");
		program.mkdir();
		FutureTask<Wizard> run = JobRun.start(folder.getRoot(), new String[] { "os.name=Windows 10", "is.home=" + JobRun.isHome(folder.getRoot(), "GSMacUtils") },
			"title = Update",
			"text = com.bellano.ishield.TextDisplayPanelBellano",
			"text.text = Quit ARCHICAD before the update.",
			"text.checkRunningARCHICAD = true",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + install);

		JButton next = JobRun.waitFor(JButton.class, "Next >");
		click(next);
		final JOptionPane message = JobRun.waitFor(JOptionPane.class, null);
		assertEquals(ResourceBundle.getBundle("GR_Strings").getString("CheckRunningACSummaryPanel.message").replace("{0}", install.getPath()),
			message.getMessage());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(message).dispose();
			}
		});
		Thread.sleep(500);
		assertEquals(false, run.isDone());

		program.delete();
		program.createNewFile();
		click(next);
		assertEquals(0, run.get(20, TimeUnit.SECONDS).getExitCode());
		assertEquals(Cursor.DEFAULT_CURSOR, SwingUtilities.getWindowAncestor(next).getCursor().getType());
	}
}
