/*
 * Finds where a previously installed program was last started, so the wizard can offer that
 * folder. execute() takes programVersionFolder, may swap its last part for the setup type picked
 * on the "options" panel, and then reads a recorded program path: on Windows from the default
 * value of a registry key, and on macOS from the "/Last Started Path" entry of a plist in the
 * user's home folder. The parent folder of that path goes into installationLocation, and a display
 * form goes into visibleInstallationLocation. build() declares the services, bundles and classes
 * that execute() requests at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class SearchInstallationWizardAction extends WizardAction {
	/**
	 * Parent folder of the recorded program file, or "" when the file does not exist; setters and
	 * earlier runs can leave other values here.
	 */
	private String installationLocation = "";
	/**
	 * Set only when a location is found: the same string on Windows and the HFS-style form on
	 * macOS. Otherwise it keeps its previous value.
	 */
	private String visibleInstallationLocation = "";
	/**
	 * An empty value makes execute() return at once without touching either location.
	 */
	private String programVersionFolder = "";

	public void execute(WizardBeanEvent event) {

		if (programVersionFolder.length() == 0) {
			return;
		}

		String programVersionFolderOption = programVersionFolder; 

		// Only names containing a slash are rewritten with the selected setup type.
		if (programVersionFolder.lastIndexOf ('/') != -1) {
			WizardBean mywizard = getWizardTree().findWizardBean("options"); 
			// Expects the "options" bean to be a SetupTypePanelBellano; any other bean type
			// throws ClassCastException.
			SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano)mywizard;
	        // With a single setup type, the name is used unchanged.
	        if (SetupPanelBellano.getSetupTypes().length > 1) {
	        	String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
	        	// The selected id must appear after a space or a slash somewhere in the name.
	        	// Otherwise the name is used unchanged.
	        	if ((programVersionFolder.lastIndexOf (" " + SelectedOption)  != -1)  ||
	        	   (programVersionFolder.lastIndexOf ("/" + SelectedOption)  != -1) )   {
	       			// Replaces everything after the last space (without one, the whole name) with the
	       			// selected option, e.g. "A B/X" with option "X" gives "A X", and "B/X" gives "X".
	       			int index = programVersionFolder.lastIndexOf (' ');
	        		programVersionFolderOption = programVersionFolder.substring(0,index + 1);
	        		programVersionFolderOption = programVersionFolderOption + SelectedOption;
	        	}
	        }
		}

		// Every platform other than macOS takes the registry path.
		if (! OS.isMacOSX()) {
			try {
				Win32RegistryService wrs = (Win32RegistryService)getService("win32RegistryService");
				String key = "SOFTWARE\\Bellano\\ArchiCAD\\" + programVersionFolderOption;
				// The empty value name selects the key's default value, which should hold the full
				// path of the last started program file.
				installationLocation = wrs.getStringValue (3, key, "", false);
				File lastStartedFile = new File (installationLocation);
				if (lastStartedFile.exists()) {
					// Drops the file name, e.g. "C:\Apps\AC\AC.exe" becomes "C:\Apps\AC".
					installationLocation = installationLocation.substring (0, installationLocation.lastIndexOf('\\'));
					visibleInstallationLocation = installationLocation;
				} else {
					installationLocation = "";
				}
			} catch (ServiceException se) {
				// registry lookup failed: leave the location as it is
			}
		} else { //Mac
			// The plist name is built from the same possibly rewritten name as the registry key.
			File propertyListFile = new File (resolveString("$D(home)") +
				"/Library/Preferences/com.bellano." + programVersionFolderOption + ".plist");
			if (propertyListFile.exists() && propertyListFile.isFile()) {
				GSMacPropertyListService mplService = null;
				try {
					mplService = 
						(GSMacPropertyListService) GSServiceManager.getServiceManager().getService (
							GSMacPropertyListService.NAME, this);
				} catch (GSServiceException gssex) {
					logEvent (this, "err", gssex);
				}
				if (mplService != null) {
					GSMacPropertyList propertyList = null;
					try {
						propertyList = mplService.openPropertyList (propertyListFile.getAbsolutePath());
					} catch (IOException ioex) {
						logEvent (this, "err", ioex);
					}
					// A missing list or entry leaves installationLocation at its earlier value.
					if (propertyList != null && propertyList.getProperty("/Last Started Path") != null) {
						installationLocation = propertyList.getProperty(
							"/Last Started Path");
					}
				}
			}

			if (installationLocation.length() == 0) {
				return;
			}

			File lastStartedFile = new File (installationLocation);
			if (!lastStartedFile.exists()) {
				installationLocation = "";
				return;
			}

			// Drops the last path element, e.g. "/Applications/AC/AC.app" becomes
			// "/Applications/AC".
			installationLocation = installationLocation.substring(0, installationLocation.lastIndexOf('/'));
			// Stays unconverted when the file utils service cannot be obtained.
			visibleInstallationLocation = toHfsStylePath (installationLocation);
		}
	}
 
	public void setInstallationLocation (String installationLocation) {
		this.installationLocation = installationLocation;
	}	
	public String getInstallationLocation () {
		return this.installationLocation;
	}

	public void setVisibleInstallationLocation (String visibleInstallationLocation) {
		this.visibleInstallationLocation = visibleInstallationLocation;
	}
	public String getVisibleInstallationLocation () {
		return this.visibleInstallationLocation;
	}

	public void setProgramVersionFolder (String programVersionFolder) {
		this.programVersionFolder = programVersionFolder;
	}
	public String getProgramVersionFolder () {
		return this.programVersionFolder;
	}

	/**
	 * Returns the path unconverted when the service is unavailable; the error is only logged.
	 */
	private String toHfsStylePath (String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService (
				GSMacFileUtilsService.class.getName(), this);
		} catch (GSServiceException gssex) {
			logEvent (this, "err", gssex);
		}
		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return path;
	}
	
	public void build(WizardBuilderSupport support) {
		// These are the service names execute() passes to getService on Windows.
		support.putRequiredService ("win32RegistryService");
		support.putRequiredService ("productService");
		support.putRequiredService ("fileService");
		try {
			support.putResourceBundles ("GR_Strings");
			support.putResourceBundles ("com.installshield.product.i18n.ProductResources");
			// Packages the service manager classes so that getServiceManager() works at install
			// time.
			GSServiceManager.putClasses (support);
			support.putClass (OS.class.getName());
			// The check runs on the build machine, so the macOS services are packaged only when
			// building on macOS. A failure is logged and the build continues.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager ().putService (GSMacFileUtilsService.NAME, this, support);
					GSServiceManager.getServiceManager ().putService (GSMacPropertyListService.NAME, this, support);
				} catch (GSServiceException gssex) {
					logEvent (this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent (this, "err", ioex);
		}
	}
}
