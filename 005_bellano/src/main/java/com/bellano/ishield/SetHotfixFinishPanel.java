/*
 * Builds the finish panel's report of hotfix results for two products, using the
 * messageAC/successAC and messageBS/successBS fields. SetHotfixFinishPanelMessage fills those
 * fields through the setters during the wizard, and execute reads them later. So execute must run
 * after every result has been recorded. execute picks template fields from the panel's existing
 * field list by fixed position, sets each one to an HTML-wrapped resolved message, and replaces
 * the panel's fields with only the picked ones. A reported failure switches the panel's
 * description from the success report to the plain report text.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizardx.panels.UserInputField;

public class SetHotfixFinishPanel extends WizardAction{
    
    /**
     * An empty string means no result was recorded for this product, so execute adds no field for
     * it. SetHotfixFinishPanelMessage only writes here while the value is still empty.
     */
    private String messageAC = ""; // ArchiCAD message
    private String messageBS = ""; // BIM Server message
    /**
     * Shown as a second line only when successAC is false. The success path in
     * SetHotfixFinishPanelMessage resets it to empty.
     */
    private String failedMessageAC = ""; // ArchiCAD failed message
    private String failedMessageBS = ""; // BIM Server failed message
    
    /**
     * Chooses between the one-field success layout and the two-field failure layout for the AC
     * result. It is read only when messageAC is non-empty.
     */
    boolean successAC=false;
    boolean successBS=false;


    public void execute(WizardBeanEvent event){
        
        GSLogAll gsLogAll = null;
        
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null){
            gsLogAll = (GSLogAll)wizardBean; 
        }
        
        if (gsLogAll != null){
            gsLogAll.log( "SetHotfixFinishPanel");
        }

        WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
        UserInputPanelBellano finishPanel = (UserInputPanelBellano) mywizard;
        
        // Stays empty when the product check panel bean is absent, so the success report is then
        // built with an empty version argument.
        String version = "";
        
        mywizard = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
        if (mywizard != null) {
            GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) mywizard;
            version = gsInstalledProductCheckPanel.getHotfixProductVersion().getShortVersionString();
        }
        
        // The success report description is used only when the EBS information bean is present.
        // The plain description is cleared so that only the HTML one shows.
        mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
        if (mywizard != null) {
            finishPanel.setShowBorder(false);
            finishPanel.setDescriptionHtml("$L(GR_Strings, UpdateACBS.Success.Report.message, " + version + ")");
            
            finishPanel.setDescription("");
        }

        UserInputField [] fields = finishPanel.getFields();
        
        // Counts the fields to show: each product with a non-empty message takes one field on
        // success and two on failure. For example, AC succeeded and BS failed gives 1 + 2 = 3
        // fields, while both messages empty gives an empty array.
        int length = 0;
        
        if (!messageAC.equals("")) {
            if (successAC) {
                length = length+1;
            } else {
                length = length+2;
            }
        }
        if (!messageBS.equals("")) {
            if (successBS) {
                length = length + 1;
            } else {
                length = length + 2;
            }
        }
        UserInputField [] fieldsNew = new UserInputField[length];
        
        // Next free slot in fieldsNew; AC entries are always placed before BS entries.
        int pos=0;
        
        if (!messageAC.equals("")) {
            if (successAC) {
                
                if (gsLogAll != null){
                    gsLogAll.log( "SetHotfixFinishPanel: AC: success");
                }
                
                // Index 0 of the panel's original fields is the AC success template, indices 1 and
                // 2 are the AC failure pair, 3 is the BS success field, and 4 and 5 are the BS
                // failure pair. The panel therefore needs at least as many fields as the highest
                // index used.
                fieldsNew[pos] = fields[0];
                
                String message = "<html>ArchiCAD:"+resolveString(messageAC)+"</html>";
                fieldsNew[pos].setValue(message);

                pos=pos+1;
                
            } else {

                // A failure replaces any success report set above: the border is restored, and the
                // HTML description is cleared in favour of the plain report text.
                finishPanel.setShowBorder(true);
                
                finishPanel.setDescriptionHtml("");
                
                finishPanel.setDescription("$L(GR_Strings, UpdateACBS.Report.message, $P(displayName))");
                
                // AC
                if (gsLogAll != null){
                    gsLogAll.log( "SetHotfixFinishPanel: AC: failed");
                }
                
                fieldsNew[pos] = fields[1];
                fieldsNew[pos+1] = fields[2];
                
                String message = "<html>ArchiCAD:"+resolveString(messageAC)+"</html>";
                fieldsNew[pos].setValue(message);
                message = "<html>"+resolveString(failedMessageAC)+"</html>";
                fieldsNew[pos+1].setValue(message);

                pos=pos+2;
            
            }
        }
        
        if (!messageBS.equals("")) {
            if (successBS) {

                if (gsLogAll != null){
                    gsLogAll.log( "SetHotfixFinishPanel: BS: success");
                }
                
                fieldsNew[pos] = fields[3];
                
                String message = "<html>"+resolveString("$L(GR_Strings, Product.BIMServer.localizedName)")+":"+resolveString(messageBS)+"</html>";
                fieldsNew[pos].setValue(message);

                pos=pos+1;

            } else {
                
                // This is the same switch as for an AC failure, so a failure of either product is
                // enough to change the panel's description.
                finishPanel.setShowBorder(true);
                
                finishPanel.setDescriptionHtml("");
            
                finishPanel.setDescription("$L(GR_Strings, UpdateACBS.Report.message, $P(displayName))");

                // BS
                if (gsLogAll != null){
                    gsLogAll.log( "SetHotfixFinishPanel: BS: failed");
                }
                
                fieldsNew[pos] = fields[4];
                fieldsNew[pos+1] = fields[5];
                
                String message = "<html>"+resolveString("$L(GR_Strings, Product.BIMServer.localizedName)")+":"+resolveString(messageBS)+"</html>";
                fieldsNew[pos].setValue(message);
                message="<html>"+resolveString(failedMessageBS)+"</html>";
                fieldsNew[pos+1].setValue(message);

                pos=pos+2;
                
            }
        }
        
        // Replaces the panel's fields with only the selected ones, so templates for products
        // without a message are not displayed.
        finishPanel.setFields(fieldsNew);

    }

    public SetHotfixFinishPanel() {
        super();
    }

    public void setMessageAC(String messageAC) {
        this.messageAC = messageAC;
    }

    public String getMessageAC() {
        return messageAC;
    }

    public void setMessageBS(String messageBS) {
        this.messageBS = messageBS;
    }

    public String getMessageBS() {
        return messageBS;
    }

    public void setFailedMessageAC(String failedMessageAC) {
        this.failedMessageAC = failedMessageAC;
    }

    public String getFailedMessageAC() {
        return failedMessageAC;
    }

    public void setFailedMessageBS(String failedMessageBS) {
        this.failedMessageBS = failedMessageBS;
    }

    public String getFailedMessageBS() {
        return failedMessageBS;
    }

    public void setSuccessAC(boolean successAC) {
        this.successAC = successAC;
    }

    public boolean isSuccessAC() {
        return successAC;
    }

    public void setSuccessBS(boolean successBS) {
        this.successBS = successBS;
    }

    public boolean isSuccessBS() {
        return successBS;
    }
}
