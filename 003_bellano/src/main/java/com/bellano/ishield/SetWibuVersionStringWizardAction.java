/*
 * Passes a configured Wibu version string to the bean with ID "setinstallpreviewtextwizardaction"
 * when it executes, so that bean receives whatever was set here.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetWibuVersionStringWizardAction extends WizardAction{

	/**
	 * Defaults to empty, so an unset property passes an empty string on.
	 */
	private String wibuVersion = "";
	
	public SetWibuVersionStringWizardAction (){
	}
	
	public void execute(WizardBeanEvent event){

		final String actionName = "setinstallpreviewtextwizardaction";
		WizardBean mywizard = getWizardTree().findWizardBean(actionName);
		SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction)mywizard;
		setInstallPreviewTextWizardAction.setWibuVersion(wibuVersion);
	}
	
	public void setWibuVersion(String wibuVersion){
		this.wibuVersion = wibuVersion;
	}
	
	public String getWibuVersion(){
		return wibuVersion;
	}
	
}
