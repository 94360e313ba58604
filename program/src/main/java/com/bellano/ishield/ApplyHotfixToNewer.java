/*
 * Defines an InstallShield wizard action whose execute callback does nothing when invoked.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

public class ApplyHotfixToNewer extends WizardAction {

	public void execute(WizardBeanEvent event) {
	}
}
