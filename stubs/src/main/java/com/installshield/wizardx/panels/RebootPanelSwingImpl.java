package com.installshield.wizardx.panels;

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
 * Stand-in for the installer framework's Swing view of the reboot panel: the text, and below it
 * the choice between restarting now and later.
 */
public class RebootPanelSwingImpl extends TextDisplayPanelSwingImpl {

    private JRadioButton now;
    private JRadioButton later;

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        now = new JRadioButton(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "RebootPanel.restartNow"));
        later = new JRadioButton(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "RebootPanel.restartLater"));
        ButtonGroup group = new ButtonGroup();
        group.add(now);
        group.add(later);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                ((RebootPanel) getPanel()).setRebootSelected(now.isSelected());
            }
        };
        now.addActionListener(listener);
        later.addActionListener(listener);
        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.add(now);
        choices.add(later);
        getContentPane().add(choices, BorderLayout.SOUTH);
    }

    public void entering(WizardBeanEvent event) {
        super.entering(event);
        boolean reboot = ((RebootPanel) getPanel()).getRebootSelected();
        now.setSelected(reboot);
        later.setSelected(!reboot);
    }
}
