package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.nio.file.Files;

/**
 * Deletes the listed files and folders below the install location.
 */
public class DeleteSectionWizardAction extends WizardAction {

	private String[] files = new String[0];

	public void execute( WizardBeanEvent event ) {
		
		// Each entry is taken relative to the install location, e.g. "/opt/App" and "docs" give
		// "/opt/App/docs".
		String installLocation = resolveString("$P(absoluteInstallLocation)");

		int filesNum = files.length;
		for (int i = 0; i < filesNum; i++) {
			String path = installLocation + "/" + files[i];
			File fileorfolder = new File(path);
			// Entries that do not exist are skipped.
			if (fileorfolder.exists()) {
				if (fileorfolder.isDirectory()) {
					DeleteSubSubDir( path );
				} else {
					fileorfolder.delete();
				}
			}
		}
	}
	
	/**
	 * Deletes depth first, because File.delete removes a directory only once it is empty. A link
	 * to a folder is deleted itself; what it points to stays.
	 */
	private void DeleteSubSubDir( String path ) {

		File folder = new File( path );
		File[] files = Files.isSymbolicLink( folder.toPath() ) ? null : folder.listFiles();
		int length = ( files == null ) ? 0 : files.length;
		if ( length > 0 ) {
			for ( int i = 0; i < length; i++ ) {
				if ( files[ i ].isDirectory() ) {
					DeleteSubSubDir( path + "/" + files[ i ].getName() );
				}
				files[ i ].delete();
			}
		}
		folder.delete();
	}

	public String[] getFiles() {
		return files;
	}

	public void setFiles(String[] files) {
		this.files = files;
	}
}
