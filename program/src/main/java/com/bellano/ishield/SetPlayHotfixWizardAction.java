/*
 * Sets the auto property of the PlayHotfixWizardAction with id play to YES. It also deactivates
 * the FinishAutoHotfixLog bean with id finishautohotfixlog, removing it from the wizard flow. Both
 * beans must exist under those ids with those types.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetPlayHotfixWizardAction extends WizardAction {

    public void execute(WizardBeanEvent event) {
        WizardBean wizardBean = getWizardTree().findWizardBean("play");
        PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wizardBean;
        playHotfixWizardAction.setAuto("YES");
        wizardBean = getWizardTree().findWizardBean("finishautohotfixlog");
        FinishAutoHotfixLog finishAutoHotfixLog = (FinishAutoHotfixLog)wizardBean;
        /* don't show FinishAutoHotfixLog in the wizard flow */
        finishAutoHotfixLog.setActive(false);
    }
}
