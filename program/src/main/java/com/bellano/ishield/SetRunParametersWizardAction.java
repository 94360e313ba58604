/*
 * Copies a configured argument list into another action in the same wizard tree, found by its bean
 * id. On macOS the target is cast to GSMacAuthenticatedExecWizardAction, elsewhere to
 * ExecWizardAction. The target is left unchanged when the id is empty, no bean has it, or the
 * parameter list is empty.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.actions.ExecWizardAction;

public class SetRunParametersWizardAction extends WizardAction {

	private String[] parameters = new String[0];

	private String execWizardActionId = "";

	public void execute(WizardBeanEvent event) {
		if (this.execWizardActionId != null && this.execWizardActionId.length() > 0) {
			WizardBean mywizard = this.getWizardTree().findWizardBean(execWizardActionId);
			if (mywizard != null) {
				if (!OS.isMacOSX()) {
					// A bean of any other type under this id makes the cast throw
					// ClassCastException.
					ExecWizardAction execWizardAction = (ExecWizardAction) mywizard;
					if (this.parameters != null && this.parameters.length > 0)
						execWizardAction.setArguments(this.parameters);
				} else {
					GSMacAuthenticatedExecWizardAction execWizardAction = (GSMacAuthenticatedExecWizardAction) mywizard;
					if (this.parameters != null && this.parameters.length > 0)
						execWizardAction.setArguments(this.parameters);
				}
			}
		}
	}

	public void setParameters(String[] value) {
		this.parameters = value;
	}

	public String[] getParameters() {
		return this.parameters;
	}

	public void setExecWizardActionId(String value) {
		this.execWizardActionId = value;
	}

	public String getExecWizardActionId() {
		return this.execWizardActionId;
	}

}
