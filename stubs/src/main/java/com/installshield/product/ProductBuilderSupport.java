package com.installshield.product;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Stand-in for the installer framework's build support of product beans: what a wizard's build
 * support records; the resources kept out of the uninstaller are logged (no uninstaller is built
 * here).
 */
public class ProductBuilderSupport extends WizardBuilderSupport {

    public ProductBuilderSupport(Wizard wizard) {
        super(wizard);
    }

    public void excludeUninstallerResource(String name) {
        logEvent(this, "dbg", "kept out of the uninstaller: " + name);
    }
}
