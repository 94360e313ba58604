package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputField;

/**
 * Asks whether the user has company standard defaults: the first field holds the selected answer
 * ("has" when there are some), the second field the folder that holds them.
 */
public class GSCompanyStandardDefaultsUserInputPanel extends GSUserInputPanel
{
	public boolean hasCompanyStandardDefaults()
	{
		UserInputField[] fields = getFields();
		return fields[0].getValue().equals("has");
	}

	/**
	 * The folder of the company standard defaults, resolved; with withoutTrailingSeparator a
	 * closing "/" or "\" is cut off, so the text before the last separator is its parent folder.
	 */
	public String getCompanyStandardDefaultsLocation(boolean withoutTrailingSeparator)
	{
		UserInputField[] fields = getFields();
		String location = resolveString(fields[1].getValue());
		if (withoutTrailingSeparator && location.length() > 1 && (location.endsWith("/") || location.endsWith("\\")))
			location = location.substring(0, location.length() - 1);
		return location;
	}
}
