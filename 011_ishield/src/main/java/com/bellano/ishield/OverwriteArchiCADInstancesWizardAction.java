/*
 * Replaces other ArchiCAD application bundles in the install location with copies of the bundle
 * for the current short version. execute scans the folder's direct entries, runs rm -r and then cp
 * -R for each match, and strips .backup files from each copy. The copy step needs
 * GSMacFileUtilsService, which build registers when building on macOS. A wait cursor is shown on
 * Swing UIs during the copy loop.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;
import java.io.IOException;

public class OverwriteArchiCADInstancesWizardAction extends WizardAction {

	private String shortVersionString			= "";

	public void execute(WizardBeanEvent event) {
		String foundApps = "";
		File installLocation = new File(resolveString("$P(absoluteInstallLocation)"));
		File[] files = installLocation.listFiles();
		int length = files.length;
		for (int i = 0; i < length; i++) {
			System.out.println(files[i].getAbsolutePath());
			// A match is a directory whose name ends in .app, case-insensitively, and is not the
			// current bundle. With shortVersionString "25", "ArchiCAD 25.app" is skipped, while
			// "ArchiCAD 24.app" qualifies if the next check passes.
			if (files[i].isDirectory() && files[i].getName().toLowerCase().endsWith(".app") && !files[i].getName().toLowerCase().equals(("archicad " + shortVersionString + ".app").toLowerCase())) {
				String appPath = files[i].getAbsolutePath();
				// Both the binary and the ArchiCAD.rsrc resource must exist. Other .app folders
				// are left alone.
				if (new File(appPath + "/Contents/MacOS/ArchiCAD").exists() && new File(appPath + "/Contents/Resources/ArchiCAD.rsrc").exists()) {
					if (foundApps.length() == 0)
						foundApps = files[i].getName();
					else
						foundApps += "|" + files[i].getName();
				}
			}

		}

		String archiCADAppPath = resolveString("$P(absoluteInstallLocation)/ArchiCAD " + shortVersionString + ".app");
		// split takes a regex, so the pipe is escaped. An empty list yields [""], which is why the
		// empty check follows before the array is used.
		String[] foundAppsArray = foundApps.split("\\|");
		if (foundApps.equals(""))
			return;
		// Without a source bundle to copy, the existing instances are kept.
		if (!new File(archiCADAppPath).exists())
			return;

		GSMacFileUtilsService mfService = null;
		try {			
				mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if ( mfService == null)
			 return;
		
		startWaitCursor();

		// Replace every other ArchiCAD application instance with a copy of the current one
		for (int j = 0; j < foundAppsArray.length; j++) {
			Process p = null;
			String path = resolveString("$P(absoluteInstallLocation)");
			path += "/" + foundAppsArray[j];
			System.out.println(path);
			System.out.println(archiCADAppPath);
			try {
				// The array form of exec passes paths containing spaces as single arguments.
				p = Runtime.getRuntime().exec(new String[] { "rm", "-r", path });
			} catch (IOException ioex) {
			}

			if (p != null) 
				try {
					p.waitFor();
				} catch (InterruptedException iex) {
				}
			// The copy is skipped when rm could not start or the folder still exists. cp -R into
			// an existing directory would nest the source bundle inside it.
			if (p == null || new File(path).exists())
				continue;

			Process p2 = null;
			try {
				p2 = Runtime.getRuntime().exec(new String[] { "cp", "-R", archiCADAppPath, path });
			} catch (IOException ioex) {
			}

			// Waiting keeps DeleteBackups from scanning a partially copied bundle.
			if (p2 != null) 
				try {
					p2.waitFor();
				} catch (InterruptedException iex) {
				}

			DeleteBackups(path, mfService);
		}
		stopWaitCursor();
	}

	/**
	 * Walks the tree depth-first and deletes files whose path ends in ".backup". Symbolic links
	 * are neither followed nor deleted. A path that cannot be listed returns at once.
	 */
	private void DeleteBackups(String path, GSMacFileUtilsService mfService) {
		File folder = new File(path);
		File[] files = folder.listFiles();
		if (files == null)
			return;
		int length = files.length;
		for (int i = 0; i < length; i++) {
			if (!mfService.isSymbolicLink(files[i].getAbsolutePath())) {
				if (files[i].isDirectory())
					DeleteBackups(files[i].getAbsolutePath(), mfService);
				else if (files[i].getAbsolutePath().endsWith(".backup"))
					files[i].delete();
			}
		}
	}

	private void startWaitCursor() {
		if (getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}

	private void stopWaitCursor() {
		if (getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}

	/**
	 * Registers the service manager classes and the OS helper. The Mac file service is registered
	 * only when the build itself runs on macOS.
	 */
	public void build(WizardBuilderSupport support) {
	    try {
			GSServiceManager.putClasses(support);
			support.putClass((osClass == null ? (osClass = loadClass("com.bellano.util.OS")) : osClass).getName());
		if ( OS.isMacOSX() ) {
			try {			
				GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), support);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}		
		}
	    } catch(IOException ioex) {
		    logEvent(this, "err", ioex);
	    }
	}

	public void setShortVersionString(String shortVersionString) {	this.shortVersionString = shortVersionString;	}
	public String getShortVersionString() {				return shortVersionString;			}

	private static Class macFileUtilsServiceClass;
	private static Class osClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
