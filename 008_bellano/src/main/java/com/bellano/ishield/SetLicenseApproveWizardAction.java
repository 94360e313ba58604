/*
 * Finds the wizard bean with id "license", casts it to a LicensePanel and sets its selection to 1
 * each time the action executes.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.LicensePanel;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetLicenseApproveWizardAction extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {
        WizardBean mywizard = getWizardTree().findWizardBean("license");
        LicensePanel licensePanel = (LicensePanel) mywizard;
        licensePanel.setSelection(1);
    }
}
