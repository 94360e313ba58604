/*
 * Runs a silent wizard with three beans. One action marks a reboot as required, another sets a
 * localized text key, and the reboot panel carries an IsRebootRequiredWizardBeanCondition.
 * Afterwards the system utility service must report the reboot, and the panel text must resolve to
 * the English message.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.service.system.SystemUtilService;
import com.installshield.wizardx.panels.RebootPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A reboot request: the system utility service is told that a reboot is required, and the reboot
 * panel, shown only then, gets the configured text.
 */
public class SetRebootTextTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theRebootPanelShowsTheTextOfTheRequest() throws Exception {
		// Both setter actions are listed before the panel, so the flag and the text are set when
		// the panel's turn comes.
		Wizard wizard = new SilentWizard(folder.getRoot(),
			"setrebootrequired = com.bellano.ishield.SetRebootRequired",
			"setreboottext = com.bellano.ishield.SetRebootText",
			"setreboottext.rebootText = $L(GR_Strings, Reboot.message)",
			"rebootPanel = com.installshield.wizardx.panels.RebootPanel",
			"rebootPanel.condition = com.bellano.ishield.IsRebootRequiredWizardBeanCondition").run();

		assertTrue(((SystemUtilService)wizard.getServices().getService("systemUtilService")).isRebootRequired());
		RebootPanel panel = (RebootPanel)wizard.getWizardTree().findWizardBean("rebootPanel");
		// The panel text still holds $L(GR_Strings, Reboot.message); resolveString looks it up in
		// GR_Strings, and the English entry is expected.
		assertEquals("Restart your computer to finish the installation.", panel.resolveString(panel.getText()));
	}
}
