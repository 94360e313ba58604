package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;

/**
 * Wizard Action that holds a reference file path; its execution does nothing.
 */
public class HotfixReferenceFileWizardAction extends WizardAction 
{
    /**
     * Starts as an empty string rather than null; the setter stores whatever value it is given,
     * including null.
     */
    private String referenceFile = "";
	public HotfixReferenceFileWizardAction() { }

	public void execute(WizardBeanEvent event) { }
    
    public void setReferenceFile(String filePath)
    {
        referenceFile = filePath;
    }    
    
    public String getReferenceFile()
    {
        return referenceFile;
    }
    

}
