package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Decides whether the hotfix destination panel is shown. When a suitable installed product is
 * found, the panel is hidden and the product's folder becomes installLocation.
 */
public class SetGSHotfixDestinationUserInputPanel extends WizardAction {

	private String GSInstalledProductCheckPanelId = "";
	private String GSHotfixDestinationUserInputPanelId = "";

	/**
	 * Constructor.
	 */
	public SetGSHotfixDestinationUserInputPanel () {
	}

	/**
	 * Perform the completion handler action.
	 */
	@SuppressWarnings("deprecation")
    public void execute(WizardBeanEvent wbe) {
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		// Set GSHotfixDestinationUserInputPanel to active by default
		wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
		// Both panel ids must name existing beans, because the lookups are not null-checked. The
		// panel is activated first, so every early return leaves it shown.
		wizardBean.setActive(true);
		if (gsLogAll != null) {
			gsLogAll.log("SetGSHotfixDestinationUserInputPanel (id:"+getBeanId()+"): GSHotfixDestinationUserInputPanel set to active");
		}
		wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		GSInstalledProduct gsInstalledProduct = gsInstalledProductCheckPanel.getProduct();
		if (gsInstalledProduct == null) {
			return;
		}
		
		// check the installed product supported or not
		wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		// If this bean is absent, the library check is skipped and any found product counts as
		// hotfixable.
		if (wizardBean != null) {
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
			
			// search for shipped version file to find support for installed product
			// e.g. ArchiCAD Library.version
			int acLibFolderNamesNum = 0;
			String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
			acLibFolderNamesNum = acLibFolderNames.length;
			boolean archiCADLibraryVersionFileFound = false;
			
			// search for ArchiCAD library
			for (int i=0; i<acLibFolderNamesNum; i++) {
				// For example, the install location + File.separator + acLibFolderNames[i]. The
				// first folder holding the version file ends the search.
				String libraryLocation = gsInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
				File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
				if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
					archiCADLibraryVersionFileFound = true;
					break;
				}
			}
	
			if (!archiCADLibraryVersionFileFound) {
				// no shipped version file found during search of libraries

				// search for noshippedaclibversionfilewizardaction
				// if it is missing, then the usual wizard flow is enabled
				if (getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null) {
					return;
				}
				// A library folder without a version file counts only when the
				// noshippedaclibversionfilewizardaction bean exists.
				boolean archiCADLibraryFolderFound = false;
				
				// search for ArchiCAD library without version file
				for (int i=0; i<acLibFolderNamesNum; i++) {
					String libraryLocation = gsInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
					File libraryLocationFile = new File(libraryLocation);
					if (libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
						archiCADLibraryFolderFound = true;
						break;
					}
				}
				
				if (!archiCADLibraryFolderFound) {
				
					// no shipped version file found, and no actual library folder found
					// so the usual wizard flow is enabled
				
					return;
				}
			}
		}

		// The installed product is hotfixable.
		// The install folder is set to the directory of the found product.
		try { 
			((ProductService) getService("productService")).setProductBeanProperty("/product.xml", null, "installLocation", gsInstalledProduct.getProductInstallLocation());
		} catch (ServiceException sex) {
			// A failure is logged and the panel stays active.
			logEvent(this, "err", sex);
			return;
		}

		wizardBean = getWizardTree().findWizardBean(GSHotfixDestinationUserInputPanelId);
		wizardBean.setActive(false);
		if (gsLogAll != null) {
			gsLogAll.log("SetGSHotfixDestinationUserInputPanel (id:"+getBeanId()+"): GSHotfixDestinationUserInputPanel set to inactive, because hotfixable product found");
		}
	}

	/**
	 * Build wizard bean, make custom code resources available.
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


	public void setGSHotfixDestinationUserInputPanelId(String GSHotfixDestinationUserInputPanelId) {
		this.GSHotfixDestinationUserInputPanelId = GSHotfixDestinationUserInputPanelId;
	}

	public String getGSHotfixDestinationUserInputPanelId() {
		return GSHotfixDestinationUserInputPanelId;
	}
}
