/*
 * Finds the wizard bean with id install, casts it to InstallAction and calls setCancelable(false)
 * on it, so that install action cannot be cancelled.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Execute to set Cancel button disabled during installation.
 */
public class SetInstallCancelOffWizardAction extends WizardAction {

    public void execute(WizardBeanEvent event) {
        WizardBean mywizard = getWizardTree().findWizardBean("install");
        InstallAction installAction = (InstallAction) mywizard;
        installAction.setCancelable(false);
    }
}
