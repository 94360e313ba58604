/*
 * Builds the finish text from three localized-string expressions separated by blank lines. It
 * writes that text into the first field of the panel with id finishuserinputpanel. build adds
 * nothing to the build.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputField;

public class SetFinishUserInputPanelTextWizardAction extends WizardAction {
    
    public void execute(WizardBeanEvent event) {
        
        WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
        UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano) mywizard;
        
        // execute never calls resolveString, so the field value holds these $L and $P expressions
        // as text.
        String text="$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))";
        
        text = text + "\n\n";
        
        text = text + "$L(GR_Strings, FinishUserInputPanel.quicktimeRequired.text, $P(displayName), $P(displayName))";
        
        text = text + "\n\n";
        
        text = text + "$L(GR_Strings, FinishUserInputPanel.click.text)";
        
        int fieldNum = userInputPanelBellano.getFields().length;
        UserInputField[] userInputField = new UserInputField[fieldNum];
        
        userInputField = userInputPanelBellano.getFields();
        // The panel must have at least one field; an empty field array would throw
        // ArrayIndexOutOfBoundsException here.
        userInputField[0].setValue(text);
    }
    
    public void build( WizardBuilderSupport support ) {
        
    }
}
