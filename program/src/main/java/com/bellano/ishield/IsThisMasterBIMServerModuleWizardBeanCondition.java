/*
 * Decides whether this installer's module version is the master BIM Server module version recorded
 * on the machine. The version comes from the getmodulebimserverinformationwizardaction bean. On
 * Windows the recorded value is read from the HKEY_LOCAL_MACHINE registry through a registry
 * service; on Mac it is read from a fixed plist file through a property list service. A missing
 * bean, key, value, file, service or property, or a failed lookup, gives false. build registers
 * only the service for the OS that the build itself runs on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class IsThisMasterBIMServerModuleWizardBeanCondition extends WizardBeanCondition {
	
	public boolean evaluateTrueCondition() {
		
		// Without this bean there is no version to compare, so the condition is false.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "getmodulebimserverinformationwizardaction" );
		
		if ( wizardBean == null ) {
			return false;
		}
		
		boolean isThisMaster = false;
		
		// The bean with this ID is cast to GetModuleBIMServerInformationWizardAction, so any other
		// type of bean throws ClassCastException.
		GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = ( GetModuleBIMServerInformationWizardAction ) wizardBean;
		String moduleVersionThousandForm = getModuleBIMServerInformationWizardAction.getVersionThousandForm();
		
		if ( !OS.isMacOSX() ) {
		
			String registryPath = "SOFTWARE\\Bellano\\BIM Server";
			String registryEntry = "Master Module Version";
			
			// 1: 32-bit registry view, 2: 64-bit registry view
			int registryModeFlag = 1;
			
			// Only the presence of this bean matters; none of its settings are read.
			WizardBean wow64BitSwitch = getWizardBean().getWizardTree().findWizardBean( "wow64mode64keywizardaction" );
		
			if ( wow64BitSwitch != null ) {			
				registryModeFlag = 2;			
			}
			
			try {
				// A failed service lookup is logged and the result stays false.
				GSWinRegistryUtilsService gsWinRegistryUtilsService = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
				
				// root key 3 is HKEY_LOCAL_MACHINE
				if ( gsWinRegistryUtilsService.keyExists( 3, registryModeFlag, registryPath ) ) {
					
					if ( gsWinRegistryUtilsService.valueExists( 3, registryModeFlag, registryPath, registryEntry ) ) {
						
						String masterModuleVersionValue = gsWinRegistryUtilsService.getRegistryValue( 3, registryModeFlag, registryPath, registryEntry, true );
						
						if ( !masterModuleVersionValue.equals( "" ) ) {
							
							// Plain string equality, so "1000" and "1000 " count as different
							// versions.
							if ( masterModuleVersionValue.equals( moduleVersionThousandForm ) ) {								
								isThisMaster = true;
							}
							else {
								isThisMaster = false;
							}
							
						}
						else {
							// the master module version value is empty, so this is not the master
							isThisMaster = false;
						}
					}
					else {
						// the master module version entry does not exist, so this is not the master
						isThisMaster = false;						
					}
				}
				else {
					// the BIM Server key does not exist, so this is not the master
					isThisMaster = false;
				}
			}
			catch( GSServiceException gse ) {
				logEvent(this, "err", gse);
				isThisMaster = false;
			}
		}
		else { //if is Mac
			
			File plistFile = new File( "/Library/Preferences/com.bellano.BIMServer.plist" );
			// A missing plist path, or a directory at that path, gives false.
			if ( !( plistFile.exists() && plistFile.isFile() ) ) {
				return false;
			}
			
			GSMacPropertyListService gsMacPropertyListService = null;
			
			try {
				// A failed lookup is logged and leaves the service null, which returns false just
				// below.
				gsMacPropertyListService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getWizardBean());
				}
				catch ( GSServiceException gse ) {
					logEvent(this, "err", gse);	
				}
			
			if ( gsMacPropertyListService == null ) {
				return false;
			}
			
			GSMacPropertyList gsMacPropertyList = null;
			
			try {
				// An unreadable plist is logged and leaves the list null, which returns false.
				gsMacPropertyList = gsMacPropertyListService.openPropertyList( plistFile.getAbsolutePath() );
			} catch (IOException e) {
				logEvent(this, "err", e);	
			}
			
			if ( gsMacPropertyList == null ) {
				return false;
			}
			
			// A null, empty or different value leaves isThisMaster false.
			String masterModuleVersionValue = gsMacPropertyList.getProperty( "/Master Module Version" );
			if ( masterModuleVersionValue != null ) {
				if ( !masterModuleVersionValue.equals( "" ) ) {
					if ( masterModuleVersionValue.equals( moduleVersionThousandForm ) ) {
						isThisMaster = true;
					}
				}
			}
	
		}
		
		return isThisMaster;
	}

	public void build(WizardBuilderSupport support) {
		
		support.putRequiredService( "productService" );
		
		try {
			
			// If putClasses throws, the service registration below is skipped and the error is
			// only logged.
			GSServiceManager.putClasses( support );
			
			// The OS is checked at build time, so an installer built on one OS carries only that
			// OS's service.
			if ( !OS.isMacOSX() ) {
				
				try {
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME,support);
				}
				catch ( GSServiceException gse ) {
					logEvent(this, "err", gse);	
				}
				
			}
			else {
				
				try {
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME,support);
				}
				catch ( GSServiceException gse ) {
					logEvent(this, "err", gse);	
				}
				
			}
			
		} catch (IOException e) {
			logEvent(this, "err", e);	
		}
	
	}

	public String defaultName() {
		return "Is This Master BIM Server Module Condition";
	}

	public String describe() {
		String descr = "Standard Wizard must ";
		if ( getEvaluate() == 2 ) {
			descr += "not ";
		}
		descr += "be enabled.";
		return descr;
	}

}
