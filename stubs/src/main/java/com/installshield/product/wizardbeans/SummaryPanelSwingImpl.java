package com.installshield.product.wizardbeans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Stand-in for the installer framework's Swing view of the summary panel: the resolved summary as
 * HTML in a read-only pane.
 */
public class SummaryPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    private JEditorPane summaryPane;

    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        summaryPane = new JEditorPane("text/html", "");
        summaryPane.setEditable(false);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(summaryPane), BorderLayout.CENTER);
    }

    public void entering(WizardBeanEvent event) {
        super.entering(event);
        summaryPane.setText(resolveString(((SummaryPanel) getPanel()).getSummary()));
    }
}
