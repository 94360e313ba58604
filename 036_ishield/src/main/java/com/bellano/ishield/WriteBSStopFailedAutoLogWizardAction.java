/*
 * Logs its own run through the "gslogall" bean, builds a localized message saying a server
 * component could not be stopped, and passes it to the hotfix finish panel. Wizard beans are
 * looked up by id in the wizard tree, and the action stops early if the EBS information bean or
 * the finish panel bean is missing.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class WriteBSStopFailedAutoLogWizardAction extends WizardAction {
	public void execute(WizardBeanEvent evt) {
		
		GSLogAll gsLogAll = null;
        WizardBean logBean = getWizardTree().findWizardBean("gslogall");
		if(logBean != null) gsLogAll = (GSLogAll) logBean;		
		if (gsLogAll != null) gsLogAll.log("WriteBSStopFailedAutoLogWizardAction");
		WizardBean mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (mywizard == null) return;
		GetEBSInformationWizardAction ebsinfoWiz = ((GetEBSInformationWizardAction) mywizard);

        String beanId = getBeanId();
        String message = "";		
        // One class serves two bean ids: the id picks the manager or module string, and any other
        // id leaves the message empty.
        if (beanId.equals("writebsstopfailedautologwizardactionbcm"))
		  message = resolveString("$L(GR_Strings, HotfixAutoLogBIMServerManagerCannotBeStopped.message, " + ebsinfoWiz.getInstalledOrRegisteredEBSLocationPlatform() + ")");
		if (beanId.equals("writebsstopfailedautologwizardactionbcs"))
		  message = resolveString("$L(GR_Strings, HotfixAutoLogBIMServerModuleCannotBeStopped.message, " + ebsinfoWiz.getInstalledOrRegisteredEBSLocationPlatform() + ")");
       
		String failedMessage = "";
        mywizard = getWizardTree().findWizardBean("sethotfixfinishpanel");
		if (mywizard == null) return;
		SetHotfixFinishPanel finishPanel = ((SetHotfixFinishPanel) mywizard);
        
        // only the first failure message is kept
        if (finishPanel.getMessageBS().equals("")) { 
         	finishPanel.setMessageBS(message);
		 	// failedMessage is always empty here, so the failed text is set to empty together with
		 	// the first message.
		 	finishPanel.setFailedMessageBS(failedMessage); 
        }
	}
}
