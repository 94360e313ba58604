/*
 * Replays a recorded choice into the translator list XML panel: its first field gets the value
 * stored in the play log under the key for checkDXFTranslatorLocations. getRecordedValue takes the
 * log path from the advancedlogcreatewizardaction bean's getPlay and reads the whole file as
 * UTF-8. It then takes the rest of the line after the key. If the panel is not in the wizard tree,
 * nothing happens.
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

/** Sets translatorlistxml's values with values read from the recorded play log */
public class SetTranslatorListXmlUserInputPanelByLogWizardAction extends WizardAction {

	@Override
	public void execute(WizardBeanEvent event) {

		WizardBean mywizard = getWizardTree().findWizardBean("translatorlistxmluserinputpanel");
		if (mywizard == null)
			return;

		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)mywizard;
		
		String selected = getRecordedValue("beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations"); 
		
		int fieldNum = userInputPanelBellano.getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = userInputPanelBellano.getFields();
		// Receives "" when the key is absent or the log could not be read.
		userInputField[0].setValue(selected);
	}
	
	/**
	 * Only the first occurrence of the key counts. One separator character after it is skipped,
	 * and the value runs up to the next '\n' or '\r' or the end of the file. Example:
	 * "beanId:...checkDXFTranslatorLocations=abc\r\n" yields "abc". Any IOException yields "".
	 */
	private String getRecordedValue(String Key)
	{			
		try {
		    StringBuffer
		        buffer = new StringBuffer ();
		    
		    WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
		    AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction) mywizard;
		    String Path = logWizardAction.getPlay();
		    FileInputStream
		        fis = new FileInputStream (Path);
		    try {
		    InputStreamReader
		        isr = new InputStreamReader (fis, "UTF8");
		    Reader
		        in = new BufferedReader (isr);
		
		    int
		        ch;
		    while ((ch = in.read ()) > -1) {
		        buffer.append ((char) ch);
		    }
		    in.close ();
		    } finally {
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
