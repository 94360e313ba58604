/*
 * Parses a text file written by an external support tool into string properties that later wizard
 * steps read through the getters. execute resolves outputFilePath, loads the whole file with
 * readFileBody and scans it for fixed markers: an HID change count, a firmware update count, an
 * internet flag, a success word and serial numbers with their error kinds. Properties are assigned
 * only on a match, so values from setters or an earlier run stay when a marker is missing.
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

public class ReadGSCodeMeterSupportToolOutputWizardAction extends WizardAction
{
    /**
     * The result properties hold "" for no and "1" for yes, except the firmware count, its time
     * value and the generated error text.
     */
    private String dongleToUpgrade = "";
    private String dongleToFirmwareUpgrade = "";
    private String dongleToFirmwareUpgradeRequiredTime = "";
    private String gsWebSiteAvailable = "";
    private String outputFilePath = "";
    private String success = "";
    private String errorSerials = "";
    
    public static final String DONGLE_TO_UPGRADE_STRING = "HIDChangeNumber:";
    public static final String DONGLE_TO_FIRMWARE_UPGRADE_STRING = "FirmwareUpdateNumber:";
    public static final String GS_WEBSITE_AVAILABLE_STRING = "Internet:yes";
    public static final String SUCCESS_STRING = "Success";
    public static final String SERIAL_NUMBER_STRING = "SN:";
    public static final String FIRMWARE_ERROR_STRING = "Firmware Error";
    public static final String HID_ERROR_STRING = "HID Error";

	public void execute(WizardBeanEvent event)
	{
        GSLogAll gsLogAll = null;
        {
            // Logging is optional: without a bean with this id, the null checks skip every log
            // call below.
            WizardBean mainWizard = getWizardTree().findWizardBean("gslogall");
            if(mainWizard!=null) 
                gsLogAll = (GSLogAll)mainWizard;
        }
        
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ")");
        // readFileBody returns "" when the file cannot be opened or read, so every marker test
        // below then fails and the properties keep their prior values.
        String fileBody = readFileBody(resolveString(outputFilePath));
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + "): outputFileBody: "+fileBody);
        
        // A match needs the marker but not the marker followed by 0: "HIDChangeNumber:2" sets "1",
        // while "HIDChangeNumber:0" leaves it unchanged.
        if(fileBody.indexOf(DONGLE_TO_UPGRADE_STRING+"0")==-1&&fileBody.indexOf(DONGLE_TO_UPGRADE_STRING)!=-1)
            dongleToUpgrade = "1";
        
        int firmwareStart = fileBody.indexOf(DONGLE_TO_FIRMWARE_UPGRADE_STRING);
        if(firmwareStart!=-1){
            String numberString = fileBody.substring(firmwareStart+DONGLE_TO_FIRMWARE_UPGRADE_STRING.length());
            
            // Only the first marker counts; this cuts the text after it at its first non-digit, so
            // "7\r\nInternet:yes" becomes "7", and if digits run to the end of the file the whole
            // rest is kept.
            for(int i=0;i<numberString.length();i++)
               if(numberString.substring(i,i+1).compareTo("0")<0||numberString.substring(i,i+1).compareTo("9")>0) {
                  numberString = numberString.substring(0,i);
                  break;
               }
            
            // When no digit directly follows the marker, numberString is "" and parseInt throws a
            // NumberFormatException that execute does not catch.
            int foundInt = Integer.parseInt(numberString);
            if(foundInt!=0){
                dongleToFirmwareUpgrade = Integer.toString(foundInt);
                // The required time is ten times the count, so a count of 7 gives "7" and "70"; a
                // count of 0 leaves both properties as they were.
                dongleToFirmwareUpgradeRequiredTime = Integer.toString(foundInt*10);
            }
        }
        
        if(fileBody.indexOf(GS_WEBSITE_AVAILABLE_STRING)!=-1)
            gsWebSiteAvailable = "1";
        
        if(fileBody.indexOf(SUCCESS_STRING)!=-1)
            success = "1";
        
        // Builds an HTML block of $L macro strings, one line per serial number, left unresolved
        // here; nothing is added when the file has no serial marker.
        int errorSerialStart = fileBody.indexOf(SERIAL_NUMBER_STRING);
        if(errorSerialStart!=-1){
            errorSerials = "<blockquote>";
            String numberString = fileBody.substring(errorSerialStart+SERIAL_NUMBER_STRING.length());
            while(errorSerialStart!=-1){
                String serialNumber = "";
                int numberLen = 0;
                // Scans to the first character that is neither a digit nor '-', so "SN:3-1234567
                // HID Error" yields "3-1234567"; if no such character exists, the loop ends
                // without a break and serialNumber stays "".
                for(numberLen=0;numberLen<numberString.length();numberLen++)
                    if((numberString.substring(numberLen,numberLen+1).compareTo("0")<0||numberString.substring(numberLen,numberLen+1).compareTo("9")>0)&&numberString.substring(numberLen,numberLen+1).compareTo("-")!=0){
                        serialNumber = numberString.substring(0,numberLen);
                        break;
                    }

                // numberString now starts after the serial, and trimming lets startsWith find an
                // error label that follows a space.
                numberString = numberString.substring(numberLen);
                numberString = numberString.trim();

                errorSerials += "$L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.serialnumber.message, "+serialNumber+") ";
                
                if(numberString.startsWith(FIRMWARE_ERROR_STRING))
                    errorSerials += "$L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.firmwarefailed.message)";
                else if(numberString.startsWith(HID_ERROR_STRING))
                    errorSerials += "$L(GR_Strings, CodeMeterKeyUpgradeProcessFailed.hidupgradefailed.message)";
                errorSerials += "<br>";
                    
                // The search continues in the remaining text, so each serial marker is handled
                // once in file order; -1 ends the loop.
                errorSerialStart = numberString.indexOf(SERIAL_NUMBER_STRING);
                numberString = numberString.substring(errorSerialStart+SERIAL_NUMBER_STRING.length());
            }
            errorSerials += "</blockquote>";
        }
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : dongleToUpgrade:"+dongleToUpgrade);
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : dongleToFirmwareUpgrade:"+dongleToFirmwareUpgrade);
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : dongleToFirmwareUpgradeRequiredTime:"+dongleToFirmwareUpgradeRequiredTime);
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : gsWebSiteAvailable:"+gsWebSiteAvailable);
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : success:"+success);
        if (gsLogAll != null) gsLogAll.log("ReadGSCodeMeterSupportToolOutputWizardAction (" + getBeanId() + ") : errorSerials:"+errorSerials);
	}


    /**
     * Reads the file one character at a time with the platform default charset and returns its
     * full text, or "" on any IOException.
     */
    private String readFileBody(String filePath){
        String fileBody = "";
        try
        {             
            StringBuffer str = new StringBuffer();
            FileInputStream stream = new FileInputStream(filePath);
            InputStreamReader reader = new InputStreamReader(stream);
            Reader in = new BufferedReader(reader);
            int ch;
            while ((ch = in.read()) > -1) {
                str.append((char)ch);
            }
            in.close();
            fileBody = str.toString();
        } catch (IOException gsException)
        {
            fileBody = "";
        }                    
        return fileBody;
    }

    public void setDongleToUpgrade( String dongleToUpgrade ) {
        this.dongleToUpgrade = dongleToUpgrade;
    }    

    public String getDongleToUpgrade() {
        return dongleToUpgrade;
    }

    public void setDongleToFirmwareUpgrade( String dongleToFirmwareUpgrade ) {
        this.dongleToFirmwareUpgrade = dongleToFirmwareUpgrade;
    }    

    public String getDongleToFirmwareUpgrade() {
        return dongleToFirmwareUpgrade;
    }

    public void setDongleToFirmwareUpgradeRequiredTime( String dongleToFirmwareUpgradeRequiredTime ) {
        this.dongleToFirmwareUpgradeRequiredTime = dongleToFirmwareUpgradeRequiredTime;
    }    

    public String getDongleToFirmwareUpgradeRequiredTime() {
        return dongleToFirmwareUpgradeRequiredTime;
    }

    public void setGsWebSiteAvailable( String gsWebSiteAvailable ) {
        this.gsWebSiteAvailable = gsWebSiteAvailable;
    }    

    public String getGsWebSiteAvailable() {
        return gsWebSiteAvailable;
    }      

    public void setOutputFilePath( String outputFilePath ) {
        this.outputFilePath = outputFilePath;
    }    

    public String getOutputFilePath() {
        return outputFilePath;
    }       

    public void setSuccess( String success ) {
        this.success = success;
    }    

    public String getSuccess() {
        return success;
    }    
    
    public void setErrorSerials( String errorSerials ) {
        this.errorSerials = errorSerials;
    }    

    public String getErrorSerials() {
        return errorSerials;
    }     
}
