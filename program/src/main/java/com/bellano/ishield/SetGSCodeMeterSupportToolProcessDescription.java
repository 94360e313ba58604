package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/*---------------------------------------------------------------------------*/
/*
 * SetGSCodeMeterSupportToolProcessDescription
 */ 
/*---------------------------------------------------------------------------*/
public class SetGSCodeMeterSupportToolProcessDescription extends WizardAction {
    private String readGSCodeMeterSupportToolExecWizardActionID = "";
    private String runGSCodeMeterSupportToolExecWizardActionID = "";

    private static final long ONE_MINUTE_IN_MILLIS=60*1000;
    /**
     * the execute method
     */
    public void execute(WizardBeanEvent event) {

	// log output
	GSLogAll gsLogAll = null;
	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
	if (wizardBean != null) {
	    gsLogAll = (GSLogAll)wizardBean;
	}
	if (gsLogAll != null) {
	    gsLogAll.log("SetGSCodeMeterSupportToolProcessDescription (" + getBeanId() + ")");
	}

	// get output of the checker gscodemetersupporttool wizard
	wizardBean = getWizardTree().findWizardBean("readgscodemetersupporttoolcheckoutputwizardaction");
	if (wizardBean == null)
	    return;
	ReadGSCodeMeterSupportToolOutputWizardAction readGSCodeMeterSupportToolOutputWizardAction =
	    (ReadGSCodeMeterSupportToolOutputWizardAction)wizardBean;

	// The value must be a decimal integer string; otherwise Integer.parseInt throws
	// NumberFormatException, which is not caught here.
	int dongleFirmwareUpgradeNum = Integer.parseInt(readGSCodeMeterSupportToolOutputWizardAction.getDongleToFirmwareUpgrade());
	
	// 10 minutes are estimated for each firmware upgrade
	int requiredMinutes = dongleFirmwareUpgradeNum*10;

	Date date=new Date();
	// HH:mm carries no date, so a range crossing midnight shows as e.g. 23:50 to 00:20; the range
	// starts when this action runs.
	SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
	String formattedtimeBegin=simpleTimeFormat.format(date);
	// requiredMinutes is widened to long by ONE_MINUTE_IN_MILLIS, so the product cannot overflow
	// int. Example: 3 upgrades give 30 minutes, 1,800,000 ms; a start at 14:50 shows 14:50 to
	// 15:20.
	Date dateAfterRequiredMinutes=new Date(date.getTime()+requiredMinutes*ONE_MINUTE_IN_MILLIS);
	String formattedtimeEnd=simpleTimeFormat.format(dateAfterRequiredMinutes);
	
	// find the upgrade run action
	wizardBean = getWizardTree().findWizardBean("rungscodemetersuppporttoolupgrade");
	// Without the upgrade run action no description is set.
	if (wizardBean == null)
	    return;

	if (OS.isMacOSX()) {
	
	    // set the description with the estimated time range
	    GSMacAuthenticatedExecWizardAction gsMacAuthenticatedExecWizardAction = (GSMacAuthenticatedExecWizardAction) (Object) wizardBean;
	    // The $L(...) text names the GR_Strings bundle and the message key, with the begin and end
	    // times as its arguments.
	    gsMacAuthenticatedExecWizardAction.setDescription("$L(GR_Strings, CodeMeterKeyUpgradeProcessWithFirmware.message, " + formattedtimeBegin + ", " + formattedtimeEnd + ")");
	    if (gsLogAll != null) {
		gsLogAll.log("SetGSCodeMeterSupportToolProcessDescription (" + getBeanId() +
			     "): modified description: " +
			     gsMacAuthenticatedExecWizardAction.getDescription());
	    }
	} else {

	    // set the description with the estimated time range
	    ExecWizardActionBellano execWizardBellano = (ExecWizardActionBellano)wizardBean;
	    execWizardBellano.setDescription("$L(GR_Strings, CodeMeterKeyUpgradeProcessWithFirmware.message, " + formattedtimeBegin + ", " + formattedtimeEnd + ")");

	    if (gsLogAll != null) {
		gsLogAll.log("SetGSCodeMeterSupportToolProcessDescription (" + getBeanId() +
			     "): modified description: " +
			     execWizardBellano.getDescription());
	    }
	}
    }

    /**
     * sets the id of the read GSCodeMeterSupportTool exec wizard action object
     */
    public void setReadGSCodeMeterSupportToolExecWizardActionID(String readGSCodeMeterSupportToolExecWizardActionID) {
	this.readGSCodeMeterSupportToolExecWizardActionID = readGSCodeMeterSupportToolExecWizardActionID;
    }

    /**
     * returns the id of the read GSCodeMeterSupportTool exec wizard action object
     */
    public String getreadGSCodeMeterSupportToolExecWizardActionID() {
	return readGSCodeMeterSupportToolExecWizardActionID;
    }

    /**
     * sets the id of the run GSCodeMeterSupportTool exec wizard action object
     */
    public void setRunGSCodeMeterSupportToolExecWizardActionID(String runGSCodeMeterSupportToolExecWizardActionID) {
	this.runGSCodeMeterSupportToolExecWizardActionID = runGSCodeMeterSupportToolExecWizardActionID;
    }

    /**
     * returns the id of the run GSCodeMeterSupportTool exec wizard action object
     */
    public String getRunGSCodeMeterSupportToolExecWizardActionID() {
	return runGSCodeMeterSupportToolExecWizardActionID;
    }
}
