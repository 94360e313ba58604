package com.installshield.product.wizardbeans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.TextDisplayPanel;

/**
 * Stand-in for the installer framework's licence panel: shows the licence text and lets the wizard
 * go on only once the user accepted it (selection 1; 0 is "do not accept"). Its Swing view is
 * ApprovalPanelSwingImpl (through LicensePanelSwingImpl).
 */
public class LicensePanel extends TextDisplayPanel {

    private int selection;

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public String getLicenseText() {
        return getTextImpl();
    }

    public boolean queryExit(WizardBeanEvent event) {
        return selection == 1 && super.queryExit(event);
    }
}
