package com.bellano.ishield;

import static org.junit.Assert.assertEquals;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The check panel tells the user what the finder found and offers what to do: its Swing view
 * works out the status from the found product and the panel's versions when it is entered, and
 * hands the chosen action to the panel when it is left (needs a display).
 */
public class GSInstalledProductCheckPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void anOlderBuildIsOfferedForUpdate() throws Exception {
		File ac21 = hotfix.product("ArchiCAD 21", 5010, "INT");
		hotfix.installed(ac21, "030");

		GSInstalledProductCheckPanel panel = enterAndLeave(HotfixFixture.wizard("INT"));

		assertEquals(GSInstalledProductCheckPanel.PRODUCTSTATUS_FOUNDBUTOLDER, panel.getProductStatus());
		assertEquals("An older build of ArchiCAD was found in " + ac21 + ". This hotfix can update it.", panel.getDescription());
		assertEquals(GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX, panel.getSelectedAction());
	}

	@Test
	public void withoutAProductChoosingItsFolderIsPreselected() throws Exception {
		List<String> lines = HotfixFixture.wizard("INT");
		lines.add("product:ac.displayName = ArchiCAD 21 Hotfix");

		GSInstalledProductCheckPanel panel = enterAndLeave(lines);

		assertEquals(GSInstalledProductCheckPanel.PRODUCTSTATUS_NOTFOUND, panel.getProductStatus());
		assertEquals("ArchiCAD 21 Hotfix could not find an installed 64-bit ArchiCAD.", panel.getDescription());
		assertEquals(GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER, panel.getSelectedAction());
	}

	@Test
	public void withTheDoNotUpdateOptionALibraryHotfixStillPreselectsChoosingTheFolder() throws Exception {
		List<String> lines = HotfixFixture.wizard("INT");
		lines.addAll(Arrays.asList("gsinstalledproductcheckpanel.showDoNotUpdateOption = true",
			"hotfixlibrarywizardaction = com.bellano.ishield.HotfixLibraryWizardAction", "hotfixlibrarywizardaction.active = false"));

		GSInstalledProductCheckPanel panel = enterAndLeave(lines);

		assertEquals(GSInstalledProductCheckPanel.PRODUCTSTATUS_NOTFOUND, panel.getProductStatus());
		assertEquals(GSInstalledProductCheckPanel.ACTION_CHOOSE_ANOTHER, panel.getSelectedAction());
	}

	/**
	 * Runs the wizard, then shows the check panel's view as the wizard's user interface does:
	 * initialize, entering, and on Next exiting.
	 */
	private GSInstalledProductCheckPanel enterAndLeave(List<String> lines) throws Exception {
		Wizard wizard = hotfix.run(lines);
		final GSInstalledProductCheckPanel panel = (GSInstalledProductCheckPanel)wizard.getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		final GSInstalledProductCheckPanelSwingImpl view = (GSInstalledProductCheckPanelSwingImpl)panel.getSwingImpl();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WizardBeanEvent event = new WizardBeanEvent(panel, null);
				view.initialize(event);
				view.entering(event);
				view.exiting(event);
			}
		});
		return panel;
	}
}
