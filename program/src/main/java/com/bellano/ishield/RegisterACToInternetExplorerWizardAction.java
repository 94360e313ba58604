/*
 * Adds a new, randomly named subkey under the Low Rights DragDrop registry key and stores in it
 * the application name, the install location as AppPath, and a Policy value. It writes first in
 * the native view (64-bit on a 64-bit OS) and then, on a 64-bit OS only, repeats the write in the
 * 32-bit view under the same GUID, so both views hold a key of the same name. All registry access
 * goes through GSWinRegistryUtilsService, which build bundles.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class RegisterACToInternetExplorerWizardAction extends WizardAction {
    public void execute(WizardBeanEvent evt) {
        GSLogAll gsLogAll = null;
        WizardBean mywizard = getWizardTree().findWizardBean("gslogall");
        if (mywizard != null)
            gsLogAll = (GSLogAll) mywizard;
        if (gsLogAll != null)
            gsLogAll.log("RegisterACToInternetExplorerWizardAction (" + getBeanId() + ")");

        // A fresh GUID is generated on each run, so running the action again adds another subkey
        // rather than updating the earlier one.
        String guidString = new RandomGUID(true).toString();
        String key = "SOFTWARE\\Microsoft\\Internet Explorer\\Low Rights\\DragDrop\\{" + guidString + "}";
        String installLocation = resolveString("$P(absoluteInstallLocation)");

        try {
            GSWinRegistryUtilsService myRUS = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().
                    getService(GSWinRegistryUtilsService.NAME, this);

            int wow64Mode = 1; //32-bit registry view
            if (myRUS.is64BitOS()) {
                wow64Mode = 2; //64-bit registry view on a 64-bit OS
            }

            // The key is created if it is missing, then checked again, so that values are written
            // only when the key really exists; if creation fails, nothing is written or logged.
            if (!myRUS.keyExists(3, wow64Mode, key))
                myRUS.createKey(3, wow64Mode, key);
            if (myRUS.keyExists(3, wow64Mode, key)) {
                myRUS.setRegistryValue(3, wow64Mode, key, "AppName", "ArchiCAD.exe");
                myRUS.setRegistryValue(3, wow64Mode, key, "AppPath", installLocation);
                // Policy is stored as a 32-bit numeric value, unlike the two string values above.
                myRUS.set32BitValue(3, wow64Mode, key, "Policy", 0x3);
                if (gsLogAll != null)
                    gsLogAll.log("RegisterACToInternetExplorerWizardAction (" + getBeanId() + "): key: " + key);
                if (gsLogAll != null)
                    gsLogAll.log("RegisterACToInternetExplorerWizardAction (" + getBeanId() + "): installLocation: " + installLocation);
            }

            // On a 32-bit OS, the first pass already used the 32-bit view, so this second pass is
            // needed only on a 64-bit OS.
            if (myRUS.is64BitOS()) {
                wow64Mode = 1; //32-bit registry view on a 64-bit OS
                if (!myRUS.keyExists(3, wow64Mode, key))
                    myRUS.createKey(3, wow64Mode, key);
                if (myRUS.keyExists(3, wow64Mode, key)) {
                    myRUS.setRegistryValue(3, wow64Mode, key, "AppName", "ArchiCAD.exe");
                    myRUS.setRegistryValue(3, wow64Mode, key, "AppPath", installLocation);
                    // The literal 1 here equals wow64Mode, so Policy lands in the same 32-bit view
                    // as the other two values.
                    myRUS.set32BitValue(3, 1, key, "Policy", 0x3);
                    if (gsLogAll != null)
                        gsLogAll.log("RegisterACToInternetExplorerWizardAction (" + getBeanId() + "): key (32 bit): " + key);
                    if (gsLogAll != null)
                        gsLogAll.log("RegisterACToInternetExplorerWizardAction (" + getBeanId() + "): installLocation: " + installLocation);
                }
            }
        } catch (GSServiceException gssex) {
            // A service error is logged and the action ends, which can leave only the first view
            // written.
            logEvent(this, "err", gssex);
        }

    }

    /**
     * Unlike the two platform conditions, this build has no Mac OS X check and always bundles the
     * registry service.
     */
    public void build(WizardBuilderSupport support) {
        try {
            GSServiceManager.putClasses(support);
            try {
                GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex);
        }
    }
}
