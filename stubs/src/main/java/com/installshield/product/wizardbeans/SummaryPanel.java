package com.installshield.product.wizardbeans;

import com.installshield.wizard.WizardPanel;

/**
 * Stand-in for the installer framework's summary panel: shows a summary text (with macros) at the
 * end of the wizard.
 */
public class SummaryPanel extends WizardPanel {

    private String summary = "";

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
        propertyChanged("summary");
    }
}
