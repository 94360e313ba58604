package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Saves whether this release is installed already in another folder than the chosen one.
 * IsAlreadyInstalled hands over the folders of the installed instances; execute compares them with
 * $P(absoluteInstallLocation). installedStatus is "installed" when there are instances and none of
 * them is the chosen folder (a further instance is installed, e.g. CreateAddRemoveWizardAction then
 * gives its Add/Remove entry a numbered key), else "notinstalled".
 */
public class SaveRestoreInstalledStatusWizardAction extends WizardAction
{
	private String[] installLocationInstances = new String[0];
	private String installedStatus = "notinstalled";

	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		String installLocation = trimSeparator(resolveString("$P(absoluteInstallLocation)"));
		boolean instances = false;
		boolean sameFolder = false;
		for (int i = 0; i < installLocationInstances.length; i++)
		{
			// IsAlreadyInstalled splits an empty chain into one "" entry.
			if (installLocationInstances[i].length() == 0)
				continue;
			instances = true;
			if (trimSeparator(installLocationInstances[i]).equalsIgnoreCase(installLocation))
				sameFolder = true;
		}
		installedStatus = (instances && !sameFolder) ? "installed" : "notinstalled";

		if (gsLogAll != null)
			gsLogAll.log("SaveRestoreInstalledStatusWizardAction (" + getBeanId() + "): " + installLocation + " " + installedStatus);
	}

	private static String trimSeparator(String path)
	{
		if (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
			return path.substring(0, path.length() - 1);
		return path;
	}

	public String[] getInstallLocationInstances()
	{
		return installLocationInstances;
	}

	public void setInstallLocationInstances(String[] installLocationInstances)
	{
		this.installLocationInstances = installLocationInstances;
	}

	public String getInstalledStatus()
	{
		return installedStatus;
	}
}
