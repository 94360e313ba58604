/*
 * Sets the license type on the gslicensekeyinputpanel bean to 0, a value that matches none of the
 * panel's EDUCATIONAL, TRIAL or EVALUATION constants; it does nothing when that panel is absent.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class ResetLicenseSetupTypeWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent event )
	{
		WizardBean mywizard = getWizardTree().findWizardBean( "gslicensekeyinputpanel" );
		if ( mywizard == null )
			return;	// no license key panel
		
		GSLicenseKeyInputPanel gsLicenseKeyInputPanel = (GSLicenseKeyInputPanel)mywizard;
		gsLicenseKeyInputPanel.setLicenseType( 0 );
	}
}
