/*
 * Rewrites the texts of several wizard panels and exec actions so they match the Studio license,
 * once the installed license is known. Each step looks up a bean by ID in the wizard tree and
 * casts it to its panel or action type. It then replaces chosen field values, a choice label or
 * the description with localized-string expressions, writes the fields back, and logs the step
 * through the optional gslogall bean. The steps run in a fixed order and stop at the first missing
 * bean, which leaves earlier changes in place. The action depends on getebsinformationwizardaction
 * having stored its installed license before this action executes.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.actions.ExecWizardAction;
import com.installshield.wizardx.panels.UserInputField;

public class ModifyBIMcloudUpdatePanelsTextsWizardAction extends WizardAction {

	/**
	 * The event argument is not read; all inputs come from beans found in the wizard tree.
	 */
	public void execute(WizardBeanEvent wizardBeanEvent) {
		// Stays null when no gslogall bean exists, which is why every log call below is guarded.
		GSLogAll gsLogAll = null;
			
		//get gsLogAll bean 
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) {
        	gsLogAll = (GSLogAll)wizardBean;
        }               
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction");
        }               
        
        //get getEBSInformationWizardAction bean
        wizardBean = getWizardTree().findWizardBean("getebsinformationwizardaction");
        // Without the bean that reports the license nothing can be decided, so the action returns
        // before touching any panel.
        if (wizardBean == null) {
            return;
        }        
        GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction)wizardBean;
                
        //texts are modified only for the Studio license
		if (!getEBSInformationWizardAction.getInstalledLicense().equals("Studio")) {
            if (gsLogAll != null) {
            	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: installedLicense: " + getEBSInformationWizardAction.getInstalledLicense() + " -> nothing to do");
            }               
            return;
		} 
        
        //AllBIMcloudProductHotfixedUserInputPanel
		//get userInputPanel bean
        wizardBean = getWizardTree().findWizardBean("allbimcloudproducthotfixedfinishuserinputpanel");
        if (wizardBean == null) {
            return;
        }        
        UserInputPanelBellano allBIMcloudProductHotfixedFinishUserInputPanel = (UserInputPanelBellano)wizardBean;
        
        //set the UserInputFields of the userInputPanel
        UserInputField fields[] = allBIMcloudProductHotfixedFinishUserInputPanel.getFields();
        // The text is stored as an expression string naming a GR_Strings key and its arguments,
        // not as resolved text.
        fields[1].setValue("$L(GR_Strings, HotfixAllBIMcloudStudioProductHotfixed.message, $P(displayName), $W(getebsinformationwizardaction.version))");
        // The modified array is handed back through setFields so the panel takes the new value.
        allBIMcloudProductHotfixedFinishUserInputPanel.setFields(fields);
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: allbimcloudproducthotfixedfinishuserinputpanel set");
        }               
               
        //InstalledNotConfiguredBIMcloudProductFoundUserInputPanel
		//get userInputPanel bean
        wizardBean = getWizardTree().findWizardBean("installednotconfiguredbimcloudproductfoundfinishuserinputpanel");
        if (wizardBean == null) {
            return;
        }
        UserInputPanelBellano installedNotConfiguredBIMcloudProductFoundFinishUserInputPanel = (UserInputPanelBellano)wizardBean;
        
		//set the UserInputFields of the userInputPanel
        fields = installedNotConfiguredBIMcloudProductFoundFinishUserInputPanel.getFields();
        // The display name is supplied twice because the message takes two arguments.
        fields[1].setValue("$L(GR_Strings, UpdateFoundInstalledNotConfiguredBCU.message, $P(displayName), $P(displayName))");
        installedNotConfiguredBIMcloudProductFoundFinishUserInputPanel.setFields(fields);
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: installednotconfiguredbimcloudproductfoundfinishuserinputpanel set");
        }            	        
        
        //VersionBuildNumberRelationWarningUserInputPanelBellano
        //get userInputPanelBellano bean
        wizardBean = getWizardTree().findWizardBean("versionbuildnumberrelationwarninguserinputpanelgraphisoft");
        if (wizardBean == null) {
            return;
        }        
        // A null check guards the lookup, but a bean of another type would fail here with
        // ClassCastException.
        UserInputPanelBellano versionBuildNumberRelationWarningUserInputPanelBellano = (UserInputPanelBellano)wizardBean;

        //set the UserInputFields of the userInputPanelBellano
        fields = versionBuildNumberRelationWarningUserInputPanelBellano.getFields();
        fields[1].setValue("$L(GR_Strings, HotfixVersionBuildNumberRelationWarning.studio.message)");
        versionBuildNumberRelationWarningUserInputPanelBellano.setFields(fields);
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: versionbuildnumberrelationwarninguserinputpanelgraphisoft set");
        }               
                        
        //SelectEBSProductHotfixUserInputPanel
        //get selectEBSProductHotfixUserInputPanel bean
        wizardBean = getWizardTree().findWizardBean("selectebsproducthotfixuserinputpanelgraphisoft");
        if (wizardBean == null) {
            return;
        }        
        SelectEBSProductHotfixUserInputPanelBellano selectEBSProductHotfixUserInputPanelBellano = (SelectEBSProductHotfixUserInputPanelBellano)wizardBean;
        
        //set the UserInputFields of the selectEBSProductHotfixUserInputPanel
        fields = selectEBSProductHotfixUserInputPanelBellano.getFields();
        // Three positions change on this panel: the first field's text, the label of the first
        // choice of the fourth field, and the seventh field's text.
        fields[0].setValue("$L(GR_Strings, HotfixBIMcloudStudioCanBeUpdatedProducts.message, $P(displayName), $W(getebsinformationwizardaction.version), $W(getebsinformationwizardaction.installedOrRegisteredPortalServerLocationPlatform))");
        // The first choice's display name is changed in place through the array that getChoices
        // returns.
        fields[3].getChoices()[0].setDisplayName("$L(GR_Strings, HotfixBIMcloudStudioUpdateBCS.message)");
        fields[6].setValue("$L(GR_Strings, HotfixBIMcloudStudioUpdatedBCS.message)");
        selectEBSProductHotfixUserInputPanelBellano.setFields(fields);                     
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: selectebsproducthotfixuserinputpanelgraphisoft set");
        }               

		//set runbimcloudserverstopexecwizardaction.description
        wizardBean = getWizardTree().findWizardBean("runbimcloudserverstopexecwizardaction");
        if (wizardBean == null) {
            return;
        }
        // The bean has a different class on each platform: ExecWizardAction elsewhere and
        // GSMacAuthenticatedExecWizardAction on macOS. Both branches set the same description, but
        // each cast must match the bean that platform supplies.
        if (!OS.isMacOSX()) {
        	ExecWizardAction runBIMcloudServerStopExecWizardAction = (ExecWizardAction)wizardBean;
        	runBIMcloudServerStopExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigStopProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        } else {
        	GSMacAuthenticatedExecWizardAction runBIMcloudServerStopExecWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
        	runBIMcloudServerStopExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigStopProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        }
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: runbimcloudserverstopexecwizardaction set");
        }               
        
        //Start Modify Uninstall texts
        //set runbimcloudserverunregisterexecwizardaction.description
        wizardBean = getWizardTree().findWizardBean("runbimcloudserverunregisterexecwizardaction");
        if (wizardBean == null) {
            return;
        }

        if (!OS.isMacOSX()) {
        	ExecWizardAction runBIMcloudServerUnregisterExecWizardAction = (ExecWizardAction)wizardBean;
        	// The nested $L passes the localized server name as the argument of the progress
        	// message.
        	runBIMcloudServerUnregisterExecWizardAction.setDescription("$L(GR_Strings, RunEBSUnregisterProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        } else {
        	GSMacAuthenticatedExecWizardAction runBIMcloudServerUnregisterExecWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
        	runBIMcloudServerUnregisterExecWizardAction.setDescription("$L(GR_Strings, RunEBSUnregisterProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        }        
                
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: runbimcloudserverunregisterexecwizardaction set");
        }               
        
        //set bimcloudserverstopfailedfinishuserinputpanel
        wizardBean = getWizardTree().findWizardBean("bimcloudserverstopfailedfinishuserinputpanelgraphisoft");
        if (wizardBean == null) {
            return;
        }
        // This panel is a FinishUserInputPanelBellano, not a UserInputPanelBellano, so the
        // cast must match that type.
        FinishUserInputPanelBellano bimcloudServerStopFailedFinishUserInputPanelBellano = (FinishUserInputPanelBellano)wizardBean;
        fields = bimcloudServerStopFailedFinishUserInputPanelBellano.getFields();
        // The failure message is built from the same localized server name as the progress
        // descriptions.
        fields[1].setValue("$L(GR_Strings, StopFailedEBS.hotfixMessage, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        bimcloudServerStopFailedFinishUserInputPanelBellano.setFields(fields); 
        
        if (gsLogAll != null) {
	    	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: bimcloudserverstopfailedfinishuserinputpanelgraphisoft set");
	    }               
        //Start Modify Update texts
        //set runbimcloudserverregisterexecwizardaction.description
        wizardBean = getWizardTree().findWizardBean("runbimcloudserverregisterexecwizardaction");
        if (wizardBean == null) {
            return;
        }
        if (!OS.isMacOSX()) {
        	ExecWizardAction runBIMcloudServerRegisterExecWizardAction = (ExecWizardAction)wizardBean;
        	runBIMcloudServerRegisterExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        } else {
        	GSMacAuthenticatedExecWizardAction runBIMcloudServerRegisterExecWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
        	runBIMcloudServerRegisterExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        }        
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: runbimcloudserverregisterexecwizardaction set");
        }               
        
        //set runbimcloudserverstartexecwizardaction.description
        wizardBean = getWizardTree().findWizardBean("runbimcloudserverstartexecwizardaction");
        // A missing start bean only skips this final description; everything before it has already
        // been set.
        if (wizardBean == null) {
            return;
        }
        if (!OS.isMacOSX()) {
        	ExecWizardAction runBIMcloudServerStartExecWizardAction = (ExecWizardAction)wizardBean;
        	runBIMcloudServerStartExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigStartProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        } else {
        	GSMacAuthenticatedExecWizardAction runBIMcloudServerStartExecWizardAction = (GSMacAuthenticatedExecWizardAction)wizardBean;
        	runBIMcloudServerStartExecWizardAction.setDescription("$L(GR_Strings, RunEBSConfigStartProgress.message, $L(GR_Strings, BIMcloudServer.studio.localizedName))");
        }        
        if (gsLogAll != null) {
        	gsLogAll.log("ModifyBIMcloudUpdatePanelsTextsWizardAction: runbimcloudserverstartexecwizardaction set");
        }               
                
	}
	
}
