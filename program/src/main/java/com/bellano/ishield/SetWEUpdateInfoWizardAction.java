/*
 * Sets the second input field of the WEUpdateInfoPanel bean to "yes" with no condition, the field
 * the other actions here use for the panel's answer.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetWEUpdateInfoWizardAction extends WizardAction{
	
public SetWEUpdateInfoWizardAction(){
		}

public void execute(WizardBeanEvent event){
		
		WizardBean mywizard = 
			getWizardTree().findWizardBean("WEUpdateInfoPanel");
		
		GSUserInputPanel gsUserInputPanel = (GSUserInputPanel) mywizard;
		UserInputField[] uif = gsUserInputPanel.getFields();
		uif[1].setValue("yes");
	}
}
