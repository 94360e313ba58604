/*
 * Wizard action with a public no-argument constructor and an empty execute, so running it changes
 * nothing.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard Action whose execution does nothing.
 */
public class HotfixIFCWizardAction extends WizardAction 
{
	public HotfixIFCWizardAction() { }

	public void execute(WizardBeanEvent event) { }

   



}
