/*
 * Decides whether a version string read from a configured registry key and value is at least a
 * minimum version given as four integers. When read64Reg is set, it first probes CurrentVersion
 * under the Wow6432Node key. A non-empty result makes the version read use wow64Mode 2; otherwise
 * the read uses mode 1. The string is split on dots, padded to four parts, packed into two ints
 * and compared against the minimum, which is packed the same way. Except on macOS, build adds the
 * registry service that evaluateTrueCondition later fetches through getService.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class IsSuitableProgramVersionRegisteredWizardBeanCondition extends WizardBeanCondition
{
    /**
     * Key path and value name of the version string; both go to getRegistryValue as they are.
     */
    private String registryKeyVersion;
    private String registryValueVersion;
    /**
     * The four minimum fields are the four dotted parts in order: most major, most minor, least
     * major, least minor. For example, 2, 1, 0 and 5 stand for 2.1.0.5.
     */
    private int mostVersionMajor;
    private int mostVersionMinor;
    private int leastVersionMajor;
    private int leastVersionMinor;
	/**
	 * When false, the probe is skipped and the version is always read with wow64Mode 1.
	 */
	private boolean read64Reg = false;

    public boolean evaluateTrueCondition()
    {
        // Starts empty, so if a service call throws and only logs, the length check below fails
        // the condition.
        String versionString = "";
        
        boolean is64reg = false;
    	
   	if(read64Reg)
   	{

		String key;
		String value = null;
	    int hive;
	    boolean expandStringValue;
		int wow64Mode = 2;
		
		hive = 3;
		
		// Only a non-empty CurrentVersion here counts as a hit; a null value, an empty value or a
		// logged service error leaves is64reg false.
		key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
		String valueName = "CurrentVersion";
		
		expandStringValue = true;
	
	    try
	    {
	          GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)
	              GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
	          value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
	          if(value != null && value.length() > 0) is64reg = true;
	    }
	    catch(GSServiceException gssex)
	    {
	          logEvent(this, "err", gssex);
	    }
   }
        
   // The two branches differ only in wow64Mode: 2 after a successful probe and 1 otherwise.
   if(is64reg)
   {
       int hive;
       boolean expandStringValue;
       int wow64Mode;
 
	   wow64Mode = 2;
       
       hive = 3;
       
       expandStringValue = true;
  
       try
       {
             GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)
                 GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
             versionString = service.getRegistryValue(hive, wow64Mode, registryKeyVersion, registryValueVersion, expandStringValue);
             // A missing value fails the condition at once, before any parsing.
             if(versionString == null)
                 return false;
       }
       catch(GSServiceException gssex)
       {
             logEvent(this, "err", gssex);
       }        	   
   }
   else
   {
       int hive;
       boolean expandStringValue;
       int wow64Mode;
 
	   wow64Mode = 1;
       
       hive = 3;
       
       expandStringValue = true;
  
       try
       {
             GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)
                 GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
             versionString = service.getRegistryValue(hive, wow64Mode, registryKeyVersion, registryValueVersion, expandStringValue);
             if(versionString == null)
                 return false;
       }
       catch(GSServiceException gssex)
       {
             logEvent(this, "err", gssex);
       }        	   
   }

        // An empty string, including one left by a swallowed service error, fails the condition.
        if(versionString.length() == 0)
            return false;

        // Example: "5.12.3" splits into three parts and becomes {"5","12","3","0"}. Parts after
        // the fourth are dropped, and missing parts stay "0".
        String[] splitArray = versionString.split("\\.");
        String[] versionArray = {"0","0","0","0"};

        for (int i = 0; i < splitArray.length && i < versionArray.length; i++)
        {
    	    versionArray[i] = splitArray[i];
        }

        // pack each pair of version parts into one int so they compare in order
        int mostVersionCurrent, leastVersionCurrent;

        try
        {
            mostVersionCurrent = Integer.parseInt(versionArray[0])*65536 + Integer.parseInt(versionArray[1]);
            leastVersionCurrent = Integer.parseInt(versionArray[2])*65536 + Integer.parseInt(versionArray[3]);
        }
        catch(NumberFormatException nfex)
        {
            return false;
        }

        int mostVersion = mostVersionMajor*65536 + mostVersionMinor;
        int leastVersion = leastVersionMajor*65536 + leastVersionMinor;

        // The comparison works in order: a higher most pair passes whatever the least pair is, an
        // equal most pair needs the least pair at or above the minimum, and an exact match passes.
        if (mostVersionCurrent < mostVersion)
            return false;

        if ((mostVersionCurrent == mostVersion) && (leastVersionCurrent < leastVersion))
            return false;

        return true;
    }


    public String defaultName()
    {
        return "Is Suitable Program Version Registered Condition";
    }

    /**
     * Returns a fixed sentence, with "not " inserted when getEvaluate() is 2. The sentence does
     * not mention the registry or the version.
     */
    public String describe()
    {
        String msg = "Standard Wizard must ";
      
        if (getEvaluate() == 2)
            msg += "not ";
    
        msg += "be enabled.";    
        return msg;
    }

    /**
     * Requires win32Service and adds the service classes. A failure in either step is only logged,
     * so the build goes on.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);

        support.putRequiredService("win32Service");
        try
        {
            GSServiceManager.putClasses(support);
            if(!OS.isMacOSX())
                try
                {
                  GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                }
                catch(GSServiceException gssex)
                {
                  logEvent(this, "err", gssex);
                }
        }
        catch(IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }


    public void setRegistryKeyVersion(String registryKeyVersion)
    {
       this.registryKeyVersion = registryKeyVersion;
    }

    public String getRegistryKeyVersion()
    {
       return registryKeyVersion;
    }

    public void setRegistryValueVersion(String registryValueVersion)
    {
       this.registryValueVersion = registryValueVersion;
    }

    public String getRegistryValueVersion()
    {
       return registryValueVersion;
    }

    public void setMostVersionMajor(int mostVersionMajor)
    {
       this.mostVersionMajor = mostVersionMajor;
    }

    public int getMostVersionMajor()
    {
       return mostVersionMajor;
    }

    public void setMostVersionMinor(int mostVersionMinor)
    {
       this.mostVersionMinor = mostVersionMinor;
    }

    public int getMostVersionMinor()
    {
       return mostVersionMinor;
    }

    public void setLeastVersionMajor(int leastVersionMajor)
    {
       this.leastVersionMajor = leastVersionMajor;
    }

    public int getLeastVersionMajor()
    {
       return leastVersionMajor;
    }

    public void setLeastVersionMinor(int leastVersionMinor)
    {
       this.leastVersionMinor = leastVersionMinor;
    }

    public int getleastVersionMinor()
    {
       return leastVersionMinor;
    }

    public void setRead64Reg(boolean read64Reg)
    {
       this.read64Reg = read64Reg;
    }

    public boolean isRead64Reg()
    {
       return read64Reg;
    }    
}
