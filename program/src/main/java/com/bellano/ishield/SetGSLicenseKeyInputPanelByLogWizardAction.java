/*
 * Fills the license key input panel's user name and license key from a played-back log file.
 * execute asks getRecordedValue for each value. getRecordedValue reads the whole file at the path
 * given by the advanced log action's getPlay as UTF-8. It returns the text after the key, up to
 * the end of that line.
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

/**
 * This class sets the GSLicenseKeyInputPanel properties by beanId:gslicensekeyinputpanel.userName and beanId:gslicensekeyinputpanel.licenseKey
 * read from the played log file. Values that cannot be read are set to empty strings.
 */
public class SetGSLicenseKeyInputPanelByLogWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event) {
		// Each call rereads the whole log file, so one execute reads it twice.
		String userName = getRecordedValue("beanId:gslicensekeyinputpanel.userName");
		String licenseKey = getRecordedValue("beanId:gslicensekeyinputpanel.licenseKey");
		WizardBean mywizard = getWizardTree().findWizardBean("gslicensekeyinputpanel");
		GSLicenseKeyInputPanel gsLicenseKeyInputPanel = (GSLicenseKeyInputPanel) mywizard;
		gsLicenseKeyInputPanel.setUserName(userName);
		gsLicenseKeyInputPanel.setLicenseKey(licenseKey);
	}

	private String getRecordedValue(String Key) {
		try
		{
			StringBuffer buffer = new StringBuffer();
			WizardBean mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction advancedLogCreateWizardAction = (AdvancedLogCreateWizardAction) mywizard;
			String Path 				= advancedLogCreateWizardAction.getPlay();
			FileInputStream fis         = new FileInputStream(Path);
			try
			{
			InputStreamReader isr       = new InputStreamReader(fis, "UTF8");
			Reader in                   = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1)
				buffer.append((char)ch);
			in.close();
			}
			finally
			{
				fis.close();
			}
			String logFileBuffer = buffer.toString();
			// Only the first occurrence of the key in the file is used.
			int pos = logFileBuffer.indexOf(Key);
			if( pos == -1 ) {
				return "";
			}
			// skip the key and the separator character after it
			pos = pos + Key.length();
			// Example: with "beanId:gslicensekeyinputpanel.licenseKey=ABC\r\n", pos lands just
			// past '=' and the scan below stops at '\r', giving "ABC".
			pos++;

			int posend = pos;
			// Stopping at either '\r' or '\n' gives the same value for both line-ending styles.
			// With no line break, the value runs to the end of the file.
			for( ; posend < logFileBuffer.length() && logFileBuffer.charAt(posend) != '\n' && logFileBuffer.charAt(posend) != '\r';posend++)
				;
			return logFileBuffer.substring(pos, posend);
		}
		catch (IOException ex) {
			return "";
		}
	}
}
