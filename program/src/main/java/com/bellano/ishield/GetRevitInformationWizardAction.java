package com.bellano.ishield;

import com.installshield.wizard.WizardAction;

/**
 * Holds what the installer knows about the Revit add-in it updates: updateCheckFile, the add-in
 * file relative to the install location that Revit keeps open while it runs. The text panel
 * (TextDisplayPanelBellanoSwingImpl, checkRunningRevitAddIn) blocks Next while that file is in
 * use. The value comes from the installer definition.
 */
public class GetRevitInformationWizardAction extends WizardAction
{
	private String updateCheckFile = "";

	public String getUpdateCheckFile() { return updateCheckFile; }
	public void setUpdateCheckFile( String updateCheckFile ) { this.updateCheckFile = updateCheckFile; }
}
