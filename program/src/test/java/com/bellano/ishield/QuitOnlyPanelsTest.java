/*
 * Starts the real WizardRunner on a written .wizard file in a background thread, finds its window
 * by title and inspects its Swing buttons and text components. It then closes the window and waits
 * for the runner to return the Wizard. The runner thread sets the wizard field only when run
 * returns, so a non-null field signals that the wizard has ended. Button and text lookups walk the
 * component tree recursively, and clicks and the close event go through the event dispatch thread.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The welcome panel that only lets the user quit and the final summary panel, shown by the
 * runner's Swing interface (under Xvfb when there is no display): Next off, the cancel button
 * turned into Finish, and closing the window ends the wizard with exit code 0.
 */
public class QuitOnlyPanelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * volatile so the test thread sees the value set by the runner thread.
	 */
	private volatile Wizard wizard;

	/**
	 * The timeout bounds the polling loops in show and closeAndExpectExitCode0, which have no
	 * limit of their own.
	 */
	@Test(timeout = 30000)
	public void welcomePanelShowsItsTextAndOnlyLetsTheUserQuit() throws Exception {
		// With navigationOptions 4, the panel must show Back and Next disabled and Finish enabled.
		Frame frame = show("Welcome test", "welcome = com.bellano.ishield.GSWelcomePanel",
			"welcome.text = No product to update was found.", "welcome.navigationOptions = 4");

		assertTrue(texts(frame).contains("No product to update was found."));
		assertButtons(frame);
		closeAndExpectExitCode0(frame);
	}

	@Test(timeout = 30000)
	public void summaryPanelShowsTheResolvedSummaryAtTheEnd() throws Exception {
		// The summary is a localized message with /opt/left as its argument; the test resolves the
		// same key and argument to know which text to expect.
		Frame frame = show("Summary test", "first = com.bellano.ishield.TextDisplayPanelBellano", "first.text = first",
			"summary = com.bellano.ishield.SummaryPanelBellano",
			"summary.summary = $L(GR_Strings, UninstallSummaryPanelUndeletedWarning.message, /opt/left)");
		// The summary is the second panel, so one Next click reaches it.
		click(frame, "Next >");
		String summary = LocalizedStringResolver.resolve("GR_Strings", "UninstallSummaryPanelUndeletedWarning.message", new String[] { "/opt/left" });
		// Polls up to 100 times at 100 ms, about ten seconds, because the new panel may not be
		// showing right after the click.
		for (int i = 0; i < 100 && !texts(frame).contains(summary); i++) {
			Thread.sleep(100);
		}

		assertTrue(texts(frame).contains(summary));
		assertButtons(frame);
		closeAndExpectExitCode0(frame);
	}

	private Frame show(final String title, String... beans) throws Exception {
		// The title line comes first so show can find the frame by that title.
		List<String> lines = new ArrayList<String>(Arrays.asList("title = " + title));
		lines.addAll(Arrays.asList(beans));
		// newFile fails if the name already exists, so each test may call show only once.
		final File wizardFile = folder.newFile("panels.wizard");
		Files.write(wizardFile.toPath(), lines, StandardCharsets.UTF_8);
		new Thread() {
			public void run() {
				try {
					// Blocks until the wizard ends; the runner's output goes to a buffer nothing
					// reads.
					wizard = WizardRunner.run(new String[] { wizardFile.getPath() }, new PrintStream(new ByteArrayOutputStream()));
				} catch (Exception e) {
					// This ends only the runner thread; wizard then stays null and the test fails
					// by its timeout.
					throw new IllegalStateException(e);
				}
			}
		}.start();
		while (true) {
			for (Frame frame : Frame.getFrames()) {
				// A frame counts once it shows, has the title and contains a Next button, and the
				// extra 300 ms gives the panel time to settle before the test inspects it.
				if (frame.isShowing() && title.equals(frame.getTitle()) && button(frame, "Next >") != null) {
					Thread.sleep(300);
					return frame;
				}
			}
			Thread.sleep(100);
		}
	}

	private static void assertButtons(Frame frame) {
		// Labels must match exactly, arrows included.
		assertFalse(button(frame, "< Back").isEnabled());
		assertFalse(button(frame, "Next >").isEnabled());
		assertTrue(button(frame, "Finish").isEnabled());
	}

	private void closeAndExpectExitCode0(final Frame frame) throws Exception {
		// The closing event is handled on the event dispatch thread, and invokeAndWait returns
		// only after it has been processed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		// A non-null wizard means the runner returned, so the close really ended the wizard.
		while (wizard == null) {
			Thread.sleep(100);
		}
		// Exit code 0 shows that closing the window counts as a normal finish.
		assertEquals(0, wizard.getExitCode());
	}

	private static void click(Frame frame, String text) throws Exception {
		final AbstractButton button = button(frame, text);
		// The button text becomes the failure message when no such button exists.
		assertNotNull(text, button);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Depth-first search that returns the first button whose text equals the given one, or null if
	 * none does.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static String texts(Container container) {
		StringBuilder s = new StringBuilder();
		for (Component c : container.getComponents()) {
			// Only showing components count, so text on hidden panels is ignored; each text is
			// followed by a newline.
			if (c instanceof JTextComponent && c.isShowing()) {
				s.append(((JTextComponent) c).getText()).append('\n');
			}
			if (c instanceof Container) {
				s.append(texts((Container) c));
			}
		}
		return s.toString();
	}
}
