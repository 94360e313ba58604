/*
 * Copies the install location found by the searchpathsecondarylocationwizardaction bean into the
 * first DIRECTORY-type field of the secondary destination panel. It does nothing when either bean
 * is absent.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetSecondaryDestinationUserInputPanel extends WizardAction
{
	public void execute( WizardBeanEvent event )
	{
		WizardBean mywizard = getWizardTree().findWizardBean( "searchpathsecondarylocationwizardaction" );
		if ( mywizard == null )
			return;

		// The cast requires the bean to be a SearchPathSecondaryLocationWizardAction.
		SearchPathSecondaryLocationWizardAction searchPathSecondaryLocationWizardAction = (SearchPathSecondaryLocationWizardAction)mywizard;

		mywizard = getWizardTree().findWizardBean( "gssecondarydestinationuserinputpanel" );
		if ( mywizard == null )
			return;

		GSSecondaryDestinationUserInputPanel gsSecondaryDestinationUserInputPanel = (GSSecondaryDestinationUserInputPanel)mywizard;
		UserInputField[] fields = gsSecondaryDestinationUserInputPanel.getFields();

		for( int i=0; i<fields.length; ++i )
		{
			// field type DIRECTORY: the path input field
			if ( fields[i].getType() == UserInputField.DIRECTORY )
			{
				// Only the first field of type DIRECTORY receives the value.
				fields[i].setValue( searchPathSecondaryLocationWizardAction.getFoundInstallLocation() );

				// Later DIRECTORY fields are left untouched.
				return;
			}
		}
	}
}
