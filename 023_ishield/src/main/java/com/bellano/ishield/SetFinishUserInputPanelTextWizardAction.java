/*
 * Sets the text of the bean "finishuserinputpanel" to three localized paragraphs separated by <p>
 * tags. The $L and $P references stay unresolved in the string passed to setText.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

public class SetFinishUserInputPanelTextWizardAction extends WizardAction {

    public void execute(WizardBeanEvent event) {
        // Log
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }
        if (gsLogAll != null) {
            gsLogAll.log("SetFinishUserInputPanelTextWizardAction (" + getBeanId() + ")");
        }
        WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
        // The bean must be a WelcomePanel, or the cast throws.
        WelcomePanel welcomePanel = (WelcomePanel) mywizard;
        String text = "$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";
        text = text + "<p>";
        text = text + "$L(GR_Strings, FinishUserInputPanel.quicktimeRequired.text, $P(displayName), $P(displayName))";
        text = text + "<p>";
        text = text + "$L(GR_Strings, FinishUserInputPanel.click.text)";
        welcomePanel.setText(text);
    }

    // SERIALIZATION
    public void build(WizardBuilderSupport support) {
    }
}
