/*
 * Reports whether any file or folder scheduled for deletion cannot be changed. It asks the preview
 * panel bean for its file list. For each entry that exists under the install location, it renames
 * the entry to a ".trytodelete" name and back, and a failed rename marks the entry as undeletable.
 * Folders are walked recursively, so a locked item deep inside also counts. The check runs between
 * wait-cursor calls, and the condition is the negation of the validation result.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;

public class IsUnableFilesToDeleteWizardBeanCondition extends WizardBeanCondition {

	//////////////////////////////////////////////////////////
	//	main methods
	//////////////////////////////////////////////////////////
	public boolean evaluateTrueCondition() {

		startWaitCursor();

		// validateFilesToDelete returns false when a rename fails or a folder cannot be listed, so
		// the condition is true in exactly those cases.
		boolean valid = validateFilesToDelete();

		stopWaitCursor();

		return !valid;
	}



	private boolean validateFilesToDelete() {

		String installLocation = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");

		WizardBean mywizard = getWizardBean().getWizardTree().findWizardBean("installpreviewtextdisplaypanelgraphisoft");

		// Without the panel there is nothing to check, so the files count as deletable and the
		// condition is false.
		if (mywizard == null) {
			return true;
		}

		boolean allowed = true;
		CheckDestinationTextDisplayPanelBellano checkDestinationTextDisplayPanelBellano = (CheckDestinationTextDisplayPanelBellano)mywizard;

		int filesNum = checkDestinationTextDisplayPanelBellano.getFilesToDelete().length;
		for(int i=0;i<filesNum;i++) {
			// Entries are relative to the install location; entries that do not exist are skipped.
			String path = installLocation+"/"+checkDestinationTextDisplayPanelBellano.getFilesToDelete()[i];
			File fileorfolder = new File(path);
			if(fileorfolder.exists()) {
				String renamedPath = path+".trytodelete";
				File fileorfolderRenamed = new File(renamedPath);
				// A rename fails when the item is in use or not permitted, which is taken as a
				// sign it cannot be deleted. The first failure ends the whole check.
				if(!fileorfolder.renameTo(fileorfolderRenamed)) {
					allowed = false;
					return allowed;
				}
				// Renaming back restores the original name so the probe leaves the entry where it
				// was.
				fileorfolderRenamed.renameTo(fileorfolder);
				if(fileorfolder.isDirectory() && !RenameSubSubDir(path)) {
					allowed = false;
					return allowed;
				}
			}

		}
		return allowed;
	}

	/**
	 * Recursively probes every entry below path, descending into a subfolder before renaming the
	 * subfolder itself. Returns false at the first folder that cannot be listed or entry that
	 * cannot be renamed, and true for an empty folder.
	 */
	private boolean RenameSubSubDir(String path) {
		File folder = new File(path);
		File[] listed = folder.listFiles();
		if(listed == null) {
			return false;
		}
		int length = listed.length;
		if(length > 0){
			File[] files = listed;
			for(int i=0;i<length;i++) {
				if(files[i].isDirectory()) {
					if(!RenameSubSubDir(path+"/"+files[i].getName())) {
						return false;
					}
				}
				String renamedPath = files[i].getAbsolutePath()+".trytodelete";
				File fileorfolderRenamed = new File(renamedPath);
				if(!files[i].renameTo(fileorfolderRenamed)) {
					return false;
				}
				fileorfolderRenamed.renameTo(files[i]);
			}
		}
		return true;
	}


	/**
	 * Only a Swing UI gets the wait cursor; other UIs are left unchanged, and stopWaitCursor
	 * applies the same test.
	 */
	private void startWaitCursor() {
		if (getWizardBean().getWizard().getUI() instanceof com.installshield.wizard.swing.SwingWizardUI) {
			com.installshield.wizard.swing.SwingWizardUI wizardUI = (com.installshield.wizard.swing.SwingWizardUI) getWizardBean()
				.getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}

	private void stopWaitCursor() {
		if (getWizardBean().getWizard().getUI() instanceof com.installshield.wizard.swing.SwingWizardUI) {
			com.installshield.wizard.swing.SwingWizardUI wizardUI = (com.installshield.wizard.swing.SwingWizardUI) getWizardBean()
				.getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}


	//////////////////////////////////////////////////////////
	//  standard WizardBean methods
	//////////////////////////////////////////////////////////
	public String defaultName() {
		return "Is Unable Files To Delete Wizard Bean Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2)
			msg += "not ";
		msg += "be true.";
		return msg;
	}


	public void build(WizardBuilderSupport support) {
		super.build(support);
	}



}
