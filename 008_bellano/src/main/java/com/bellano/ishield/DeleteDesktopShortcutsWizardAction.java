/*
 * Removes the desktop and quick-launch shortcuts named in desktopIcons, choosing a Windows path or
 * a Mac OS X path from the current platform name. Entries starting with "desktop:" are removed as
 * desktop items; any other entry has its first 12 characters dropped. On Windows such entries are
 * moved from the Quick Launch folder onto the all-users desktop and then removed there, while on
 * Mac OS X they activate a matching dock-icon uninstallation bean. build registers the services
 * both paths look up.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class DeleteDesktopShortcutsWizardAction extends WizardAction {
	/**
	 * Defaults to an empty array, so execute does nothing until the property is set.
	 */
	private String desktopIcons[] = new String[]{};

    public void execute(WizardBeanEvent event) {
 		Platform platform = Platform.currentPlatform;
		// Any platform name other than exactly "Mac OS X" takes the Windows path.
		boolean currentPlatformWindows = platform.getName().compareTo("Mac OS X") != 0;
		if (currentPlatformWindows) {
 			executeImpl();
		}
		else {
			executeImplMac();
		}
	}

  	/**
  	 * Always returns 0. A ServiceException while removing an entry is logged and the remaining entries are still processed.
  	 */
  	private int executeImpl() {
		try {
			Win32RegistryService registryService = (Win32RegistryService)getService("win32RegistryService");
			// If reading either folder or getting a service throws, the error is logged and no
			// entry is processed.
			String AllUserDesktopFolder = registryService.getStringValue(4,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop", true);
			String QuickLaunchFolder = registryService.getStringValue(3,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", true);
			DesktopService dservice = (DesktopService) getService("desktopService");
			int desktopIconsNum = desktopIcons.length;
			for (int i = 0;i < desktopIconsNum;i++) {
				String desktopIcon = desktopIcons[i];
				if (desktopIcon.startsWith("desktop:")) {
					// Dropping eight characters removes "desktop:", so "desktop:Viewer" becomes
					// "Viewer".
					desktopIcon = desktopIcon.substring(8);
					try { dservice.removeDesktopItem("$AllUsersDesktop$","",desktopIcon); }
					catch (ServiceException ex) { logEvent(this,"err",ex); }
				}
				else {
					desktopIcon = desktopIcon.substring(12);
					File file = new File(AllUserDesktopFolder + "\\" + desktopIcon + ".lnk");
					File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + desktopIcon + ".lnk");
					// The rename result is not checked; the removal below runs either way.
					quicklaunchfile.renameTo(file);
					try { dservice.removeDesktopItem("$AllUsersDesktop$","",desktopIcon); }
					catch (ServiceException ex) { logEvent(this,"err",ex); }
				}
			}
		}
		catch (ServiceException ex) { logEvent(this,"err",ex); return 0; }
		return 0;
	}
	
	private void executeImplMac() {
		GSMacFileUtilsService mfService = null;
		try {
			// If the service cannot be obtained, mfService stays null, so desktop entries are
			// skipped but dock-icon beans are still activated.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.class.getName(),getServices());
		}
		catch (GSServiceException gssex) { }
		int desktopIconsNum = desktopIcons.length;
  		for (int i = 0; i < desktopIconsNum; i++) {
  			String desktopIcon = (String)desktopIcons[i];
			if (desktopIcon.startsWith("desktop:")) {
				desktopIcon = desktopIcon.substring(8);
				if (mfService != null) {
					try {
						mfService.removeDesktopItem(desktopIcon);
					}
					catch (IOException ioex) { }
					catch (Throwable th) { }
				}
			}
			else {
				desktopIcon = desktopIcon.substring(12);
				// The bean id is gsdockiconuninstallation followed by the stripped name; a missing
				// bean is skipped.
				String gsDockIconUninstallationId = "gsdockiconuninstallation" + desktopIcon;
				WizardBean mywizard = getWizardTree().findWizardBean(gsDockIconUninstallationId);
				if (mywizard != null) {
					GSDockIconUninstallation gsDockIconUninstallation = (GSDockIconUninstallation)mywizard;
					gsDockIconUninstallation.setActive(true);
				}
			}
 		}
	}

 	public void build(WizardBuilderSupport support) {
		support.putRequiredService("desktopService");
		support.putRequiredService("win32RegistryService");
		// An IOException from any registration step is logged and skips the steps after it.
		try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);
			support.putClass(OS.class.getName());
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(),this,support);
				}
				catch (GSServiceException gssex) {
					logEvent(this,"err",gssex);
				} 
			}
		}
		catch (IOException ioex) {
			logEvent(this,"err",ioex);
		}
	}

  	public String[] getDesktopIcons() {
  		return desktopIcons;
  	}

 	public void setDesktopIcons(String[] desktopIcons) {
  		this.desktopIcons = desktopIcons;
  	}
}
