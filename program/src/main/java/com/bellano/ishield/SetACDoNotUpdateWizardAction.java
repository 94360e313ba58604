/*
 * Logs the run through the optional "gslogall" bean. It then finds the
 * "gsinstalledproductcheckpanel" bean and sets its selected action to do-not-update. If that panel
 * bean is absent, nothing is changed.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Sets the 'Do Not Update' action on the installed product check panel.
 */
public class SetACDoNotUpdateWizardAction extends WizardAction {

    /**
     * execute method
     */
    public void execute(WizardBeanEvent event) {

	GSLogAll gsLogAll = null;
	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
	if (wizardBean != null) {
	    gsLogAll = (GSLogAll)wizardBean;
	}

	if (gsLogAll != null) {
	    gsLogAll.log("SetACDoNotUpdateWizardAction");
	}

	wizardBean = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
	// A missing panel ends the action quietly; the log line has already been written by this
	// point.
	if (wizardBean == null)
	    return;
	GSInstalledProductCheckPanel gsInstalledProductCheckPanel =
	    (GSInstalledProductCheckPanel)wizardBean;
	gsInstalledProductCheckPanel.setSelectedAction(GSInstalledProductCheckPanel.ACTION_DO_NOT_UPDATE);

    }
}
