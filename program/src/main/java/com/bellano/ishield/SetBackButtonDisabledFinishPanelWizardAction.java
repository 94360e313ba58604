package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

/**
 * This class sets the FinishUserInputPanel Back Button disabled
 *
 */
public class SetBackButtonDisabledFinishPanelWizardAction extends WizardAction {

	public SetBackButtonDisabledFinishPanelWizardAction() {
	}

	public void execute(WizardBeanEvent evt) {
		// This must name an existing panel: the hotfix finish page, whose rows SetHotfixFinishPanel
		// fills as a UserInputPanelBellano. There is no null check, so otherwise execute throws.
		WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
		WizardPanel finishPanel = (WizardPanel)mywizard;
		finishPanel.setNavigationOptions(4);

		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log("SetBackButtonDisabledFinishPanelWizardAction");
		}
	}

	public void build(WizardBuilderSupport support) {
		// Only registers systemUtilService; no resources are bundled.
		support.putRequiredService("systemUtilService");
	}

}
