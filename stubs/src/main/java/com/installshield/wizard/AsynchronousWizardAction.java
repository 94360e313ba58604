package com.installshield.wizard;

import com.installshield.util.OperationRejectedException;

/**
 * Stand-in for the installer framework's long-running wizard action: it may have a progress
 * renderer (built with the action) and can be canceled. The stand-in runs execute in the caller's
 * thread.
 */
public class AsynchronousWizardAction extends WizardAction {

    private ProgressRenderer progressRenderer;

    public ProgressRenderer getProgressRenderer() {
        return progressRenderer;
    }

    public void setProgressRenderer(ProgressRenderer progressRenderer) {
        this.progressRenderer = progressRenderer;
        if (progressRenderer != null) {
            progressRenderer.setRunnableWizardBean(this);
        }
    }

    public void build(WizardBuilderSupport support) {
        if (progressRenderer != null) {
            progressRenderer.build(support);
        }
    }

    public void cancel() throws OperationRejectedException {
        getState().cancel();
    }
}
