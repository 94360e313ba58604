/*
 * Checks the setup type panel in two ways. First the runner builds it from wizard-file lines, and
 * an icon named by iconSource at build time must be readable through getIconURL of its iconTarget
 * at run time. Then it is built by hand with two actions added after it; its Swing view is
 * initialized on the event thread, and the actions must enable the advanced type and then hide its
 * radio button. The second test builds real Swing components and so needs a display.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.runner.WizardRunner;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The setup type panel as the runner builds and runs it, and the actions that turn its "advanced"
 * type on and off after its Swing view is built (needs a display).
 */
public class SetupTypePanelBellanoTest {

	/**
	 * Gives each test a fresh folder, deleted afterwards; run writes its wizard file here, and the
	 * icons folder sits under the root that icons.dir points at.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void iconsPutAtBuildTimeAreFoundUnderTheirTargetAtRunTime() throws Exception {
		// The icon goes into the icons folder under the temporary root so that
		// $J(icons.dir)/typical.png, with icons.dir set by run, resolves to this very file; its
		// seven bytes are only compared, never interpreted.
		File icon = new File(folder.newFolder("icons"), "typical.png");
		byte[] image = { (byte)0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.write(icon.toPath(), image);

		// The custom type has neither iconSource nor iconTarget, which makes it the case without
		// an icon of its own for the last assertion; the panel is looked up by its bean id
		// setupTypes in the tree the run returns.
		SetupTypePanelBellano panel = (SetupTypePanelBellano)run(
			"setupTypes = com.bellano.ishield.SetupTypePanelBellano",
			"setupTypes.setupTypes[0].id = typical",
			"setupTypes.setupTypes[0].displayName = Typical",
			"setupTypes.setupTypes[0].iconSource = $J(icons.dir)/typical.png",
			"setupTypes.setupTypes[0].iconTarget = typicalIcon.png",
			"setupTypes.setupTypes[1].id = custom",
			"setupTypes.setupTypes[1].displayName = Custom")
			.getWizardTree().findWizardBean("setupTypes");

		URL url = panel.getIconURL(panel.getSetupType("typical").getIconTarget());
		InputStream in = url.openStream();
		// One read into a buffer of the image's length is enough for this short file; an equal
		// buffer shows the bytes reached the run-time location unchanged.
		byte[] read = new byte[image.length];
		in.read(read);
		in.close();
		assertArrayEquals(image, read);
		// A type without an icon of its own gets the built-in image.
		assertNull(panel.getIconURL(panel.getSetupType("custom").getIconTarget()));
	}

	@Test
	public void actionsTurnTheAdvancedTypeOnAndOffOnTheBuiltView() throws Exception {
		// A SwingWizardUI is set so that getSwingImpl can build real components and the actions'
		// events carry that UI.
		Wizard wizard = new Wizard();
		final SwingWizardUI ui = new SwingWizardUI();
		wizard.setUI(ui);
		final SetupTypePanelBellano panel = new SetupTypePanelBellano();
		panel.setBeanId("setupTypes");
		panel.setSetupTypes(new SetupTypeBellano[] {
			new SetupTypeBellano("typical", "Typical", "All the usual parts", "", ""),
			new SetupTypeBellano("advanced", "Advanced", "Recorded installation", "", "") });
		// The advanced type starts disabled and carries a warning, so the first assertion sees a
		// disabled button and a later one can see the warning text cleared.
		panel.setSetupTypeEnabled("advanced", false);
		panel.getSetupType("advanced").setWarningMessage("Needs a licence");
		wizard.addWizardBean(null, panel);
		SetEnabledAdvancedSetupTypeWizardAction enable = new SetEnabledAdvancedSetupTypeWizardAction();
		wizard.addWizardBean(null, enable);
		AddRemoveAdvancedSetupTypeWizardAction remove = new AddRemoveAdvancedSetupTypeWizardAction();
		wizard.addWizardBean(null, remove);

		// initialize builds the radio buttons and belongs on the event dispatch thread;
		// invokeAndWait also makes sure the buttons exist before getJRadioButton is called below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getSwingImpl().initialize(new WizardBeanEvent(panel, ui));
			}
		});
		JRadioButton advanced = panel.getSetupType("advanced").getJRadioButton();
		assertFalse(advanced.isEnabled());

		// Without a licence type panel the advanced type is allowed.
		enable.execute(new WizardBeanEvent(enable, ui));
		assertTrue(advanced.isEnabled());
		// A warning text of length zero shows that enabling the type also cleared the licence
		// warning in the view.
		assertTrue(panel.getSetupType("advanced").getSwingTextWarningMessage().getText().length() == 0);

		// Removal hides the advanced button instead of taking it off the panel, so visibility is
		// checked, and the typical button must stay shown.
		remove.execute(new WizardBeanEvent(remove, ui));
		assertFalse(advanced.isVisible());
		assertTrue(panel.getSetupType("typical").getJRadioButton().isVisible());
		ui.close();
	}

	/**
	 * Writes the lines as a UTF-8 wizard file and runs it silently with icons.dir set to the icons
	 * folder under the temporary root; the runner's printout goes into an in-memory stream that is
	 * never read.
	 */
	private Wizard run(String... lines) throws Exception {
		File wizardFile = folder.newFile();
		Files.write(wizardFile.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return WizardRunner.run(new String[] { "-silent", "-Dicons.dir=" + folder.getRoot() + "/icons", wizardFile.getPath() },
			new PrintStream(new ByteArrayOutputStream()));
	}
}
