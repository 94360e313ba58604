package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * One class serves two bean ids; the bean id selects which stop-failure message is recorded.
 */
public class WriteBSStopFailedAutoLogWizardAction  extends WizardAction {



	/**
	 * The execute method is responsible for performing any action
	 * associated with this wizard action bean.
	 */
	public void execute(WizardBeanEvent evt) {

		WizardBean mywizard;
		GSLogAll gslogall = null;
		mywizard = getWizardTree().findWizardBean("gslogall");
		if (mywizard != null) {
			gslogall = (GSLogAll) mywizard;
		}

		if (gslogall != null) {
			gslogall.log("WriteBSStopFailedAutoLogWizardAction");
		}
		mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (mywizard == null) {
			return;
		}
		GetEBSInformationWizardAction getebsinformationwizardaction = (GetEBSInformationWizardAction) mywizard;

		String beanID = this.getBeanId();
		String message = "";
		// Any other bean id leaves message empty.
		if (beanID.equals("writebsstopfailedautologwizardactionbcm")) {
			message = resolveString("$L(GR_Strings, HotfixAutoLogBIMServerManagerCannotBeStopped.message, " + getebsinformationwizardaction.getInstalledOrRegisteredEBSLocationPlatform() + ")");
		}
		if (beanID.equals("writebsstopfailedautologwizardactionbcs")) {
			message = resolveString("$L(GR_Strings, HotfixAutoLogBIMServerModuleCannotBeStopped.message, " + getebsinformationwizardaction.getInstalledOrRegisteredEBSLocationPlatform() + ")");
		}

		String failedMessage = "";
		mywizard = getWizardTree().findWizardBean("sethotfixfinishpanel");
		if (mywizard == null) {
			return;
		}
		SetHotfixFinishPanel sethotfixfinishpanel = (SetHotfixFinishPanel) mywizard;
		// Only the first failure is kept, because a later one finds the BS message already set.
		// failedMessage is always empty, so the failed-message text is cleared.
		if (sethotfixfinishpanel.getMessageBS().equals("")) {
			sethotfixfinishpanel.setMessageBS(message);
			sethotfixfinishpanel.setFailedMessageBS(failedMessage);
		}

	}



}
