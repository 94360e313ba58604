package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Marker action: with a bean of id "wow64mode64keywizardaction" in the wizard, the beans that use
 * the Windows registry work in its 64-bit view.
 */
public class Wow64Mode64KeyWizardAction extends WizardAction {


    /**
     * Does nothing; only its presence in the wizard counts.
     */
    public void execute(WizardBeanEvent evt) {

    }

}
