package com.installshield.wizard;

import com.installshield.wizard.service.WizardServices;

/**
 * Stand-in for the installer framework's bean condition: decides whether its bean runs. With
 * evaluate 2 the condition holds when evaluateTrueCondition is false.
 */
public class WizardBeanCondition {

    private WizardBean wizardBean;
    private int evaluate = 1;
    private boolean immutable;
    private Boolean result;

    public WizardBean getWizardBean() {
        return wizardBean;
    }

    public void setWizardBean(WizardBean wizardBean) {
        this.wizardBean = wizardBean;
    }

    public int getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(int evaluate) {
        this.evaluate = evaluate;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    protected boolean evaluateTrueCondition() {
        return true;
    }

    /**
     * An immutable condition is evaluated once; a mutable one each time it is asked.
     */
    public boolean evaluate() {
        if (immutable && result != null) {
            return result.booleanValue();
        }
        result = Boolean.valueOf(evaluateTrueCondition() != (evaluate == 2));
        return result.booleanValue();
    }

    public void build(WizardBuilderSupport support) {
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }

    public String defaultName() {
        return getClass().getName();
    }

    public String describe() {
        return defaultName();
    }

    public String toString() {
        return describe();
    }
}
