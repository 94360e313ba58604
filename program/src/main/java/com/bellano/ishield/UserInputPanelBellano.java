package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputPanel;

/**
 * User input panel whose simple list field can be sized and switched off (see
 * UserInputPanelBellanoSwingImpl). The finish panels built on it act on the finish button only when
 * finishButton is set.
 */
public class UserInputPanelBellano extends UserInputPanel {

	private int visibleRowCount = 8;
	private boolean enableList = true;
	private boolean finishButton = false;

	public int getVisibleRowCount() {
		return visibleRowCount;
	}

	public void setVisibleRowCount(int visibleRowCount) {
		this.visibleRowCount = visibleRowCount;
	}

	public boolean getEnableList() {
		return enableList;
	}

	public void setEnableList(boolean enableList) {
		this.enableList = enableList;
	}

	/**
	 * True when the panel is shown as the last page, so the cancel button of the wizard is its
	 * Finish button.
	 */
	public boolean getFinishButton() {
		return finishButton;
	}

	public void setFinishButton(boolean finishButton) {
		this.finishButton = finishButton;
	}
}
