/*
 * Each test sets up an ArchiCAD 21 folder with Add-Ons/Tools/old.apx and runs a hotfix wizard
 * whose preview panel lists the Add-Ons folder for deletion and whose welcome page is guarded by
 * IsUnableFilesToDeleteWizardBeanCondition. A true condition means the hotfix stops, and the
 * automatic log then says so. Either way the listed file must still be in place afterwards, since
 * the condition renames only for trial.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Cursor;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix stops when a file it must delete cannot be moved away: the condition renames each
 * listed file and everything in a listed folder and back. Here a folder already holding the
 * trial name makes one rename fail (needs a display for the cursor check).
 */
public class IsUnableFilesToDeleteWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;
	private File ac21;

	@Before
	public void setUp() throws Exception {
		hotfix = new HotfixFixture(folder.getRoot());
		ac21 = folder.newFolder("ArchiCAD 21");
		// Every file in a listed folder is tried, so old.apx is reached through the nested Tools
		// folder.
		new File(ac21, "Add-Ons/Tools").mkdirs();
		new File(ac21, "Add-Ons/Tools/old.apx").createNewFile();
	}

	@Test
	public void aFileInAListedFolderThatCannotBeRenamedStopsTheHotfix() throws Exception {
		// A non-empty folder already named old.apx.trytodelete stands in the way of renaming
		// old.apx to that trial name.
		new File(ac21, "Add-Ons/Tools/old.apx.trytodelete/kept").mkdirs();

		Wizard wizard = run();

		assertTrue(wizard.getWizardTree().findWizardBean("unabletodelete").conditionsTrue());
		// The failed trial leaves the original file where it was.
		assertTrue(new File(ac21, "Add-Ons/Tools/old.apx").isFile());
		String log = ((StartAutoHotfixLog)wizard.getWizardTree().findWizardBean("startautohotfixlog")).getMessage();
		assertTrue(log, log.endsWith("The hotfix cannot be applied in " + ac21 + ". Nothing was changed."));
	}

	@Test
	public void renamableFilesPassAndTheCursorIsReset() throws Exception {
		Wizard wizard = run();
		// The UI is attached after the run so the condition's cursor handling can be read from the
		// frame.
		SwingWizardUI ui = new SwingWizardUI();
		wizard.setUI(ui);
		WizardBean page = wizard.getWizardTree().findWizardBean("unabletodelete");

		assertFalse(page.conditionsTrue());
		// The successful trial rename was undone.
		assertTrue(new File(ac21, "Add-Ons/Tools/old.apx").isFile());
		assertEquals(Cursor.DEFAULT_CURSOR, ui.getFrame().getCursor().getType());
		ui.close();
	}

	private Wizard run() throws Exception {
		// filesToDelete[0] names the folder Add-Ons relative to the install location; canExit lets
		// the panel end the wizard.
		return hotfix.run(Arrays.asList(
			"play = com.bellano.ishield.PlayHotfixWizardAction",
			"play.auto = YES",
			"startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog",
			"installpreviewtextdisplaypanelgraphisoft = com.bellano.ishield.CheckDestinationTextDisplayPanelBellano",
			"installpreviewtextdisplaypanelgraphisoft.filesToDelete[0] = Add-Ons",
			"installpreviewtextdisplaypanelgraphisoft.canExit = true",
			"unabletodelete = com.bellano.ishield.GSWelcomePanel",
			"unabletodelete.condition = com.bellano.ishield.IsUnableFilesToDeleteWizardBeanCondition",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + ac21));
	}
}
