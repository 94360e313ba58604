/*
 * Reads the Windows NT CurrentVersion string through the registry service and reports true when
 * its dotted version is 6.2 or later. The first read uses the Wow6432Node key path with mode 2. If
 * that read yields null, a second read uses the plain key path with mode 1. A service error is
 * logged and makes the condition false. build() bundles the service manager classes and, when not
 * on Mac OS X, the registry service, which evaluateTrueCondition() later looks up through the
 * wizard bean.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class PlatformWIN8OrHigherWizardBeanCondition extends WizardBeanCondition {

    public boolean evaluateTrueCondition() {
        String vwinNT = null;
        int HKEY = 3;
        int wow64Mode = 2;
        String subKey = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion";
        String valueName = "CurrentVersion";
        boolean expandStringValue = true;

        try {
            // The lookup only works if build() registered the service. A GSServiceException from
            // either the lookup or a read is logged and the condition evaluates false.
            GSWinRegistryUtilsService gsWinRegistryUtilsService = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
            vwinNT = gsWinRegistryUtilsService.getRegistryValue(HKEY, wow64Mode, subKey, valueName, expandStringValue);
            // A null result here is taken as a 32-bit system, so the read is repeated with mode 1
            // and the non-redirected key path.
            if (vwinNT == null) {
                // 32bit OS
                wow64Mode = 1;
                subKey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
                vwinNT = gsWinRegistryUtilsService.getRegistryValue(HKEY, wow64Mode, subKey, valueName, expandStringValue);
            }
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
            return false;
        }
        // A value that is missing from both reads, or that is empty, counts as not matching.
        if (vwinNT == null)
            return false;
        if (vwinNT.length() == 0)
            return false;
        // The dot is escaped because split takes a regex. A value without a dot, such as "6",
        // gives one part and evaluates false.
        String[] splitArray = vwinNT.split("\\.");
        if (splitArray.length < 2)
            return false;
        // The major part decides first and the minor part only breaks a tie at 6. For example,
        // "10.0" is true at this line, "6.1" is false at the minor check, and "6.2" or "6.3" falls
        // through to true.
        if (Integer.parseInt(splitArray[0]) > 6)
            return true;
        if (Integer.parseInt(splitArray[0]) < 6)
            return false;
        if (Integer.parseInt(splitArray[1]) < 2)
            return false;

        return true;
    }

    public String defaultName() {
        return "Platform Windows 8 Wizard Bean Condition";
    }

    public String describe() {
        String msg;
        // When getEvaluate() returns 2, the negated wording is used.
        if (getEvaluate() == 2)
            msg = "target platform must not be Windows 8";
        else
            msg = "target platform must be Windows 8";
        return msg;
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        try {
            // IOException from bundling classes is logged and skips the remaining puts, including
            // the WizardBeanCondition class.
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
