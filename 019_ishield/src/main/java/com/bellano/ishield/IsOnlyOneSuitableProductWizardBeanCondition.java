package com.bellano.ishield;

//##################################################################
public class IsOnlyOneSuitableProductWizardBeanCondition extends com.installshield.wizard.WizardBeanCondition {

	// **************************************************************
	//	Private Members
	// **************************************************************
	private String BellanoInstalledArchiCADPackageFinderActionId;
	
	// **************************************************************
	//	Methods
	// **************************************************************
	//==================================================================
	public IsOnlyOneSuitableProductWizardBeanCondition() {
		BellanoInstalledArchiCADPackageFinderActionId = "";
	}

	//==================================================================
	public boolean evaluateTrueCondition() {
		
		//get the BellanoInstalledArchiCADPackageFinderAction
		com.installshield.wizard.WizardBean wizardBeanFinder =
			getWizardBean().getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
		// If no bean has the configured id, the condition is false. A bean of another type makes
		// the cast below throw ClassCastException.
		if(wizardBeanFinder == null) return false;
		
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction =
			(GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;

		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		GSInstalledProduct realInstalledProduct = bellanoInstalledArchiCADPackageFinderAction.getRealInstalledProduct();
		// The check below dereferences these two only after product is non-null and both counts
		// equal 1, because || short-circuits. The paths compare case-insensitively, so C:\AC and
		// c:\ac match.
		GSInstalledProduct onlyRegisteredProduct = bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredProduct();

		//product must exist, exactly one registered and one real installed occurrence
		//must be found, and both must have the same install location
		if(product == null
			|| bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredOccurrenceFound() != 1
			|| bellanoInstalledArchiCADPackageFinderAction.getRealInstalledOccurrenceFound() != 1
			|| realInstalledProduct.getProductInstallLocation().getAbsolutePath().compareToIgnoreCase(
					onlyRegisteredProduct.getProductInstallLocation().getAbsolutePath()) != 0)
		{
			return false;
		} else {
			//get the hotfixlibrarywizardaction (name is important)
			com.installshield.wizard.WizardBean wizardBean =
				getWizardBean().getWizardTree().findWizardBean("hotfixlibrarywizardaction");

			//check for the bean to avoid exceptions
			if(wizardBean != null) {
				// Casting throws ClassCastException if a bean of another type carries this id.
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;

				//get all the library folder names of the hotfixlibrarywizardaction
				String [] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
				// An empty name list finds no version file, so the result then depends on the
				// fallback below.
				int acLibFolderNamesNum = acLibFolderNames.length;
				boolean archiCADLibraryVersionFileFound = false;

				//try to find at least one ArchiCAD Library version file in one of the libraries
				for(int i = 0; i < acLibFolderNamesNum; i++) {
					// Each folder name is taken relative to the real installed product, e.g.
					// <location>/<name>/ArchiCAD Library.version.
					String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath()
						+ java.io.File.separator + acLibFolderNames[i];
					java.io.File archiCADLibraryVersionFile
								= new java.io.File(libraryLocation, "ArchiCAD Library.version");

					// A directory with that name does not count; it must be a regular file.
					if(archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
						archiCADLibraryVersionFileFound = true;
						break;
					}
				}
				
				if(archiCADLibraryVersionFileFound) {
					return true;
				} else {
					//no ArchiCAD Library version file found in any of the libraries:
					//check for the noshippedaclibversionfilewizardaction
					wizardBean = getWizardBean().getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
					// Only when this bean exists must at least one library folder be present.
					// Without it, a missing version file is accepted.
					if(wizardBean != null) {
						//check whether any of the library folders exists
						boolean archiCADLibraryFolderFound = false;

						for(int i = 0; i < acLibFolderNamesNum; i++) {
							String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath()
								+ java.io.File.separator + acLibFolderNames[i];
							java.io.File libraryLocationFile
										= new java.io.File(libraryLocation);
							
							// Here the folder alone suffices; its content is not inspected.
							if(libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
								archiCADLibraryFolderFound = true;
								break;
							}
						}

						if(archiCADLibraryFolderFound) {
							return true;
						} else {
							//none of the library folders exists
							return false;
						}
					} else {
						//the noshippedaclibversionfilewizardaction was not found
						return true;
					}
				}
			} else {
				//the hotfixlibrarywizardaction was not found
				return true;
			}
		}
	}

	//==================================================================
	public String defaultName() {
		
		return "Is Only One Suitable Product Wizard Bean Condition";
	}

	//==================================================================
	public String describe() {

		String msg = "Standard Wizard must ";
		
		if(getEvaluate() == 2) {
			msg += "not ";
		}
		
		msg += "be true.";
		return msg;
	}

	//==================================================================
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		
		super.build(support);
		// Declares productService as a service this condition requires.
		support.putRequiredService("productService");
	}
	
	//==================================================================
	public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}
	
	//==================================================================
	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return BellanoInstalledArchiCADPackageFinderActionId;
	}
}
