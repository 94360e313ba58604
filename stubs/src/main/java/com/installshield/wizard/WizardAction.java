package com.installshield.wizard;

/**
 * Stand-in for the installer framework's wizard action: a bean whose execute runs when the
 * wizard reaches it.
 */
public class WizardAction extends WizardBean {

    public void execute(WizardBeanEvent event) {
    }
}
