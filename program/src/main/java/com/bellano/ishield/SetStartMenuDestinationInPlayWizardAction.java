/*
 * Sets the start-menu destination on the StartMenuDestinationBellano panel from a recorded value.
 * execute calls getRecordedValue, which finds the "startMenuDestination" value in the file whose
 * path AdvancedLogCreateWizardAction.getPlay returns. A missing key or a read failure yields "",
 * and that empty string is still set on the panel.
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

public class SetStartMenuDestinationInPlayWizardAction 
    extends WizardAction
{
    public void execute(WizardBeanEvent event)
    {
        //Setup Java Log Subsystem
        GSLogAll gsLogAll = null;
        WizardBean mywizardLog = getWizardTree().findWizardBean("gslogall");
        if (mywizardLog != null)
            gsLogAll = (GSLogAll)mywizardLog;
        if (gsLogAll != null)
            gsLogAll.log("SetStartMenuDestinationInPlayWizardAction (" + getBeanId() + ")");
        
        String startMenuDestination = getRecordedValue("startMenuDestination");
        
        WizardBean startMenuDestinationBellanoPanel = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
        
        StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)startMenuDestinationBellanoPanel;
        startMenuDestinationBellano.setStartMenuDestination(startMenuDestination);
        
    }

    private String getRecordedValue(String Key)
    {
        try {
            StringBuffer buffer = new StringBuffer();
            WizardBean  mywizard = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
            AdvancedLogCreateWizardAction advancedLogCreateWizardAction = (AdvancedLogCreateWizardAction)mywizard;
            String Path = advancedLogCreateWizardAction.getPlay();
            
            // The whole file is read as UTF-8 into memory before any search. The finally block
            // closes the stream even if reading fails.
            FileInputStream fis = new FileInputStream(Path);
            try {
                InputStreamReader isr = new InputStreamReader( fis, "UTF8");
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
            // The first occurrence anywhere in the text is used, not only one at the start of a
            // line.
            int pos = logFileBuffer.indexOf(Key);
            if(pos == -1)
                return "";
            
            // skip the key and its separator character
            pos += Key.length();
            pos++;
            // Example: "startMenuDestination=My Group\r\n" skips the key and '=', then stops at
            // '\r', giving "My Group". A key at the very end of the file pushes pos past the
            // length, so "" is returned.
            if (pos > logFileBuffer.length())
                return "";
            
            int posend = pos;
            while (posend < logFileBuffer.length() && (logFileBuffer.charAt(posend) != '\n' && logFileBuffer.charAt(posend) != '\r'))
                posend++;
            
            return logFileBuffer.substring(pos, posend);
        
        } catch (IOException ex) {
            return "";
        }
    }
}
