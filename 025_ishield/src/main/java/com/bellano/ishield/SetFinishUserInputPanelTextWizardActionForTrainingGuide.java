/*
 * Fills the first field of the finish panel with text built from localized string macros. It holds
 * a description, a platform-specific training-guide paragraph and a closing line, each separated
 * by a blank line.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;

public class SetFinishUserInputPanelTextWizardActionForTrainingGuide extends WizardAction {

	public void build(WizardBuilderSupport support) {
	}

	public void execute(WizardBeanEvent event) {
		WizardBean wizardBean = getWizardTree().findWizardBean("finishuserinputpanel");
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
		
		String text = "";
		
		text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";
		text += "\n\n";
		
		// Mac OS X gets the Mac paragraph, and every other OS gets the Windows paragraph.
		if (OS.isMacOSX()) {
			text += "$L(GR_Strings, FinishUserInputPanel.requiredTrainingGuideMac.text, $P(displayName), $P(displayName))";
		} else {
			text += "$L(GR_Strings, FinishUserInputPanel.requiredTrainingGuideWin.text, $P(displayName), $P(displayName))";
		}
		
		text += "\n\n";
		text += "$L(GR_Strings, FinishUserInputPanel.click.text)";
		
		int fieldNum = userInputPanelBellano.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = userInputPanelBellano.getFields();
		
		// Only field 0 is written, so the panel must hold at least one field.
		userInputField[0].setValue(text);
	}

}
