package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Condition that is true when the resolved install location is rejected: its name fails
 * validation, it cannot be created, or some directory below it that is not a symbolic link is not
 * writable.
 */
public class IsInvalidDestinationWizardBeanCondition extends WizardBeanCondition {

	//////////////////////////////////////////////////////////
	//	main methods
	//////////////////////////////////////////////////////////
	public boolean evaluateTrueCondition() {

		startWaitCursor();

		// validateDestination returns true for a usable location, so the condition is then false.
		if (validateDestination()) {
			return false;
		}

		stopWaitCursor();

		return true;
	}

	private boolean validateDestination() {

		String absoluteInstallLocation = getWizardBean().getServices()
			.resolveString("$P(absoluteInstallLocation)");

		try {

			FileService fileService =
				(FileService) getWizardBean().getServices().getService("fileService");

			// Any ServiceException from the file service in this block counts as an invalid
			// destination.
			fileService.validateFileName(absoluteInstallLocation);

			if (!isDirectoryWritable(fileService, absoluteInstallLocation)) {
				return false;
			}
			else if (isDirectoryWritableRecursive(fileService, absoluteInstallLocation)) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (ServiceException sex) {
			stopWaitCursor();
			return false;
		}
	}


	/**
	 * Probe: an existing directory must be writable, and any missing directories on the path must
	 * be creatable. Directories made here are removed again before returning.
	 */
	private boolean isDirectoryWritable(FileService fileService, String directory) {
		try {
			if (fileService.fileExists(directory)) {
				if (!fileService.isDirectoryWritable(directory)) {
					throw new IOException("Directory exists and its read-only");
				}
			}

			ArrayList create = new ArrayList();
			ArrayList delete = new ArrayList();
			// Walks up to the first existing ancestor; the loop ends when getParent yields null.
			// For /a/b/c with only /a present, create holds /a/b/c and /a/b, reversed to /a/b then
			// /a/b/c.
			for (String dir = directory; dir != null; ) {
				if (fileService.fileExists(dir)) {
					break;
				}
				create.add(dir);
				dir = fileService.getParent(dir);
			}

			// create the missing directories top-down, then remove them bottom-up
			Collections.reverse(create);
			try {
				for (Iterator ci = create.iterator(); ci.hasNext(); ) {

					String dir = (String) ci.next();
					fileService.createDirectory(dir);
					// Only directories actually created are recorded for removal.
					delete.add(dir);
				}
			}
			finally {
				// Deepest first, so each directory is removed before its parent.
				Collections.reverse(delete);
				for (Iterator di = delete.iterator(); di.hasNext(); ) {

					fileService.deleteDirectory((String) di.next());
				}
			}
		}
		catch (ServiceException sex) {
			logEvent(this, "wrn", sex.getMessage());
			return false;
		}
		catch (IOException ioex) {
			logEvent(this, "wrn", ioex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Every directory below the path must be writable. Symbolic links are not followed, which also
	 * keeps looping links from recursing forever.
	 */
	private boolean isDirectoryWritableRecursive(FileService fileService, String directorypath) {
		try {
			File directory = new File(directorypath);
			// A location that does not exist yet has no subdirectories to check.
			if (!fileService.fileExists(directory.getAbsolutePath())) {
				return true;
			}
			if (!fileService.isDirectoryWritable(directory.getAbsolutePath())) {
				return false;
			}

			File[] files = directory.listFiles();
			// listFiles gives null for a missing path or a non-directory, and that counts as not
			// writable.
			if(files == null)
				return false;
			int length = files.length;
			if (length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						if(!isSymbolicLinkFile(files[i]))
							if(!isDirectoryWritableRecursive(fileService, files[i].getAbsolutePath()))
								return false;
					}
				}
			} else {
				return true;
			}
		} catch (ServiceException sex) {
			return false;
		}
		return true;
	}

	/**
	 * Only macOS checks for links; elsewhere every directory entry is descended into.
	 */
	private boolean isSymbolicLinkFile(File file) {
		if (OS.isMacOSX())
			return isSymbolicLinkFileMac(file);

		return false;
	}

	private boolean isSymbolicLinkFileMac(File file) {
		GSMacFileUtilsService mfService;

		try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager()
				.getService(GSMacFileUtilsService.NAME, getWizardBean());
			// Without the service, an entry is treated as a real directory.
			if (mfService == null)
				return false;
			
			return mfService.isSymbolicLink(file.getAbsolutePath());
		} catch (GSServiceException e) {
			return false;
		}
	}
	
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
		return "Is Invalid Destination Wizard Bean Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		// An evaluate setting of 2 adds "not" to the description.
		if (getEvaluate() == 2)
			msg += "not ";
		msg += "be true.";
		return msg;
	}


	public void build(WizardBuilderSupport support) {
		super.build(support);
	}



}
