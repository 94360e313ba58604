/*
 * Each test builds a hotfix wizard through the hotfix fixture with an automatic play action, the
 * auto-hotfix log and a welcome page guarded by IsInvalidDestinationWizardBeanCondition, changing
 * only the product's install location. A true condition means the page that stops the hotfix
 * applies. The condition is then evaluated on the returned wizard, once after a Swing UI is
 * attached so the frame's cursor can be read.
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
 * The hotfix stops when its install location cannot be written: the condition tries to create the
 * missing folders (and checks every existing subfolder), and an automatic hotfix logs why it
 * stopped. The wait cursor it shows while checking is reset either way (needs a display).
 */
public class IsInvalidDestinationWizardBeanConditionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HotfixFixture hotfix;

	@Before
	public void setUp() throws Exception {
		// A new fixture on each test's fresh root.
		hotfix = new HotfixFixture(folder.getRoot());
	}

	@Test
	public void aLocationThatCannotBeCreatedStopsTheHotfixAndIsLogged() throws Exception {
		// A folder below a regular file cannot be created, so the location can never be written.
		File location = new File(folder.newFile("notes.txt"), "ArchiCAD 21");

		Wizard wizard = run(location);

		assertTrue(wizard.getWizardTree().findWizardBean("invaliddestination").conditionsTrue());
		String log = ((StartAutoHotfixLog)wizard.getWizardTree().findWizardBean("startautohotfixlog")).getMessage();
		assertTrue(log, log.endsWith("The hotfix cannot be applied in " + location + ". Nothing was changed."));
	}

	@Test
	public void aWritableLocationPassesAndTheCursorIsReset() throws Exception {
		File location = folder.newFolder("ArchiCAD 21", "Add-Ons");

		// The parent is passed so that the existing Add-Ons subfolder is among those checked.
		Wizard wizard = run(location.getParentFile());
		// Attaching the UI after the run gives the condition a frame whose cursor is read once it
		// has been evaluated again.
		SwingWizardUI ui = new SwingWizardUI();
		wizard.setUI(ui);
		WizardBean page = wizard.getWizardTree().findWizardBean("invaliddestination");

		assertFalse(page.conditionsTrue());
		assertEquals(Cursor.DEFAULT_CURSOR, ui.getFrame().getCursor().getType());
		// Closes the frame so it does not outlive the test.
		ui.close();
	}

	@Test
	public void aLocationNotCreatedYetPassesAndIsNotLeftBehind() throws Exception {
		// Neither Programs nor ArchiCAD 21 exists yet; the condition has to create them to test
		// them.
		File location = new File(folder.getRoot(), "Programs/ArchiCAD 21");

		assertFalse(run(location).getWizardTree().findWizardBean("invaliddestination").conditionsTrue());
		// The folders made while checking have to be removed again.
		assertFalse(location.getParentFile().exists());
	}

	private Wizard run(File location) throws Exception {
		return hotfix.run(Arrays.asList(
			"play = com.bellano.ishield.PlayHotfixWizardAction",
			"play.auto = YES",
			"startautohotfixlog = com.bellano.ishield.StartAutoHotfixLog",
			"invaliddestination = com.bellano.ishield.GSWelcomePanel",
			"invaliddestination.condition = com.bellano.ishield.IsInvalidDestinationWizardBeanCondition",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + location));
	}
}
