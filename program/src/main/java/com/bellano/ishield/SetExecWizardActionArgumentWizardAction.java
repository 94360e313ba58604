/*
 * Passes a configured argument list to another exec action, found by its bean id, before that
 * action runs. On Mac OS X the target must be a GSMacAuthenticatedExecWizardAction. On Windows it
 * may be an ExecWizardActionBellano or the stock ExecWizardAction. build packages the custom
 * action class and its bean info.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.IOException;

public class SetExecWizardActionArgumentWizardAction extends WizardAction {
    // PROPERTIES
    private String execWizardActionId = "";
    private String[] arguments = new String[0];

    public void execute(WizardBeanEvent event) {
        // Log
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
            gsLogAll = (GSLogAll) wizardBean;
        }
        if (gsLogAll != null) {
            String temp = "";
            // Builds a space-separated copy of the arguments, for the log line only.
            for (int i = 0; i < arguments.length; i++) {
                temp = temp + " " + arguments[i];
            }
            gsLogAll.log("SetExecWizardActionArgumentWizardAction (" + getBeanId() + "): " + execWizardActionId + " " + temp);
        }
        if (OS.isMacOSX() == true) {
            executeImplMac();
        } else {
            executeImplWin();
        }
    }

    private void executeImplMac() {
        WizardBean mywizard = getWizardTree().findWizardBean(execWizardActionId);
        // The target must be of this type; an id that matches no bean gives null, and the
        // setArguments call then throws.
        GSMacAuthenticatedExecWizardAction gsMacAuthenticatedExecWizardAction = (GSMacAuthenticatedExecWizardAction) mywizard;
        gsMacAuthenticatedExecWizardAction.setArguments(arguments);
    }

    private void executeImplWin() {
        WizardBean mywizard = getWizardTree().findWizardBean(execWizardActionId);
        // Any target that is not an ExecWizardActionBellano must be an ExecWizardAction, or the
        // cast throws.
        if (mywizard instanceof com.bellano.ishield.ExecWizardActionBellano) {
            ExecWizardActionBellano execWizardActionBellano = (ExecWizardActionBellano) mywizard;
            execWizardActionBellano.setArguments(arguments);
        } else {
            ExecWizardAction execWizardAction = (ExecWizardAction) mywizard;
            execWizardAction.setArguments(arguments);
        }
    }

    public String getExecWizardActionId() {
        return execWizardActionId;
    }

    /**
     * Must equal the id of an existing exec action bean in the wizard tree.
     */
    public void setExecWizardActionId(String execWizardActionId) {
        this.execWizardActionId = execWizardActionId;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] as) {
        this.arguments = as;
    }

    // SERIALIZATION
    public void build(WizardBuilderSupport support) {
        // The classes are put by name, and an IOException is ignored, so the build goes on without
        // them.
        try {
            support.putClass("com.bellano.ishield.ExecWizardActionBellano");
            support.putClass("com.bellano.ishield.ExecWizardActionBellanoBeanInfo");
        } catch (IOException ioex) {
        }
    }
}
