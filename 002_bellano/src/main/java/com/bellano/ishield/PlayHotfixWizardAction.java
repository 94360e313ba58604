/*
 * Holds one string property, auto, which starts empty and has a getter and setter; execute is
 * empty, so running this action changes nothing.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class PlayHotfixWizardAction extends WizardAction {

    private String auto = "";

    public void execute(WizardBeanEvent event) {
    }

    public void setAuto(String s) {
        auto = s;
    }

    public String getAuto() {
        return auto;
    }
}
