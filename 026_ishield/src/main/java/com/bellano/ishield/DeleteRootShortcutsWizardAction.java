/*
 * Removes each shortcut named in the shortcuts property from the install location during
 * uninstall. execute branches on the platform name. The Windows branch moves each Name.lnk onto
 * the all-users desktop as todelete.lnk and then asks the desktop service to remove that item. The
 * Mac branch hands each name and the install location to the Mac file service. build packages the
 * desktop service, the shared classes and the registry or Mac service for the build's OS, and
 * run-time service failures are ignored so the wizard goes on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class DeleteRootShortcutsWizardAction extends WizardAction    {
	/**
	 * Starts as an empty array, so execute removes nothing unless the shortcuts property has been
	 * set.
	 */
	private String[] shortcuts = new String[0];

    public void execute(WizardBeanEvent event) {
        Platform currentPlatform = Platform.currentPlatform ;
        // Every platform name other than exactly "Mac OS X" takes the Windows branch.
        boolean isWindows = (currentPlatform.getName().compareTo("Mac OS X") != 0);
        if (isWindows)
            executeImpl();
        else
            executeImplMac();
    }
    private int executeImpl()
    {
        // This mode is passed to the registry lookup: 1 by default, or 2 when the wizard tree
        // contains a bean with id "wow64mode64keywizardaction".
        int wow64Mode = 1;
        if( getWizardTree().findWizardBean("wow64mode64keywizardaction") != null )
        {
            wow64Mode = 2;
        }
        
		// A failure to get the registry service, or a ServiceException from the desktop service,
		// ends the whole loop silently.
		try {
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(
				 GSWinRegistryUtilsService.NAME, this);
			
	        // get all users' desktop location
			
            String AllUserDesktopFolder = gswrs.getRegistryValue(3 , wow64Mode,
																 "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
																 "Common Desktop", true);
            DesktopService dservice = (DesktopService) getService("desktopService");
            //remove shortcuts
            for (int i = 0; i < shortcuts.length; i++) {
            	// Every shortcut reuses the same todelete.lnk target, so each move-and-remove
            	// cycle must finish before the next shortcut is moved.
            	File file = new File(AllUserDesktopFolder + "\\todelete.lnk");
            	// For example, install location C:\App and shortcut "Readme" give
            	// C:\App\Readme.lnk.
            	File rootshortcutfile = new File(resolveString("$P(absoluteInstallLocation)") + "\\" + shortcuts[i] + ".lnk");
            	// On Windows, File.renameTo does not replace an existing file, so a leftover
            	// todelete.lnk is deleted first.
            	file.delete();
            	// If the move fails, for example because the shortcut file is absent, removal is
            	// skipped for that name and the loop moves on.
            	if (!rootshortcutfile.renameTo(file)) {
            		continue;
            	}
				// The desktop service removes the moved file by its desktop name "todelete", with
				// an empty folder argument.
				dservice.removeDesktopItem("$AllUsersDesktop$", "", "todelete");
            }
		} catch (ServiceException sex)
		{
			//do nothing
		} catch (GSServiceException gsex)
		{
			//do nothing
		}
		
    	// The result is always 0, and execute ignores it.
    	return 0;
    }
    
    private void executeImplMac()
    {
	        GSMacFileUtilsService mfService = null;
            try {
                // If the service cannot be obtained, mfService stays null and the loop below
                // removes nothing.
                mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.class.getName(), getServices());
            } catch (GSServiceException gssex) {
                //do nothing
            }
            
            for (int i = 0; i < shortcuts.length; i++) {
				if (mfService != null) {                     
						// Each name has its own try, so a failure on one shortcut, of any
						// Throwable type, does not stop the others.
						try { 
							System.out.println("before removeshortcutitem " + shortcuts[i] + resolveString("$P(absoluteInstallLocation)"));
							mfService.removeShortcutItem(shortcuts[i], resolveString("$P(absoluteInstallLocation)"));
						} catch (IOException mioex) {
							//do nothing
						} catch (Throwable th) {
							//do nothing
						}
				}
            }
    }
    public void build( WizardBuilderSupport support )
    {
        // The Windows branch of execute looks this service up by the same name.
        support.putRequiredService("desktopService");
        try {
            support.putResourceBundles( "GR_Strings" );
            support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
            
            GSServiceManager.putClasses( support );
            support.putClass( OS.class.getName() );
            
            // Only the service matching the OS at build time is packaged, while execute chooses
            // its branch by the OS at run time.
            if (!OS.isMacOSX()) {
                try
                {
                    GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
                } catch( GSServiceException e )
                {
                    logEvent( this, "err", e );
                }
            }
            if (OS.isMacOSX()) {
                try
                {
                    GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), support );
                } catch( GSServiceException e )
                {
                    logEvent( this, "err", e );
                }
            }
            
            
        }
        catch( IOException e ) {
            logEvent( this, "err", e );
        }
    }
    public String[] getShortcuts() {
		return shortcuts;
	}
	public void setShortcuts(String[] shortcuts) {
		this.shortcuts = shortcuts;
	}
}
