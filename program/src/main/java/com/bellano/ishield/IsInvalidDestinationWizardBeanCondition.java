/*
 * Wizard condition that is true when the install location in $P(absoluteInstallLocation) fails
 * validation. The location is checked in three steps: the file service validates its name, a probe
 * creates and removes any missing directories, and an existing tree is walked to confirm every
 * subdirectory is writable. A wait cursor is shown around the check with a Swing UI. When the
 * result is invalid and the play action's auto flag is "YES", a message is appended to the auto
 * hotfix log.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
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

public class IsInvalidDestinationWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {

		startWaitCursor();
		// The cursor is reset on both paths before returning; the invalid path then updates the
		// auto log.
		if (validateDestination()) {
			stopWaitCursor();
			return false;
		}
		stopWaitCursor();
		autoLogIfNecessary();
		return true;
	}

	private boolean validateDestination() {
		String absoluteInstallLocation = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");

		try {
			// Any ServiceException, including a rejected file name from validateFileName, makes
			// the location count as invalid.
			FileService fileService = (FileService) getWizardBean().getServices().getService("fileService");

			// validate the destination directory
			fileService.validateFileName(absoluteInstallLocation);

			// The probe write runs first; the recursive walk runs only if it succeeds.
			if (!isDirectoryWritable(fileService, absoluteInstallLocation)) {
				return false;
			}
			if (!isDirectoryWritableRecursive(fileService, absoluteInstallLocation)) {
				return false;
			}

		} catch (ServiceException sex) {
			stopWaitCursor();
			return false;
		}
		return true;
	}

	private boolean isDirectoryWritable(FileService fileService, String directory) {
		try {
			// if the directory exist, but read-only, throw IOException
			if (fileService.fileExists(directory) && (fileService.isDirectoryWritable(directory) == false)) {
				throw new IOException("Directory exists and its read-only");
			}

			ArrayList create = new ArrayList();
			ArrayList delete = new ArrayList();

			// search the first parents that don't exist
			String dir = directory;
			// Collects missing directories from the deepest upward until an existing ancestor is
			// found or getParent returns null; an existing target leaves the list empty and
			// nothing is created.
			while (dir != null) {
				if (fileService.fileExists(dir)) {
					break;
				}
				create.add(dir);
				dir = fileService.getParent(dir);
			}

			// create it
			Collections.reverse(create);
			try {
				for (Iterator ci = create.iterator(); ci.hasNext();) {
					dir = (String) ci.next();
					fileService.createDirectory(dir);
					delete.add(dir);
				}
			} finally {
				// delete it
				Collections.reverse(delete);
				for (Iterator di = delete.iterator(); di.hasNext();) {
					dir = (String) di.next();
					fileService.deleteDirectory(dir);
				}
			}

			// Reached only if every missing directory was created and removed without an
			// exception.
			return true;

		} catch (ServiceException sex) {
			logEvent(this, "wrn", sex.getMessage());
		} catch (IOException ioex) {
			logEvent(this, "wrn", ioex.getMessage());
		}
		return false;
	}
	
	private boolean isDirectoryWritableRecursive(FileService fileService, String directorypath) {
		try {
			File directory = new File(directorypath);
			// A location that does not exist yet has no subdirectories to check.
			if (fileService.fileExists(directory.getAbsolutePath()) == false) {
				return true;
			}
			if (fileService.isDirectoryWritable(directory.getAbsolutePath()) == false) {
				return false;
			}

			// listFiles returns null when the path cannot be listed, and that counts as not
			// writable.
			File[] files = directory.listFiles();
			if (files == null) {
				return false;
			}

			int length = files.length;
			if (length > 0) {
				for (int i = 0; i < files.length; i++) {
					// Only subdirectories are checked; plain files inside the tree are not tested
					// for writability.
					if (files[i].isDirectory()) {
						// symbolic links are not followed
						if (isSymbolicLinkFile(files[i]))
							continue;
						// Recursion stops at the first unwritable subdirectory, and the whole
						// check then fails.
						if (isDirectoryWritableRecursive(fileService, (files[i].getAbsolutePath())) == false) {
							return false;
						}
					}
				}
				return true;
			} else
				return true;

		} catch (ServiceException sex) {
			return false;
		}
	}
	
	private boolean isSymbolicLinkFile(File file) {
		// Only Mac OS X checks for links; on other platforms every subdirectory, links included,
		// is descended into.
		if (OS.isMacOSX())
			return isSymbolicLinkFileMac(file);
		return false;
	}
	
	private boolean isSymbolicLinkFileMac(File file) {
		try {
			// A missing service or a lookup failure makes the file count as not a link, so it is
			// traversed.
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getWizardBean());
			if (mfService == null) {
				return false;
			}
			return mfService.isSymbolicLink(file.getAbsolutePath());
		} catch (GSServiceException gssex) {
		}

		return false;
	}
	
	// manage the auto log variable
	public void autoLogIfNecessary() {
		// Runs only when the "play" bean exists and its getAuto value equals "YES"; the
		// invalid-location message, which includes the resolved install location, is added after a
		// newline to the message already stored on the startautohotfixlog bean.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("play");
		if (wizardBean != null) {
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wizardBean;
			if (playHotfixWizardAction.getAuto().equals("YES")) {
				wizardBean = getWizardBean().getWizardTree().findWizardBean("startautohotfixlog");
				StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;
				String message = startAutoHotfixLog.getMessage();
				message += "\n";
				message += getWizardBean().getServices().resolveString("$L(GR_Strings, HotfixAutoLogInvalid.message, " + getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)") + ")");
				startAutoHotfixLog.setMessage(message);
			}
		}
	}
	
	private void startWaitCursor() {
		// Cursor changes apply only with a SwingWizardUI; with other UIs both cursor methods do
		// nothing.
		if (getWizardBean().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getWizardBean().getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}

	private void stopWaitCursor() {
		if (getWizardBean().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getWizardBean().getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}

	public String defaultName() {
		return "Is Invalid Destination Wizard Bean Condition";
	}

	public String describe() {
		String msg = "Standard Wizard must ";
		// An evaluate value of 2 inserts "not " into the description.
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be true.";
		return msg;
	}
	
	public void build(WizardBuilderSupport support) {
		super.build(support);
	}
}
