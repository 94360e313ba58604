/*
 * Resolves the relative name "dummy" against the working directory and strips the last path
 * separator, which leaves the working directory. That folder is written into the second field
 * (index 1) of the advanced log file location panel.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;

public class SetAdvancedLogFileLocationWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event) {
		File dummyFile = new File("dummy");
		String installerPath = dummyFile.getAbsolutePath();
		// Tries a backslash first, then a slash. For example, C:\Setup\dummy gives C:\Setup and
		// /tmp/setup/dummy gives /tmp/setup; if neither separator is found, nothing is set.
		int pos = installerPath.lastIndexOf('\\');
		if (pos == -1)
			pos = installerPath.lastIndexOf('/');

		if (pos != -1) {
			installerPath = installerPath.substring(0, pos);

			{
				WizardBean wizardBean = getWizardTree().findWizardBean("advancedlogfilelocationuserinputpanel");
				UserInputPanel advancedLogFileLocationPanel = (UserInputPanel) wizardBean;
				int fieldNum = advancedLogFileLocationPanel.getFields().length;
				UserInputField[] fields = new UserInputField[fieldNum];
				fields = advancedLogFileLocationPanel.getFields();
				fields[1].setValue(installerPath);
			}
		}
	}
}
