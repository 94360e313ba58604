/*
 * Wizard condition that is true when the install location in the absoluteInstallLocation property
 * cannot be used. evaluateTrueCondition shows a wait cursor on Swing UIs and inverts the result of
 * validateDestination. validateDestination checks the name through the installer's file service,
 * then runs two write probes in order: isDirectoryWritable creates and removes any missing
 * directory levels, and isDirectoryWritableRecursive walks the existing subdirectories. Any
 * ServiceException or IOException along the way makes the destination count as invalid.
 */
package com.bellano.ishield;

//##################################################################
public class IsInvalidDestinationWizardBeanCondition extends com.installshield.wizard.WizardBeanCondition {

	// **************************************************************
	//	Methods
	// **************************************************************
	//==================================================================
	public boolean evaluateTrueCondition() {
		
		// The wait cursor goes up before the checks because they touch the disk and may recurse
		// through a large existing directory tree.
		startWaitCursor();
		// A valid destination makes the condition false, so the wizard treats "true" as "invalid
		// destination".
		if(validateDestination()) {
			return false;
		} else {
			stopWaitCursor();
			return true;
		}
	}

	//==================================================================
	private boolean validateDestination() {
		
		String absoluteInstallLocation = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");
		
		try {
			com.installshield.wizard.service.file.FileService fileService =
                (com.installshield.wizard.service.file.FileService) ((com.installshield.wizard.service.file.FileService) getWizardBean().getServices().getService("fileService"));

            // A bad name is reported by a thrown ServiceException, so the probes below never run
            // and the method ends with false.
            fileService.validateFileName(absoluteInstallLocation);
            
            if(!isDirectoryWritable(fileService, absoluteInstallLocation)) {
            	return false;
            }
            
            // The recursive check runs only after the creation probe succeeds, so a path whose
            // missing parents cannot be created fails fast.
            if(!isDirectoryWritableRecursive(fileService, absoluteInstallLocation)) {
            	return false;
			}
            
            return true;
		} catch(com.installshield.wizard.service.ServiceException sex) {
			stopWaitCursor();
		}
		
		// Reached only after a ServiceException was caught.
		return false;
	}
	
	//==================================================================
	private boolean isDirectoryWritable(com.installshield.wizard.service.file.FileService fileService, String directory) {
		try {
			// An existing but read-only directory fails at once; the IOException is logged as a
			// warning and the method returns false.
			if(fileService.fileExists(directory)) {
				if(!fileService.isDirectoryWritable(directory)) {
					throw new java.io.IOException("Directory exists and its read-only");
				}
			}

			java.util.ArrayList create = new java.util.ArrayList();
			java.util.ArrayList delete = new java.util.ArrayList();
			
			//collect the missing directories, then create and remove them again to test writability
			String dir = directory;
			// Walks up from the target until an existing ancestor or a null parent. For example,
			// with only /a present, target /a/b/c collects [/a/b/c, /a/b]; an existing target
			// collects nothing and the probe is skipped.
			for(; dir != null && !fileService.fileExists(dir); dir = fileService.getParent(dir)) {
				create.add(dir);
			}
			
			// Reversed to [/a/b, /a/b/c] so each parent is created before its child.
			java.util.Collections.reverse(create);
			try {
				for(java.util.Iterator ci = create.iterator(); ci.hasNext();) {
					dir = (String)ci.next();
					fileService.createDirectory(dir);
					// Only directories that were actually created are recorded, so the finally
					// block removes just what this probe made, even when a later createDirectory
					// throws.
					delete.add(dir);
				}
			} finally {
				// Deletion runs bottom-up because a directory must be empty before it can be removed.
				// The disk is left as it was before the probe.
				java.util.Collections.reverse(delete);
				for(java.util.Iterator di = delete.iterator(); di.hasNext();) {
					dir = (String)di.next();
					fileService.deleteDirectory(dir);
				}
			}
            
            return true;
        } catch (com.installshield.wizard.service.ServiceException sex) {
            logEvent(this, "wrn", sex.getMessage());
        } catch (java.io.IOException ioex) {
            logEvent(this, "wrn", ioex.getMessage());
        }
        
        return false;
	}
	
	//==================================================================
	private boolean isDirectoryWritableRecursive(com.installshield.wizard.service.file.FileService fileService, String directorypath) {
		try {
			java.io.File directory = new java.io.File(directorypath);
			// A missing path yields true here; its creatability was already tested by
			// isDirectoryWritable.
			if(!directory.exists()) {
				return true;
			}
			if(!fileService.isDirectoryWritable(directory.getAbsolutePath())) {
				return false;
			}
			
            // listFiles returns null for a non-directory or an I/O error, and that case counts as
            // not writable.
            java.io.File files[] = directory.listFiles();
            //The returned array of files is null if this abstract pathname does not denote a directory
			if(files == null) {
                return false;
			}

            int length = files.length;
            
            if(length > 0) {
            	for(int i = 0; i < files.length; i++) {
            		// Only subdirectories are checked, depth first, and the first unwritable one
            		// stops the walk; plain files are not tested.
            		if(files[i].isDirectory()) {
            			if(!isDirectoryWritableRecursive(fileService, files[i].getAbsolutePath())) {
            				return false;
            			}
            		}
            	}
            }
        } catch(com.installshield.wizard.service.ServiceException sex) {
            return false;
        }

        return true;
	}
	
	//==================================================================
	private void startWaitCursor() {
		
		// Other UI types get no cursor change.
		if(getWizardBean().getWizard().getUI() instanceof com.installshield.wizard.swing.SwingWizardUI) {
			com.installshield.wizard.swing.SwingWizardUI wizardUI =
				(com.installshield.wizard.swing.SwingWizardUI)getWizardBean().getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}

	//==================================================================
	private void stopWaitCursor() {
		
		if(getWizardBean().getWizard().getUI() instanceof com.installshield.wizard.swing.SwingWizardUI) {
			com.installshield.wizard.swing.SwingWizardUI wizardUI =
				(com.installshield.wizard.swing.SwingWizardUI)getWizardBean().getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}

	//==================================================================
	public String defaultName() {
		
		return "Is Invalid Destination Wizard Bean Condition";
	}

	//==================================================================
	public String describe() {

		String msg = "Standard Wizard must ";
		
		// An evaluate value of 2 turns the text into its negation.
		if(getEvaluate() == 2) {
			msg += "not ";
		}
		
		msg += "be true.";
		return msg;
	}

	//==================================================================
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		
		super.build(support);
	}
}
