/*
 * When run, finds the wizard bean with id finishuserinputpanel, casts it to WelcomePanel and sets
 * its navigation options to 4. build declares systemUtilService as a service the installer
 * requires.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetBackButtonDisabledFinishPanelWizardAction extends WizardAction {

    public void execute(WizardBeanEvent event) {
        WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
        WelcomePanel welcomePanel = (WelcomePanel) mywizard;
        welcomePanel.setNavigationOptions(4);
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("systemUtilService");
    }
}
