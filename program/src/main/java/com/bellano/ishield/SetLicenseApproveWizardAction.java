package com.bellano.ishield;

import com.installshield.product.wizardbeans.LicensePanel;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Sets the selection of the license panel given by its bean id.
 */
public class SetLicenseApproveWizardAction extends WizardAction
{
	/**
	 * Must be the bean id of a LicensePanel. Any other bean type fails the cast in execute, and an
	 * unset or unknown id leaves the panel null.
	 */
	private String	licensePanelId	= "";

	public void execute(WizardBeanEvent event)
	{
		WizardBean mywizard = getWizardTree().findWizardBean(licensePanelId);
		LicensePanel licensePanel = (LicensePanel) mywizard;

		licensePanel.setSelection(1); //there are 2 possibilities, the first is with id 0 and the other is with id 1
	}

	public void setLicensePanelId(String licensePanelId)
	{
		this.licensePanelId = licensePanelId;
	}

	public String getLicensePanelId()
	{
		return licensePanelId;
	}

}
