package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;

/**
 * Deletes one file, for example Updater.dat in the uninstaller folder once the repair or add
 * warning has been shown. The file string is resolved at execute time, so it may name
 * $P(absoluteInstallLocation). A missing file or a failed delete is only logged.
 */
public class DeleteFileWizardAction extends WizardAction
{
	private String file = "";

	public void execute( WizardBeanEvent event )
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null)
			gsLogAll = (GSLogAll)wizardBean;

		String path = resolveString( file );
		boolean deleted = new File( path ).delete();

		if (gsLogAll != null)
			gsLogAll.log( "DeleteFileWizardAction (" + getBeanId() + "): " + path + (deleted ? " deleted" : " not deleted") );
	}

	public String getFile() { return file; }
	public void setFile( String file ) { this.file = file; }
}
