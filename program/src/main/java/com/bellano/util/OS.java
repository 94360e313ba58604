/*
 * Detects the host operating system from the lowercased os.name property once and caches the
 * result in a lazily created singleton. getType returns WINDOWS or MACOSX, or 0 when neither name
 * prefix matches. Two version checks build on it: macOS 10.7 or later, by running sw_vers and
 * parsing its output, and Windows 8 or later, by reading CurrentVersion from the registry through
 * a service from GSServiceManager.
 */
package com.bellano.util;

import com.bellano.ishield.GSServiceException;
import com.bellano.ishield.GSServiceManager;
import com.bellano.ishield.services.GSWinRegistryUtilsService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Singleton OS class
 * usage: to get the actual OS type: OS.getOS().getType(); 
 */
public class OS
{
	// OS Types
	public static final int WINDOWS = 1;
	public static final int MACOSX = 2;
	
	// Singleton OS object
	private static OS theOS = null;
	
	// OS properties
	private int m_type;
	
	// constructor
	private OS () {
		
		super();
		
		// 0 means unknown and stays set when os.name is null or matches neither prefix.
		this.m_type = 0;
		
		this.detect();
	}
	
	// getters
	public int getType() { return this.m_type; }
	
	// detecting os type
	private void detect() {
		
		String sOsName = System.getProperty("os.name");
		String sOsVersion = System.getProperty("os.version");
		
		// Lowercasing makes the prefix test case-insensitive, e.g. "Windows 10" becomes "windows
		// 10" and gives WINDOWS.
		if (sOsName != null) sOsName = sOsName.toLowerCase();
		if (sOsVersion != null) sOsVersion = sOsVersion.toLowerCase();
		
		if (sOsName != null) {
			
			// windows
			if (sOsName.startsWith ("windows")) {
				this.m_type = WINDOWS;
				
			// mac os x
			} else if (sOsName.startsWith ("mac os x")) {
				this.m_type = MACOSX;
			}
		}
	}
	
	// Getting actual OS object
	public static final OS getOS() {
		
		// The first call creates the object and runs detect; later calls return the cached object.
		if (theOS == null) {
			theOS = new OS();
		}
		return theOS;
	}
	
	public final static boolean isMacOSX() {
		return OS.getOS ().getType () == MACOSX;
	}
	
	/**
	 * Example: output "10.7.5" is cut to "10.7", giving major 10 and minor 7, so true. "10.6.8"
	 * gives false, and "11.2" gives true because 11 > 10. Once any line sets ret, it stays true;
	 * an IOException leaves it false.
	 */
	public final static boolean isMacOSX107OrHigher() {
		if (!isMacOSX ()) {
			return false;
		}
		
		Process process = null;
		boolean ret = false;
		try {
			process = Runtime.getRuntime ().exec ("sw_vers -productVersion");
			// requiredVersion: 10.7
			String majorVersionMinimumString = "10";
			String minorVersionMinimumString = "7";
			int majorVersionMinimum = Integer.parseInt (majorVersionMinimumString);
			int minorVersionMinimum = Integer.parseInt (minorVersionMinimumString);
			
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream ()));
			String line;
			while ((line = input.readLine ()) != null) {
				// Six or more characters are read as major.minor.patch, and everything after the
				// last dot is dropped.
				if (line.length () >= 6) {
					String version = line.substring (0, line.lastIndexOf ("."));
					String majorVersionString = version.substring (0, version.indexOf ("."));
					String minorVersionString = version.substring (version.indexOf (".") + 1);
					int majorVersion = Integer.parseInt (majorVersionString);
					int minorVersion = Integer.parseInt (minorVersionString);
					if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) || majorVersion > majorVersionMinimum) {
						ret = true;
					}
				} else if (line.length () >= 4) {
					String version = line;
					String majorVersionString = version.substring (0, version.indexOf ("."));
					String minorVersionString = version.substring (version.indexOf (".") + 1);
					int majorVersion = Integer.parseInt (majorVersionString);
					int minorVersion = Integer.parseInt (minorVersionString);
					if ((majorVersion == majorVersionMinimum && minorVersion >= minorVersionMinimum) || majorVersion > majorVersionMinimum) {
						ret = true;
					}
				}
			}
			input.close ();
		} catch (IOException e) {
		}
		if (process != null) {
			try {
				// Waits only after the output has been read through, so the process is not left
				// blocked on a full pipe.
				process.waitFor ();
			} catch (java.lang.InterruptedException e) {
			}
		}
		return ret;
	}

	/**
	 * Returns false on macOS; any other OS type goes on to the registry query, trying the
	 * Wow6432Node key first and then the plain key.
	 */
	public final static boolean isWin8OrHigher() {
		if (isMacOSX ()) {
			return false;
		}
		
		String value = null;
		int hive = 3;
		int wow64Mode = 2;
		String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
		String valueName = "CurrentVersion";
		boolean expandStringValue = true;
		
		try {
		
			GSWinRegistryUtilsService service = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME);
			value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
			
			// fall back to the non-Wow6432Node key
			if (value == null) {
				wow64Mode = 1;
				key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
				value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
			}
			
			if (value == null) {
				return false;
			}
			if (value.length() == 0) {
				return false;
			}
			
			// Windows 8 is version 6.2
			String[] splitArray = value.split("\\.");
			if (splitArray.length < 2) {
				return false;
			}
			
			if (Integer.parseInt(splitArray[0]) > 6) {
				return true;
			}
			if (Integer.parseInt(splitArray[0]) < 6) {
				return false;
			}
			
			if (Integer.parseInt(splitArray[1]) < 2) {
				return false;
			}
		
		} catch (GSServiceException gsse) {
		
			// A failure to get the service or read the value counts as not Windows 8.
			return false;
		}
		
		return true;
	}

}
