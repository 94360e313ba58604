package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;
import com.installshield.wizard.service.WizardServices;

/**
 * Stand-in for the installer framework's console view of a text display panel. The stand-in's
 * runner shows panels with Swing only, so this view is built (and logs) but never shown.
 */
public class TextDisplayPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    public void build(WizardBuilderSupport support) {
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }
}
