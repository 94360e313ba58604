package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard Action that holds the version checked files of a hotfix with the hotfix's version and
 * build number; its execution does nothing. The hotfix beans fetch it from the wizard tree by the
 * id "VERSIONCHECKSECTIONWizardAction": an installed file listed here is updated only when it is
 * not newer than this version and build.
 */
public class VersionCheckWizardAction extends WizardAction
{
	/**
	 * File names (on Mac bundle names) whose installed version is compared; an entry
	 * "file, reference" names the file to update and the file whose version decides.
	 */
	private String[] files = new String[0];

	/**
	 * The major version number, e.g. "25"; with the build number "0" it turns version checking
	 * off like a missing bean.
	 */
	private String version = "0";
	private String buildNumber = "0";

	public VersionCheckWizardAction() { }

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
