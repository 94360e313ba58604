/*
 * Writes the Start Menu folder chosen on the Start Menu destination panel into StartMenu.dat in
 * the uninstaller folder. The file is overwritten on each run, and write errors are ignored.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateSelectedStartMenuFolderFile extends WizardAction {

    public void execute(WizardBeanEvent event) {
        WizardBean mywizard;
        
        mywizard = this.getWizardTree().findWizardBean("startmenudestinationgraphisoft");
        StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)mywizard;
        
        // Read from the panel bean at execute time, so the panel must already have set its
        // destination.
        String SelectedStartMenuFolder = startMenuDestinationBellano.getStartMenuDestination();

        try {
            String Path = this.resolveString("$P(absoluteInstallLocation)");
            Path += this.resolveString("/" + this.getUninstallerFolderName() + "/StartMenu.dat");
            File dest = new File(Path);
            // Overwrites any earlier StartMenu.dat; the folder name is stored with no separator or
            // line ending.
            FileOutputStream out = new FileOutputStream(dest);
            out.write(SelectedStartMenuFolder.getBytes());
            out.close();
        }
        catch (IOException ex) {
        }
    }

    /**
     * Returns the uninstaller archive's install location, or an empty string when the product
     * service fails.
     */
    private String getUninstallerFolderName() {
        try {
            ProductService service = (ProductService)getService("productService");
            UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
            
            return ua.getInstallLocation();
        }
        catch (ServiceException e) {
            return "";
        }
    }
    
    public void build( WizardBuilderSupport support ) {
        support.putRequiredService( "productService" );
    }

}
