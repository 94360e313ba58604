/*
 * Decides whether the ArchiCAD executable under the install location is currently running. On
 * macOS it passes the path of the app bundle's binary to GSMacUtilsService.isAppRunning. It
 * returns false when the service cannot be obtained or the call throws IOException. On other
 * systems it checks ArchiCAD.exe. A missing file counts as not running, and any failure to open
 * the file read-write counts as running. build registers the Mac utilities service class with the
 * builder support so the macOS branch can look it up.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacUtilsService;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsRunningArchiCADWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Mac OS X")) {
			String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)/ArchiCAD.app/Contents/MacOS/ArchiCAD");

			GSMacUtilsService muService = null;
			try {			
				muService = (GSMacUtilsService) GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getWizardBean());
			} catch (GSServiceException gssex) {
			}

			boolean ret = false;
			// Without the service the condition falls back to "not running".
			if (muService != null) 
				try {
					ret = muService.isAppRunning(pathArchiCAD);
				} catch (IOException ioex) {
				}

			return ret;
		}

		String pathArchiCAD = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)\\ArchiCAD.exe");

		File fileArchiCAD = new File(pathArchiCAD);

		// Opening in "rw" mode creates a missing file, so without this check an absent executable
		// would be created and reported as not running.
		if (!fileArchiCAD.exists())
		 	return false;

		// A running executable cannot be opened for writing on Windows
		try {
			RandomAccessFile f = new RandomAccessFile(pathArchiCAD, "rw");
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
	  return "Is Running ArchiCAD Wizard Bean Condition";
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
				// The Class object is loaded once and cached in the static field. Later builds
				// reuse it.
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
	 * Turns a checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
	 * need no handler.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
