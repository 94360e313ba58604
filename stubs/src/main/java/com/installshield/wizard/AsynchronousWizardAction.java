package com.installshield.wizard;

import com.installshield.wizard.service.MutableOperationState;

/**
 * Stand-in for the installer framework's long-running wizard action: it reports its progress in
 * an operation state and may have a progress renderer. The stand-in runs execute in the caller's
 * thread.
 */
public class AsynchronousWizardAction extends WizardAction {

    private final MutableOperationState state = new MutableOperationState();
    private ProgressRenderer progressRenderer;

    public MutableOperationState getState() {
        return state;
    }

    public ProgressRenderer getProgressRenderer() {
        return progressRenderer;
    }

    public void setProgressRenderer(ProgressRenderer progressRenderer) {
        this.progressRenderer = progressRenderer;
        if (progressRenderer != null) {
            progressRenderer.setRunnableWizardBean(this);
        }
    }

    public void cancel() {
        state.cancel();
    }
}
