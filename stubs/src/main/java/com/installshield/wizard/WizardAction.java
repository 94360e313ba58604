package com.installshield.wizard;

import com.installshield.wizard.service.MutableOperationState;

/**
 * Stand-in for the installer framework's wizard action: a bean whose execute runs when the
 * wizard reaches it, reporting its progress in an operation state.
 */
public class WizardAction extends WizardBean {

    private final MutableOperationState state = new MutableOperationState();

    public MutableOperationState getState() {
        return state;
    }

    public void execute(WizardBeanEvent event) {
    }
}
