/*
 * Registers the installed product in the Windows uninstall list. At build time it declares the
 * registry and product services it needs and bundles an icon under a key made from the bean id and
 * fileName. At run time execute copies that icon into the uninstaller folder inside the install
 * location, then writes DisplayName, DisplayIcon and UninstallString under the Uninstall\<key>
 * registry key, the values Windows reads for its installed-programs list. Both steps build the
 * same resource key, so fileName must be the same at build and run time.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CreateAddRemoveWizardAction extends WizardAction {
    /**
     * Icon file name, used both as the bundled resource name and as the name of the copied file.
     */
    private String fileName;
    /**
     * Text stored as the DisplayName value.
     */
    private String addRemoveString;
    /**
     * Name of the subkey created under the Uninstall key.
     */
    private String key;
    
    public void execute(WizardBeanEvent event) {
        String path = this.resolveString("$P(absoluteInstallLocation)");
        // With install location "C:\App" and uninstaller folder "_uninst" this gives
        // "C:\App/_uninst/"; if the folder-name lookup failed it gives "C:\App//".
        path = path + this.resolveString("/" + getUninstallerFolderName() + "/");
        try{
            URL source = getResource(this.getBeanId() + "/"+ this.fileName);
            File dest = new File(path,this.fileName);
            if (source == null)
                throw new IOException("Icon resource not found: " + this.fileName);
            // A missing resource or any read or write failure, including a missing destination
            // folder, reaches the empty catch, so the registry values are still written.
            InputStream in = source.openStream();
            try {
            // The nested finally blocks close the output and then the input, even when a write
            // fails.
            FileOutputStream out = new FileOutputStream(dest);
            try {
            byte[] buffer = new byte[1024];
            int read;
            // Copy the bundled resource into the uninstaller folder
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            } finally {
            out.close();
            }
            } finally {
            in.close();
            }
        }
        catch (IOException ex){
        }
        
        String parentKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        try{
            Win32RegistryService wrs = (Win32RegistryService)getService("win32RegistryService");
            // The subkey is created only when absent, so running the install again just overwrites
            // its values.
            if (!wrs.keyExists(4, parentKey + "\\" + key))
                wrs.createKey(4, parentKey, key);
            wrs.setStringValue(4, parentKey + "\\" + key, "DisplayName", false, addRemoveString);
            path = this.resolveString("$P(absoluteInstallLocation)");
            // Rebuilt with '\' instead of '/' so the paths stored in the registry use Windows
            // separators.
            path = path + this.resolveString("\\" + getUninstallerFolderName() + "\\");
            wrs.setStringValue(4, parentKey + "\\" + key, "DisplayIcon", false, path + fileName);
            // Points at uninstaller.exe inside the same uninstaller folder that holds the icon.
            wrs.setStringValue(4, parentKey + "\\" + key, "UninstallString", false, path + "uninstaller.exe");
        } catch (ServiceException se){
        }
    }
    
    private String getUninstallerFolderName(){
        UninstallerArchive ua;
        try{
            ProductService service=(ProductService) getService("productService");
            // The install location of the product tree's uninstallerArchive bean is the
            // uninstaller folder name used in both paths; on a ServiceException the name is "",
            // which places files directly under the install location.
            ua=((UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive"));
            return ua.getInstallLocation();
        } catch (ServiceException e){
            return "";
        }
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("win32RegistryService");
        support.putRequiredService("productService");
        // The source icon comes from images/Bellano/icons under the resolved IS_HOME; if
        // putResource throws IOException it is ignored, and execute then finds no resource.
        String path = this.resolveString("$A(IS_HOME)/images/Bellano/icons/");
        path = path + fileName;

        try {
            support.putResource(path, this.getBeanId() + "/"+ this.fileName);
        } catch (IOException ex) {
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setAddRemoveString(String addRemoveString) {
        this.addRemoveString = addRemoveString;
    }

    public String getAddRemoveString() {
        return addRemoveString;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
