/*
 * Removes the desktop shortcuts named in desktopIcons when the action runs, with one path for
 * Windows and one for Mac OS X, chosen by the name of the current platform. Each entry carries a
 * prefix: entries starting with "desktop:" are removed as desktop items, and any other entry loses
 * its first 12 characters and is handled as a second kind of shortcut. On Windows that second kind
 * is a Quick Launch link, which is moved to the all-users desktop and removed there. On Mac OS X
 * it switches on a matching dock-icon uninstallation bean. The build step registers the services
 * and classes both paths look up at run time.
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
     * Defaults to an empty array, so the action does nothing until the icon list is set.
     */
    private String[] desktopIcons = new String[0];
    
    /**
     * Filled on first use by loadClass and then reused, both at build time and at run time.
     */
    static Class macFileUtilsServiceClass;
    static Class osClass;

    
    public void execute(WizardBeanEvent event) {
    	Platform platform = Platform.currentPlatform; 
    	// Any platform whose name is not exactly "Mac OS X" takes the Windows path.
    	boolean notMacOs = platform.getName().compareTo("Mac OS X") != 0; 
    	if (notMacOs) {
	        executeImpl();
    	} else {
    		executeImplMac();
    	}
    }

//  Remove one or more desktop icon       
    private int executeImpl() {
		// A failure to get the registry or desktop service, or to read either registry value,
		// skips every entry. A failure on a single entry is logged, and the loop goes on.
		try {
			Win32RegistryService registryService = (Win32RegistryService) getService( "win32RegistryService" ) ;
			// registry root key ids as passed to Win32RegistryService
			String AllUserDesktopFolder = registryService.getStringValue(
				4,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
				"Common Desktop",
				true );
			String QuickLaunchFolder = registryService.getStringValue(
				3,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
				"AppData",
				true );
	        DesktopService dservice = (DesktopService) getService( "desktopService" ) ;
			int desktopIconsNum = desktopIcons.length;
            // Example: "desktop:Foo" becomes "Foo" and is removed from the all-users desktop. Any
            // other entry is cut at index 12, so an entry shorter than 12 characters throws
            // StringIndexOutOfBoundsException.
            for (int i = 0; i < desktopIconsNum; i++) {
            	String desktopIcon = desktopIcons[i];
            	if (desktopIcon.startsWith("desktop:")) {
					desktopIcon = desktopIcon.substring(8);
            		try {
            			dservice.removeDesktopItem("$AllUsersDesktop$", "", desktopIcon);
            		} catch ( ServiceException e ) {
            			logEvent(this, "err", e);
            		}
            	} else {
					// quick launch entry: move its link to the all-users desktop, then remove it there
					desktopIcon = desktopIcon.substring(12);
					File file = new File( AllUserDesktopFolder + "\\" + desktopIcon + ".lnk" );
					File quicklaunchfile = new File( QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + desktopIcon + ".lnk" );
					quicklaunchfile.renameTo(file);
					try {
						dservice.removeDesktopItem("$AllUsersDesktop$", "", desktopIcon);
					} catch ( ServiceException e ) {
						logEvent(this, "err", e);
					}
            	}
            }
		} catch ( ServiceException e ) {
			logEvent(this, "err", e);
		}
        // Always 0, and execute ignores it.
        return( 0 );

    }

	private void executeImplMac() {
		// Stays null if the service lookup fails; desktop entries are then skipped silently, while
		// dock entries are still handled.
		GSMacFileUtilsService mfService = null;
        try {
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getRuntimeService(((macFileUtilsServiceClass != null) ? macFileUtilsServiceClass : (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService"))).getName(), getServices());
		} catch (GSServiceException e1) {
		}
        int desktopIconsNum = desktopIcons.length;
        for (int i = 0; i < desktopIconsNum; i++) {
        	String desktopIcon = desktopIcons[i];
        	if (desktopIcon.startsWith("desktop:")) {
				desktopIcon = desktopIcon.substring(8);				
        		if (mfService != null) {
		        	try {
						mfService.removeDesktopItem(desktopIcon);
					} catch (IOException e) {
					} catch (Throwable th) {
					}
        		}
        	} else {
				desktopIcon = desktopIcon.substring(12);
				// Example: an entry whose name part is "Foo" looks up the bean with id
				// "gsdockiconuninstallationFoo". If no bean has that id, the entry is skipped.
				String gsDockIconUninstallationId = "gsdockiconuninstallation" + desktopIcon;
				WizardBean wizardBean = getWizardTree().findWizardBean(gsDockIconUninstallationId);
				if (wizardBean != null) {
					GSDockIconUninstallation gsDockIconUninstallation = (GSDockIconUninstallation) wizardBean;
					gsDockIconUninstallation.setActive(true);
				}
        	}
        }
	}

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("desktopService");
        support.putRequiredService("win32RegistryService");
        try {
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);
			support.putClass(((osClass != null) ? osClass : (osClass = loadClass("com.bellano.util.OS"))).getName());
			// The check runs on the build machine, so the Mac file-utilities service is bundled
			// only when the installer is built on Mac OS X.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(((macFileUtilsServiceClass != null) ? macFileUtilsServiceClass : (macFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService"))).getName(), this, support);
				} catch (GSServiceException e) {
					logEvent(this, "err", e);
				}
			}
		} catch (IOException e) {
			logEvent(this, "err", e);
		}
    }

    public String[] getDesktopIcons() {
        return desktopIcons;
    }
    public void setDesktopIcons(String[] desktopIcons) {
        this.desktopIcons = desktopIcons;
    }

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into an Error, so callers need no checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
