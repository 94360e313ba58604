/*
 * Builds the finish panel text from localized string tokens and sets it on the
 * "finishuserinputpanel" bean. The middle paragraph is the training guide notice for the
 * installer's operating system. Logging runs first, and only when a "gslogall" bean exists.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetFinishUserInputPanelTextWizardActionForTrainingGuide extends WizardAction
{
	/**
	 * Replaces the finish panel text with the training guide notice. The Windows or Mac string is
	 * chosen on the machine running the installer.
	 */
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
			gsLogAll.log("SetFinishUserInputPanelTextWizardActionForTrainingGuide (" + getBeanId() + ")"); 
		}
		WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
		// The bean must be a GSWelcomePanel, or this cast fails.
		GSWelcomePanel  welcomePanel = (GSWelcomePanel)mywizard;
		String text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";
		//paragraph1 text
		text += "<p>";
		// Every system other than Mac OS X, not just Windows, gets the Windows string.
		if (OS.isMacOSX() == false)
		{
			// displayName is passed twice to fill two places in the localized string.
			text += "$L(GR_Strings, FinishUserInputPanel.requiredTrainingGuideWin.text, $P(displayName), $P(displayName))";
		}
		else
		{
			text += "$L(GR_Strings, FinishUserInputPanel.requiredTrainingGuideMac.text, $P(displayName), $P(displayName))";
		}
		//paragraph2 text
		text += "<p>";
		text += "$L(GR_Strings, FinishUserInputPanel.click.text)";
		welcomePanel.setText(text);

	}

	/**
	 * Nothing is done at build time.
	 */
	public void build(WizardBuilderSupport support)
	{
	}
}
