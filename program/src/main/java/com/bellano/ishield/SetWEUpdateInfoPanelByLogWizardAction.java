/*
 * Restores an answer recorded for the WEUpdateInfoPanel in a replay log and writes it into that
 * panel's second input field. The log path comes from getPlay on the
 * "advancedlogcreatewizardaction" bean. getRecordedValue reads the whole file as UTF-8 and returns
 * the rest of the line that follows the key.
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

public class SetWEUpdateInfoPanelByLogWizardAction extends WizardAction{
	
public SetWEUpdateInfoPanelByLogWizardAction(){
		}

public void execute(WizardBeanEvent event){
		
		String selectedAnswer = 
			getRecordedValue("beanId:WEUpdateInfoPanel.selectedAnswer");
		WizardBean mywizard = 
			getWizardTree().findWizardBean("WEUpdateInfoPanel");
		
		GSUserInputPanel gsUserInputPanel = (GSUserInputPanel) mywizard;
		UserInputField[] uif = gsUserInputPanel.getFields();
		// Gets an empty string when the log cannot be opened or read or holds no such key, because
		// getRecordedValue returns "" in each of those cases.
		uif[1].setValue(selectedAnswer);
	}

	private String
		getRecordedValue(String Key){
			
		try{
			StringBuffer buffer = new StringBuffer();
			WizardBean mywizard = 
				getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction advancedLogCreateWizardAction =
				(AdvancedLogCreateWizardAction) mywizard;
			String Path = advancedLogCreateWizardAction.getPlay();
			FileInputStream fis = new FileInputStream(Path);
			try {
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1)
				buffer.append((char)ch);
			in.close();
			} finally {
				fis.close();
			}
			String logFileBuffer = buffer.toString();
			int pos = logFileBuffer.indexOf(Key);
			if (pos == -1) return "";
			// skip the key and the separator character after it
			pos += Key.length();
			// For a line "beanId:WEUpdateInfoPanel.selectedAnswer=yes", pos now points at "y", and
			// the loop below stops at the line break, giving "yes".
			pos++;
			int posend = pos;
			while (posend < logFileBuffer.length() &&
					logFileBuffer.charAt(posend) != '\n' &&
					logFileBuffer.charAt(posend) != '\r')
				posend++;

			return logFileBuffer.substring(pos,posend);
		}
		catch(IOException ex){
				return "";
			}
	}
}
