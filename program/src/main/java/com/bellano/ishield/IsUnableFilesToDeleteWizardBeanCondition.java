/*
 * Decides whether any entry listed by the install preview panel cannot be removed from the install
 * location. It tries to rename each existing entry, and everything inside a listed directory, to a
 * ".trytodelete" name and back, and a failed rename counts as undeletable. That makes the
 * condition true and appends a note to the automatic hotfix log when auto mode is on. A wait
 * cursor is shown during the check on a Swing UI.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;

/* This condition should check whether the files, which listed in the
 * CheckDestinationTextDisplayPanelBellano
 * can be deleted, and should return with true if the file cannot be deleted
*/
public class IsUnableFilesToDeleteWizardBeanCondition extends WizardBeanCondition
{
	public boolean evaluateTrueCondition()
	{
		startWaitCursor();
		
		// validateFilesToDelete returns true when every rename succeeded, so the condition is its
		// negation; both branches restore the default cursor before returning.
		if (validateFilesToDelete())
		{
			stopWaitCursor();
			return false;
		}
		else
		{
			stopWaitCursor();
			autoLogIfNecessary();
			return true;
		}
	}
	
	
	private boolean validateFilesToDelete()
	{
		String installLocation = getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" ); 
		
		// Without the panel bean there is nothing to check, so the method returns true and the
		// condition is false.
		WizardBean mywizard = getWizardBean().getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");
		if (mywizard != null)
		{
			CheckDestinationTextDisplayPanelBellano checkDestinationTextDisplayPanelBellano = (CheckDestinationTextDisplayPanelBellano) mywizard;
		
		boolean allowed = true;
		int filesNum = checkDestinationTextDisplayPanelBellano.getFilesToDelete().length;
		for (int i=0; i < filesNum; i++) {
			// Each listed entry is resolved against the install location with "/" as separator;
			// entries that do not exist are skipped.
			String path = installLocation+"/"+checkDestinationTextDisplayPanelBellano.getFilesToDelete()[i];
			File fileorfolder = new File(path);     
			if (fileorfolder.exists()) {
				String renamedPath = path + ".trytodelete";
				File fileorfolderRenamed = new File(renamedPath);
				// Stops at the first entry that cannot be renamed; a successful rename is undone
				// at once so the install is left as it was.
				if (!fileorfolder.renameTo(fileorfolderRenamed))
				{
					allowed = false;
					return allowed;
				}
				else {
					fileorfolderRenamed.renameTo(fileorfolder);
					// A directory that renamed successfully is then probed entry by entry through
					// RenameSubSubDir.
					if (fileorfolder.isDirectory() && !RenameSubSubDir(path)) {
						allowed = false;
						return allowed;
					}
				}
			}        
		}
		return allowed;
		}
		
		return true;
	}
	
	/**
	 * Same as the running-check logger: when auto mode is "YES", appends a newline and the
	 * localized invalid-files message for the install location to the "startautohotfixlog" bean's
	 * message.
	 */
	public void autoLogIfNecessary() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("play");
		if ( wizardBean != null )
		{
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
			if ( playHotfixWizardAction.getAuto().equals("YES") ) {
				wizardBean = getWizardBean().getWizardTree().findWizardBean("startautohotfixlog");
				StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;
				String message = startAutoHotfixLog.getMessage();
				message = message + "\n";
				message = message + getWizardBean().getServices().resolveString( "$L(GR_Strings, HotfixAutoLogInvalid.message, " + getWizardBean().getServices().resolveString( "$P(absoluteInstallLocation)" ) + ")" ); 
				startAutoHotfixLog.setMessage(message);
			}
		}
	}

	
	/**
	 * Walks the tree depth first: the contents of a subdirectory are probed before the
	 * subdirectory itself, each by a rename to ".trytodelete" and back. A directory whose listing
	 * returns null counts as a failure, while an empty directory succeeds.
	 */
	private boolean RenameSubSubDir(String path)
	{
		File folder = new File(path);     
		File[] files = folder.listFiles();     
		if (files == null)
			return false;
		int length = files.length;
		if (length > 0) {    
			for (int i=0; i<length; i++){       
				if (files[i].isDirectory()) {
					if (!RenameSubSubDir(path + "/" + files[i].getName()))
						return false;
				}
				String renamedPath = files[i].getAbsolutePath() + ".trytodelete";
				File fileorfolderRenamed = new File(renamedPath);
				if (!files[i].renameTo(fileorfolderRenamed))
				{
					return false;
				}
				else {
					fileorfolderRenamed.renameTo(files[i]);
				}
			}  
		}
		return true;
	}	

	
	private void startWaitCursor()
	{
		// The cursor is changed only for a Swing UI; other UIs are left alone.
		if (getWizardBean().getWizard().getUI() instanceof SwingWizardUI)
		{
			SwingWizardUI wizardUI = (SwingWizardUI)getWizardBean().getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}


	private void stopWaitCursor()
	{
		if (getWizardBean().getWizard().getUI() instanceof SwingWizardUI)
		{
			SwingWizardUI wizardUI = (SwingWizardUI)getWizardBean().getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}


	public String defaultName()
	{
		return "Is Unable Files To Delete Wizard Bean Condition";
	}


	public String describe()
	{
		String msg = "Standard Wizard must ";
		// When getEvaluate() returns 2, "not " is inserted into the description.
		if ( getEvaluate() == 2 )
			msg += "not ";
		msg += "be true.";
		return msg;
	}
	
	public void build( WizardBuilderSupport support )
	{
		super.build(support);

	}
}
