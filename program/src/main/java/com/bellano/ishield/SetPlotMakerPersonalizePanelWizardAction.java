/*
 * execute fetches the user and company names by key through getRecordedValue and writes each into
 * the panel field with the matching name. getRecordedValue reads the whole play file again on
 * every call, so each execute reads it twice. A value that cannot be found comes back empty and
 * clears its field.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Refills the personalization panel fields from values recorded in the play file of the
 * "advancedlogcreatewizardaction" bean.
 */
public class SetPlotMakerPersonalizePanelWizardAction extends WizardAction
{
    public void execute( WizardBeanEvent event )
    {
        String  userName = getRecordedValue("beanId:plotmakerpersonalizationuserpanel.userName");
        String  companyName = getRecordedValue("beanId:plotmakerpersonalizationuserpanel.companyName");

        WizardBean mywizard = getWizardTree().findWizardBean("plotmakerpersonalizationuserpanel");
        UserInputPanel userInputPanel = (UserInputPanel) mywizard;
        int fieldNum = userInputPanel.getFields().length;
        UserInputField  userInputField[] = new UserInputField[fieldNum];
        userInputField = userInputPanel.getFields();
        for (int i = 0; i < fieldNum; i++)
        {
            if (userInputField[i].getName().compareTo("userNameEdit") == 0)
                userInputField[i].setValue(userName);
            else
            if (userInputField[i].getName().compareTo("companyNameEdit") == 0)
                userInputField[i].setValue(companyName);
        }
    }

    /**
     * Finds the first occurrence of key in the play file and returns the rest of that line after
     * one separator character. For the line
     * "beanId:plotmakerpersonalizationuserpanel.userName=Sample User", pos lands just past the key
     * and the increment skips "=". The value up to the line break is then "Sample User".
     */
    private String getRecordedValue(String key)
    {
        try
        {
            StringBuffer    buffer = new StringBuffer();
            WizardBean  mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
            AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction) mywizard;
            String          path = logWizardAction.getPlay();
            FileInputStream fis = new FileInputStream(path);
            try
            {
            // The file is decoded as UTF-8 rather than with the platform charset.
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
                // Closing fis here also covers the case where reading throws before in.close runs.
                fis.close();
            }

            String  logFileBuffer = buffer.toString();
            int pos = logFileBuffer.indexOf(key);
            // A key absent from the file yields "", which execute writes into the field.
            if (pos == -1) return "";
            pos += key.length();
            pos++;

            int posend = pos;
            // The value ends at the first CR or LF or at the end of the text, so Windows and Unix
            // line endings give the same value.
            while (posend < logFileBuffer.length() &&
                logFileBuffer.charAt(posend) != '\n' &&
                logFileBuffer.charAt(posend) != '\r' )
                    {
                    posend++;
                    }

            return logFileBuffer.substring(pos, posend);
        }
        catch (IOException ex)
        {
            // Any IOException, such as a missing play file, yields an empty value.
            return "";
        }
    }
}
