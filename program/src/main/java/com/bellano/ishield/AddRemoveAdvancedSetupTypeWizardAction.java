/*
 * Shows or hides the "advanced" setup type on the setup-types panel according to the add flag, and
 * does nothing when the wizard tree has no bean with id "setupTypes".
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class AddRemoveAdvancedSetupTypeWizardAction
	extends WizardAction
{
	public boolean add = false;

	public void execute( WizardBeanEvent event )
	{
		WizardBean mywizard = getWizardTree().findWizardBean( "setupTypes" );
		if ( mywizard == null )
			return;

		// The bean must be a SetupTypePanelBellano, or this cast throws ClassCastException.
		SetupTypePanelBellano setupPanelBellano = (SetupTypePanelBellano) mywizard;

		if ( add )
		{
			setupPanelBellano.setSetupTypeVisible( "advanced", true );
		}
		else
		{
			setupPanelBellano.setSetupTypeVisible( "advanced", false );
		}
	}

	public void setAdd( boolean newAdd )
	{
		add = newAdd;
	}

	public boolean isAdd()
	{
		return add;
	}
}
