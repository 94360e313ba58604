/*
 * Tests whether a configured registry key exists by calling keyExists on the registry service with
 * hive 3. The wow64Mode is 2 when the wizard tree contains a bean with the id
 * wow64mode64keywizardaction, and 1 otherwise. Except on macOS, build adds the service that
 * evaluateTrueCondition fetches.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class IsSuitableRegistryKeyExistsWizardBeanCondition extends WizardBeanCondition
{
    private String registryKey;
    
    public boolean evaluateTrueCondition()
    {
    	int wow64Mode = 1;
        
 	    // Only the bean's presence is checked; the bean is neither run nor read.
 	    if(getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
    	{
    		wow64Mode = 2;
    	}
     	
    	try
        {
            GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.
                                                getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
 
 	        // Service errors are swallowed without logging, so an unavailable service and a
 	        // missing key both give false.
 	        if(gswrs.keyExists(3, wow64Mode, registryKey))
    	    {
        		return true;
        	}
        }
        catch(GSServiceException gssex)
        {
    	}
     	
		return false;
    	
    }

    public String defaultName()
    {
        return "Is Suitable Registry Key Exists Condition";
    }

    public String describe()
    {
        // Returns a fixed sentence, with "not " inserted when getEvaluate() is 2. The sentence
        // does not name the key.
        String msg = "Standard Wizard must ";
      
        if (getEvaluate() == 2)
            msg += "not ";
    
        msg += "be enabled.";    
        return msg;
    }

    public void build(WizardBuilderSupport support)
    {
        super.build(support);

        // Requires productService before adding the registry service. A failure is logged and the
        // build goes on.
        support.putRequiredService("productService");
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

    /**
     * Passed to keyExists as it is, with no check for null or empty here.
     */
    public void setRegistryKey(String registryKey)
    {
       this.registryKey = registryKey;
    }

    public String getregistryKey()
    {
       return registryKey;
    }
}
