package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputField;

/**
 * Finish panel with a check box for launching the BIM Server and a label field
 */
public class BIMServerFinishUserInputPanelBellano extends UserInputPanelBellano
{
	/**
	 * for checking whether the user wants to launch the Server
	 * @return true if the check box value is "run"
	 */
	public boolean toRunBIMServer()
	{
		// The comparison is exact and case-sensitive; any other check box value means the server
		// is not launched.
		if (getCheckBoxField().getValue().equals("run"))
			return true;
		
		return false;
	}
	
	// field type 7 is the check box
	private UserInputField getCheckBoxField() 
	{
		UserInputField fields[] = getFields();
		
		// Returns the first type-7 field, so later check boxes are ignored; null comes back when
		// none exists.
		for (int i = 0; i < fields.length; i++) 
		{
			if (fields[i].getType() == UserInputField.CHECK_BOXES)
			{
				return fields[i];
			}
		}
		return null;
	}

	public void setLabelText(String text)
	{
		System.out.println("setlabeltext");
		// Does nothing when the panel has no type-1 label field.
		if (getLabelField() != null)
		{
			System.out.println("getlabel!=null");
			System.out.println(">>>" + getLabelField().getValue() + "<<<");
			System.out.println(text);
			getLabelField().setValue(text);
			System.out.println(getLabelField().getValue());
		}
	}

	// field type 1 is the label
	private UserInputField getLabelField() {
		UserInputField fields[] = getFields();
		
		for (int i = 0; i < fields.length; i++) 
		{
			if (fields[i].getType() == UserInputField.LABEL)
			{
				return fields[i];
			}
		}
		return null;
	}
}
