/*
 * Treats the target as Windows 64 exactly when the registry service, read with wow64Mode 2,
 * returns a non-empty CurrentVersion under Wow6432Node. Except on macOS, build adds that service
 * together with the superclass.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.conditions.PlatformProductBeanCondition;

import java.io.IOException;

public class PlatformWIN64ProductBeanCondition extends PlatformProductBeanCondition
{


    public PlatformWIN64ProductBeanCondition()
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

        // This is the same key and value that the Windows 32 condition probes first, and a hit
        // here is exactly what makes that condition false.
        key= "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        valueName = "CurrentVersion";

        expandStringValue = true;

        try
        {
              GSWinRegistryUtilsService service = (GSWinRegistryUtilsService)
                  GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getProductBean());
              value = service.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
              // A null value, an empty value and a logged service error all give false.
              if(value == null)
                return false;

              if(value.length() <= 0)
                return false;

              return true;
        }
        catch(GSServiceException gssex)
        {
            // Logged only; the method then returns false.
            logEvent(this, "err", gssex);
        }

		return false;        
    }


    public String defaultName()
    {
        return "Platform Windows 64 Product Bean Condition";
    }

    /**
     * Only an evaluate value of 2 gives the "must not" wording.
     */
    public String describe()
    {
        String msg;
      
        if (getEvaluate() == 2)
            msg = "target platform must not be Windows 64";
        else
            msg = "target platform must be Windows 64";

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
            // Adds the superclass to the build. It is skipped when putClasses throws, because
            // control jumps straight to the catch.
            support.putClass("com.installshield.product.conditions.PlatformProductBeanCondition");
        }
        catch(IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }
}
