package com.installshield.wizardx.panels;

/**
 * Stand-in for the installer framework's reboot panel: text telling the user that the computer
 * must be restarted, and the choice to restart now (rebootSelected). The stand-in never restarts
 * the machine; the choice is only kept.
 */
public class RebootPanel extends TextDisplayPanel {

    private boolean rebootSelected;

    public boolean getRebootSelected() {
        return rebootSelected;
    }

    public void setRebootSelected(boolean rebootSelected) {
        this.rebootSelected = rebootSelected;
    }
}
