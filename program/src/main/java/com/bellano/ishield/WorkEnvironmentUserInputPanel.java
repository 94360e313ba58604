package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanel;

/**
 * User input panel for choosing a work environment: its combo box picks "bellano" or the factory
 * settings, and its list shows the profiles of the chosen one (see
 * WorkEnvironmentUserInputPanelSwingImpl). SetWorkEnvironmentUserInputPanel fills the factory list.
 */
public class WorkEnvironmentUserInputPanel extends UserInputPanel {

	private String[] bellanoDefaults = new String[0];
	private String[] factoryDefaults = new String[0];
	private int visibleRowCount = 8;

	public String[] getBellanoDefaults() {
		return bellanoDefaults;
	}

	public void setBellanoDefaults(String[] bellanoDefaults) {
		this.bellanoDefaults = bellanoDefaults;
	}

	public String[] getFactoryDefaults() {
		return factoryDefaults;
	}

	public void setFactoryDefaults(String[] factoryDefaults) {
		this.factoryDefaults = factoryDefaults;
	}

	public int getVisibleRowCount() {
		return visibleRowCount;
	}

	public void setVisibleRowCount(int visibleRowCount) {
		this.visibleRowCount = visibleRowCount;
	}
}
