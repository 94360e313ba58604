/*
 * Asynchronous wizard action that removes configured entries below the install location and
 * records each outcome in a log file as a resolved GR_Strings message. Entries ending in "\*.*"
 * name folders, which are deleted with their whole content. Other entries are looked up in a
 * cached file list of the install location filtered with "_backup", and each match is deleted.
 * After all entries, the status description is set, and build adds the helper classes and packages
 * the action needs to the installer.
 */
package com.bellano.ishield;

//##################################################################
public class RemoveWizardAction extends com.installshield.wizard.AsynchronousWizardAction {

    // **************************************************************
	//	Private members
	// **************************************************************
    private String description;
    /**
     * Paths relative to the install location; a trailing "\*.*" marks a folder entry.
     */
    private String files[];
	private String logFile;

    // **************************************************************
    //  Methods
    // **************************************************************
    //==================================================================
    public RemoveWizardAction() {
    	
        this.description = "";
        // With the default empty array, execute only sets the status description.
        this.files = new String[0];
        this.logFile = "";
    }

    //==================================================================
    public void execute(com.installshield.wizard.WizardBeanEvent event) {
        
    	// The log file path is resolved from the logFile property on every run.
    	GSLogFile gsLogFile = GSLogFileFactory.getLogFile(new java.io.File(resolveString(this.logFile)));
    	int length = files.length;
    	
    	for(int i = 0; i < length; i++) {
    		// For example, "Data\Cache\*.*" gives folderPath "Data\Cache", since the last four
    		// characters are dropped.
    		if(this.files[i].endsWith("\\*.*")) {
    			// entry denotes a whole folder: strip the trailing "\*.*"
    			String folderPath = this.files[i].substring(0, this.files[i].length() - 4);
    			
				String installLocation = resolveString("$P(absoluteInstallLocation)");
				String path = new StringBuffer().append(installLocation).append("/").append(folderPath).toString();
				// Backslashes become slashes, e.g. install location C:\Prog gives
				// C:/Prog/Data/Cache.
				path = path.replace('\\', '/');
				java.io.File folder = new java.io.File(path);
				if(folder.exists()) {
					if(folder.isDirectory()) {
						this.DeleteSubSubDir(path);
						// DeleteSubSubDir reports nothing, so success is judged by whether the
						// folder is still there.
						if(folder.exists()) {
			    			gsLogFile.log(resolveString(new StringBuffer()
									.append("$L(GR_Strings, HotfixLogFileDeleteFailed.message, ")
									.append(folder.getAbsolutePath())
									.append(")")
									.toString()));
						}
						else {
			    			gsLogFile.log(resolveString(new StringBuffer()
									.append("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, ")
									.append(folder.getAbsolutePath())
									.append(")")
									.toString()));
						}
					}
					else {
		    			// A plain file under a folder-style entry is left in place and logged as
		    			// skipped.
		    			gsLogFile.log(resolveString(new StringBuffer()
								.append("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, ")
								.append(folder.getAbsolutePath())
								.append(")")
								.toString()));
					}
				}
				else {
	    			gsLogFile.log(resolveString(new StringBuffer()
							.append("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, ")
							.append(folder.getAbsolutePath())
							.append(")")
							.toString()));
				}
    		}
    		else {
    	    	// The list is fetched for each non-folder entry.
    	    	GSFileList fileList = GSFileListCache.getFileList(new java.io.File(resolveString("$P(absoluteInstallLocation)"))).filter("_backup");
    			java.io.File[] f = null;
    			try {
    				// searchMore may return several matches; a MulipleMatchesException is logged
    				// as an error and leaves f null, so the entry is logged as skipped.
    				f = fileList.searchMore(new java.io.File(this.files[i]));
    			} catch(GSFileList.MulipleMatchesException e) {
    				logEvent(this, "err", e);
    			}
    			
    			if (f != null)
    				for (int fileIndex = 0; fileIndex < f.length; fileIndex++)
    				{
    					// Each match is deleted and logged on its own; File.delete reports failure
    					// by returning false.
    					if(f[fileIndex].delete()) {
			    			gsLogFile.log(resolveString(new StringBuffer()
									.append("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, ")
									.append(f[fileIndex].getAbsolutePath())
									.append(")")
									.toString()));
    					}
    					else {
    		    			gsLogFile.log(resolveString(new StringBuffer()
									.append("$L(GR_Strings, HotfixLogFileDeleteFailed.message, ")
									.append(f[fileIndex].getAbsolutePath())
									.append(")")
									.toString()));
    					}
    				}
    			else {
	    			gsLogFile.log(resolveString(new StringBuffer()
							.append("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, ")
							.append(this.files[i])
							.append(")")
							.toString()));
    			}
    		}
    	}
    	
        // Set only after every entry has been handled.
        getState().setStatusDescription(resolveString(this.description));
    }

	//==================================================================
	// deletes the folder with its whole content
	private void DeleteSubSubDir(String path) {
		// The contents of a folder that cannot be listed are left as they are.
		java.io.File folder = new java.io.File(path);
    	java.io.File[] files = folder.listFiles();
    	// A folder that cannot be listed is treated as empty, and only its own delete is
    	// attempted.
    	int length = files == null ? 0 : files.length;

    	if(length > 0) {
			for(int i = 0; i < length; i++) {
				if(files[i].isDirectory()) {
					// Subfolders are emptied first because a directory must be empty before delete
					// can succeed.
					this.DeleteSubSubDir(new StringBuffer().append(path).append("/").append(files[i].getName()).toString());
				}
				// Individual delete failures are not reported; the caller checks afterwards
				// whether the folder still exists.
				files[i].delete();
			}
    	}
		
		folder.delete();
	}

	//==================================================================
    public void setDescription(String description) {
        this.description = description;
    }

    //==================================================================
    public String getDescription() {
        return this.description;
    }

    //==================================================================
	public String[] getFiles() {
		return this.files;
	}

	//==================================================================
	public void setFiles(String[] files) {
		this.files = files;
	}
	
	//==================================================================
	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
	
	//==================================================================
	public String getLogFile() {
		return this.logFile;
	}

	//==================================================================
    public void build(com.installshield.wizard.WizardBuilderSupport support) {
    	
        super.build(support);
		try {
	        // Registers the helper classes so they ship with the built installer; an IOException
	        // from the package builders is logged, not rethrown.
	        support.putClass(GSAbstractFiles.class.getName());
	        
	        support.putClass(GSLogFileFactory.class.getName());
			support.putClass(GSLogFile.class.getName());

	        GSPackageBuilder.buildPackage(support, GSDirectoryIteratorPackage.class.getName());
			GSPackageBuilder.buildPackage(support, GSFileListCachePackage.class.getName());
		} catch(java.io.IOException ioex) {
			logEvent(this, "err", ioex);
		}
    }
}
