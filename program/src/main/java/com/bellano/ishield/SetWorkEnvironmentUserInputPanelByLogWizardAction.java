/*
 * Gets the play file path from the AdvancedLogCreateWizardAction bean and looks there for the key
 * beanId:<panel id>.comboWorkEnvironments. The text that follows the key is written into the
 * panel's second input field.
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

/**
 * Sets the work environment panel's selection from the value recorded in the play file of the
 * "advancedlogcreatewizardaction" bean.
 */
public class SetWorkEnvironmentUserInputPanelByLogWizardAction extends WizardAction {

	private String workEnvironmentUserInputPanelId = "";
	
	// bean property accessors
	public void setWorkEnvironmentUserInputPanelId(String workEnvironmentUserInputPanelId) {
		this.workEnvironmentUserInputPanelId = workEnvironmentUserInputPanelId;
	}

	public String getWorkEnvironmentUserInputPanelId() {
		return workEnvironmentUserInputPanelId;
	}
	
	/**
	 * Returns what follows the first occurrence of key, skipping one delimiter character, up to
	 * the next line break or the end of the file. For example, the line
	 * "beanId:p.comboWorkEnvironments=Office" yields "Office". A missing key or an unreadable file
	 * gives "".
	 */
	private String getRecordedValue(String key)
	{
		try{
			StringBuffer buffer = new StringBuffer();
			WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction)mywizard;
			String path = logWizardAction.getPlay();
			
			FileInputStream fis = new FileInputStream(path);
			try {
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
			int ch;
			
			while ((ch = in.read()) > -1) {
				buffer.append((char)ch);
			}
			
			in.close();
			} finally {
				fis.close();
			}
			String logFileBuffer = buffer.toString();
			
			int pos = logFileBuffer.indexOf(key);
			if (pos == -1)
				return "";
			
			int posend;

			pos += key.length();
			
			//skip one more character: the delimiter
			pos++;

			posend = pos;
			while (posend < logFileBuffer.length() && 
					logFileBuffer.charAt(posend) != '\n' && 
					logFileBuffer.charAt(posend) != '\r'){
				posend++;
			}
			return logFileBuffer.substring(pos, posend);
		}
		catch(IOException ex){
			return "";
		}
	}
	
	public void execute(WizardBeanEvent event) {
		WizardBean mywizard = getWizardTree().findWizardBean(workEnvironmentUserInputPanelId);
		
		// An unknown panel id leaves everything unchanged.
		if (mywizard != null) {
			WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = (WorkEnvironmentUserInputPanel) mywizard;
			String selected = getRecordedValue("beanId:" + workEnvironmentUserInputPanelId + ".comboWorkEnvironments") ; 
			final int fieldNum = workEnvironmentUserInputPanel.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = workEnvironmentUserInputPanel.getFields();
			
			// The recorded value goes to the field at index 1. An empty string is written when
			// nothing was recorded.
			userInputField[1].setValue(selected);
		}
	}
}
