/*
 * Checks whether a configured flag has been written for the server, reading the Windows registry
 * or, on macOS, a property list in /Library/Preferences. Each platform reaches its store through a
 * service obtained from GSServiceManager, and build() registers the matching service for the
 * current platform. Lookup failures end in false rather than an exception.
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

public class IsConfiguredTWSWizardBeanCondition extends WizardBeanCondition {


	public boolean evaluateTrueCondition() {
		if ( ! OS.isMacOSX() ) {
			String key = "SOFTWARE\\Bellano\\BIM Server";
			String value = "configured";

			// 1: 32-bit registry view, 2: 64-bit registry view
			int wow64Mode = 1;
			// The presence of this bean in the tree alone selects the 64-bit view; its settings
			// are not read.
			WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "wow64mode64keywizardaction" );
			if ( wizardBean != null )
				wow64Mode = 2;
			GSWinRegistryUtilsService gswrs = null;
			try {
				gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, getWizardBean() );
				// Both the key and the value must exist before the value is read; a missing one
				// means not configured.
				if ( ! gswrs.keyExists( 3, wow64Mode, key ) || ! gswrs.valueExists( 3, wow64Mode, key, value ) )
					return false;
				int configured = gswrs.get32BitValue( 3, wow64Mode, key, value );
				// The value is read as a 32-bit number: 1 or more counts as configured, while 0 or
				// a negative number does not.
				if ( configured <= 0 )
					return false;
				return true;
			}
			catch ( GSServiceException gssex ) {
				return false;
			}
		}
		else {
			File propertyListFile = new File( "/Library/Preferences/com.bellano.BIM Server.plist" );
			if ( propertyListFile.exists() && propertyListFile.isFile() ) {

				GSMacPropertyListService mplService = null;
				try {
					mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, getWizardBean() );
				}
				catch ( GSServiceException gssex ) {
					// A failed service lookup is only logged; the null service then skips to the
					// final false.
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
						String configured = propertyList.getProperty( "/BIM Server/configured" );
						if ( configured == null || configured.length() <= 0 )
							return false;
						// Only the exact text "true" counts; any other non-empty value, such as
						// "TRUE" or "1", falls through to false.
						if ( configured.equals( "true" ) )
							return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * At build time, puts the service classes and only the current platform's service into the
	 * build, logging rather than throwing on failure.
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
