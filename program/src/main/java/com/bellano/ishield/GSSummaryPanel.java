package com.bellano.ishield;

import com.installshield.product.wizardbeans.SummaryPanel;

/**
 * Uninstall summary panel. With showUndeletedWarning set, GSSummaryPanelSwingImpl adds a warning
 * when the install folder still holds entries other than the expected ones and those in names.
 */
public class GSSummaryPanel extends SummaryPanel
{
	private boolean showUndeletedWarning = false;
	private String[] names = new String[0];

	public boolean isShowUndeletedWarning()
	{
		return showUndeletedWarning;
	}

	public void setShowUndeletedWarning(boolean showUndeletedWarning)
	{
		this.showUndeletedWarning = showUndeletedWarning;
	}

	public String[] getNames()
	{
		return names;
	}

	public void setNames(String[] names)
	{
		this.names = names;
	}
}
