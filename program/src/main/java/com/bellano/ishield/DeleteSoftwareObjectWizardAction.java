/*
 * Finds this product's UID through the product service, then asks the registry service for every
 * registered object with that UID. Each one whose install location equals
 * $P(absoluteInstallLocation) is removed after all of its descendants, and the registry is
 * finalized once at the end. The regService field is set in execute and then read by
 * DeleteChildrenIDs, so the recursion only works once execute has assigned it. A ServiceException
 * at any step is only logged and skips the remaining steps, finalizeRegistry included.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Prepares a fresh install over a registered one: removes from the product registry the software
 * object of this product installed at the product's install location, with everything registered
 * below it. Instances at other locations stay registered. Inactive until PrepareFreshWizardAction
 * activates it.
 */
public class DeleteSoftwareObjectWizardAction extends WizardAction {

	private RegistryService regService;

	public void execute(WizardBeanEvent event) {
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		try {
			ProductService ps = (ProductService)getService("productService");
			Product product = (Product)ps.getSoftwareObjectTree("/product.xml", null).getRoot();
			String productUID = resolveString("$P(" + product.getBeanId() + ".key.UID)");
			File installLocation = new File(resolveString("$P(absoluteInstallLocation)"));

			regService = (RegistryService)getService("registryService");
			SoftwareObject[] softObj = regService.getSoftwareObjects(productUID);
			for (int i = 0; i < softObj.length; i++) {
				// File.equals compares the path strings as written, not canonical paths, so the
				// same folder reached through another path form does not match.
				if (new File(softObj[i].getInstallLocation()).equals(installLocation)) {
					if (gsLogAll != null) gsLogAll.log("DeleteSoftwareObjectWizardAction: " + productUID + " " + softObj[i].getInstallLocation());
					// Descendants go first, while the parent key is still registered and can still
					// be used to look them up.
					DeleteChildrenIDs(softObj[i].getKey());
					regService.removeSoftwareObject(softObj[i].getKey());
				}
			}
			// Runs even when no location matched.
			regService.finalizeRegistry();
		} catch (ServiceException se) {
			logEvent(this, "err", se);
		}
	}

	/**
	 * Removes every descendant of objKey, children before their parent.
	 */
	private void DeleteChildrenIDs(SoftwareObjectKey objKey) throws ServiceException {
		SoftwareObjectKey[] softObjKeys = regService.getSoftwareObjectKeysWithParent(objKey);
		for (int i = 0; i < softObjKeys.length; i++) {
			// Skipping a key with the parent's own UID keeps the recursion from descending into
			// the object it started from, were the registry to list it below itself.
			if (objKey.getUID().compareTo(softObjKeys[i].getUID()) != 0) {
				DeleteChildrenIDs(softObjKeys[i]);
				regService.removeSoftwareObject(softObjKeys[i]);
			}
		}
	}

	/**
	 * Declaring both services here is what lets getService return them at install time.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		support.putRequiredService("registryService");
	}
}
