/*
 * Decides whether the target is 32-bit Windows by reading the CurrentVersion value through the
 * registry service. A non-empty value under the Wow6432Node key yields false, and only when that
 * is missing is the plain key read, whose non-empty value yields true. build packages the service
 * manager classes, and the registry service on systems other than Mac OS X, so the condition can
 * run on the target.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class PlatformWIN32WizardBeanCondition extends WizardBeanCondition
{
	public boolean evaluateTrueCondition()
	{
		String value = null;

		// The hive and mode numbers are passed unchanged to the registry service; the first read
		// uses mode 2 and the fallback read uses mode 1.
		int hive = 3;
		int wow64Mode = 2;
		String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
		String valueName = "CurrentVersion";
		boolean expandStringValue = true;
		
		try {
			GSWinRegistryUtilsService service = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, getWizardBean() );

			value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
		
			// Null and empty strings are both treated as a missing value.
			if (value != null && value.length() > 0) 
				return false;
			else {
				wow64Mode = 1;
				key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
				value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
				if (value != null && value.length() > 0)
					return true;
			}
		} catch (GSServiceException gssex) {
			logEvent( this, "err", gssex );
			return false;
		}
		return false;
	}


	public String defaultName()
	{
		return "Platform Windows 32 Wizard Bean Condition";
	}


	public String describe()
	{
		String msg;
		
 		if ( getEvaluate() == 2 )
			msg = "target platform must not be Windows 32";
		else
			msg = "target platform must be Windows 32";
		return msg;
	}

	public void build( WizardBuilderSupport support )
	{
		super.build(support);

		try
		{
			GSServiceManager.putClasses( support );

			// The registry service is registered only when the build does not run on Mac OS X.
			if ( !OS.isMacOSX() ) {
				try {
					GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
				} catch (GSServiceException gssex) {
					logEvent( this, "err", gssex );
				}
			}

			support.putClass( "com.installshield.wizard.WizardBeanCondition" );

		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex );
		}
	}
}
