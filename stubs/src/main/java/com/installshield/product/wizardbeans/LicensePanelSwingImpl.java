package com.installshield.product.wizardbeans;

import com.installshield.wizardx.panels.ApprovalPanelSwingImpl;

/**
 * Stand-in for the installer framework's Swing view of the licence panel: the approval view.
 */
public class LicensePanelSwingImpl extends ApprovalPanelSwingImpl {
}
