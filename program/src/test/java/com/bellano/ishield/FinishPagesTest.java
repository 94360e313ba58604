/*
 * Covers two groups of pages. finishText runs a silent wizard whose inactive finish panel holds
 * "Done.", and returns that panel's text after the caller's extra beans have run, so each
 * assertion shows how one action or setup type rewrites the finish text. The chooser tests drive
 * the work environment panel through the Swing harness. Switching the combo swaps the profiles in
 * the list, and closing the window ends the wizard with exit code 0 on the chooser and with 1
 * after it.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The texts of the finish page (the finish panel is a GSWelcomePanel), and the work environment
 * chooser: its list shows the profiles of the chosen environment, and closing the window on it
 * ends the wizard as finished (after it, as cancelled).
 */
public class FinishPagesTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String finishText(String... lines) throws Exception
	{
		File file = temp.newFile();
		// The caller's lines go between the finish panel and the product, whose display name My
		// App is the name the expected texts use.
		List<String> all = new ArrayList<String>(Arrays.asList("finishuserinputpanel = com.bellano.ishield.GSWelcomePanel",
			"finishuserinputpanel.active = false", "finishuserinputpanel.text = Done."));
		all.addAll(Arrays.asList(lines));
		all.addAll(Arrays.asList("product:app = com.installshield.product.Product", "product:app.displayName = My App"));
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		// -silent runs without a window, and the run's output goes to an in-memory stream that is
		// then dropped.
		Wizard wizard = WizardRunner.run(new String[] { "-silent", file.getPath() }, new PrintStream(new ByteArrayOutputStream()));
		// The text goes through resolveString, so any $-variables in it are expanded the way the
		// wizard would show them.
		return wizard.getServices().resolveString(((WelcomePanel)wizard.getWizardTree().findWizardBean("finishuserinputpanel")).getText());
	}

	@Test
	public void theFinishPageNamesWhatIsStillNeededExceptTheExtraLibraryForEducation() throws Exception
	{
		String installed = "My App has been installed.<p>";
		String finish = "<p>Click Finish to close the installer.";
		// The setup type panel is inactive, and each call puts its selected setup type between its
		// lines, so the same library action runs once with a commercial and once with an
		// educational type.
		String[] license = { "licensesetuptypepanelgraphisoft = com.bellano.ishield.SetupTypePanelBellano",
			"licensesetuptypepanelgraphisoft.active = false",
			"extralibrary = com.bellano.ishield.SetFinishUserInputPanelExtraLibraryTextWizardAction" };

		assertEquals(installed + "To work with the product, also install the extra library package." + finish,
			finishText(license[0], license[1], "licensesetuptypepanelgraphisoft.selectedSetupTypeId = commercial", license[2]));
		// With the educational type the finish text stays at the "Done." set in finishText's
		// lines.
		assertEquals("Done.", finishText(license[0], license[1], "licensesetuptypepanelgraphisoft.selectedSetupTypeId = educational", license[2]));
		assertEquals(installed + "Some features of My App need QuickTime. Install QuickTime before you start My App." + finish,
			finishText("quicktime = com.bellano.ishield.SetFinishUserInputPanelTextWizardAction"));
		assertEquals(installed + "The training guide of My App is installed separately. Install it from the installation media, then open it from the My App folder in the Start menu." + finish,
			finishText("trainingguide = com.bellano.ishield.SetFinishUserInputPanelTextWizardActionForTrainingGuide"));
	}

	@Test(timeout = 60000)
	public void theListShowsTheProfilesOfTheChosenEnvironmentAndClosingFinishes() throws Exception
	{
		File file = temp.newFile();
		Files.write(file.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"workenvironment = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironment.fields[0].type = 10",
			"workenvironment.fields[0].name = comboWorkEnvironments",
			"workenvironment.fields[0].choices[0].displayName = Factory settings",
			"workenvironment.fields[0].choices[0].value = factory",
			"workenvironment.fields[0].choices[1].displayName = Company settings",
			"workenvironment.fields[0].choices[1].value = bellano",
			"workenvironment.fields[0].value = factory",
			"workenvironment.fields[1].type = 9",
			"workenvironment.factoryDefaults[0] = Standard profile",
			"workenvironment.factoryDefaults[1] = Drafting profile",
			"workenvironment.bellanoDefaults[0] = Office profile"), StandardCharsets.UTF_8);

		WizardHarness harness = new WizardHarness(file.getPath());
		final JList list = harness.find(JList.class, null);
		final JComboBox combo = harness.find(JComboBox.class, null);
		// The combo starts on the value factory, so the list must show factoryDefaults in index
		// order.
		assertEquals(Arrays.asList("Standard profile", "Drafting profile"), items(list));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Index 1 is the bellano choice, so the list must switch to the single
				// bellanoDefaults entry.
				combo.setSelectedIndex(1);
			}
		});
		assertEquals(Arrays.asList("Office profile"), items(list));
		final Window frame = SwingUtilities.getWindowAncestor(list);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Closing the window while the chooser is shown must finish the wizard, giving
				// exit code 0 and not a cancel.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertEquals(0, harness.finish().getExitCode());
	}

	@Test(timeout = 60000)
	public void closingTheWindowAfterTheChooserCancels() throws Exception
	{
		File file = temp.newFile();
		Files.write(file.toPath(), Arrays.asList("ui = com.bellano.ishield.GSSwingWizardUI",
			"workenvironment = com.bellano.ishield.WorkEnvironmentUserInputPanel",
			"workenvironment.fields[0].type = 10",
			"workenvironment.fields[0].name = comboWorkEnvironments",
			"workenvironment.fields[0].choices[0].value = factory",
			"workenvironment.fields[0].value = factory",
			"workenvironment.fields[1].type = 9",
			"later = com.bellano.ishield.TextDisplayPanelBellano", "later.description = Later",
			"last = com.bellano.ishield.TextDisplayPanelBellano", "last.text = Last"), StandardCharsets.UTF_8);

		WizardHarness harness = new WizardHarness(file.getPath());
		// The chooser's list is found first, so the following Next leaves the chooser for the
		// Later page.
		harness.find(JList.class, null);
		harness.click("Next >");
		final Window frame = SwingUtilities.getWindowAncestor(harness.find(JLabel.class, "Later"));
		// invokeLater is used, not invokeAndWait: if the close opens a modal question,
		// dispatchEvent does not return until it is answered, so this thread must stay free to
		// click Yes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		harness.click("Yes");
		assertEquals(1, harness.finish().getExitCode());
	}

	/**
	 * Copies the list model's elements into a new list on the event thread, so the assertions
	 * compare plain values in model order; an empty model gives an empty list.
	 */
	private static List<Object> items(final JList list) throws Exception
	{
		final List<Object> items = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ListModel model = list.getModel();
				for (int i = 0; i < model.getSize(); i++)
					items.add(model.getElementAt(i));
			}
		});
		return items;
	}
}
