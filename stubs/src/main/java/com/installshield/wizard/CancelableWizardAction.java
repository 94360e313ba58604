package com.installshield.wizard;

/**
 * Stand-in for the installer framework's cancelable action: checkCanceled ends the work with a
 * WizardException once the action was canceled.
 */
public class CancelableWizardAction extends AsynchronousWizardAction {

    protected void checkCanceled() throws WizardException {
        if (getState().isCanceled()) {
            throw new WizardException("canceled");
        }
    }
}
