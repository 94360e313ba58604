/*
 * Applies the install location, program group and add/remove string tied to the setup type chosen
 * on the "options" panel. execute reads the selected setup-type ID and finds the first optionPaths
 * entry that begins with that ID and a semicolon. It then splits the rest of that entry into three
 * fields. The install location is resolved against a platform-specific base and written as the
 * installLocation property of the root product bean. The other two fields go to the start-menu
 * panel and the add/remove action found in the same wizard tree. optionPaths must be set before
 * execute runs; if no entry matches, nothing changes.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetPathsBySelectedOption 
    extends WizardAction
{
    /**
     * Holds the configured entries. The empty default means execute loops zero times until
     * setOptionPaths supplies them.
     */
    private String[] optionPaths = new String[0]; 

    public void execute(WizardBeanEvent event)
    {
        //Setup Java Log Subsystem
        GSLogAll gsLogAll = null;
        WizardBean mywizardLog = getWizardTree().findWizardBean("gslogall");
        if (mywizardLog != null)
            gsLogAll = (GSLogAll)mywizardLog;
        if (gsLogAll != null)
            gsLogAll.log("SetPathsBySelectedOption (" + getBeanId() + ")");
    
        
        WizardBean  mywizard = getWizardTree().findWizardBean("options");
        SetupTypePanelBellano setupTypePanelBellano = (SetupTypePanelBellano)mywizard;

        String selectedOption = setupTypePanelBellano.getSelectedSetupTypeId();
        
        // Each entry: "<setupTypeId>;<installLocation>;<programGroupName>;<addRemoveString>"
        int optionPathsNum = optionPaths.length;
        for(int i=0;i<optionPathsNum;i++)
        {
            // Matching on the ID plus ";" stops an ID such as "full" from matching an entry for
            // "fullx". The break below means only the first matching entry is applied.
            if(optionPaths[i].startsWith(selectedOption + ";"))
            {
                // Example "full;App;My Group;App 1.0": the first ';' is at index 4, so the tail is
                // "App;My Group;App 1.0", and cutting at its next ';' yields "App".
                int pos = optionPaths[i].indexOf(';');
                String installLocation = optionPaths[i].substring(pos+1);
                installLocation = installLocation.substring(0,installLocation.indexOf(';'));
                // The relative folder is appended to a different base variable on Mac OS X than on
                // other systems, and resolveString expands the result to an absolute path.
                if(OS.isMacOSX())
                    installLocation = resolveString("$D(install)/" + installLocation);
                else
                    installLocation = resolveString("$WM(install.location)/" + installLocation);
                
                setInstallLocation(installLocation);
                
                // When a destination panel exists, its field is cleared after the product property
                // has been written.
                WizardBean destinationPanel = getWizardTree().findWizardBean("destination");
                if(destinationPanel != null)
                {
                    GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)destinationPanel;
                    gsDestinationPanel.setDestination("");
                }
                
                // Continuing the example, the second ';' is at index 8, giving "My Group;App 1.0".
                // Splitting at its first ';' gives "My Group" and "App 1.0". Anything after the
                // third ';' stays in addRemoveString, including further semicolons.
                pos = optionPaths[i].indexOf(';',pos+1);
                String programGroupName = optionPaths[i].substring(pos+1);
                pos = programGroupName.indexOf(';');
                String addRemoveString = programGroupName.substring(pos+1);
                programGroupName = programGroupName.substring(0,pos);
                
                WizardBean startMenuDestinationBellanoPanel = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
                if(startMenuDestinationBellanoPanel != null)
                {
                    StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)startMenuDestinationBellanoPanel;
                    startMenuDestinationBellano.setStartMenuDestination(programGroupName);
                }
                
                if(startMenuDestinationBellanoPanel != null)
                {
                    WizardBean createAddRemoveWizardAction = getWizardTree().findWizardBean("createaddremovewizardaction");
                    CreateAddRemoveWizardAction createAddRemoveWizardActionBellano = (CreateAddRemoveWizardAction)createAddRemoveWizardAction;
                    
                    createAddRemoveWizardActionBellano.setAddRemoveString(addRemoveString);
                }
                
                break;
            }
        }
    }
    
    /**
     * Writes the path on the root bean of /product.xml. A ServiceException is swallowed, so the
     * property keeps its previous value.
     */
    private void setInstallLocation(String installLocation)
    {
        try 
        {
            ProductService ps = (ProductService) getService(ProductService.NAME);
            ProductTree t = 
                ps.getSoftwareObjectTree("/product.xml", null);

            ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID = product.getBeanId();
            
            ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
        } 
        catch (ServiceException e) 
        {
        }    
    }
    
    /**
     * Declares ProductService as required, so that setInstallLocation can obtain it through
     * getService.
     */
    public void build(WizardBuilderSupport support)
    {
        support.putRequiredService(ProductService.NAME);
    }
    
    public String[] getOptionPaths() {
      return optionPaths;
    }
    
    public void setOptionPaths(String[] optionPaths) {
      this.optionPaths = optionPaths;
    }
}
