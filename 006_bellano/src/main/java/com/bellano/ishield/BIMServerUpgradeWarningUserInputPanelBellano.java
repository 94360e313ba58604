package com.bellano.ishield;

/**
 * Warning panel of the BIM Server upgrade. When the user exits the wizard on it, GSSwingWizardUI
 * starts the upgrade tool with the given path (may hold variables) and parameters.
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
