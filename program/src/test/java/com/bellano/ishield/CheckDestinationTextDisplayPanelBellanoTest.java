/*
 * Runs the real Swing wizard on a background thread, from a wizard file that each test writes: the
 * check page, then a remove action. The test thread drives the wizard through the static
 * MessagesUI reference. clickNext waits until the check page is entered, clicks Next on the event
 * thread and returns the messages the panel reported, which MessagesUI records instead of showing.
 * Tests put one obstacle in the way, either a blocked move target or a running program at the
 * product's binary path. They assert the message and that the page refuses to exit, then remove
 * the obstacle and expect a clean click and a finished wizard. tearDown exits any wizard still
 * open, joins its thread and restores the system properties.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix checks the product's folder when the user clicks Next on the check page: the page is
 * left only when the folder is writable, the ArchiCAD in it does not run and the files to delete
 * can be moved; otherwise it tells why and stays (needs a display).
 */
public class CheckDestinationTextDisplayPanelBellanoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File ac21;
	/**
	 * The thread running WizardRunner; tearDown joins it.
	 */
	private Thread wizard;
	/**
	 * A copy of the system properties taken when the test instance is built; tearDown puts it
	 * back, so whatever the run or a test set does not reach later tests.
	 */
	private final Properties saved = (Properties)System.getProperties().clone();

	/**
	 * The wizard's window, with the messages it was asked to show.
	 */
	public static class MessagesUI extends SwingWizardUI {
		/**
		 * Volatile because the wizard thread constructs the UI while the test thread polls this
		 * field.
		 */
		static volatile MessagesUI ui;
		/**
		 * Synchronized because the event thread adds messages while the test thread clears and
		 * copies them.
		 */
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		public MessagesUI() {
			ui = this;
		}

		public void displayUserMessage(String title, String message, int type) {
			// The message is recorded and super is not called, so no dialog opens and the click in
			// clickNext returns at once.
			messages.add(message);
		}
	}

	@Before
	public void setUp() throws Exception {
		ac21 = folder.newFolder("ArchiCAD 21");
		// The file under Add-Ons, the folder named in check.filesToDelete; the remove action
		// deletes Tools later.
		new File(ac21, "Add-Ons/Tools/old.apx").getParentFile().mkdirs();
		new File(ac21, "Add-Ons/Tools/old.apx").createNewFile();
		// Cleared so that clickNext waits for this test's window and not a previous test's.
		MessagesUI.ui = null;
	}

	@After
	public void tearDown() throws Exception {
		if (MessagesUI.ui != null) {
			// Ends a wizard left on the check page, for example after a failed assertion, so that
			// the join below can finish.
			MessagesUI.ui.getWizard().exit(1);
		}
		if (wizard != null) {
			wizard.join(10000);
		}
		System.setProperties(saved);
		HotfixFixture.resetOS();
	}

	@Test
	public void nextWaitsUntilTheFilesToDeleteCanBeMoved() throws Exception {
		// A non-empty folder at old.apx.trytodelete, which stops old.apx from being moved there;
		// the panel reports this as the folder not being writable.
		File blocker = new File(ac21, "Add-Ons/Tools/old.apx.trytodelete/kept");
		blocker.mkdirs();
		start();

		assertEquals(Arrays.asList("The folder " + ac21 + " is not writable."), clickNext());
		// queryExit false means the page refuses to be left.
		assertFalse(checkPage().queryExit(null));
		blocker.delete();
		// File.delete removes only empty folders, so the child goes first.
		blocker.getParentFile().delete();
		assertEquals(Collections.emptyList(), clickNext());

		// Once the page is passed, the remove action runs and the wizard ends, since no bean
		// follows it.
		wizard.join(10000);
		assertFalse(wizard.isAlive());
		// the action after the page ran
		assertFalse(new File(ac21, "Add-Ons/Tools").exists());
	}

	@Test
	public void nextWaitsWhileTheArchiCADRuns() throws Exception {
		File binary = new File(ac21, "ArchiCAD.app/Contents/MacOS/ArchiCAD");
		binary.getParentFile().mkdirs();
		// A copy of sleep at the product's binary path, so a running process has that path for
		// pgrep to find.
		Files.copy(Paths.get("/bin/sleep"), binary.toPath());
		binary.setExecutable(true);
		Process archiCAD = new ProcessBuilder(binary.getPath(), "60").start();
		try {
			// pgrep exits with 0 only once a process with this path is listed; the loop waits for
			// the start to be visible.
			while (new ProcessBuilder("pgrep", "-f", binary.getPath()).start().waitFor() != 0) {
				Thread.sleep(100);
			}
			// Built only for its isHome, which the Mac run needs.
			HotfixFixture hotfix = new HotfixFixture(folder.getRoot());
			start("-Dos.name=Mac OS X", "-Dis.home=" + hotfix.isHome);

			List<String> messages = clickNext();
			assertEquals(1, messages.size());
			assertTrue(messages.get(0), messages.get(0).matches("The application in .*:ArchiCAD 21 is running and cannot be updated\\. Quit it, then click Next again\\."));
			assertFalse(checkPage().queryExit(null));
		} finally {
			archiCAD.destroy();
			// Waiting for the process to end makes sure the next click no longer sees it.
			archiCAD.waitFor();
		}
		assertEquals(Collections.emptyList(), clickNext());
		wizard.join(10000);
		assertFalse(wizard.isAlive());
	}

	@Test
	public void withoutTheMacFileUtilsServiceTheRunningArchiCADMessageNamesThePath() throws Exception {
		File binary = new File(ac21, "ArchiCAD.app/Contents/MacOS/ArchiCAD");
		binary.getParentFile().mkdirs();
		Files.copy(Paths.get("/bin/sleep"), binary.toPath());
		binary.setExecutable(true);
		Process archiCAD = new ProcessBuilder(binary.getPath(), "60").start();
		// an installer built on Windows: the Mac file utils service's library is not in it
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			while (new ProcessBuilder("pgrep", "-f", binary.getPath()).start().waitFor() != 0) {
				Thread.sleep(100);
			}
			start("-Dos.name=Mac OS X", "-Dis.home=" + folder.newFolder("empty"));

			assertEquals(Arrays.asList("The application in " + ac21 + " is running and cannot be updated. Quit it, then click Next again."), clickNext());
		} finally {
			archiCAD.destroy();
			archiCAD.waitFor();
			HotfixFixture.swapServiceManager(saved);
		}
	}

	/**
	 * Starts the hotfix with its window: the check page, then an action removing the folder the
	 * page checked.
	 */
	private void start(String... settings) throws Exception {
		// newFile throws if the file already exists, so start can be called only once per test.
		File wizardFile = folder.newFile("hotfix.wizard");
		Files.write(wizardFile.toPath(), Arrays.asList(
			"ui = " + MessagesUI.class.getName(),
			"check = com.bellano.ishield.CheckDestinationTextDisplayPanelBellano",
			"check.text = The hotfix updates $P(absoluteInstallLocation).",
			"check.filesToDelete[0] = Add-Ons",
			"check.checkArchiCADRunning = true",
			"remove = com.bellano.ishield.RemoveWizardAction",
			"remove.files[0] = Tools\\*.*",
			"remove.logFile = " + new File(folder.getRoot(), "hotfix.log"),
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21));
		// Runner settings go before the wizard file path, which comes last.
		final List<String> args = new ArrayList<String>(Arrays.asList(settings));
		args.add(wizardFile.getPath());
		HotfixFixture.resetOS();
		wizard = new Thread() {
			public void run() {
				try {
					// The runner's output is discarded.
					WizardRunner.run(args.toArray(new String[args.size()]), new PrintStream(new ByteArrayOutputStream()));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		wizard.start();
	}

	/**
	 * Clicks Next on the check page once it shows (within ten seconds); returns the messages that
	 * the click brought.
	 */
	private static List<String> clickNext() throws Exception {
		// Polls every 50 ms, up to 200 times, or 10 seconds, until the UI, its wizard and the
		// entered check page all exist.
		for (int i = 0; MessagesUI.ui == null || MessagesUI.ui.getWizard() == null || !checkPage().isEntered(); i++) {
			assertTrue("the check page shows", i < 200);
			Thread.sleep(50);
		}
		final MessagesUI ui = MessagesUI.ui;
		// Cleared first, so that only this click's messages are returned.
		ui.messages.clear();
		// invokeAndWait runs the click on the event thread and waits for it, so messages the Next
		// handling reports synchronously are recorded before the copy below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JButton)ui.getNavigationController().next()).doClick();
			}
		});
		return new ArrayList<String>(ui.messages);
	}

	private static WizardPanel checkPage() {
		return (WizardPanel)MessagesUI.ui.getWizard().getWizardTree().findWizardBean("check");
	}
}
