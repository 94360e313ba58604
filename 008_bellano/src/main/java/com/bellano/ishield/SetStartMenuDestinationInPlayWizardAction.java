/*
 * Pulls the start menu destination out of a play file and gives it to the start menu destination
 * panel. The file path comes from the bean with id log. The value is the rest of the line after
 * the key, or an empty string when the key is absent or the file can't be read.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/**
    Sets the Start Menu destination from the value recorded in the play file
 */
public class SetStartMenuDestinationInPlayWizardAction extends WizardAction
{

	public SetStartMenuDestinationInPlayWizardAction()
	{
	}

	public void execute(WizardBeanEvent event)
	{
		String startMenuDestination = getRecordedValue("startMenuDestination");
		WizardBean mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
		StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)mywizard;
		startMenuDestinationBellano.setStartMenuDestination(startMenuDestination);
	}

	/**
	 * Reads the file with the platform default charset, one char at a time, and finds the first
	 * occurrence of Key anywhere in the text. An IOException yields an empty string.
	 */
	private String getRecordedValue(String Key)
	{
		try
		{
			StringBuffer buffer = new StringBuffer();

			WizardBean mywizard = getWizardTree().findWizardBean("log");
			LogWizardAction logWizardAction = (LogWizardAction)mywizard;

			String Path = logWizardAction.getPlay();

			FileInputStream fis = new FileInputStream(Path);
			try
			{
				InputStreamReader isr = new InputStreamReader(fis);
				Reader in = new BufferedReader(isr);
				int ch;

				while((ch = in.read())>-1)
					buffer.append((char)ch);
				in.close();
			}
			finally
			{
				fis.close();
			}

			String logFileBuffer = buffer.toString();

			int pos = logFileBuffer.indexOf(Key);
			if (pos == -1) return "";
			pos += Key.length();

			// Skips one separator character after the key. For the text
			// startMenuDestination=Apps\r\n, pos lands on A and the loop stops at \r, giving Apps.
			pos++;
			// A key at the very end of the file leaves pos one past the length, so this returns
			// empty instead of letting substring throw.
			if (pos > logFileBuffer.length()) return "";

			int posend = pos;

			while(posend < logFileBuffer.length())
			{
				if (logFileBuffer.charAt(posend) != '\n'
						&& logFileBuffer.charAt(posend) != '\r')
					posend++;
				else
					break;
			}

			return logFileBuffer.substring(pos, posend);
		}
		catch(IOException ex) 
		{
			return "";
		}
	}

}
