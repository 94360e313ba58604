/*
 * Sets the text of the wizard bean with ID "rebootPanel" to a reboot message resolved from the
 * GR_Strings resource.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.RebootPanel;

public class SetRebootText extends WizardAction{

public SetRebootText(){
		}

public void execute(WizardBeanEvent event){
		
		WizardBean mywizard = null;
		mywizard = getWizardTree().findWizardBean("rebootPanel");
		// A wizard with no bean of that ID skips the action instead of failing on the cast.
		if ( mywizard == null ) return;
		RebootPanel rebootPanel = (RebootPanel) mywizard;
	
		rebootPanel.setText("$L(GR_Strings, Reboot.message)");
	}
}
