/*
 * Checks whether a registered flag exists for either of two server products, trying a first
 * registry key or property list and then a second one. On Windows it reads registry values through
 * GSWinRegistryUtilsService; on macOS it opens property list files through
 * GSMacPropertyListService. A non-empty value in either store makes the result true; a missing
 * store, an empty value or a failed lookup leads to false. build() puts the service for the
 * current platform into the wizard build.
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

public class IsRegisteredTWSWizardBeanCondition extends WizardBeanCondition {


	public boolean evaluateTrueCondition() {
		if ( ! OS.isMacOSX() ) {
			String key = "SOFTWARE\\Bellano\\Teamwork Server";
			String value = "registered";

			// 1: 32-bit registry view, 2: 64-bit registry view
			int wow64Mode = 1;
			// Only the bean's presence matters: it switches both key lookups to the 64-bit view.
			WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "wow64mode64keywizardaction" );
			if ( wizardBean != null )
				wow64Mode = 2;
			try {
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, getWizardBean() );
				// A non-empty value under the first key ends the check at once; an empty or
				// missing value falls through to the second key.
				if ( gswrs.keyExists( 3, wow64Mode, key ) && gswrs.valueExists( 3, wow64Mode, key, value ) ) {
					String registered = gswrs.getRegistryValue( 3, wow64Mode, key, value, true );
					if ( registered.length() > 0 )
						return true;
				}
				// The same value name is then looked up under the second key; if that key or value
				// is missing, control leaves the try block and reaches the final false.
				key = "SOFTWARE\\Bellano\\BIM Server";
				if ( gswrs.keyExists( 3, wow64Mode, key ) && gswrs.valueExists( 3, wow64Mode, key, value ) ) {
					String registered = gswrs.getRegistryValue( 3, wow64Mode, key, value, true );
					if ( registered.length() <= 0 )
						return false;
					return true;
				}
			}
			catch ( GSServiceException gssex ) {
				// A service lookup failure is treated as not registered.
				return false;
			}
		}
		else {
			// The first property list is tried first; any failure in this block only skips to the
			// second file.
			File propertyListFile = new File( "/Library/Preferences/com.bellano.Teamwork Server.plist" );
			if ( propertyListFile.exists() && propertyListFile.isFile() ) {

				GSMacPropertyListService mplService = null;
				try {
					mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, getWizardBean() );
				}
				catch ( GSServiceException gssex ) {
					logEvent( this, "err", gssex );
				}
				if ( mplService != null ) {

					GSMacPropertyList propertyList = null;
					try {
						propertyList = mplService.openPropertyList( propertyListFile.getAbsolutePath() );
					}
					catch ( IOException ioex ) {
						logEvent( this, "err", ioex );
					}
					if ( propertyList != null ) {
						String registered = propertyList.getProperty( "/Teamwork Server/registered" );
						if ( registered != null && registered.length() > 0)
							return true;
					}
				}
			}

			// The second file repeats the same steps, fetching the service again, and reads the
			// registered entry under its own top-level path.
			propertyListFile = new File( "/Library/Preferences/com.bellano.BIM Server.plist" );
			if ( propertyListFile.exists() && propertyListFile.isFile() ) {

				GSMacPropertyListService mplService = null;
				try {
					mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, getWizardBean() );
				}
				catch ( GSServiceException gssex ) {
					logEvent( this, "err", gssex );
				}
				if ( mplService != null ) {

					GSMacPropertyList propertyList = null;
					try {
						propertyList = mplService.openPropertyList( propertyListFile.getAbsolutePath() );
					}
					catch ( IOException ioex ) {
						logEvent( this, "err", ioex );
					}
					if ( propertyList != null ) {
						String registered = propertyList.getProperty( "/BIM Server/registered" );
						// Any non-empty value counts as registered; its content is not compared.
						if ( registered != null && registered.length() > 0)
							return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Same build step as the configured condition: product service, service classes, then only the
	 * current platform's service, with failures logged.
	 */
	public void build(WizardBuilderSupport support) {
		support.putRequiredService("productService");
		try {
			GSServiceManager.putClasses( support );
			if ( ! OS.isMacOSX() ) {
				try {
					GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
				}
				catch ( GSServiceException gssex ) {
					logEvent( this, "err", gssex );
				}
			}
			else {
				try {
					GSServiceManager.getServiceManager().putService( GSMacPropertyListService.NAME, support );
				}
				catch ( GSServiceException gssex ) {
					logEvent( this, "err", gssex );
				}
			}
		}
		catch (IOException ioex) {
			logEvent( this, "err", ioex );
		}
	}


	public String defaultName() {
		return "Is Registered TWS Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}


}
