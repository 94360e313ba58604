/*
 * Replaces the text of the repairwelcomepanel welcome panel with the RepairModuleWelcomePanel
 * message under one condition. More than one version must be installed, and one of them must be
 * numerically greater than the thousand-form version of the
 * getmodulebimserverinformationwizardaction bean. If either bean is missing, the action ends with
 * no change.
 */
package com.bellano.ishield;

import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetRepairWelcomeText extends WizardAction
{

	public void execute(WizardBeanEvent event)
	{

		WizardBean mywizard = getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");

		if (mywizard == null) {
			return;
		}
		final GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction) mywizard;
		final String[] installedBIMServerVersions = getModuleBIMServerInformationWizardAction.getInstalledBIMServerVersions();
		// change the welcome panel message when a newer module is installed
		if (installedBIMServerVersions.length > 1)
		{
			boolean newerFound = false;
			for (int i = 0; i < installedBIMServerVersions.length; i++) {
				// Both sides go through Integer.parseInt; for example, "2200" against "2100"
				// counts as newer, while an equal value does not.
				if (Integer.parseInt(installedBIMServerVersions[i]) > Integer.parseInt(getModuleBIMServerInformationWizardAction.getVersionThousandForm())) {
					newerFound = true;
				}
			}
			if (newerFound) {
				mywizard = getWizardTree().findWizardBean("repairwelcomepanel");
				if (mywizard == null) {
					return;
				}

				final WelcomePanel welcomePanel = (WelcomePanel) mywizard;
				welcomePanel.setText("$L(GR_Strings, RepairModuleWelcomePanel.message)");
			}
		}
	}
}
