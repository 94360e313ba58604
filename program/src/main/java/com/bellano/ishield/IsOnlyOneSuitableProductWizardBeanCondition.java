/*
 * Checks that exactly one suitable installed product was found and that its library is in place.
 * It looks up the finder action whose bean id is configured through the setter. From that action
 * it reads the found product, the real and registered-only products, and their occurrence counts.
 * If the real product is unique and any single registered-only entry points to the same folder, it
 * then checks the library folders listed by the hotfix library action. Other combinations of
 * counts yield false.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class IsOnlyOneSuitableProductWizardBeanCondition extends WizardBeanCondition {

	/**
	 * Bean id of the finder action to consult; empty until set. If no bean is found for it, the
	 * condition is false.
	 */
	private String BellanoInstalledArchiCADPackageFinderActionId = "";
	public boolean evaluateTrueCondition() {

		WizardBean wizardBeanFinder = getWizardBean().getWizardTree()
			.findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);

		if (wizardBeanFinder == null)
			return false;
		
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;
		
		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		GSInstalledProduct realInstalledProduct = bellanoInstalledArchiCADPackageFinderAction.getRealInstalledProduct();
		GSInstalledProduct onlyRegisteredProduct = bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredProduct();
		
		if (product != null)
		{
			int onlyRegisteredOccurrenceFound = bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredOccurrenceFound();

			// Requires exactly one real installation and at most one registered-only entry; for
			// example, counts of 1 real and 2 registered-only fail here.
			if ((onlyRegisteredOccurrenceFound == 1 || onlyRegisteredOccurrenceFound == 0) && bellanoInstalledArchiCADPackageFinderAction.getRealInstalledOccurrenceFound() == 1 )
			{
			
				boolean good = false;
				if (onlyRegisteredOccurrenceFound == 1)
				{
					// A single registered-only entry must share the real product's install path.
					// The comparison ignores case, so the same folder spelled with different
					// capitalization still matches.
					if (realInstalledProduct.getProductInstallLocation().getAbsolutePath().compareToIgnoreCase(onlyRegisteredProduct.getProductInstallLocation().getAbsolutePath()) == 0)
						good = true;
					
				}
				else
				{
					good = true;
				}
				
				if (good)
				{
					
					
					WizardBean wizardBean = getWizardBean().getWizardTree()
					.findWizardBean("hotfixlibrarywizardaction");
	
					// Without a hotfix library action there is no library to check, so a matching
					// product is enough.
					if (wizardBean != null)
					{
						HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
					
						int acLibFolderNamesNum = 0;
						String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
						
						acLibFolderNamesNum = acLibFolderNames.length;

						
						boolean archiCADLibraryVersionFileFound = false;
						// Looks for the library version file directly inside each listed library
						// folder under the real install location. The first file found makes the
						// condition true.
						for(int i=0;i<acLibFolderNamesNum;i++)
						{
							String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];

							File archiCADLibraryVersionFile = new File(libraryLocation,"ArchiCAD Library.version");
							if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
							{
								archiCADLibraryVersionFileFound = true;
								break;
							}
						}
						
						if (archiCADLibraryVersionFileFound)
							return true;
						else
						{
							// If no version file exists, the noshippedaclibversionfilewizardaction
							// bean relaxes the test so that an existing library folder is enough.
							// Without that bean the condition is false.
							if (getWizardBean().getWizardTree()
								.findWizardBean("noshippedaclibversionfilewizardaction") != null)
							{
								boolean archiCADLibraryFolderFound = false;
								for(int i=0;i<acLibFolderNamesNum;i++)
								{
									String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
									File libraryLocationFile = new File(libraryLocation);
									if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
									{
										archiCADLibraryFolderFound = true;
										break;
									}
								}
								
								if (archiCADLibraryFolderFound)
									return true;
								else
									return false;
								
							}
							else
							{
								return false;
							}
						}
						
						
						
					}
					else
					{
						return true;
					}
	
				}
			}
			
		}
		
		return false;
		
	}

	public String defaultName() {
		return "Is Only One Suitable Product Wizard Bean Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2)
			msg += "not ";
		msg += "be true.";
		return msg;
	}


	public void build(WizardBuilderSupport support) {
		super.build(support);
		// Declares productService as a service this condition requires, alongside whatever the
		// superclass build registers.
		support.putRequiredService("productService");
	}



	public void setBellanoInstalledArchiCADPackageFinderActionId(
			String BellanoInstalledArchiCADPackageFinderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return BellanoInstalledArchiCADPackageFinderActionId;
	}




}
