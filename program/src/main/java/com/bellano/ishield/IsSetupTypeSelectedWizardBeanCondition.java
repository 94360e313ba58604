/*
 * Wizard condition that is true only when the panel bean with id setupTypes exists and its
 * selected setup type id exactly equals the configured setupType.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;

public class IsSetupTypeSelectedWizardBeanCondition extends WizardBeanCondition {
	/**
	 * Defaults to empty, so unless it is set, the condition matches only an empty selected id.
	 */
	private String setupType = "";
	protected boolean evaluateTrueCondition() {
		WizardBean mywizard = getWizardBean().getWizardTree().findWizardBean("setupTypes");
		if (mywizard != null)
		{
			SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano)mywizard;
			String selectedSetupType = SetupPanelBellano.getSelectedSetupTypeId();
			// compareTo returning 0 means the two strings are equal, with case counting.
			if (selectedSetupType.compareTo(this.setupType) == 0)
				return true;
		}
		return false;
	}
	public String defaultName() {
		return("Is Setup Type Selected Condition");
	}
	
	public String describe() {
		String msg;

		msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}

		msg += "be enabled.";
		return(msg);
	}
	public void setSetupType( String setupType) {
		this.setupType = setupType;
		return;
	}

	public String getSetupType()
	{
		return this.setupType;
	}

}
