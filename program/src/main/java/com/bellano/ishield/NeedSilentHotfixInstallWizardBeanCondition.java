/*
 * Reports true when any .ini file in the working directory contains the text silentinstall=1,
 * compared case-insensitively. The directory path comes from resolving $J(user.dir) through the
 * wizard bean's services. Files are scanned in listFiles order, and the scan stops at the first
 * match.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBeanCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class NeedSilentHotfixInstallWizardBeanCondition extends WizardBeanCondition {

    public boolean evaluateTrueCondition() {
        String currentDirPath = getWizardBean().getServices().resolveString("$J(user.dir)");
        File currentDir = new File(currentDirPath);
        if (currentDir.isDirectory()) {
            File[] files = currentDir.listFiles();
            int fileNum = files.length;
            for (int i = 0; i < fileNum; i++) {
                // The extension test lowercases the name, so SETUP.INI also counts. Each matching
                // file is read whole into memory using the platform default charset.
                if (files[i].getName().toLowerCase().endsWith(".ini")) {
                    // A read error on one file is swallowed and the scan moves on to the next
                    // file.
                    try {
                        StringBuffer buffer = new StringBuffer();
                        int ch;
                        String iniFilePath = files[i].getAbsolutePath();
                        FileInputStream fis = new FileInputStream(iniFilePath);
                        InputStreamReader isr = new InputStreamReader(fis);
                        Reader in = new BufferedReader(isr);
                        while ((ch = in.read()) > -1) {
                            buffer.append((char)ch);
                        }
                        in.close();
                        String text = buffer.toString();
                        // This is a plain substring test. SilentInstall=1 anywhere, even inside a
                        // longer key, makes the condition true, while silentinstall = 1 with
                        // spaces does not match.
                        if (text.toLowerCase().indexOf("silentinstall=1") == -1) {
                            continue;
                        } else {
                            return true;
                        }
                    } catch (IOException ex) {
                    }
                }
            }
        }
        // Also reached when user.dir is not a directory or when no .ini file matches.
        return false;
    }

    public String defaultName() {
        return "Need Silent Hotfix Install Condition";
    }

    /**
     * The wording depends only on getEvaluate. With 2 the result is "Standard Wizard must not be
     * enabled.", and with any other value the "not " is left out.
     */
    public String describe() {
        String msg = "Standard Wizard must ";
        if (getEvaluate() == 2) {
            msg += "not ";
        }
        msg += "be enabled.";
        return msg;
    }
}
