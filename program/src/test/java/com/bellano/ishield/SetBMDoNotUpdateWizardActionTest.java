/*
 * SetBMDoNotUpdateWizardAction switches the manager check panel's selected action to "do not
 * update", which makes the update condition false. The panel starts inactive with action 2, the
 * action runs next, and the update bean runs a zero-second wait only if its condition holds.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.installshield.wizard.WizardTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Hotfix: SetBMDoNotUpdateWizardAction turns the BIM Server Manager check panel to "do not
 * update", so the steps that update the manager are left out.
 */
public class SetBMDoNotUpdateWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void managerIsNotUpdated() throws Exception {
		WizardTree tree = JobRun.silent(folder.getRoot(), new String[0],
			"gsinstalledproductcheckpanelbimservermanager = com.bellano.ishield.GSInstalledProductCheckPanel",
			"gsinstalledproductcheckpanelbimservermanager.active = false",
			"gsinstalledproductcheckpanelbimservermanager.selectedAction = 2",
			"setbmdonotupdate = com.bellano.ishield.SetBMDoNotUpdateWizardAction",
			"updatebm = com.bellano.ishield.GSWaitWizardAction",
			"updatebm.seconds = 0",
			"updatebm.condition = com.bellano.ishield.IsBMForUpdateWizardBeanCondition").getWizardTree();

		// The action replaced the panel's starting value of 2.
		assertEquals(GSInstalledProductCheckPanel.ACTION_DO_NOT_UPDATE,
			((GSInstalledProductCheckPanel) tree.findWizardBean("gsinstalledproductcheckpanelbimservermanager")).getSelectedAction());
		// The update condition reads that selection, so it is now false.
		assertFalse(tree.findWizardBean("updatebm").conditionsTrue());
	}
}
