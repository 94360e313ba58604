/*
 * Decides whether exactly one usable installed product was found and, when a library hotfix action
 * is present in the tree, whether its library folders look usable. It reads the finder action
 * named by the configurable bean id, checks the occurrence counts and install locations it
 * reports, and then probes the file system under the real install location. The hotfix library
 * action supplies the folder names to probe, and a separate marker bean relaxes that probe from a
 * version file to a bare folder.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class IsOnlyOneSuitableProductWizardBeanCondition extends WizardBeanCondition {


	public boolean evaluateTrueCondition() {
		// must have only one suitable product
		WizardBean wizardBeanFinder = getWizardBean().getWizardTree().findWizardBean( getBellanoInstalledArchiCADPackageFinderActionId() );

		if ( wizardBeanFinder == null )
			return false;
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBeanFinder;
		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		GSInstalledProduct realInstalledProduct = bellanoInstalledArchiCADPackageFinderAction.getRealInstalledProduct();
		GSInstalledProduct onlyRegisteredProduct = bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredProduct();

		// evaluate this bean condition only when found only one suitable product
		if ( product == null )
			return false;
		else {
			int onlyRegisteredOccurrenceFound = bellanoInstalledArchiCADPackageFinderAction.getOnlyRegisteredOccurrenceFound();

			// Zero or one registration-only occurrences are allowed; two or more make the result
			// false.
			if ( onlyRegisteredOccurrenceFound != 1 && onlyRegisteredOccurrenceFound != 0 )
				return false;
			int realInstalledOccurrenceFound = bellanoInstalledArchiCADPackageFinderAction.getRealInstalledOccurrenceFound();
			// Exactly one real installation is required, so a count of 0 or 2 gives false.
			if (realInstalledOccurrenceFound != 1)
				return false;
			boolean good = false;
			// A registration-only entry is accepted only when it points at the same folder as the
			// real installation, compared case-insensitively, so C:\App and c:\app match.
			if ( onlyRegisteredOccurrenceFound == 1 ) {
				if ( realInstalledProduct.getProductInstallLocation().getAbsolutePath().compareToIgnoreCase( onlyRegisteredProduct.getProductInstallLocation().getAbsolutePath() ) == 0 )
					good = true;
			}
			else
				good = true; 
			if ( ! good )
				return false;

			// look for the shipped ArchiCAD Library version file in one of the library folders
			WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "hotfixlibrarywizardaction" );
			// Without the hotfix library action no folder check is made and the product is
			// accepted.
			if ( wizardBean != null ) {
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) (Object) wizardBean;
				int acLibFolderNamesNum = 0;
				String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
				acLibFolderNamesNum = acLibFolderNames.length;
				boolean archiCADLibraryVersionFileFound = false;
				// The loop stops at the first folder that holds the version file as a regular
				// file; an empty folder-name array finds nothing.
				for ( int i=0; i<acLibFolderNamesNum; i++ ) {
					String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
					File archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
					if ( archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile() ) {
						archiCADLibraryVersionFileFound = true;
						break;
					}
				}
				if ( archiCADLibraryVersionFileFound )
					return true;
				wizardBean = getWizardBean().getWizardTree().findWizardBean( "noshippedaclibversionfilewizardaction" );
				// if the noshippedaclibversionfilewizardaction exists only then we do not care about the shipped ArchiCAD Library version file existence  
				if ( wizardBean != null ) {
					// This fallback accepts the product when any listed library folder exists as a
					// directory, even without the version file.
					boolean archiCADLibraryFolderFound = false;
					for ( int i=0; i<acLibFolderNamesNum; i++ ) {
						String libraryLocation = realInstalledProduct.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
						File libraryLocationFile = new File( libraryLocation );
						if ( libraryLocationFile.exists() && libraryLocationFile.isDirectory() ) {
							archiCADLibraryFolderFound = true;
							break;
						}
					}
					if ( archiCADLibraryFolderFound )
						return true;
					else
						return false;
				}
				else
					return false;
			}
			else
				return true;
		}
	}


	public String defaultName() {
		return "Is Only One Suitable Product Wizard Bean Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be true.";
		return msg;
	}


	/**
	 * Adds productService to the build's required services after the base class's own build step.
	 */
	public void build(WizardBuilderSupport support) {
		super.build( support );
		support.putRequiredService("productService");
	}


	/**
	 * Sets the id used to look up the finder action; it must name a bean of type
	 * GSInstalledArchiCADPackageFinderAction, or the cast during evaluation fails.
	 */
	public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return BellanoInstalledArchiCADPackageFinderActionId;
	}


	private String BellanoInstalledArchiCADPackageFinderActionId = "";


}
