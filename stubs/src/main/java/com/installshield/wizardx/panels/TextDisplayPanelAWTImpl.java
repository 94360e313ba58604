package com.installshield.wizardx.panels;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.service.WizardServices;

/**
 * Stand-in for the installer framework's AWT view of a text display panel. The stand-in's runner
 * shows panels with Swing only, so this view is built (and logs) but never shown.
 */
public class TextDisplayPanelAWTImpl extends DefaultAWTWizardPanelImpl {

    public void build(WizardBuilderSupport support) {
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }
}
