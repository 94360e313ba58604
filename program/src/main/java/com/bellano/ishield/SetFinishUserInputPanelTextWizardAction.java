/*
 * Replaces the text of the "finishuserinputpanel" welcome panel with three parts joined by "<p>":
 * the description, the quicktimeRequired notice and the click instruction. Unlike the
 * extra-library action, nothing here checks the setup type.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetFinishUserInputPanelTextWizardAction extends WizardAction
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
			gsLogAll.log("SetFinishUserInputPanelTextWizardAction (" + getBeanId() + ")"); 
		}

		WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
		// The bean must be a GSWelcomePanel, or the cast fails.
		GSWelcomePanel  welcomePanel = (GSWelcomePanel)mywizard;
		String text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";

		//paragraph1 text
		text += "<p>";

		// displayName is passed twice, one argument for each of the two placeholders in the
		// message.
		text += "$L(GR_Strings, FinishUserInputPanel.quicktimeRequired.text, $P(displayName), $P(displayName))";
		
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
