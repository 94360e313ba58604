/*
 * Each test gets a LicensePanelBellano bean by silently running a one-bean wizard whose licence
 * text is HTML (contentType 2). It then either builds the panel's Swing view on the event thread
 * and searches its component tree for the Print button and its neighbours, or compares
 * getLicenseTextHtmToPlain with an exact expected string, newlines included.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence agreement: shown with a Print button beside the accept choices, and printed as
 * plain text made from its HTML (the view needs a display).
 */
public class LicensePanelBellanoTest {

	/**
	 * Its newline is removed in licence() before use, so the whole text stays on the single
	 * "license.text = " line of the wizard file.
	 */
	private static final String LICENCE = "<html><head><title>Licence</title></head><body bgcolor=\"#FFFFFF\">\n"
		+ "<h2>Licence Agreement</h2><p>Read this agreement.<br>Installing means you agree.<ul><li>One computer.<li>No renting.</ul>"
		+ "<p>The software is provided as it is.</body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thePanelOffersToPrintBesideTheChoices() throws Exception {
		final LicensePanelBellano panel = licence();
		final List<Component> components = new ArrayList<Component>();
		// The view is built and walked on the event dispatch thread; invokeAndWait returns only
		// when that is done, so the list is complete when the test reads it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Builds the Swing components of the panel; the view has no children to collect
				// before this.
				panel.getSwingImpl().initialize(new WizardBeanEvent(panel, null));
				collect(panel.getSwingImpl(), components);
			}
		});

		// After the loop this holds the last JButton in tree order; with no button it stays null
		// and getText below throws.
		JButton print = null;
		for (Component c : components) {
			if (c instanceof JButton) {
				print = (JButton)c;
			}
		}
		assertEquals("Print", print.getText());
		boolean besideTheChoices = false;
		// Goes two levels up from the button and looks among those children for a non-empty
		// container whose first child is a radio button, which are the accept choices.
		for (Component c : print.getParent().getParent().getComponents()) {
			besideTheChoices |= c instanceof Container && ((Container)c).getComponentCount() > 0 && ((Container)c).getComponent(0) instanceof JRadioButton;
		}
		assertTrue(besideTheChoices);
	}

	@Test
	public void theLicenceIsPrintedAsPlainText() throws Exception {
		// The title inside head does not appear. Block tags and br turn into runs of newlines, for
		// example three before "Licence Agreement" and one between the two sentences split by br,
		// and every count must match exactly.
		assertEquals("\n\n\nLicence Agreement\n\n\n\nRead this agreement.\nInstalling means you agree.\n\n\nOne computer.\nNo renting.\n\n\nThe software is provided as it is.",
			licence().getLicenseTextHtmToPlain());
	}

	@Test
	public void aLicenceWithASpaceBeforeItsClosingHtmlTagIsPrintedAsPlainText() throws Exception {
		// The space between </body> and </html> is the case under test; the expected result is the
		// paragraph text after two newlines.
		Wizard wizard = new SilentWizard(folder.getRoot(), "license = com.bellano.ishield.LicensePanelBellano", "license.contentType = 2",
			"license.text = <html><body><p>The software is provided as it is.</body> </html>").run();
		assertEquals("\n\nThe software is provided as it is.", ((LicensePanelBellano)wizard.getWizardTree().findWizardBean("license")).getLicenseTextHtmToPlain());
	}

	/**
	 * Runs the licence page (HTML text) of a silent install.
	 */
	private LicensePanelBellano licence() throws Exception {
		Wizard wizard = new SilentWizard(folder.getRoot(),
			"license = com.bellano.ishield.LicensePanelBellano",
			"license.contentType = 2",
			"license.text = " + LICENCE.replace("\n", "")).run();
		return (LicensePanelBellano)wizard.getWizardTree().findWizardBean("license");
	}

	/**
	 * Depth first, with each parent added before its children, so the list order is tree order.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component c : container.getComponents()) {
			components.add(c);
			if (c instanceof Container) {
				collect((Container)c, components);
			}
		}
	}
}
