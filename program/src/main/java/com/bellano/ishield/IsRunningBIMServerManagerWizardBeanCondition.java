/*
 * Decides whether BIM Server Manager is running under the install location. It first tries the
 * executable directly in that folder, then the TeamworkServer subfolder. On macOS it passes the
 * bundle binary's path to GSMacUtilsService.isAppRunning, and a missing service or an IOException
 * gives false. On other systems a missing .exe gives false, and any failure to open it read-write
 * means it is running.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsRunningBIMServerManagerWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Mac OS X")) {
			String pathBIMServerManager = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)/BIM Server Manager.app/Contents/MacOS/BIM Server Manager");

			// On macOS the fallback path is used without checking that it exists. It goes straight
			// to the service.
			if (!new File(pathBIMServerManager).exists())
				pathBIMServerManager = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)/TeamworkServer/BIM Server Manager.app/Contents/MacOS/BIM Server Manager");

			GSMacUtilsService muService = null;
			try {			
				muService = (GSMacUtilsService) GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getWizardBean());
			} catch (GSServiceException gssex) {
			}

			boolean ret = false;
			if (muService != null) 
				try {
					ret = muService.isAppRunning(pathBIMServerManager);
				} catch (IOException ioex) {
				}

			return ret;
		}

		String pathBIMServerManager = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\BIM Server Manager.exe");

		// The existence check below covers whichever of the two Windows paths was chosen.
		if (!new File(pathBIMServerManager).exists())
			pathBIMServerManager = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\TeamworkServer\\BIM Server Manager.exe");

		File fileBIMServerManager = new File(pathBIMServerManager);

		if (!fileBIMServerManager.exists())
		 	return false;

		// A running executable cannot be opened for writing on Windows
		try {
			// "rw" creates missing files, which is why existence is checked first. An open that
			// fails because another process locks the file is taken as proof the manager runs.
			RandomAccessFile f = new RandomAccessFile(pathBIMServerManager, "rw");
			f.close();
		} catch (SecurityException ex) {
			return true;
		} catch (FileNotFoundException ex) {
			return true;
		} catch (IOException ex) {
			return true;
		}

		return false;
	}

	public String defaultName() {
	  return "Is Running BIM Server Manager Wizard Bean Condition";
	}

	public String describe() {
		String msg = "Standard Wizard must ";
		if ( getEvaluate() == 2 ) {
			msg += "not ";
		}
		msg += "be true.";
		return msg;
	}

	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			try {
				// The Mac utilities class is cached in the static field after the first load and
				// reused on later builds.
				GSServiceManager.getServiceManager().putService((gsMacUtilsServiceClass == null ? (gsMacUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacUtilsService")) : gsMacUtilsServiceClass).getName(), support);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
	private static Class gsMacUtilsServiceClass;
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so the lazy loads above need no checked
	 * handler.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
