/*
 * Condition that treats the target as 64-bit Windows when a CurrentVersion value can be read under
 * the Wow6432Node key in the 64-bit view. If the value is absent or the registry service cannot be
 * obtained, the result is false. build bundles the service manager classes and, except on Mac OS
 * X, the registry service.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class Platformx64WizardBeanCondition extends WizardBeanCondition {
    public boolean evaluateTrueCondition() {
        String value = null;
        int hive = 3;
        int wow64Mode = 2;
        String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        String valueName = "CurrentVersion";
        boolean expandStringValue = true;

        try {
            GSWinRegistryUtilsService myRUS = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().
                    getService(GSWinRegistryUtilsService.NAME, getWizardBean());

            //Whether the OS is WOW64(64bit OS)
            value = myRUS.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
            // Any non-empty value counts as 64-bit; null or empty gives false.
            if ((value != null) && (value.length() > 0)){
                return true;
            }
        } catch (GSServiceException gssex) {
            // A failed service lookup is logged and treated as not 64-bit.
            logEvent(this, "err", gssex);
        }
        return false;
    }

    public String defaultName() {
        return "Platform x64 Product Bean Condition";
    }

    public String describe() {
        String msg;
        // When getEvaluate returns 2, the description is phrased as the negated requirement.
        if (getEvaluate() == 2)
            msg = "target platform must not be Windows x64";
        else
            msg = "target platform must be Windows x64";
        return msg;
    }

    public void build(com.installshield.wizard.WizardBuilderSupport support) {
        super.build(support);
        try {
            GSServiceManager.putClasses(support);
            if (!OS.isMacOSX()) {
                try {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
            support.putClass("com.installshield.wizard.WizardBeanCondition");
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }

}
