/*
 * Holds an original installation location string written and read through its accessors; execute
 * does nothing, so the value changes only through the setter.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class OriginalInstallationLocationWizardAction extends WizardAction {
    /**
     * Empty until setOriginalInstallationLocation is called.
     */
    String originalInstallationLocation="";

    /**
     * The wizard user interface invokes this method.
     * @param event  The <code>WizardBeanEvent</code>.
     */
    public void execute(WizardBeanEvent event) {
    }

    public void setOriginalInstallationLocation(String originalInstallationLocation)
    {
         this.originalInstallationLocation = originalInstallationLocation;
    }
    public String getOriginalInstallationLocation()
    {
         return originalInstallationLocation;
    }

}
