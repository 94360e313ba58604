package com.bellano.ishield;

import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.IOException;

/**
 * User input panel whose list fields can be switched off and sized, and whose label field
 * "labelForImage" can show an image (see GSUserInputPanelSwingImpl).
 */
public class GSUserInputPanel extends UserInputPanel
{
	private boolean listFieldsEnabled = true;
	private int listFieldsVisibleRowCount = 8;
	private String imageInLabel = "";

	/**
	 * Puts the image file named by imageInLabel into the build under its bare file name, which is
	 * the name GSUserInputPanelSwingImpl looks it up by.
	 */
	public void build(WizardBuilderSupport support)
	{
		super.build(support);

		String image = resolveString(imageInLabel);
		if (image == null || image.trim().length() == 0)
		{
			return;
		}
		try
		{
			support.putResource(image, imageInLabel.substring(imageInLabel.lastIndexOf('/') + 1));
		}
		catch (IOException ioex)
		{
			support.logEvent(this, "err", ioex);
		}
	}

	public boolean getListFieldsEnabled()
	{
		return listFieldsEnabled;
	}

	public void setListFieldsEnabled(boolean listFieldsEnabled)
	{
		this.listFieldsEnabled = listFieldsEnabled;
	}

	public int getListFieldsVisibleRowCount()
	{
		return listFieldsVisibleRowCount;
	}

	public void setListFieldsVisibleRowCount(int listFieldsVisibleRowCount)
	{
		this.listFieldsVisibleRowCount = listFieldsVisibleRowCount;
	}

	public String getImageInLabel()
	{
		return imageInLabel;
	}

	public void setImageInLabel(String imageInLabel)
	{
		this.imageInLabel = imageInLabel;
	}
}
