package com.installshield.wizard;

/**
 * Stand-in for the installer framework's progress renderer of a long-running action: it belongs
 * to that action.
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

    public String resolveString(String s, String propertyName, WizardBuilderSupport support) {
        return runnableWizardBean.resolveString(s, propertyName, support);
    }
}
