/*
 * Runs one silent wizard on a Windows 10 setting with three setter actions and three target beans.
 * One action switches off a wait action. One sets the description of an exec action, found by its
 * id. One sets the uninstall chmod flag of a Mac exec action, also found by id. Each target is
 * then checked for its new value.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Actions that set a property of another bean: its active flag, the chmod of the uninstaller on
 * a Mac exec action and the description of an exec action.
 */
public class SetWizardBeanActivePropertyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void otherBeansGetTheirSettings() throws Exception {
		// Both exec beans are inactive and only hold the properties set on them. The wait bean
		// waits 0 seconds.
		Wizard wizard = JobRun.silent(folder.getRoot(), new String[] { "os.name=Windows 10" },
			"off = com.bellano.ishield.SetWizardBeanActiveProperty", "off.stringBeanId = skipped", "off.booleanActive = false",
			"exec = com.bellano.ishield.ExecWizardActionBellano", "exec.active = false",
			"macexec = com.bellano.ishield.GSMacAuthenticatedExecWizardAction", "macexec.active = false",
			"description = com.bellano.ishield.SetExecWizardActionDescriptionWizardAction", "description.execWizardActionID = exec",
			"description.description = Starting BIM Server", "chmod = com.bellano.ishield.SetChmodForUninstallWizardAction",
			"chmod.execID = macexec", "skipped = com.bellano.ishield.GSWaitWizardAction", "skipped.seconds = 0");

		// off is listed before skipped, so the flag is cleared before the wait action's turn
		// comes.
		assertFalse(wizard.getWizardTree().findWizardBean("skipped").isActive());
		assertEquals("Starting BIM Server", ((ExecWizardActionBellano) wizard.getWizardTree().findWizardBean("exec")).getDescription());
		assertTrue(((GSMacAuthenticatedExecWizardAction) wizard.getWizardTree().findWizardBean("macexec")).isChmodForUninstall());
	}
}
