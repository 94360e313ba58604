/*
 * Appends " (x86)" to the folder held by the startmenudestinationgraphisoft bean, but only on a
 * 64-bit OS. It also requires that neither the wow64mode64keywizardaction bean nor the
 * for3264wizardaction bean is in the wizard tree. The registry service answers the 64-bit
 * question, and build adds that service except on macOS.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class ModifyStartMenuDestinationFolderTo32Bit extends WizardAction
{
    public ModifyStartMenuDestinationFolderTo32Bit()
    {
    }

    public void execute(WizardBeanEvent event)
    {
        GSLogAll		gsLogAll = null;
        WizardBean		wizardBean;
        
        // The gslogall bean is optional; without it the action runs without logging.
        wizardBean = getWizardTree().findWizardBean("gslogall");
        if(wizardBean != null) 
     		  gsLogAll = (GSLogAll)wizardBean;           
        
        if(gsLogAll != null)
            gsLogAll.log("ModifyStartMenuDestinationFolderTo32Bit");

            {
                try
                {
                    GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.
                                                        getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
    
                    // On a 32-bit OS the folder stays as it is.
                    if(!gswrs.is64BitOS())
                        return;

     	            // Either marker bean in the tree also leaves the folder unchanged; only the
     	            // beans' presence matters.
     	            if(getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
    	            {
    		            return;
                    }
                    
                    if(getWizardTree().findWizardBean("for3264wizardaction") != null)
                        return;

           	        // The bean with this id must be a StartMenuDestinationBellano, because it is
           	        // cast without a check.
           	        WizardBean mywizard = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
                	StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)mywizard;
                	String startMenuDestinationFolder = startMenuDestinationBellano.getStartMenuDestination();
                    
                    // Appending only when the suffix is missing stops repeated runs from stacking
                    // it. "Tools" becomes "Tools (x86)", and a second run leaves that value as it
                    // is.
                    if(!(startMenuDestinationFolder.endsWith(" (x86)")))
                        startMenuDestinationFolder += " (x86)";
                    
                    startMenuDestinationBellano.setStartMenuDestination(startMenuDestinationFolder);
                    
                    if(gsLogAll != null)
                        gsLogAll.log("ModifyStartMenuDestinationFolderTo32Bit: " +
                                        "modified to (x86)");
                }
                catch(GSServiceException gssex)
                {
                    // A service error ends the action silently, with the folder unchanged.
                    return;
                }            
            }
    }

    /**
     *
     * @param support WizardBuilderSupport
     */
    public void build(WizardBuilderSupport support)
    {
        // Requires productService and adds the service classes. Failures are logged and the build
        // goes on.
        support.putRequiredService("productService");
        try
        {
            GSServiceManager.putClasses(support);
            if(!OS.isMacOSX())
                try
                {
                  GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                }
                catch(GSServiceException gssex)
                {
                  logEvent(this, "err", gssex);
                }
        }
        catch(IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }


}
