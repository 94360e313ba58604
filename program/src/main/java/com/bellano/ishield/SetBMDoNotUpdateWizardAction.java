/*
 * Wizard action that sets the installed-product check panel with id
 * gsinstalledproductcheckpanelbimservermanager to the do-not-update action; with no such bean in
 * the tree it does nothing.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetBMDoNotUpdateWizardAction extends WizardAction
{
	@Override
	public void execute(WizardBeanEvent event)
	{
		WizardBean wizBean=getWizardTree().findWizardBean("gsinstalledproductcheckpanelbimservermanager");
		if (wizBean == null)
			return;
		// The bean under this id must be a GSInstalledProductCheckPanel, or this cast throws
		// ClassCastException.
		GSInstalledProductCheckPanel gsInstalledProductCheckPanelBIMServerManager = (GSInstalledProductCheckPanel)wizBean;
		gsInstalledProductCheckPanelBIMServerManager.setSelectedAction(GSInstalledProductCheckPanel.ACTION_DO_NOT_UPDATE);
	}
}
