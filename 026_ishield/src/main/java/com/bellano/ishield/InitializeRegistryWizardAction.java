/*
 * Wizard action that, when executed, gets registryService and asks it to initialize the registry.
 * A ServiceException is caught and execution goes on.
 */
package com.bellano.ishield;

import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

public class InitializeRegistryWizardAction extends WizardAction {

  public void execute(WizardBeanEvent wizev) {
    try {
	    RegistryService regService = (RegistryService) getService("registryService");
        regService.initializeRegistry();
    }
    catch(ServiceException se) {
    }
  }

}
