/*
 * Drives the licence key panel and the licence-file action through SilentWizard runs of the wizard
 * text that licenceWizard builds, then checks the panel's Swing view or the run's output. The view
 * work (initialize, entering, filling the fields) happens on the event thread inside
 * invokeAndWait, and collect gathers every nested component into a list that the test thread reads
 * once that call has returned. The two icons are plain GIFs written under the wizard's is home
 * before the run, so the panel can load them, and they differ only in width. The refused key
 * reaches the panel through its text fields and reaches the action through -W options.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Licence key entry and the licence file, with a key the licence check refuses: the panel shows
 * the refusal, and no licence file is written (needs a display).
 */
public class GSLicenseKeyInputPanelTest {

	/**
	 * Twenty characters: the view test types it as four blocks of five, and the file test passes
	 * it whole.
	 */
	private static final String REFUSED_KEY = "SAAAAAAAAAAAAAAAAAAA";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds both beans; createlicense writes to $J(licence.dir)/user.lic, so passing -Dlicence.dir
	 * to a run puts that file inside the temporary folder.
	 */
	private SilentWizard licenceWizard() throws Exception {
		return new SilentWizard(folder.getRoot(),
			"licensekey = com.bellano.ishield.GSLicenseKeyInputPanel",
			"licensekey.nameLabel = Name",
			"licensekey.nameNoteLabel = Your name or your company's name.",
			"licensekey.licenseKeyLabel = Licence key",
			"licensekey.licenseKeyNoteLabel = The 20 characters of your key.",
			"licensekey.licenseKeyRenewLabel = Renew your licence",
			"licensekey.invalidValuesInfoLabel = The name and licence key do not match.",
			"licensekey.languageCode = 30",
			"createlicense = com.bellano.ishield.CreateLicenseKeyWizardAction",
			"createlicense.licenseFilePath = $J(licence.dir)/user.lic",
			"createlicense.languageCode = 30");
	}

	@Test
	public void thePanelShowsThatTheCheckRefusesTheKey() throws Exception {
		SilentWizard wizard = licenceWizard();
		// The icons must exist before the run, under the same is home the run is given.
		File icons = new File(wizard.isHome(), "images/Bellano/icons");
		icons.mkdirs();
		// told apart by their widths
		ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "gif", new File(icons, "validlicensekey.gif"));
		ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "gif", new File(icons, "notvalidlicensekey.gif"));
		// is.home lets the panel find the icons, and licence.dir resolves the licence file path.
		Wizard run = wizard.run("-Dis.home=" + wizard.isHome(), "-Dlicence.dir=" + folder.getRoot());
		final GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)run.getWizardTree().findWizardBean("licensekey");
		final GSLicenseKeyInputPanelSwingImpl view = (GSLicenseKeyInputPanelSwingImpl)panel.getSwingImpl();
		final List<Component> components = new ArrayList<Component>();

		// invokeAndWait blocks until the Swing work is done, so the component list is complete
		// before the checks below read it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WizardBeanEvent event = new WizardBeanEvent(panel, null);
				view.initialize(event);
				view.entering(event);
				panel.setEntered(true);
				collect(view, components);
				List<JTextField> fields = new ArrayList<JTextField>();
				for (Component c : components) {
					if (c instanceof JTextField) {
						fields.add((JTextField)c);
					}
				}
				// The first text field takes the name and the next four take the key blocks; for
				// example, i = 2 fills field 3 with characters 10 to 14.
				fields.get(0).setText("Test User");
				for (int i = 0; i < 4; i++) {
					fields.get(i + 1).setText(REFUSED_KEY.substring(i * 5, i * 5 + 5));
				}
			}
		});

		boolean refusalShown = false;
		for (Component c : components) {
			// Each label that carries an icon must be visible exactly when its icon is the 9-pixel
			// refusal one, so the 7-pixel valid icon stays hidden.
			if (c instanceof JLabel && ((JLabel)c).getIcon() != null) {
				assertEquals(((JLabel)c).getIcon().getIconWidth() == 9, c.isVisible());
			}
			// The refusal counts as shown only if a JMultiLineLabel carries the
			// invalidValuesInfoLabel text given in the wizard text.
			refusalShown |= c instanceof com.bellano.swing.JMultiLineLabel && "The name and licence key do not match.".equals(((com.bellano.swing.JMultiLineLabel)c).getText());
		}
		assertTrue(refusalShown);
	}

	@Test
	public void aMissingIconIsLeftOut() throws Exception {
		SilentWizard wizard = licenceWizard();
		// With no icon files, no label carries an icon; once only the valid icon is written,
		// exactly one label does.
		assertEquals(0, iconsShown(wizard));
		File icons = new File(wizard.isHome(), "images/Bellano/icons");
		icons.mkdirs();
		ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "gif", new File(icons, "validlicensekey.gif"));
		assertEquals(1, iconsShown(wizard));
	}

	/**
	 * The icons the panel's view shows after a run.
	 */
	private static int iconsShown(SilentWizard wizard) throws Exception {
		// Each call runs the wizard afresh, so it sees icon files written after the previous call.
		final GSLicenseKeyInputPanel panel = (GSLicenseKeyInputPanel)wizard.run("-Dis.home=" + wizard.isHome()).getWizardTree().findWizardBean("licensekey");
		final List<Component> components = new ArrayList<Component>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getSwingImpl().initialize(new WizardBeanEvent(panel, null));
				collect(panel.getSwingImpl(), components);
			}
		});
		int icons = 0;
		for (Component c : components) {
			icons += c instanceof JLabel && ((JLabel)c).getIcon() != null ? 1 : 0;
		}
		return icons;
	}

	@Test
	public void noLicenceFileIsWrittenForARefusedKey() throws Exception {
		SilentWizard wizard = licenceWizard();
		// Each -W option sets a property of the createlicense bean from the command line.
		wizard.run("-Dis.home=" + wizard.isHome(), "-Dlicence.dir=" + folder.getRoot(),
			"-W", "createlicense.serialNumber=" + REFUSED_KEY, "-W", "createlicense.userName=Test User");

		// For the refused key, no user.lic appears and the run's output reports the failed save.
		assertFalse(new File(folder.getRoot(), "user.lic").exists());
		assertTrue(wizard.out.contains("Failed to save license key."));
	}

	/**
	 * Walks the tree depth first and adds each parent before its children.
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
