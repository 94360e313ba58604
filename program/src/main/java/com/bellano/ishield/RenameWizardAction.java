/*
 * Asynchronous wizard action that renames files below the install location and records each
 * outcome in a log file as a resolved GR_Strings message. Each entry in files is looked up in a
 * cached file list of the install location filtered with "_backup". Every match is renamed in its
 * own directory to the name at the same index in filesNewNames. After all entries, the status
 * description is set, and build adds the helper classes and packages the action needs to the
 * installer.
 */
package com.bellano.ishield;

//##################################################################
public class RenameWizardAction extends com.installshield.wizard.AsynchronousWizardAction {

    // **************************************************************
	//	Private members
	// **************************************************************
    private String description;
    private String files[];
    /**
     * Parallel to files, indexed by the same i, so it must hold at least as many names.
     */
    private String filesNewNames[];
	private String logFile;

    // **************************************************************
    //  Methods
    // **************************************************************
    //==================================================================
    public RenameWizardAction() {
    	
        this.description = "";
        this.files = new String[0];
        this.filesNewNames = new String[0];
        this.logFile = "";
    }

    //==================================================================
    public void execute(com.installshield.wizard.WizardBeanEvent event) {
        
    	// The log file path is resolved from the logFile property on every run.
    	GSLogFile gsLogFile = GSLogFileFactory.getLogFile(new java.io.File(resolveString(this.logFile)));
    	int length = files.length;
    	
    	for(int i = 0; i < length; i++) {
    		// The file list is fetched again for each entry.
    		GSFileList fileList = GSFileListCache.getFileList(new java.io.File(resolveString("$P(absoluteInstallLocation)"))).filter("_backup");
			java.io.File[] f = null;
			try {
				// A MulipleMatchesException is logged as an error and leaves f null, so the entry
				// is logged as skipped.
				f = fileList.searchMore(new java.io.File(this.files[i]));
			} catch(GSFileList.MulipleMatchesException e) {
				logEvent(this, "err", e);
			}
			
			if (f != null) {
				for (int fileIndex = 0; fileIndex < f.length; fileIndex++) {
					String newFilePath = f[fileIndex].getParent();
					// The file stays in its directory. For example, match .../Add-Ons/old.apx with
					// new name new.apx gives .../Add-Ons/new.apx.
					newFilePath = new StringBuffer().append(newFilePath).append("/").append(this.filesNewNames[i]).toString();
					// renameTo reports failure by returning false, not by throwing.
					if(f[fileIndex].renameTo(new java.io.File(newFilePath)))
					{
		    			// The logged path is the old one, since a File object keeps the path it
		    			// was created with even after the rename.
		    			gsLogFile.log(resolveString(new StringBuffer()
								.append("$L(GR_Strings, HotfixLogFileRenameSuccess.message, ")
								.append(f[fileIndex].getAbsolutePath())
								.append(", ")
								.append(this.filesNewNames[i])
								.append(")")
								.toString()));
					}
					else {
		    			gsLogFile.log(resolveString(new StringBuffer()
								.append("$L(GR_Strings, HotfixLogFileRenameFailed.message, ")
								.append(f[fileIndex].getAbsolutePath())
								.append(", ")
								.append(this.filesNewNames[i])
								.append(")")
								.toString()));
					}
				}
			} else {
    			// Also reached after a MulipleMatchesException.
    			gsLogFile.log(resolveString(new StringBuffer()
						.append("$L(GR_Strings, HotfixLogFileRenameSkipped.message, ")
						.append(this.files[i])
						.append(", ")
						.append(this.filesNewNames[i])
						.append(")")
						.toString()));
			}
    	}
    	
        // Set only after every entry has been handled.
        getState().setStatusDescription(resolveString(this.description));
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
	public String[] getFilesNewNames() {
		return this.filesNewNames;
	}

	//==================================================================
	public void setFilesNewNames(String[] filesNewNames) {
		this.filesNewNames = filesNewNames;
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
