/*
 * Flags through the system utility service that a reboot is required; build declares that service
 * so getService can supply it, and a ServiceException leaves the flag unset without any report.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

public class SetRebootRequired extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {
        SystemUtilService ss = null;

        try {
            ss = (SystemUtilService)getService("systemUtilService");
            ss.setRebootRequired(true);
        } 
        catch ( ServiceException se ) {
        }
    }
    
    public void build( WizardBuilderSupport support ) {
        support.putRequiredService("systemUtilService");
    }	
}
