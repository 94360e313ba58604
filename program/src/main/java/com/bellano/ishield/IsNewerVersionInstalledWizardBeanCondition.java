/*
 * Wizard condition that is true when an already installed file's version is at least the minimum
 * given by four integer properties. evaluateTrueCondition builds the path from checkPath and the
 * install location, then picks a platform. On Windows, implWin reads the file's fixed version info
 * through the win32Service. On macOS, implMac reads CFBundleVersion from the bundle's
 * Contents/Info.plist through the property-list service. A missing file, an unavailable service or
 * an unreadable version makes the result false. build registers the services and classes these
 * paths look up at run time, and each step is logged to the gslogall bean when that bean exists.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

/**
 * A bean to evaluate if the installed version is at least the version provided in the parameters.
 */
public class IsNewerVersionInstalledWizardBeanCondition extends WizardBeanCondition {
	/**
	 * Taken relative to the resolved install location, unless it starts with "/" (used as is) or
	 * "$WM(" (resolved as a wizard string). On macOS it names the bundle folder that holds
	 * Contents/Info.plist.
	 */
	private String checkPath;
	/**
	 * The four version fields form the minimum accepted version and are compared in the order
	 * most-major, most-minor, least-major, least-minor. On Windows each most/least pair is packed
	 * into one 32-bit file version word.
	 */
	private int mostVersionMajor;
	private int mostVersionMinor;
	private int leastVersionMajor;
	private int leastVersionMinor;

	public boolean evaluateTrueCondition() {
		// The default path is install location + "/" + checkPath; the two checks below may replace
		// it.
		String installLocation = getWizardBean().getServices().resolveString("$P(absoluteInstallLocation)");
		String fullPath = installLocation + "/" + checkPath; 

		GSLogAll gsLogAll = null;
		// The logging bean is optional, so every log call below first checks it for null.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if (checkPath.startsWith("/")) {
			fullPath = checkPath; 
		}
		// This check runs after the "/" check, so a "$WM(" expression is resolved whatever the
		// earlier result was.
		if (checkPath.startsWith("$WM(")) {
			fullPath = getWizardBean().getServices().resolveString(checkPath); 
		}

		if (!OS.isMacOSX()) {
			return implWin(fullPath, gsLogAll);
		} else {
			return implMac(fullPath, gsLogAll);
		}
	}

	private boolean implWin(String fullPath, GSLogAll gsLogAll) {
		File checkFile = new File(fullPath);
		
		if (!checkFile.exists()) {
			System.out.println("missing check file...");
			if (gsLogAll != null) {
				gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: missing check file...");
			}
			return false;
		}
		
		try {
			Win32Service ws   = (Win32Service)getWizardBean().getServices().getService ("win32Service");
			// getFileVersionMS and getFileVersionLS give the high and low 32-bit halves of the
			// file version; the fixed file info is fetched once for each half.
			int mostVersionCurrent  = ws.getFixedFileInfo(checkFile.getAbsolutePath()).getFileVersionMS();
			int leastVersionCurrent = ws.getFixedFileInfo(checkFile.getAbsolutePath()).getFileVersionLS();
			
			// Packs each pair into the same layout as the file version word so a single int
			// comparison covers both parts, e.g. major 3 and minor 2 give 3*65536+2 = 196610.
			int mostVersion = mostVersionMajor * 65536 + mostVersionMinor;
			int leastVersion = leastVersionMajor * 65536 + leastVersionMinor;
			
			// True when the file's version is at least the configured one: a smaller high word
			// fails, a larger one passes, and only an equal high word goes on to the low word.
			if (mostVersionCurrent < mostVersion) {
				System.out.println("most version current smaller");
				if (gsLogAll != null) {
					gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: most version current smaller");
				}
				return false;
			} else if (mostVersionCurrent == mostVersion){
				System.out.println("most version current equal");
				if (gsLogAll != null) {
					gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: most version current equal");
				}
				if (leastVersionCurrent < leastVersion) {
					System.out.println("least version current smaller");
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: least version current smaller");
					}
					return false;
				} else {
					System.out.println("least version equal or greater");
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: least version equal or greater");
					}
					return true;
				}
			} else {
				System.out.println("most version current greater");
				if (gsLogAll != null) {
					gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: most version current greater");
				}
				return true;
			}
		} catch (ServiceException se) {
			// A failed service lookup or version read counts as no newer version installed.
			return false;
		}
	}
	
	private boolean implMac(String fullPath, GSLogAll gsLogAll) {
		// The version comes from the bundle's Info.plist, so fullPath must point at the bundle
		// folder itself.
		File checkFile = new File(fullPath + "/Contents/Info.plist");
		
		if (!checkFile.exists()) {
			System.out.println("missing check file...");
			if (gsLogAll != null) {
				gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: missing check file...");
			}
			return false;
		}
		
		GSMacPropertyListService pls = null;

		try {
			// This service is the one build registers for macOS; if it can't be obtained the
			// condition is false.
			pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getWizardBean());
		} catch (GSServiceException gssex) {
			return false;
		}

		GSMacPropertyList propertyList = null;

		try {
			// An open failure leaves propertyList null, and the method then falls through to
			// return false.
			propertyList = pls.openPropertyList(checkFile.getAbsolutePath());
		} catch (IOException ioex) {
			;
		}
		
		if (propertyList != null) {
			String versionString;
			
			versionString = propertyList.getProperty("/CFBundleVersion");
			
			// A version with no dot at all, or no CFBundleVersion entry, yields false.
			if (versionString != null && versionString.indexOf(".") != -1) {
				String[] splitArray = versionString.split("\\.");
				
				// Padding to four parts lets a shorter version still be compared field by field.
				String[] versionArray = { "0", "0", "0", "0" };
				
				for (int i = 0; i < splitArray.length && i < versionArray.length; i++) {
					versionArray[i] = splitArray[i];
				}
				
				// With fewer than four parts, the third part moves to slot four and slot three
				// becomes 0. So "2.3.4" becomes 2,3,0,4, and "2.3" becomes 2,3,0,0.
				if (splitArray.length < 4) {
					versionArray[3] = versionArray[2];
					versionArray[2] = "0";
				} 
				
				// Parts that Integer.parseInt rejects, such as "4b" or a number too large for an
				// int, become 0, so the parses below always succeed.
				for (int i = 0; i < 4; i++) {
					if (!isParsableToInt(versionArray[i])) {
						versionArray[i] = "0";
					}
				}
				
				// At each level a larger configured value returns false, a smaller one returns
				// true, and an equal one falls through to the next level; the log text names the
				// direction.
				if (mostVersionMajor > Integer.parseInt(versionArray[0])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMajor greater");
					}
					return false;
				} else if (mostVersionMajor < Integer.parseInt(versionArray[0])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMajor smaller");
					}
					return true;
				} else {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMajor equal");
					}
				}
				
				if (mostVersionMinor > Integer.parseInt(versionArray[1])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMinor greater");
					}
					return false;
				} else if (mostVersionMinor < Integer.parseInt(versionArray[1])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMinor smaller");
					}
					return true;
				} else {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: mostVersionMinor equal");
					}
				}
				
				if (leastVersionMajor > Integer.parseInt(versionArray[2])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMajor greater");
					}
					return false;
				} else if (leastVersionMajor < Integer.parseInt(versionArray[2])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMajor smaller");
					}
					return true;
				}else {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMajor equal");
					}
				}
				
				if (leastVersionMinor > Integer.parseInt(versionArray[3])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMinor greater");
					}
					return false;
				} else if (leastVersionMinor < Integer.parseInt(versionArray[3])) {
					if (gsLogAll != null) {
						gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMinor smaller");
					}
					return true;
				} else {
					// When all four parts are equal the result is true, except for paths
					// containing this plugin bundle name, where an equal version returns false.
					if (fullPath.indexOf("/GDL Web Plugin.plugin") == -1) {
						if (gsLogAll != null) {
							gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMinor equal");
						}
						return true;
					} else {
						if (gsLogAll != null) {
							gsLogAll.log("IsNewerVersionInstalledWizardBeanCondition: leastVersionMinor equal, but same GWC can be overwrite");
						}
						return false;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True exactly when Integer.parseInt accepts the string, which covers both non-digits and int
	 * overflow.
	 */
	private boolean isParsableToInt(String value) {
		try {
	    	Integer.parseInt(value);
    	} catch(NumberFormatException nfe) {
    		return false;
    	}
		
		return true;
	}

	public String defaultName() {
		return("Is Newer Version Installed Condition");
	}
	
	public String describe() {
		String msg;

		msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}

		msg += "be enabled.";
		return(msg);
	}

	/**
	 * Registers at build time what evaluation looks up later: win32Service always, the service
	 * manager classes, and then either the registry utility service or the property-list service
	 * plus its list class, chosen by OS.isMacOSX() when build runs. Service failures are logged
	 * without stopping build.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);
		support.putRequiredService("win32Service");
		try {
			GSServiceManager.putClasses(support);
			if (!OS.isMacOSX()) {
				try {		
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent (this, "err", gssex);
				}
			} else {
				try {		
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent (this, "err", gssex);
				}
				support.putClass("com.bellano.ishield.services.GSMacPropertyList");
			}
		} catch (IOException ioex) {
			logEvent (this, "err", ioex);
		}
	}
	
	public void setCheckPath(String checkPath) {
		this.checkPath = checkPath;
	}

	public String getCheckPath() {
		return this.checkPath;
	}
	
	public void setMostVersionMajor(int mostVersionMajor) {
		this.mostVersionMajor = mostVersionMajor;
	}

	public int getMostVersionMajor() {
		return this.mostVersionMajor;
	}
	
	public void setMostVersionMinor(int mostVersionMinor) {
		this.mostVersionMinor = mostVersionMinor;
	}

	public int getMostVersionMinor() {
		return this.mostVersionMinor;
	}
	
	public void setLeastVersionMajor(int leastVersionMajor) {
		this.leastVersionMajor = leastVersionMajor;
	}

	public int getLeastVersionMajor() {
		return this.leastVersionMajor;
	}
	
	public void setLeastVersionMinor(int leastVersionMinor) {
		this.leastVersionMinor = leastVersionMinor;
	}

	public int getleastVersionMinor() {
		return this.leastVersionMinor;
	}
}
