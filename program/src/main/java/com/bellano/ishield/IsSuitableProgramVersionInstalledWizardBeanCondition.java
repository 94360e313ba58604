/*
 * A wizard condition that holds when a program recorded in the Windows registry exists and its
 * file version is at least a configured minimum. The install directory is read from
 * `installDirRegistryKey` and `installDirRegistryValue` through the registry utilities service.
 * When `read64Reg` is set, a probe of a `Wow6432Node` value first decides which registry view mode
 * to read it with. The program file is then checked for existence, and its fixed file version,
 * read from the Win32 service, is compared half by half with the configured minimum. `build`
 * packages the services this lookup needs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class IsSuitableProgramVersionInstalledWizardBeanCondition extends WizardBeanCondition { 

    /**
     * File name relative to the install directory; it is joined with a backslash.
     */
    private String programFileName;
    private String installDirRegistryKey;
    private String installDirRegistryValue;
    
    /**
     * The "most" pair is compared with the high 32-bit half of the file version, and the "least"
     * pair with the low half.
     */
    private int mostVersionMajor;
    private int mostVersionMinor;
    private int leastVersionMajor;
    private int leastVersionMinor;
	
	/**
	 * When false, no probe is made and the install directory is read with view mode 1.
	 */
	private boolean read64Reg = false;


    public boolean evaluateTrueCondition() {
		String value = "";
		boolean is64reg = false;

		// If the probe value under `Wow6432Node` is non-empty, the install directory is read with
		// view mode 2; otherwise it is read with mode 1.
		if (read64Reg)
		{
			 value = null;
			 int hive = 3;
			 int wow64Mode = 2;
			 String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
			 String valueName = "CurrentVersion";
			 boolean expandStringValue = true;

			try	{
				GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
				 value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
				// A null or empty value, or a service failure, leaves `is64reg` false.
				if (value != null && value.length() > 0) {
					is64reg = true;
				}
			} catch(GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		}

		String installDir = "";
		
		if (is64reg) {
			int hive = 3;
			int wow64Mode = 2;
			boolean expandStringValue = true;

			try	{
				GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
				installDir = service.getRegistryValue(hive, wow64Mode, installDirRegistryKey, installDirRegistryValue, expandStringValue);
				// A missing registry value means not installed. If the service fails, `installDir`
				// stays "" and the length check below returns false.
				if (installDir == null) {
					return false;
				}
			} catch(GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		} else {
		
			int hive = 3;
			int wow64Mode = 1;
			boolean expandStringValue = true;

			try	{
				GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());

				installDir = service.getRegistryValue(hive, wow64Mode, installDirRegistryKey, installDirRegistryValue, expandStringValue);
				if (installDir == null) {
					return false;
				}
			} catch(GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
		}

        if (installDir.length() == 0) {
            // program not installed
            return false;
        }
        

        // An existing install directory without the program file still counts as not installed.
        File programFilePath = new File(installDir + "\\" + programFileName);
        if (! programFilePath.exists()) {
            // program not installed
            return false;
        }
    
        try {
              Win32Service ws = (Win32Service)getWizardBean().getServices().getService("win32Service");
              
              // Both halves come from the same fixed file info, which is fetched once for each
              // half.
              int mostVersionCurrent = ws.getFixedFileInfo(programFilePath.getAbsolutePath()).getFileVersionMS();
              int leastVersionCurrent = ws.getFixedFileInfo(programFilePath.getAbsolutePath()).getFileVersionLS();
             
              // Each pair is packed as major × 65536 + minor; for example, 5.2 becomes 327682,
              // matching the layout of the file-version half it is compared with.
              int mostVersion = mostVersionMajor * 65536 + mostVersionMinor;
              int leastVersion = leastVersionMajor * 65536 + leastVersionMinor;
             
              if (mostVersionCurrent < mostVersion) {
                  // installed program too old
                  return false;
              } else {
                  if (mostVersionCurrent == mostVersion && leastVersionCurrent < leastVersion) {
                      // installed program too old
                      return false;
                  } else {
                      // installed program version OK
                      return true;
                  }
              }
        } catch (ServiceException se) {
            // Failing to obtain the Win32 service or the file info counts as the program being
            // unsuitable.
            return false;
        }
    }
    
    public String defaultName() {
        return ("Is Suitable Program Version Installed Condition");
    }

    /**
     * Adds "not " when `getEvaluate()` returns 2.
     */
    public String describe() {
        String msg = "Standard Wizard must ";
        if (getEvaluate() == 2) {
            msg += "not ";
        }
        
        msg +="be enabled.";
        
        return msg;
    }
    
    /**
     * Except on Mac OS X, packages the registry utilities service that `evaluateTrueCondition`
     * obtains from the service manager.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);
        support.putRequiredService("win32Service");
        try {
            GSServiceManager.putClasses(support);

			if (!OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch(GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }
    
    public void setProgramFileName(String programFileName) {
        this.programFileName = programFileName;
    }
    
    public String getProgramFileName() {
        return programFileName;
    }
    
    public void setInstallDirRegistryKey(String installDirRegistryKey) {
        this.installDirRegistryKey = installDirRegistryKey;
    }
        
    public String getInstallDirRegistryKey() {
        return installDirRegistryKey;
    }
    
    public void setInstallDirRegistryValue(String installDirRegistryValue) {
        this.installDirRegistryValue = installDirRegistryValue;
    }
        
    public String getInstallDirRegistryValue() {
        return installDirRegistryValue;
    }
    
    public void setMostVersionMajor(int mostVersionMajor) {
        this.mostVersionMajor = mostVersionMajor;
    }
        
    public int getMostVersionMajor() {
        return mostVersionMajor;
    }
    
    public void setMostVersionMinor(int mostVersionMinor) {
        this.mostVersionMinor = mostVersionMinor;
    }
        
    public int getMostVersionMinor() {
        return mostVersionMinor;
    }
    
    public void setLeastVersionMajor(int leastVersionMajor) {
        this.leastVersionMajor = leastVersionMajor;
    }
        
    public int getLeastVersionMajor() {
        return leastVersionMajor;
    }
    
    public void setLeastVersionMinor(int leastVersionMinor) {
        this.leastVersionMinor = leastVersionMinor;
    }
        
    public int getleastVersionMinor() {
        return leastVersionMinor;
    }
	
    public void setRead64Reg(boolean read64Reg) { this.read64Reg = read64Reg; }
    public boolean isRead64Reg() { return read64Reg; }
}
