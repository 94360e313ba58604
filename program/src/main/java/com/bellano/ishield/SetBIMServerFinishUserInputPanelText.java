/*
 * When run, passes the configured finishText to the finish panel bean with ID
 * bimserverfinishuserinputpanelgraphisoft, through its setLabelText. If no bean has that ID,
 * nothing happens.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetBIMServerFinishUserInputPanelText extends WizardAction {

	/**
	 * Stays empty unless set, in which case an empty label text is passed to the panel.
	 */
	private String finishText = "";
	
	public void execute(WizardBeanEvent event) {
		
		WizardBean mywizard = getWizardTree().findWizardBean("bimserverfinishuserinputpanelgraphisoft");
		
		if ( mywizard == null ) {
			return;
		}
		
		// Assumes the bean with that ID is a BIMServerFinishUserInputPanelBellano.
		BIMServerFinishUserInputPanelBellano finishPanel = ( BIMServerFinishUserInputPanelBellano ) mywizard;
		finishPanel.setLabelText( finishText );
		
	}
	
	public void setFinishText( String txt ) {
		finishText = txt;
	}
	
	public String getFinishText() {
		return finishText;
	}

	
}
