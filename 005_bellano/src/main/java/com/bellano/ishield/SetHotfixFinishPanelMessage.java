/*
 * Records one product's successful hotfix message on whichever finish-panel action bean exists,
 * for that bean to show later. When the bean sethotfixfinishpanel is found, AC goes to its AC
 * slot, and both BCM and BCS go to its BS slot. Otherwise the bean setebshotfixfinishpanel
 * receives BCM, BCS or BCP, each in its own slot. A slot is written only while its message is
 * still empty, so the first result recorded for a slot wins. Each write also clears the failed
 * message and marks the slot successful.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class SetHotfixFinishPanelMessage extends WizardAction{

    // message: the success message passed to the finish panel for the product
    private String message="";  
    /**
     * Selects the target slot by exact, case-sensitive match against AC, BCM, BCS or BCP. Any
     * other value, including the default empty string, changes nothing.
     */
    private String product="";  

    public void execute(WizardBeanEvent event){

        // The hotfix finish panel takes priority; the EBS panel is looked up only when this bean
        // is missing.
        WizardBean mywizard = getWizardTree().findWizardBean("sethotfixfinishpanel");
        if(mywizard != null) {
            
            SetHotfixFinishPanel setHotfixFinishPanel = (SetHotfixFinishPanel) mywizard;
            
            GSLogAll gsLogAll = null;
            WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
            if (wizardBean != null){
                gsLogAll = (GSLogAll) wizardBean;
            }
            if (gsLogAll != null){
                gsLogAll.log( "SetHotfixFinishPanelMessage");
            }

            if (product.equals("AC")) {
                // AC finishpanel message
                if ( setHotfixFinishPanel.getMessageAC().equals("") ) {

                    // The emptiness check above means that any AC call made after a message is
                    // already stored leaves the panel unchanged.
                    setHotfixFinishPanel.setMessageAC(message);
                    setHotfixFinishPanel.setFailedMessageAC("");
                    setHotfixFinishPanel.setSuccessAC(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:AC");
                    }

                }
            } else if (product.equals("BCM")) {
                // BS finishpanel message (BCM)
                if ( setHotfixFinishPanel.getMessageBS().equals("") ) {

                    // BCM and BCS share the single BS slot on this panel, so whichever of them
                    // runs first supplies the message shown.
                    setHotfixFinishPanel.setMessageBS(message);
                    setHotfixFinishPanel.setFailedMessageBS("");
                    setHotfixFinishPanel.setSuccessBS(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:BS");
                    }
                    
                }
            }
            else if (product.equals("BCS")) {

                // BS finishpanel message (BCS)
                if ( setHotfixFinishPanel.getMessageBS().equals("")) {

                    setHotfixFinishPanel.setMessageBS(message);
                    setHotfixFinishPanel.setFailedMessageBS("");
                    setHotfixFinishPanel.setSuccessBS(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:BS");
                    }
                }
            }
        } else {

            // EBS finishpanel message
            mywizard = getWizardTree().findWizardBean("setebshotfixfinishpanel");
                // With neither finish-panel bean present there is nowhere to store the message, so
                // the action ends without logging.
                if (mywizard == null) {
                    return;
            }
            
            SetEBSHotfixFinishPanel setEBSHotfixFinishPanel = (SetEBSHotfixFinishPanel) (Object) mywizard;
            
            GSLogAll gsLogAll = null;
            WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
            if (wizardBean != null){
                gsLogAll = (GSLogAll) wizardBean;
            }
            
            if (gsLogAll != null){
                gsLogAll.log( "SetHotfixFinishPanelMessage id:"+getBeanId());
            }
            // The EBS panel keeps BCM, BCS and BCP in separate slots, so each product value fills
            // its own message. AC has no slot here and is ignored.
            if (product.equals("BCM")) {
                if (setEBSHotfixFinishPanel.getMessageBCM().equals("")) {
                    
                    setEBSHotfixFinishPanel.setMessageBCM(message);
                    setEBSHotfixFinishPanel.setFailedMessageBCM("");
                    setEBSHotfixFinishPanel.setSuccessBCM(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:BCM");
                    }
                }
            } else if (product.equals("BCS")) {
                if (setEBSHotfixFinishPanel.getMessageBCS().equals("")) {
                    
                    setEBSHotfixFinishPanel.setMessageBCS(message);
                    setEBSHotfixFinishPanel.setFailedMessageBCS("");
                    setEBSHotfixFinishPanel.setSuccessBCS(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:BCS");
                    }
                }
            } else if (product.equals("BCP")) {
                // For example, product BCP with message M sets messageBCP to M, failedMessageBCP
                // to empty and successBCP to true, but only if messageBCP was empty before.
                if (setEBSHotfixFinishPanel.getMessageBCP().equals("")) {
                    
                    setEBSHotfixFinishPanel.setMessageBCP(message);
                    setEBSHotfixFinishPanel.setFailedMessageBCP("");
                    setEBSHotfixFinishPanel.setSuccessBCP(true);
                    
                    if (gsLogAll != null){
                        gsLogAll.log( "SetHotfixFinishPanelMessage:BCP");
                    }
                }
            }
            
        }
        
    }
    
    public SetHotfixFinishPanelMessage() {
        super();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }
}
