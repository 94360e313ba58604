/*
 * Copies the product found by a GSInstalledArchiCADPackageFinderAction into a
 * GSInstalledProductCheckPanel and then sets that panel's selected action to 2. Both beans are
 * looked up in the wizard tree by ids held in two string properties. These properties default to
 * empty, so they must be set before execute runs for either lookup to find a bean.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * Execute to set product of GSInstalledProductCheckPanel wizard action.
 */
public class SetGSInstalledProductCheckPanelProductWizardAction extends WizardAction {

    private String GSInstalledProductCheckPanelId = "";
    private String BellanoInstalledArchiCADPackageFinderActionId = "";

    public void execute(WizardBeanEvent event) {
        WizardBean wizardBeanPanel = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
        // If either bean is missing, the action ends without changes. The panel is looked up
        // first, so a missing panel skips the finder lookup.
        if (wizardBeanPanel == null) {
            return;
        }
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;
        WizardBean wizardBeanFinder = getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
        if (wizardBeanFinder == null) {
            return;
        }
        GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)
                wizardBeanFinder;
        // The product is passed on as returned, even when it is null. setSelectedAction(2) runs
        // whether or not a product was found.
        GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
        gsInstalledProductCheckPanel.setProduct(product);
        gsInstalledProductCheckPanel.setSelectedAction(2);
    }

    /**
     * Declares productService as required, although execute itself only reads wizard beans.
     */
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

    public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId) {
        this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
    }

    public String getBellanoInstalledArchiCADPackageFinderActionId() {
        return BellanoInstalledArchiCADPackageFinderActionId;
    }
}
