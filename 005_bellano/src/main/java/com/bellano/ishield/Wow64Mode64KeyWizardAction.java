package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard action that currently performs no work.
 */
public class Wow64Mode64KeyWizardAction extends WizardAction {


    /**
     * Does nothing; adding this action to a wizard has no effect.
     */
    public void execute(WizardBeanEvent evt) {

    }

}
