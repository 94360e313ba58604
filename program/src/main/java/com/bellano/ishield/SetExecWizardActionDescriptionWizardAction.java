/*
 * Sets the description of another exec-style wizard action, named by execWizardActionID, to this
 * action's description, then prints this bean's ID and the description to standard output. The
 * platform and the target's concrete type decide which setDescription is called. build packages
 * two of the exec action classes that execute casts to.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.actions.ExecWizardAction;

import java.io.IOException;

public class SetExecWizardActionDescriptionWizardAction extends WizardAction {
    private String execWizardActionID;
    private String description;

    public void execute(WizardBeanEvent event) {
        // execWizardActionID must be set to a non-null value before execute; an empty ID makes the
        // action do nothing.
        if (execWizardActionID.length() == 0) {
            return;
        }
        WizardBean mywizard = getWizardTree().findWizardBean(execWizardActionID);
        if (mywizard == null) {
            return;
        }
        
        // Off macOS, the ExecWizardActionBellano check runs first. Beans of neither type are
        // left unchanged.
        if (OS.isMacOSX() == false) {
                if (mywizard instanceof ExecWizardActionBellano) {
                    final ExecWizardActionBellano execWizardAction = (ExecWizardActionBellano) mywizard;
                    execWizardAction.setDescription(description);
                }
                else if (mywizard instanceof ExecWizardAction) {
                    final ExecWizardAction execWizardAction = (ExecWizardAction) mywizard;
                    execWizardAction.setDescription(description);
                }
        }
        else {
            // On macOS the bean is cast without a type test, so the target there must be a
            // GSMacAuthenticatedExecWizardAction.
            final GSMacAuthenticatedExecWizardAction execWizardAction = (GSMacAuthenticatedExecWizardAction) mywizard;
            execWizardAction.setDescription(description);
        }
            // The print happens whenever a bean was found, even if off macOS it matched neither
            // type and nothing was changed.
            System.out.println(getBeanId() + ":" + description);
    }
    
    public String getExecWizardActionID() {
        return this.execWizardActionID;
    }
    
    public void setExecWizardActionID(String execWizardActionID) {
        this.execWizardActionID = execWizardActionID;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * After the superclass registration, adds ExecWizardAction and
     * GSMacAuthenticatedExecWizardAction for packaging; an IOException is caught without logging.
     */
    public void build(WizardBuilderSupport support) {

        super.build(support);

        try {
            support.putClass((execWizardActionClass == null
                    ? (execWizardActionClass = classForName("com.installshield.wizardx.actions.ExecWizardAction"))
                    : execWizardActionClass).getName());
            support.putClass((gsMacAuthenticatedExecWizardActionClass == null
                    ? (gsMacAuthenticatedExecWizardActionClass = classForName("com.bellano.ishield.GSMacAuthenticatedExecWizardAction"))
                    : gsMacAuthenticatedExecWizardActionClass).getName());
        } catch (IOException ioex) {
        }
    }

    // class references resolved lazily on first use and cached
	private static Class execWizardActionClass;
	private static Class gsMacAuthenticatedExecWizardActionClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so build's lazy lookups need no
     * checked handling for it.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
