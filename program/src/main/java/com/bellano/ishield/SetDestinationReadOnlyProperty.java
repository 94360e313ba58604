/*
 * Copies the readOnly setting onto the wizard bean with ID destination, cast to
 * GSDestinationPanel. The setting is true unless changed through setReadOnly. Nothing happens when
 * no bean has that ID.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetDestinationReadOnlyProperty extends WizardAction {
    private boolean readOnly = true;

    public void execute(WizardBeanEvent event) {
        WizardBean wizardBean = getWizardTree().findWizardBean("destination");
        if (wizardBean != null) {
            final GSDestinationPanel gsDestinationPanel = (GSDestinationPanel) wizardBean;
            gsDestinationPanel.setReadOnly(this.readOnly);
        }
    }
    
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    public boolean isReadOnly() {
        return this.readOnly;
    }
}
