package com.installshield.wizardx.panels;

import com.installshield.product.wizardbeans.LicensePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Stand-in for the installer framework's Swing view of a panel the user must approve (the licence
 * panel): the licence text, and below it a panel with the two choices, "I accept" (selection 1)
 * and "I do not accept" (selection 0).
 */
public class ApprovalPanelSwingImpl extends TextDisplayPanelSwingImpl {

    private JRadioButton accept;
    private JRadioButton decline;

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        accept = new JRadioButton(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "ApprovalPanel.accept"));
        decline = new JRadioButton(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "ApprovalPanel.decline"));
        ButtonGroup group = new ButtonGroup();
        group.add(accept);
        group.add(decline);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                ((LicensePanel) getPanel()).setSelection(accept.isSelected() ? 1 : 0);
            }
        };
        accept.addActionListener(listener);
        decline.addActionListener(listener);
        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.add(accept);
        choices.add(decline);
        getContentPane().add(choices, BorderLayout.SOUTH);
    }

    protected String getDisplayText() {
        return ((LicensePanel) getPanel()).getLicenseText();
    }

    public void entering(WizardBeanEvent event) {
        super.entering(event);
        boolean accepted = ((LicensePanel) getPanel()).getSelection() == 1;
        accept.setSelected(accepted);
        decline.setSelected(!accepted);
    }
}
