package com.bellano.ishield;

import com.installshield.wizard.WizardAction;

/**
 * Holds the IFC translators folder of the factory content, relative to CompanyDefaults
 * (read by CheckLogFileExistingWizardAction).
 */
public class SetIFCTranslatorsUserInputPanel extends WizardAction
{
	private String ifcTranslatorsPath = "";

	public String getIfcTranslatorsPath()
	{
		return ifcTranslatorsPath;
	}

	public void setIfcTranslatorsPath(String ifcTranslatorsPath)
	{
		this.ifcTranslatorsPath = ifcTranslatorsPath;
	}
}
