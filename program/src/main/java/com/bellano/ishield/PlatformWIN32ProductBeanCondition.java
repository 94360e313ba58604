/*
 * Treats the target as Windows 32 only when CurrentVersion under Wow6432Node is missing or empty
 * and CurrentVersion under the plain key is non-empty. The two reads use wow64Mode 2 and then 1 on
 * the same service. Except on macOS, build adds that service together with the superclass.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.conditions.PlatformProductBeanCondition;

import java.io.IOException;

public class PlatformWIN32ProductBeanCondition extends PlatformProductBeanCondition
{


    public PlatformWIN32ProductBeanCondition()
    {
        setImmutable(true);
    }

    public boolean evaluateTrueCondition()
    {
	    String key = null;
	    String valueName;
	    String value = null;
        boolean expandStringValue;
        int wow64Mode;
        int hive;
 
		wow64Mode = 2;

        hive = 3;

        // This probe reads the same key and value as the Windows 64 condition, so for the same
        // service results the two never both return true.
        key= "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        valueName = "CurrentVersion";

        expandStringValue = true;

        try
        {
              GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)
                  GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getProductBean());
              value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
              // A non-empty value here is treated as not Windows 32, and the plain key is never
              // read.
              if(value != null && value.length() > 0)
                return false;
              
   			  // The second read uses mode 1 and the key without Wow6432Node. It needs a non-empty
   			  // value to return true.
   			  wow64Mode = 1;
      		  key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
      		  value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
	          if(value == null)
    	          return false;

              if(value.length() <= 0)
                return false;
              
              return true;
        }
        catch(GSServiceException gssex)
        {
            // A service error is logged and falls through to false.
            logEvent(this, "err", gssex);
        }

		return false;        
    }


    public String defaultName()
    {
        return "Platform Windows 32 Product Bean Condition";
    }

    /**
     * Only an evaluate value of 2 gives the "must not" wording.
     */
    public String describe()
    {
        String msg;
      
        if (getEvaluate() == 2)
            msg = "target platform must not be Windows 32";
        else
            msg = "target platform must be Windows 32";

        return msg;
    }
    
    public void build(ProductBuilderSupport support)
    {
        super.build(support);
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
            // Adds the superclass to the build as well. It is skipped if putClasses throws,
            // because that exception jumps to the catch.
            support.putClass("com.installshield.product.conditions.PlatformProductBeanCondition");
        }
        catch(IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }
}
