package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Leaves a marker file for the installer that called this one: CheckInstalledComponentFiles
 * switches this action on when an installed file is missing. The file stays empty; only its
 * existence matters. fileName may hold variables.
 */
public class CreateCalledInstallationCheckingFilesFailedFileWizardAction extends WizardAction
{
	private String fileName = "$D(temp)/CheckingFilesFailed";

	public void execute(WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		String path = resolveString(fileName);
		if (gsLogAll != null)
			gsLogAll.log("CreateCalledInstallationCheckingFilesFailedFileWizardAction (" + getBeanId() + "): " + path);

		try
		{
			FileOutputStream out = new FileOutputStream(new File(path));
			out.close();
		}
		catch (IOException ex)
		{
			logEvent(this, "err", ex);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
