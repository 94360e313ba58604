package com.installshield.product;

import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.WizardServices;

/**
 * Stand-in for the installer framework's support handed to product actions while they install:
 * the state of the running operation and the log (the folders the actions create are logged).
 */
public class ProductActionSupport {

    private final MutableOperationState operationState;

    public ProductActionSupport(MutableOperationState operationState) {
        this.operationState = operationState;
    }

    public MutableOperationState getOperationState() {
        return operationState;
    }

    public void putInstalledDirectory(String directory) {
        logEvent(this, "dbg", "installed directory " + directory);
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }
}
