package com.installshield.wizardx.actions;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Stand-in for the installer framework's action that makes the wizard go on at another bean (the
 * one whose id is targetBeanId) instead of the next one.
 */
public class GotoAction extends WizardAction {

    private String targetBeanId = "";

    public String getTargetBeanId() {
        return targetBeanId;
    }

    public void setTargetBeanId(String targetBeanId) {
        this.targetBeanId = targetBeanId;
    }

    public void execute(WizardBeanEvent event) {
        WizardBean target = getWizardTree().findWizardBean(resolveString(targetBeanId));
        if (target == null) {
            logEvent(this, "err", "no bean " + targetBeanId + " to go to");
        } else {
            getWizard().setNextBean(target);
        }
    }
}
