/*
 * Asks the system utility service to reboot the machine when the wizard exits; a ServiceException
 * is only logged. build declares systemUtilService as required so the service can be obtained when
 * execute runs.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

public class SetRebootOnExitWizardAction extends WizardAction {

    public void execute(WizardBeanEvent event) {

        try {
            final SystemUtilService systemutilservice = (SystemUtilService)getService("systemUtilService");
            systemutilservice.setRebootOnExit(true);
        } catch(ServiceException serviceexception) {
            logEvent(this, "err", serviceexception);
        }
    }

    public void build(WizardBuilderSupport support) {

        super.build(support);

        support.putRequiredService("systemUtilService");
    }
}
