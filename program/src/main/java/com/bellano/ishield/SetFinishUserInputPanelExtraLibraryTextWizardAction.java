/*
 * Replaces the text of the "finishuserinputpanel" welcome panel with three parts joined by "<p>":
 * the description with the display name, the extraLibraryRequired notice, and the click
 * instruction. All parts are GR_Strings lookup expressions. The text is left unchanged when the
 * license setup-type panel exists and has the educational type selected.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetFinishUserInputPanelExtraLibraryTextWizardAction extends WizardAction
{
	public void execute(WizardBeanEvent evt)
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
		{
			gsLogAll = (GSLogAll)wizardBean;
		}

		if (gsLogAll != null)
		{
			gsLogAll.log("SetFinishUserInputPanelExtraLibraryTextWizardAction (" + getBeanId() + ")"); 
		}

		WizardBean mywizard, finishuserinputpanel;


		// the panel text is left unchanged for the educational setup type
		mywizard= getWizardTree().findWizardBean("licensesetuptypepanelgraphisoft");


		// When the license setup-type panel is absent, the text is always replaced.
		if (mywizard != null)
		{
			SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano)mywizard;
			{
				String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId( );
				// compareTo == 0 is an exact, case-sensitive match on the id "educational".
				if (SelectedOption.compareTo("educational") == 0)
				{
					return;
				}
			}
		}


		finishuserinputpanel =  getWizardTree().findWizardBean("finishuserinputpanel");
		// The bean found here must be a GSWelcomePanel, or the cast fails.
		GSWelcomePanel  welcomePanel = (GSWelcomePanel)finishuserinputpanel;
		String text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";

		//paragraph1 text
		text += "<p>";
		text += "$L(GR_Strings, FinishUserInputPanel.extraLibraryRequired.text)";


		//paragraph2 text
		text += "<p>";
		text += "$L(GR_Strings, FinishUserInputPanel.click.text)";
		welcomePanel.setText(text);
	}


	/**
	 * Registers nothing in the installer build.
	 */
	public void build(WizardBuilderSupport support)
	{
	}
}
