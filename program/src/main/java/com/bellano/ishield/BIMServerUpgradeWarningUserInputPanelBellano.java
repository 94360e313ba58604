package com.bellano.ishield;

/**
 * Warning page shown before a server upgrade. When the user leaves the wizard on it, GSSwingWizardUI
 * starts the upgrade tool at upgradeToolPath (resolved) with upgradeToolParameters.
 */
public class BIMServerUpgradeWarningUserInputPanelBellano extends UserInputPanelBellano
{
	private String upgradeToolPath = "";
	private String[] upgradeToolParameters = new String[0];

	public String getUpgradeToolPath()
	{
		return upgradeToolPath;
	}

	public void setUpgradeToolPath(String upgradeToolPath)
	{
		this.upgradeToolPath = upgradeToolPath;
	}

	public String[] getUpgradeToolParameters()
	{
		return upgradeToolParameters;
	}

	public void setUpgradeToolParameters(String[] upgradeToolParameters)
	{
		this.upgradeToolParameters = upgradeToolParameters;
	}
}
