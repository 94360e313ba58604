/*
 * The first test starts a wizard holding GSStartUp and a destination panel through JobRun.start,
 * waits for the Next button by its text, and reads the root pane's buttons on the event thread. It
 * then clicks Next and waits up to 30 seconds for the run to end with exit code 0. The second test
 * times a silent run of GSWaitWizardAction.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's start: Enter presses Next (Next is the frame's default button, buttons added
 * later never are); and a wait of some seconds.
 */
public class GSStartUpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void nextIsTheDefaultButtonOfTheWizard() throws Exception {
		// The FutureTask yields the finished Wizard, so run.get below blocks until the run ends.
		FutureTask<Wizard> run = JobRun.start(folder.getRoot(), new String[0], "startup = com.bellano.ishield.GSStartUp",
			"browse = com.bellano.ishield.GSDestinationPanel", "product:bimserver = com.installshield.product.Product",
			"product:bimserver.installLocation = " + folder.getRoot() + "/BIM Server");

		final JButton next = JobRun.waitFor(JButton.class, "Next >");
		final List<JButton> panelButtons = new ArrayList<JButton>();
		// A one-element array carries the default button out of the Runnable to the test thread.
		final Object[] seen = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				seen[0] = next.getRootPane().getDefaultButton();
				buttons(next.getRootPane(), panelButtons);
			}
		});
		assertSame(next, seen[0]);
		// the destination panel's Browse button
		assertEquals(1, panelButtons.size());
		// The only other button must not be default capable, or it could take Enter away from
		// Next.
		assertFalse(panelButtons.get(0).isDefaultCapable());

		// The click happens on the event thread, while the test thread waits on run.get.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				next.doClick();
			}
		});
		assertEquals(0, run.get(30, TimeUnit.SECONDS).getExitCode());
	}

	/**
	 * The buttons under c that are not the wizard's Back, Next and Cancel.
	 */
	private static void buttons(Component c, List<JButton> buttons) {
		// Buttons are filtered out by their text; every component is then searched recursively if
		// it is a container.
		if (c instanceof JButton && !Arrays.asList("< Back", "Next >", "Cancel").contains(((JButton) c).getText())) {
			buttons.add((JButton) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				buttons(child, buttons);
			}
		}
	}

	@Test
	public void waitLastsItsSeconds() throws Exception {
		long start = System.currentTimeMillis();
		JobRun.silent(folder.getRoot(), new String[0], "wait = com.bellano.ishield.GSWaitWizardAction", "wait.seconds = 1");
		long took = System.currentTimeMillis() - start;

		// One second of waiting must take at least 1000 ms and, with generous slack, at most 20000
		// ms.
		assertTrue(String.valueOf(took), took >= 1000);
		assertFalse(String.valueOf(took), took > 20000);
	}
}
