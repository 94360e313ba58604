package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellano.print.TextPrinter;
import com.installshield.util.FontDef;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence agreement: shown with a Print button beside the accept choices, printed as plain
 * text on numbered pages, and accepted by the wizard itself where the user was asked before
 * (the printing needs a display).
 */
public class LicensePanelBellanoTest {

	private static final String LICENCE = "<html><head><title>Licence</title></head><body bgcolor=\"#FFFFFF\">\n"
		+ "<h2>Licence Agreement</h2><p>Read this agreement.<br>Installing means you agree.<ul><li>One computer.<li>No renting.</ul>"
		+ "<p>The software is provided as it is.</body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thePanelOffersToPrintBesideTheChoices() throws Exception {
		final LicensePanelBellano panel = licence(false);
		final List<Component> components = new ArrayList<Component>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getSwingImpl().initialize(new WizardBeanEvent(panel, null));
				collect(panel.getSwingImpl(), components);
			}
		});

		JButton print = null;
		for (Component c : components) {
			if (c instanceof JButton) {
				print = (JButton)c;
			}
		}
		assertEquals("Print", print.getText());
		boolean besideTheChoices = false;
		for (Component c : print.getParent().getParent().getComponents()) {
			besideTheChoices |= c instanceof Container && ((Container)c).getComponentCount() > 0 && ((Container)c).getComponent(0) instanceof JRadioButton;
		}
		assertTrue(besideTheChoices);
	}

	@Test
	public void theLicenceIsPrintedAsPlainTextOnPagesOfItsFont() throws Exception {
		LicensePanelBellano panel = licence(false);
		String text = panel.getLicenseTextHtmToPlain();
		assertEquals("\n\n\nLicence Agreement\n\n\n\nRead this agreement.\nInstalling means you agree.\n\n\nOne computer.\nNo renting.\n\n\nThe software is provided as it is.", text);

		// as the print button lays it out, on a page that holds 10 lines
		StringBuilder licence = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			licence.append(text);
		}
		int lines = licence.toString().split("\n", -1).length;
		FontDef f = panel.getPrintFont();
		Font font = new Font(f.getName(), f.getStyle(), f.getSize());
		PageFormat page = new PageFormat();
		Paper paper = page.getPaper();
		paper.setImageableArea(72, 72, 400, 10 * font.getLineMetrics("x", new FontRenderContext(null, false, false)).getHeight() + 1);
		page.setPaper(paper);
		TextPrinter printer = new TextPrinter(page, licence.toString());
		printer.setFont(font);

		assertEquals((lines + 9) / 10, printer.getNumberOfPages());
		Field pageText = TextPrinter.PrintablePage.class.getDeclaredField("m_text");
		pageText.setAccessible(true);
		StringBuilder printed = new StringBuilder();
		for (int i = 0; i < printer.getNumberOfPages(); i++) {
			printed.append(i > 0 ? "\n" : "").append(pageText.get(printer.getPrintable(i)));
		}
		assertEquals(licence.toString(), printed.toString());
	}

	@Test
	public void anAcceptedLicenceLetsTheWizardGoOn() throws Exception {
		assertEquals(1, licence(false).getWizard().getExitCode());
		assertEquals(0, licence(true).getWizard().getExitCode());
	}

	/**
	 * Runs the licence page (with the action accepting it before, if asked) and a page after it.
	 */
	private LicensePanelBellano licence(boolean accept) throws Exception {
		List<String> lines = new ArrayList<String>();
		if (accept) {
			lines.add("setlicenseapprove = com.bellano.ishield.SetLicenseApproveWizardAction");
			lines.add("setlicenseapprove.licensePanelId = license");
		}
		lines.add("license = com.bellano.ishield.LicensePanelBellano");
		lines.add("license.contentType = 2");
		lines.add("license.text = " + LICENCE.replace("\n", ""));
		lines.add("after = com.bellano.ishield.DummyRealRunningWizardAction");
		Wizard wizard = new SilentWizard(folder.getRoot(), lines.toArray(new String[lines.size()])).run();
		return (LicensePanelBellano)wizard.getWizardTree().findWizardBean("license");
	}

	private static void collect(Container container, List<Component> components) {
		for (Component c : container.getComponents()) {
			components.add(c);
			if (c instanceof Container) {
				collect((Container)c, components);
			}
		}
	}
}
