package com.bellano.ishield;

import com.installshield.wizard.WizardPanel;

/**
 * Final panel that shows a summary text; SummaryPanelBellanoSwingImpl resolves and shows it and
 * turns the cancel button into Finish.
 */
public class SummaryPanelBellano extends WizardPanel {

	private String summary = "";

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
