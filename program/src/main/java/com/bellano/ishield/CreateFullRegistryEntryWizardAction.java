/*
 * Records where the installed program lives so later runs can find it. execute reads a
 * prefspostfix value from ProductVersion.xml in the install directory (getXmlBody). On Windows it
 * writes the executable path as the default value of a per-version registry key, creating missing
 * keys through CreateSubSubKey, unless the current value names an existing file. On Mac OS X it
 * either copies a START preferences plist into place, checking the old one with
 * getInstallationLocationFromPlistFile, or sets "Last Started Path" with the defaults tool. build
 * declares the services, bundles and classes the action needs at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CreateFullRegistryEntryWizardAction extends WizardAction
{
	public void execute( WizardBeanEvent event )
	{
		// get install location
        String installLocation = resolveString("$P(absoluteInstallLocation)");
        // The registered path is the app bundle on Mac OS X and the executable on Windows, with
        // the matching separator.
        if (OS.isMacOSX())
        	installLocation += "/ArchiCAD.app";
        else
        	installLocation += "\\ArchiCAD.exe";

        // get prefspostfix
		String prefspostfix = "12.0.0 INT R1";
		String xmlBody = getXmlBody();
		int pos = xmlBody.indexOf("<prefspostfix>");

		if (pos != -1)
		{
			// 14 is the length of "<prefspostfix>", so pos moves to the first character of the
			// text; for "<prefspostfix>X</prefspostfix>" at index 0, pos becomes 14 and the
			// substring is "X".
			pos += 14;
			int pos2 = xmlBody.indexOf("</prefspostfix>", pos); 

			if (pos2 != -1)
			{
				prefspostfix = xmlBody.substring(pos, pos2);
				// replaceAll removes every " START", so "AC START" becomes "AC"; the START form is
				// rebuilt below for the Mac plist name.
				if (prefspostfix.endsWith(" START"))
					prefspostfix = prefspostfix.replaceAll(" START", "");
			}
		}

		if (!OS.isMacOSX()) {
			String key = "Software\\Bellano\\ArchiCAD\\ArchiCAD " + prefspostfix;

			try {
				Win32RegistryService wrs = (Win32RegistryService)getService("win32RegistryService");
				String value = "";

				// A failed read leaves value as "", which counts as nothing registered, so the key
				// is written.
				try {
					value = wrs.getStringValue(3, key, "", false);
				}
				catch (ServiceException se) {
				}

				boolean toWrite = true;
				// Writing is skipped only when the stored path exists on disk; a stale path is
				// overwritten.
				if (value != null && !value.equals(""))
				{
					if (new File(value).exists())
					{
						toWrite = false;
					}
				}
				
				if (toWrite == true)
				{
					// The whole key chain is created before the value is set.
					CreateSubSubKey(key, wrs);
					wrs.setStringValue(3, key, "", false, installLocation);
				}
			}
			catch (ServiceException se) {
			}
		} else {
			String startPreferencesPath = resolveString("$D(home)");
			startPreferencesPath += "/Library/Preferences/com.bellano.AC " + prefspostfix + " START.plist";
			String preferencesPath = resolveString("$D(home)");
			preferencesPath += "/Library/Preferences/com.bellano.AC " + prefspostfix + ".plist";

			// The START plist only takes effect when the per-version plist is absent or stale.
			if (new File(startPreferencesPath).exists())
			{
				if (new File(preferencesPath).exists()) {
					String registeredInstallLocation = getInstallationLocationFromPlistFile(preferencesPath);
					// The existing preferences plist is replaced only when it records no path, or one
					// that no longer exists.
					if (registeredInstallLocation == null || !new File(registeredInstallLocation).exists())
					{
						try
						{
							FileService fileservice = (FileService)getService( "fileService" );
							fileservice.deleteFile(preferencesPath);
							// The copy overwrites the target, given true as its last argument.
							fileservice.copyFile(startPreferencesPath, preferencesPath, true);
						}
						catch (ServiceException e)
						{
						}					    				    
					}					
				} else {
					try
					{
						FileService fileservice = (FileService)getService( "fileService" );
						fileservice.copyFile(startPreferencesPath, preferencesPath, true);
					}
					catch (ServiceException e)
					{
					}					    
				}
			} else {
				// With no START plist, the defaults tool writes the install path into the
				// per-version domain.
				Process p = null;
				try {
					p =
						Runtime.getRuntime().exec(
							new String[] {	"/usr/bin/defaults", "write", "com.bellano.AC " + prefspostfix, "Last Started Path",
											installLocation }
						);					
				} catch (IOException ioex) {
				}
				if (p != null) {
					try {
						// Waiting lets the defaults write finish before execute returns; an
						// interrupt stops the wait early.
						p.waitFor();
					} catch (InterruptedException iex) {							
					}
				}
			}
		}
	}
	
	/**
	 * Recursively creates a key and any missing ancestors by splitting at the last backslash:
	 * "Software\\Bellano\\ArchiCAD" gives parent "Software\\Bellano" and child "ArchiCAD". Service
	 * errors stop creation silently.
	 */
	private void CreateSubSubKey(String key, Win32RegistryService wrs)
	{
		try {
			if (!wrs.keyExists(3, key)) {
				int pos = key.lastIndexOf('\\');
				String parentKey = key.substring(0, pos);
				String childKey = key.substring(pos+1);

				if (wrs.keyExists(3, parentKey)) {
					// parent key already exists.
					wrs.createKey(3, parentKey, childKey);
				}
				else
				{
					// create the missing parent keys first.
					CreateSubSubKey(parentKey, wrs);
					wrs.createKey(3, parentKey, childKey);
				}
			}
		}
		catch (ServiceException se) {
		}
	}
	
	/**
	 * Reads ProductVersion.xml from the install directory one character at a time with the
	 * platform default charset, returning "" on any IOException.
	 */
	private String getXmlBody()
	{
		String temp = "";
		Reader reader = null;
		
        try
        {
			StringBuffer buffer = new StringBuffer();

			String path = resolveString("$P(absoluteInstallLocation)");
			path = path + "/ProductVersion.xml";

			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis);
			reader = new BufferedReader(isr);

			int ch;
			while ((ch = reader.read()) > -1) {
				buffer.append((char)ch);
			}
			reader.close();

			temp = buffer.toString();
		}
		catch(IOException ex)
		{
			temp = "";
		}
		finally
		{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}

		return temp;
	}
	
	/**
	 * Returns "" when the file is missing, is not a regular file, or the service or list can't be
	 * opened. Otherwise it returns the "/Last Started Path" property. The caller treats "" like a
	 * missing path, since new File("") does not exist.
	 */
	private String getInstallationLocationFromPlistFile(String plistPath) {
		String installationLocation = "";
		
		File propertyListFile = new File(plistPath);
		if (	propertyListFile.exists() &&
				propertyListFile.isFile()
		)
		{
			GSMacPropertyListService mplService = null;
			try {
				mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}			
			if (mplService != null) {
				GSMacPropertyList propertyList = null;
				try {
					propertyList = mplService.openPropertyList(propertyListFile.getAbsolutePath());
				} catch (IOException ioex) {
					logEvent(this, "err", ioex);
				}
				if (propertyList != null) {
					installationLocation = propertyList.getProperty("/Last Started Path");
				}
			}
		}
		
		return installationLocation;
	}

	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}			
		if (mfService != null) {
			return mfService.toHfsStylePath(path);
		}
		return null;
	}
	

    /**
     * Runs when the installer is built, so the Mac file utility service is packaged only when the
     * build itself runs on Mac OS X.
     */
    public void build(WizardBuilderSupport support) {
    	support.putRequiredService("win32RegistryService");
    	support.putRequiredService("productService");
    	support.putRequiredService("fileService");

		try {
	    	support.putResourceBundles("GR_Strings");
	    	support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			
			// The GS service classes are packaged because the plist lookup uses them at run time.
			GSServiceManager.putClasses(support);
			
			support.putClass(OS.class.getName());
			
			if (OS.isMacOSX()) {
		        try {
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
		        } catch (GSServiceException gssex) {
		            logEvent( this, "err", gssex );
		        }
	        }
		} catch (IOException ioex) {
            logEvent( this, "err", ioex );
		}
    }
	
}
