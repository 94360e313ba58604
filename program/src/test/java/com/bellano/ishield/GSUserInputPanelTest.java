/*
 * Two Swing-driven checks of GSUserInputPanel. Each test writes a one-bean wizard file into a
 * temporary folder and runs it silently through WizardRunner, discarding the output. It then takes
 * the panel and its Swing view from the wizard tree and initializes the view on the event dispatch
 * thread before reading a field's component. The first test expects a label field to carry the
 * 5-pixel-wide PNG named by imageInLabel. The second runs under os.name "Mac OS X" with a fresh
 * service manager and expects a path field to show its value and hand an edit back to the field.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.runner.WizardRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The label field "labelForImage" of a user input panel shows the image that the panel put into the
 * build from imageInLabel (needs a display).
 */
public class GSUserInputPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theImageLabelShowsTheImagePutAtBuildTime() throws Exception {
		// The image goes to images/setup.png under the temporary root, so the $J(img.dir) path in
		// the wizard file resolves to it once img.dir is passed as that root; its width of 5 is
		// what the assertion checks.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", new File(folder.newFolder("images"), "setup.png"));
		File wizardFile = folder.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList(
			"destination = com.bellano.ishield.GSUserInputPanel",
			"destination.imageInLabel = $J(img.dir)/images/setup.png",
			"destination.fields[0].type = 1",
			"destination.fields[0].name = labelForImage",
			"destination.fields[0].value = No image"), StandardCharsets.UTF_8);
		Wizard wizard = WizardRunner.run(new String[] { "-silent", "-Dimg.dir=" + folder.getRoot(), wizardFile.getPath() },
			new PrintStream(new ByteArrayOutputStream()));
		final GSUserInputPanel panel = (GSUserInputPanel)wizard.getWizardTree().findWizardBean("destination");
		final GSUserInputPanelSwingImpl view = (GSUserInputPanelSwingImpl)panel.getSwingImpl();

		// initialize builds Swing components, so it runs on the event dispatch thread;
		// invokeAndWait blocks until it is done, so the component exists when the label is read
		// below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.initialize(new WizardBeanEvent(panel, null));
			}
		});

		JLabel label = (JLabel)view.getComponentForField(panel.getFields()[0]);
		// If the label had no icon, getIcon() would return null and the test would fail with an
		// exception rather than an assertion.
		assertEquals(5, label.getIcon().getIconWidth());
	}

	@Test
	public void onTheMacWithoutTheFileUtilsServiceAPathFieldShowsAndKeepsThePath() throws Exception {
		File wizardFile = folder.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList("destination = com.bellano.ishield.GSUserInputPanel",
			"destination.fields[0].type = 5", "destination.fields[0].value = /Applications/App"), StandardCharsets.UTF_8);
		// The -Dos.name option below overrides this property for the run, so the original value is
		// kept for the finally block.
		String os = System.getProperty("os.name");
		// Clearing the cached OS makes the beans detect the Mac from the os.name set for this run
		// instead of reusing an earlier detection.
		HotfixFixture.resetOS();
		// a service manager of its own, without the Mac file utils service that earlier runs in this JVM loaded
		Object saved = HotfixFixture.swapServiceManager(null);
		try {
			Wizard wizard = WizardRunner.run(new String[] { "-silent", "-Dis.home=" + folder.getRoot(), "-Dos.name=Mac OS X", wizardFile.getPath() },
				new PrintStream(new ByteArrayOutputStream()));
			final GSUserInputPanel panel = (GSUserInputPanel)wizard.getWizardTree().findWizardBean("destination");
			final GSUserInputPanelSwingImpl view = (GSUserInputPanelSwingImpl)panel.getSwingImpl();
			// The anonymous Runnable can only capture final locals, so a one-element array carries
			// the shown text out of the dispatch thread.
			final String[] shown = new String[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					view.initialize(new WizardBeanEvent(panel, null));
					// The text is read after entering has run and is replaced in the same task, so
					// the edit is done before the field's value is checked.
					view.entering(new WizardBeanEvent(panel, null));
					JTextField text = (JTextField)view.getComponentForField(panel.getFields()[0]);
					shown[0] = text.getText();
					text.setText("/Applications/Other");
				}
			});
			assertEquals("/Applications/App", shown[0]);
			// The test makes no further call after setting the text, so this value shows that the
			// edit in the text field reached the panel's field.
			assertEquals("/Applications/Other", panel.getFields()[0].getValue());
		} finally {
			HotfixFixture.swapServiceManager(saved);
			System.setProperty("os.name", os);
			HotfixFixture.resetOS();
		}
	}
}
