/*
 * Decides whether the hotfix destination panel must be shown. execute first activates the panel
 * named by GSHotfixDestinationUserInputPanelId, then reads the product from the panel named by
 * GSInstalledProductCheckPanelId. The panel is deactivated only when a product exists, the library
 * checks pass (if a "hotfixlibrarywizardaction" bean is present) and the product service accepts
 * the product's install location as the installLocation property of /product.xml. Any early return
 * leaves the panel active. build registers the product service that execute looks up.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * SetGSHotfixDestinationUserInputPanel
 */
public class SetGSHotfixDestinationUserInputPanel extends WizardAction {
    /**
     * execute dereferences the beans found under both ids without null checks, so each id must
     * name an existing bean of the expected type.
     */
    private String GSInstalledProductCheckPanelId = "";
    private String GSHotfixDestinationUserInputPanelId = "";

    /**
     * activates the destination panel, and deactivates it again when a
     * hotfixable product was found
     */
    public void execute( WizardBeanEvent event ) {


	// log output
	GSLogAll gsLogAll = null;
	WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
	if (wizardBean != null) {
	    gsLogAll = (GSLogAll)wizardBean;
	}

	// make panel active
	wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
	// Because the panel is activated first, every early return below leaves it shown.
	wizardBean.setActive(true);

	if (gsLogAll != null) {
	    gsLogAll.log("SetGSHotfixDestinationUserInputPanel (id:" + getBeanId() + "): GSHotfixDestinationUserInputPanel set to active");
	}

	// installed product and location
	wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
	GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
	GSInstalledProduct gsInstalledProduct = gsInstalledProductCheckPanel.getProduct();
	// With no detected product there is no location to preset, so the panel stays active.
	if (gsInstalledProduct == null) {
	    return;
	}
	
	// hotfix check?
	wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
	if (wizardBean != null) {

	    HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBean;
	    
	    // get the AC library folders
	    int acLibFolderNamesNum = 0;
	    String[] acLibFolderNames =
		hotfixLibraryWizardAction.getAcLibFolderNames();
	    acLibFolderNamesNum = acLibFolderNames.length;
	    boolean archiCADLibraryVersionFileFound = false;
	    String libraryLocation = "";
	    // Each library folder name is resolved under the product's install location, and the first
	    // folder holding a regular file named 'ArchiCAD Library.version' ends the search. An empty
	    // name list leaves the flag false.
	    for (int i = 0; i < acLibFolderNamesNum; i++) {
		libraryLocation =
		    gsInstalledProduct.getProductInstallLocation().getAbsolutePath() +
		    File.separator + acLibFolderNames[i];
		File archiCADLibraryVersionFile =
		    new File(libraryLocation, "ArchiCAD Library.version");
		if (archiCADLibraryVersionFile.exists() &&
		    archiCADLibraryVersionFile.isFile()) {
		    archiCADLibraryVersionFileFound = true;
		    break;
		}
	    }

	    // 'ArchiCAD Library.version' file exists?
	    if (!archiCADLibraryVersionFileFound) {
		// Without a version file, the check continues only if a
		// "noshippedaclibversionfilewizardaction" bean exists; otherwise execute returns and the
		// panel stays active.
		wizardBean =
		    getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
		if (wizardBean == null)
		    return;
		
		// do we found the AC library folder?
		boolean archiCADLibraryFolderFound = false;
		// Fallback test: any existing library directory is enough. For example, with names [A, B]
		// where only B exists as a directory, the folder counts as found.
		for (int i = 0; i < acLibFolderNamesNum; i++) {
		    libraryLocation =
			gsInstalledProduct.getProductInstallLocation().getAbsolutePath() +
			File.separator + acLibFolderNames[i];
		    File libraryLocationFile =
			new File(libraryLocation);
		    if (libraryLocationFile.exists() &&
			libraryLocationFile.isDirectory()) {
			archiCADLibraryFolderFound = true;
			break;
		    }
		}

		// Neither a version file nor a library folder was found, so the product is not treated as
		// hotfixable.
		if (!archiCADLibraryFolderFound) {
		    // no AC library folder was found
		    return;
		}
	    }
	}

	// hotfixable product found - OK
	// set the installLocation property to the product settings
	try {
	    ((ProductService) getService("productService")).
		 setProductBeanProperty("/product.xml", null, "installLocation",
			  gsInstalledProduct.getProductInstallLocation().getAbsolutePath() );
	}
	catch ( ServiceException sex ) {
	    // A failed update is logged and the panel stays active.
	    logEvent( this, "err", sex );
	    return;
	}

	// make panel inactive
	wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
	// Reached only after the product service accepted the location, so the destination is already
	// preset when the panel is skipped.
	wizardBean.setActive(false);

	if (gsLogAll != null) {
	    gsLogAll.log("SetGSHotfixDestinationUserInputPanel (id:" + getBeanId() +
			 "): GSHotfixDestinationUserInputPanel set to inactive, " +
			 "because hotfixable product found");
	}

    }


    /**
     * registers the required services
     */
    public void build(WizardBuilderSupport support) 
    {
	super.build(support);

	// Registers the "productService" that execute obtains through getService.
	support.putRequiredService( "productService" );

    }


    /**
     * sets GSInstalledProductCheckPanel id
     */
    public void setGSInstalledProductCheckPanelId(
		      String GSInstalledProductCheckPanelId) {
	this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }

    /**
     * returns GSInstalledProductCheckPanel id
     */
    public String getGSInstalledProductCheckPanelId() {
	return GSInstalledProductCheckPanelId;
    }


    /**
     * sets GSHotfixDestinationUserInputPanel id
     */
    public void setGSHotfixDestinationUserInputPanelId(
		      String GSHotfixDestinationUserInputPanelId) {
	this.GSHotfixDestinationUserInputPanelId = 
	    GSHotfixDestinationUserInputPanelId;
    }

    /**
     * returns GSHotfixDestinationUserInputPanel id
     */
    public String getGSHotfixDestinationUserInputPanelId() {
	return GSHotfixDestinationUserInputPanelId;
    }

}
