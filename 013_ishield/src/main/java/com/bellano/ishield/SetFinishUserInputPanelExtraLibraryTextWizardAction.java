/*
 * Rewrites the finish panel text to add a note that an extra library is required, unless the setup
 * type panel has the educational option selected.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetFinishUserInputPanelExtraLibraryTextWizardAction extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {
		// Logging happens only when a bean with id gslogall exists.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if( wizardBean != null )
			gsLogAll = ( GSLogAll )wizardBean;
		if( gsLogAll != null )
			gsLogAll.log( "SetFinishUserInputPanelExtraLibraryTextWizardAction (" + getBeanId() + ")" );

		// Without the setup type panel the check is skipped and the text is always replaced.
		WizardBean mywizard = getWizardTree().findWizardBean ( "licensesetuptypepanelgraphisoft" );
		if( mywizard != null )
		{
			SetupTypePanelBellano setupTypePanel = ( SetupTypePanelBellano )mywizard;
			String selectedOption = setupTypePanel.getSelectedSetupTypeId();
			if( selectedOption.compareTo( "educational" ) == 0 )
				return;
		}

		mywizard = getWizardTree().findWizardBean ( "finishuserinputpanel" );
	    GSWelcomePanel welcomePanel = ( GSWelcomePanel )( Object )mywizard;
		// The text is built from three localized string references joined with <p> breaks.
		String text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";
		text += "<p>";
		text += "$L(GR_Strings, FinishUserInputPanel.extraLibraryRequired.text)";
		text += "<p>";
		text += "$L(GR_Strings, FinishUserInputPanel.click.text)";
		welcomePanel.setText( text );
    }

    /**
     * No extra classes or services are packaged for this action.
     */
    public void build( WizardBuilderSupport support )
    {
	}
}
