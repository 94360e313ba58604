/*
 * Copies the installed product found by a package finder action into the installed product check
 * panel, and preselects the apply-hotfix action. execute resolves both beans by their configured
 * ids and returns without changes if either is missing. It logs whether the product is null, then
 * calls setProduct and afterwards setSelectedAction. build only adds the product service to the
 * required services.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/*---------------------------------------------------------------------------*/
/*
 * SetGSInstalledProductCheckPanelProductWizardAction 
 * sets the product in the GSInstalledProductCheckPanel object 
 */ 
/*---------------------------------------------------------------------------*/
public class SetGSInstalledProductCheckPanelProductWizardAction extends WizardAction {
    /**
     * If either id names no bean, execute returns before the panel is changed; both ids default to
     * empty.
     */
    private String GSInstalledProductCheckPanelId = "";
    private String BellanoInstalledArchiCADPackageFinderActionId = "";

    public void execute( WizardBeanEvent event ) {

	// log output
	GSLogAll gsLogAll = null;
	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
	if (wizardBean != null) {
	    gsLogAll = (GSLogAll)wizardBean;
	}

	if (gsLogAll != null) {
	    gsLogAll.log("SetGSInstalledProductCheckPanelProductWizardAction (id:" + getBeanId() + ")");
	}

	// get GSInstalledProductCheckPanel bean
	WizardBean wizardBeanPanel = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
	// The panel is looked up before the finder, so a missing panel ends the action without
	// touching the finder.
	if (wizardBeanPanel == null)
	    return;
	GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

	// get BellanoInstalledArchiCADPackageFinderAction
	WizardBean wizardBeanFinder =
	    getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
	if (wizardBeanFinder == null)
	    return;

	GSInstalledProduct product = null;

	// The configured finder id must name a GSInstalledArchiCADPackageFinderAction, otherwise this
	// cast throws.
	GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction =
	    (GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;
	product = bellanoInstalledArchiCADPackageFinderAction.getProduct();

	if (gsLogAll != null) {
	    gsLogAll.log("SetGSInstalledProductCheckPanelProductWizardAction (id:" + getBeanId() +
			 "): ArchiCAD...");
	}

	// The product is passed to the panel even when null, and the apply-hotfix selection is made
	// whether or not a product was found.
	if (gsLogAll != null) {
	    gsLogAll.log("SetGSInstalledProductCheckPanelProductWizardAction (id:" +
			 getBeanId() + "): " +
			 ((product==null)?"product null":"product does not null"));
	}

	// set the product to the property of the panel
	gsInstalledProductCheckPanel.setProduct(product);

	// set the selected action of the panel
	gsInstalledProductCheckPanel.setSelectedAction(GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX);
    }

    /**
     * registers the required services
     */
    public void build(WizardBuilderSupport support) 
    {
	// The base build runs first, and then the product service name is added.
	super.build(support);

	support.putRequiredService( "productService" ); 
    }

    /**
     * sets GSInstalledProductCheckPanel id
     */
    public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
	this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    /**
     * returns GSInstalledProductCheckPanel id
     */
    public String getGSInstalledProductCheckPanelId() {
	return GSInstalledProductCheckPanelId;
    }

    /**
     * sets BellanoInstalledArchiCADPackageFinderAction id
     */
    public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId) {
	this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
    }

    /**
     * returns BellanoInstalledArchiCADPackageFinderAction id
     */
    public String getBellanoInstalledArchiCADPackageFinderActionId() {
	return BellanoInstalledArchiCADPackageFinderActionId;
    }

}

/*---------------------------------------------------------------------------*/
/* EOF SetGSInstalledProductCheckPanelProductWizardAction.java */
/*---------------------------------------------------------------------------*/
