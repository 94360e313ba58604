package com.installshield.wizard;

/**
 * Stand-in for the installer framework's progress renderer of a long-running action: it belongs
 * to that action. For a user interface mode ("swing", "awt", "console") it names the class of its
 * view, a ProgressRendererImpl that the user interface shows while the action runs.
 */
public class ProgressRenderer {

    private WizardBean runnableWizardBean;

    public WizardBean getRunnableWizardBean() {
        return runnableWizardBean;
    }

    public void setRunnableWizardBean(WizardBean runnableWizardBean) {
        this.runnableWizardBean = runnableWizardBean;
    }

    public void build(WizardBuilderSupport support) {
    }

    /**
     * The class of the view for the user interface mode, or null for none.
     */
    public Class getProgressRendererImpl(String uiMode) {
        return null;
    }

    public String resolveString(String s, String propertyName, WizardBuilderSupport support) {
        return runnableWizardBean.resolveString(s, propertyName, support);
    }
}
