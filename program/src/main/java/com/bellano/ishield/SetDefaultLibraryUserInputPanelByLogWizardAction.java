/*
 * Copies the value recorded for the default-library checkbox in the .play file into the first
 * field of the default library panel. getRecordedValue takes the .play path from the
 * advancedlogcreatewizardaction bean, reads the whole file on each call and searches it as plain
 * text.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetDefaultLibraryUserInputPanelByLogWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event)
	{
		WizardBean wizardBean;
		wizardBean = getWizardTree().findWizardBean("defaultlibraryuserinputpanel");
		
		// If the panel bean is not found, the action does nothing.
		if (wizardBean != null)
		{			
			UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)wizardBean;
			String selected = getRecordedValue("beanId:defaultlibraryuserinputpanel.checkDefaultLibrary");
			
			int fieldNum = userInputPanelBellano.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = userInputPanelBellano.getFields();
			
			// A missing key or a read failure writes "" into the field.
			userInputField[0].setValue(selected);
		}
	}
	
	/**
	 * Reads the .play file named by the "advancedlogcreatewizardaction" bean as UTF-8. The first
	 * occurrence of Key anywhere in the text wins. The result is the rest of that line after one
	 * separator character. A missing key or an IOException returns "".
	 */
	private String getRecordedValue(String Key)
	{
		
		try
		{	
	    	StringBuffer buffer = new StringBuffer();
	    	WizardBean wizardBean;
				
			wizardBean = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction)wizardBean;
	    	String Path = logWizardAction.getPlay();
			
			FileInputStream fis = new FileInputStream(Path);
			// The inner finally closes the file stream even when decoding fails.
			try
			{
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
	          
	    	int ch;
	    	while ((ch = in.read()) > -1)
	    	{
	    	buffer.append((char)ch);
	    	}
			
			in.close();
			}
			finally
			{
				fis.close();
			}
			
			String logFileBuffer;
			logFileBuffer = buffer.toString();
			
			int pos = logFileBuffer.indexOf(Key);
			if (pos == -1)
				return "";
			pos += Key.length();
			// Skips the single separator, so "...checkDefaultLibrary=true" yields "true".
			pos++;
			
			int posend = pos;
			
			// Stopping at either '\r' or '\n' keeps a CRLF line ending out of the value; a key on
			// the last line runs to the end of the buffer.
			while (posend < logFileBuffer.length() && logFileBuffer.charAt(posend) != '\n' && logFileBuffer.charAt(posend) != '\r')
				posend++;
			
			return logFileBuffer.substring(pos, posend);
		}
		catch (java.io.IOException ex)
		{
			return "";
		}
	}
}
