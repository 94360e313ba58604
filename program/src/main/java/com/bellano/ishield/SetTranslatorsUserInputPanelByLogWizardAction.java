/*
 * Replays a recorded choice into the translators panel: its first field gets the value logged
 * under the key for checkDXFTranslators. getRecordedValue finds the play log through the getPlay
 * method of the advancedlogcreatewizardaction bean and reads the whole file. It returns the text
 * that follows the key on the same line. If the panel is missing from the wizard tree, execute
 * returns without changes.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/** Sets translatorsuip's values with values read from the recorded play log */
public class SetTranslatorsUserInputPanelByLogWizardAction extends WizardAction {

	@Override
	public void execute(WizardBeanEvent event) {

		WizardBean mywizard = getWizardTree().findWizardBean("translatorsuserinputpanel");
		if (mywizard == null)
			return;

		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)mywizard;
		
		String selected = getRecordedValue("beanId:translatorsuserinputpanel.checkDXFTranslators"); 
		
		int fieldNum = userInputPanelBellano.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = userInputPanelBellano.getFields();
		// Gets "" when no value was recorded or the log could not be read.
		userInputField[0].setValue(selected);
	}
	
	/**
	 * Uses the first match of the key, skips one separator character after it, and stops at '\n',
	 * '\r' or the end of the buffer. Example: "beanId:...checkDXFTranslators=xyz\n" gives "xyz".
	 * An IOException while opening or reading gives "".
	 */
	private String getRecordedValue(String Key)
	{			
		try
		{
		    StringBuffer
		        buffer = new StringBuffer ();
		    
		    WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
		    AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction) mywizard;
		    String Path = logWizardAction.getPlay();
		    FileInputStream
		        fis = new FileInputStream (Path);
		    try
		    {
		    InputStreamReader
		        isr = new InputStreamReader (fis, "UTF8");
		    Reader
		        in = new BufferedReader (isr);
		
		    int
		        ch;
		    // Characters are decoded as UTF-8, as the recorder writes them.
		    while ((ch = in.read ()) > -1) {
		        buffer.append ((char) ch);
		    }
		    in.close ();
		    }
		    finally
		    {
		        fis.close();
		    }
		    
		    String logFileBuffer = buffer.toString();
		    
		    int pos = logFileBuffer.indexOf(Key);
		    
		    if ( pos == -1 )
		    	return "";
		    	
		    pos += Key.length();
		    pos++;
		
		    int posend = pos;
		    while (posend < logFileBuffer.length() && logFileBuffer.charAt(posend) != '\n'
		                                           && logFileBuffer.charAt(posend) != '\r')	    	
		        posend++;
		
		    return logFileBuffer.substring(pos, posend);
		
		} catch (IOException ex) {
		}
		
		return "";
	}
}
