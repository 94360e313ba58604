/*
 * Runs a silent wizard with the action listed ahead of a welcome panel. The panel's second field
 * is a check box with one choice whose value is set. Afterwards the field must hold set and the
 * choice must be selected.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizardx.panels.UserInputField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence agreement check box of the welcome panel ticked before the panel shows.
 */
public class SetWelcomeLicenseCheckboxWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void ticksTheLicenceCheckBoxOfTheWelcomePanel() throws Exception {
		// The action comes before the welcome panel in the tree, so it runs first and finds the
		// panel's fields already defined by the wizard file.
		Wizard wizard = JobRun.silent(folder.getRoot(), new String[0],
			"setwelcomelicensecheckboxwizardaction = com.bellano.ishield.SetWelcomeLicenseCheckboxWizardAction",
			"welcome = com.bellano.ishield.UserInputPanelBellanoWelcome",
			"welcome.fields[0].type = 1",
			"welcome.fields[0].value = Welcome to the installer.",
			"welcome.fields[1].type = 7",
			"welcome.fields[1].choices[0].displayName = I have read the license agreement.",
			"welcome.fields[1].choices[0].value = set");

		UserInputField checkBox = ((UserInputPanelBellanoWelcome) wizard.getWizardTree().findWizardBean("welcome")).getFields()[1];
		assertEquals("set", checkBox.getValue());
		// The field value and the choice's selection are held separately, and the test requires
		// both to be set.
		assertTrue(checkBox.getChoices()[0].isSelected());
	}
}
