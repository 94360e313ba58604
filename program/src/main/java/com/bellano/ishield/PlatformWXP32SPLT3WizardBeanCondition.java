/*
 * Condition that is true only on 32-bit Windows XP below Service Pack 3, judged by reading the
 * registry through GSWinRegistryUtilsService. A non-empty CurrentVersion under Wow6432Node marks a
 * 64-bit OS and gives false. Otherwise, CurrentVersion in the 32-bit view must be "5.1", and the
 * digits of CSDVersion must compare below "3". build bundles the service manager classes and,
 * except on Mac OS X, the registry service, so that the lookup works at install time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class PlatformWXP32SPLT3WizardBeanCondition extends WizardBeanCondition {
    public boolean evaluateTrueCondition() {
        String value = null;
        // The hive value is passed unchanged to every read; in this code, mode 2 selects the
        // 64-bit registry view and mode 1 the 32-bit view.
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
            // A null or empty value means the key is absent, so the check goes on with the 32-bit
            // view.
            if ((value != null) && (value.length() > 0))
                return false;

            wow64Mode = 1;
            key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
            value = myRUS.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
            if (value == null) return false;

            //Whether the OS is windows XP
            if (value.compareTo("5.1") != 0) return false;

            //Whether the Service Pack of the XP is less than 3
            valueName = "CSDVersion";
            value = myRUS.getRegistryValue(hive, wow64Mode, key, valueName, expandStringValue);
            // A missing CSDVersion becomes "", which compares below "3" and so gives true.
            value = getNumbers(value); //keep only the digits, e.g. "Service Pack 2" -> "2"
            System.out.println("Numbers of CSDVersion:" + value);
            // This is a string comparison, so "2" is below "3" (true) while "3" is not (false).
            if (value.compareTo("3") < 0) {
                System.out.println("Numbers of CSDVersion less than 3");
                return true;
            } else {
                System.out.println("Numbers of CSDVersion not less than 3");
                return false;
            }
        } catch (GSServiceException gssex) {
            logEvent(this, "err", gssex);
        }
        return false;
    }

    /**
     * Keeps the characters from '0' to '9' in their order and drops everything else; null gives
     * "".
     */
    private String getNumbers(String value) {
        String onechar;
        String ret = "";
        if (value == null)
            return ret;
        for (int i = 0; i < value.length(); i++) {
            onechar = value.substring(i, i + 1);
            if ((onechar.compareTo("0") >= 0) && (onechar.compareTo("9") <= 0)) {
                ret = ret + onechar;
            }
        }
        return ret;
    }

    public String defaultName() {
        return "Platform Windows XP 32 Service Pack Less Than 3 Wizard Bean Condition";
    }

    public String describe() {
        String msg;
        // When getEvaluate returns 2, the description is phrased as the negated requirement.
        if (getEvaluate() == 2)
            msg = "target platform must not be Windows XP 32 less than 3";
        else
            msg = "target platform must be Windows XP 32 less than 3";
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
