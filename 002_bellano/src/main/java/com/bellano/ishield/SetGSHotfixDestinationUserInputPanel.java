package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Sets the install location to the one of the installed product and hides the hotfix destination panel
 * when the shipped library of that product can be found.
 */
public class SetGSHotfixDestinationUserInputPanel extends WizardAction {

    private String GSInstalledProductCheckPanelId = "";
    private String GSHotfixDestinationUserInputPanelId = "";

    /**
     * The destination panel is hidden only after the install location has been copied from the
     * installed product. Every early return leaves it shown.
     */
    public void execute(WizardBeanEvent event) {
        WizardBean wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
        // Reactivated first so that an earlier run that hid it does not carry over.
        wizardBean.setActive(true); /* show hotfix destination panel in the wizard flow */
        wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
        GSInstalledProduct gsInstalledProduct = gsInstalledProductCheckPanel.getProduct();
        // With no installed product there is no location to copy.
        if (gsInstalledProduct == null) {
            /* no installed product: the hotfix destination user input panel stays in the wizard flow */
            return;
        }
        // Without hotfixlibrarywizardaction the library checks are skipped and the product
        // location is always used.
        wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
        if (wizardBean != null) {
            HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
            int acLibFolderNamesNum = 0;
            String [] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
            // With zero folder names, neither loop finds anything, so the panel stays shown.
            acLibFolderNamesNum = acLibFolderNames.length;
            boolean archiCADLibraryVersionFileFound = false;
            for (int i = 0; i < acLibFolderNamesNum; i++) {
                // Install location /Apps/X and folder name Lib give /Apps/X/Lib.
                String libraryLocation = gsInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator +
                        acLibFolderNames[i];
                // Finding this file in any one listed folder is enough.
                File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
                if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
                    archiCADLibraryVersionFileFound = true;
                    break;
                }
            }
            if (!archiCADLibraryVersionFileFound) {
                /* when ArchiCAD Library.version was not found in any shipped library folder
                 * the hotfix destination user input panel stays in the wizard flow
                 * unless noshippedaclibversionfilewizardaction is in the wizard
                 */
                if (getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null) {
                    return;
                }
                /* in that case at least one shipped library folder must exist */
                boolean archiCADLibraryFolderFound = false;
                for (int i = 0; i < acLibFolderNamesNum; i++) {
                    String libraryLocation = gsInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator +
                            acLibFolderNames[i];
                    File libraryLocationFile = new File(libraryLocation);
                    if (libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
                        archiCADLibraryFolderFound = true;
                        break;
                    }
                }
                if (!archiCADLibraryFolderFound) {
                    return;
                }
            }
        }
        // A service failure is only logged, and the panel is still hidden below.
        try {
            ProductService productService = (ProductService)getService("productService");
            productService.setProductBeanProperty("/product.xml", null, "installLocation", 
                    gsInstalledProduct.getProductInstallLocation());
        } catch (ServiceException sex) {
            // The panel stays active, so the user chooses the destination.
            logEvent(this, "err", sex);
            return;
        }
        // Looked up again because wizardBean was reused for the other beans.
        wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
        wizardBean.setActive(false); /* hide hotfix destination user input panel in the wizard flow */
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        support.putRequiredService("productService");
    }

    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    public String getGSInstalledProductCheckPanelId() {
        return GSInstalledProductCheckPanelId;
    }

    public void setGSHotfixDestinationUserInputPanelId(String GSHotfixDestinationUserInputPanelId) {
        this.GSHotfixDestinationUserInputPanelId = GSHotfixDestinationUserInputPanelId;
    }

    public String getGSHotfixDestinationUserInputPanelId() {
        return GSHotfixDestinationUserInputPanelId;
    }
}
