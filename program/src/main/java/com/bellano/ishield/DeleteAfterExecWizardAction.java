package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;

public class DeleteAfterExecWizardAction extends WizardAction{
	private String files[] = new String[]{};
	
    public DeleteAfterExecWizardAction() {
    }

    /**
     * Deletes each listed path relative to the install location. Entries that do not exist are
     * skipped.
     */
    public void execute(WizardBeanEvent event) {
		String installLocation = resolveString("$P(absoluteInstallLocation)");
		int filesNum = files.length;
		for (int i = 0;i < filesNum;i++) {
			String path = installLocation + "/" + files[i];
			File fileorfolder = new File(path);
			if (fileorfolder.exists()) {
				if (fileorfolder.isDirectory()) {
					DeleteSubSubDir(path);
				}
				else {
					fileorfolder.delete();
					// After a file is deleted, its parent folders are removed upward while they
					// are empty. This stops at the first folder that still holds entries or cannot
					// be deleted.
					int pos = path.lastIndexOf('/');
					if (pos != -1)
						DeleteEmptyParentFolders(path.substring(0,pos));
				}
			}
		}
	}
	
	/**
	 * Depth-first, so each subfolder is emptied before its own delete call. Failed deletes are not
	 * reported.
	 */
	private void DeleteSubSubDir(String path) {
		File folder = new File(path);
		int length = folder.listFiles().length;
		if (length > 0) {
			File files[] = folder.listFiles();
			for (int i = 0;i < length;i++) {
				if (files[i].isDirectory()) {
					DeleteSubSubDir(path + "/" + files[i].getName());
				}
				files[i].delete();
			}
		}
		folder.delete();
	}
	
	private void DeleteEmptyParentFolders(String path) {
		File folder = new File(path);
		int length = folder.listFiles().length;
		if (length == 0) {
			if (folder.delete()) {
				int pos = path.lastIndexOf('/');
				if (pos != -1)
					DeleteEmptyParentFolders(path.substring(0,pos));
			}
		}
	}
	
	/**
	 * This property should be filled with a list of files and folders
	 * relative to the root installation folder.
	 */
	public String[] getFiles() {
		return files;
	}

	/**
	 * This property should be filled with a list of files and folders
	 * relative to the root installation folder.
	 */
	public void setFiles(String[] files) {
		this.files = files;
	}
}
