/*
 * Forces the installer's registry service to initialize before anything queries it. The gslogall
 * entry is written only after initialization succeeds; a ServiceException silently skips both.
 */
package com.bellano.ishield;

import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

public class InitializeRegistryWizardAction extends WizardAction
{
	public void execute (WizardBeanEvent event)
	{
		// initialize the registry explicitly before it is queried
		try
		{
			RegistryService regService = (RegistryService) getService ("registryService");
			
			regService.initializeRegistry ();
			
			GSLogAll gsLogAll = null;
			WizardBean wizardBean = getWizardTree ().findWizardBean ("gslogall");
			if (wizardBean != null) {
				gsLogAll = (GSLogAll) wizardBean;
			}
			if (gsLogAll != null) {
				gsLogAll.log ("InitializeRegistryWizardAction (" + getBeanId () + ")");
			}
		} catch (ServiceException se) {}
	}
}
