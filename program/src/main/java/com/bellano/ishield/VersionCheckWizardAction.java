package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard action that holds the version check of a hotfix (bean "VERSIONCHECKSECTIONWizardAction"):
 * the files (add-ons) the hotfix brings, and the version ("major" or "major.minor") and build
 * number those files have in the hotfix. An installed file of that version with a lower build
 * number is an old add-on. Its execution does nothing.
 */
public class VersionCheckWizardAction extends WizardAction
{
	private String[] files = new String[0];
	private String version = "";
	private String buildNumber = "";

	public void execute(WizardBeanEvent event) { }

	public String[] getFiles()
	{
		return files;
	}

	public void setFiles(String[] files)
	{
		this.files = files;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber)
	{
		this.buildNumber = buildNumber;
	}
}
