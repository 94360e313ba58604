/*
 * Removes Internet Explorer drag-and-drop registry entries for this install in the all-users hive
 * (hive 3). It first logs its run, resolves the install location and gets the registry service. It
 * then scans every subkey of the base key in the view that matches the OS: 2 for 64-bit and 1 for
 * 32-bit. On a 64-bit OS it repeats the same scan in the 32-bit view. Any registry service error
 * is logged and ends the action, so later deletions do not run.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * Wizard action that deletes the ArchiCAD drag-and-drop permission keys of Internet Explorer.
 * Only browses the SOFTWARE\Microsoft\Internet Explorer\Low Rights\DragDrop and its
 * subkeys and deletes keys where AppPath and AppName refers to the ArchiCAD exe
 * on absoluteInstallLocation.
 */
public class UnregisterACFromInternetExplorerWizardAction extends WizardAction {

	public void execute(WizardBeanEvent event) {
		
    	GSLogAll gsLogAll = null;
		WizardBean gsLogAllWizardBean = getWizardTree().findWizardBean("gslogall");
		if (gsLogAllWizardBean != null) {
			gsLogAll = (GSLogAll)gsLogAllWizardBean;
		}
		if (gsLogAll != null) {
    		gsLogAll.log("UnregisterACFromInternetExplorerWizardAction (" + getBeanId() +")");			
		}
		
        String baseKeyName = "SOFTWARE\\Microsoft\\Internet Explorer\\Low Rights\\DragDrop";
		String installLoc = resolveString("$P(absoluteInstallLocation)");
		
		try {
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);

			// View 1 is the 32-bit registry view and view 2 is the 64-bit view; a 32-bit OS is
			// scanned only in view 1.
			int winReg64Mode = 1;
			if (gswrs.is64BitOS()) 
				winReg64Mode = 2;
			
			// hive 3: all users
			if  (gswrs.keyExists(3, winReg64Mode, baseKeyName))
            {
                // A null result means there are no subkeys to check, and nothing is deleted.
                String subKeyNames[] = gswrs.getSubKeyNames(3, winReg64Mode, baseKeyName);
                if(subKeyNames != null)
                        for(int i = 0;i < subKeyNames.length;i++)
                        {
							String appName = gswrs.getRegistryValue(3, winReg64Mode, baseKeyName + "\\" + subKeyNames[i], "AppName", false);
							String appPath = gswrs.getRegistryValue(3, winReg64Mode, baseKeyName + "\\" + subKeyNames[i], "AppPath", false);
							// Both tests are exact, case-sensitive string matches. For example, an
							// AppPath that differs from absoluteInstallLocation only by a trailing
							// backslash is kept.
							if (appName.equals("ArchiCAD.exe") && appPath.equals(installLoc)) {
								// Deleting inside the loop is harmless, because subKeyNames is an
								// array fetched before the loop starts and is not changed by the
								// deletion.
								gswrs.deleteKey(3, winReg64Mode, baseKeyName + "\\" + subKeyNames[i]);								
								if (gsLogAll != null) 
									gsLogAll.log("UnregisterACFromInternetExplorerWizardAction (" + getBeanId() + "): deleted key: " + baseKeyName + "\\" + subKeyNames[i]);								
							}
                        }
            }
			
			//on 64 bit systems check under HKLM\Software as well (32bit)
			if ( (gswrs.is64BitOS()) && (gswrs.keyExists(3, 1, baseKeyName)) ){			
                String subKeyNames[] = gswrs.getSubKeyNames(3, 1, baseKeyName);
                if(subKeyNames != null)
                        for(int i = 0;i < subKeyNames.length;i++)
                        {
							String appName = gswrs.getRegistryValue(3, 1, baseKeyName + "\\" + subKeyNames[i], "AppName", false);
							String appPath = gswrs.getRegistryValue(3, 1, baseKeyName + "\\" + subKeyNames[i], "AppPath", false);
							if (appName.equals("ArchiCAD.exe") && appPath.equals(installLoc)) {
								gswrs.deleteKey(3, 1, baseKeyName + "\\" + subKeyNames[i]);
								if (gsLogAll != null) 
									gsLogAll.log("UnregisterACFromInternetExplorerWizardAction (" + getBeanId() + "): deleted key (32 bit): " + baseKeyName + "\\" + subKeyNames[i]);		
							}
                        }
            }

		} catch ( GSServiceException gssex ) {
			logEvent( this, "err", gssex );
		}
	}

	/**
	 * Packages the service manager classes and the registry service, so execute can obtain the
	 * service at run time. If putClasses fails, the service is not added.
	 */
	public void build(WizardBuilderSupport support) {
		try {
			GSServiceManager.putClasses(support);
			
			try {
				GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
			} catch ( GSServiceException gssex ) {
				logEvent( this, "err", gssex );
			}
		} catch (IOException ioex) {
			logEvent( this, "err", ioex );
		}
	}
}
