/*
 * Looks up the bean named by execID, casts it to GSMacAuthenticatedExecWizardAction and turns on
 * its chmod-for-uninstall flag.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetChmodForUninstallWizardAction extends WizardAction {

	/**
	 * Must be set to a valid bean ID before execute runs.
	 */
	private String execID = "";
	
	public void execute(WizardBeanEvent event) {
		
		WizardBean mywizard = getWizardTree().findWizardBean( execID );
		GSMacAuthenticatedExecWizardAction gsMacExecWizardAction = (GSMacAuthenticatedExecWizardAction) mywizard;
		gsMacExecWizardAction.setChmodForUninstall( true );
	}
	

	public String getExecID() {
		return execID;
	}

	public void setExecID(String execID) {
		this.execID = execID;
	}
	

}
