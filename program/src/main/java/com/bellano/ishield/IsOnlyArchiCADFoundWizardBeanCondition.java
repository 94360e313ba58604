/*
 * True only when the package finder has a product that counts as hotfixable, the server finder
 * reports FOUNDSTATUS_NOTFOUND and the manager finder has no product. Hotfixability compares the
 * found product version against the minimum and hotfix versions held by the installed-product
 * check panel; without that panel it stays false. A missing package, server or manager finder bean
 * makes the result false.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsOnlyArchiCADFoundWizardBeanCondition extends WizardBeanCondition {


	public boolean evaluateTrueCondition() {
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction" );
		if (wizardBean == null) {
			return false;
		}
		GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBean;
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
		if (wizardBean == null) {
			return false;
		}
		// Stays false unless the version checks below set it.
		boolean archiCADHotfixable = false;
		if ( gsInstalledArchiCADPackageFinderAction.getProduct() != null ) {
			WizardBean wizardBeanPanel = getWizardBean().getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
			if ( wizardBeanPanel != null ) {
				GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBeanPanel;
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix  = gsInstalledProductCheckPanel.getHotfixProductVersion();
				GSProductVersion verFound   = gsInstalledArchiCADPackageFinderAction.getProduct().getProductVersion();
				GSProductVersionComparator comparator = new GSProductVersionComparator();
				final int cmpResultMinimum = comparator.compare( verFound, verMinimum );
				final int cmpResultHotfix = comparator.compare( verFound, verHotfix );		
				WizardBean applyHotfixToSelf = getWizardBean().getWizardTree().findWizardBean( "applyhotfixtoself" );
				// Outcome by version: below the minimum gives false; equal to the hotfix version
				// gives true only if an applyhotfixtoself bean exists; above the hotfix version
				// gives false; from the minimum up to below the hotfix version gives true. For
				// example, with minimum 10 and hotfix 12, found 11 is hotfixable and found 13 is
				// not.
				if ( cmpResultMinimum < 0 )
					archiCADHotfixable = false;
				else {
					if ( cmpResultHotfix == 0 ) {
						if ( applyHotfixToSelf == null )
							archiCADHotfixable = false;
						else
							archiCADHotfixable = true;
					}
					else {
						if ( cmpResultHotfix > 0 )
							archiCADHotfixable = false;
						else
							archiCADHotfixable = true;
					}
				}
			}
		}
		// wizardBean still holds the server finder bean here, since the version checks used
		// separate variables.
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "graphisoftinstalledbimservermanagerpackagefinderaction" );
		if (wizardBean == null) {
			return false;
		}
		GSInstalledBIMServerManagerPackageFinderAction gsInstalledBIMServerManagerPackageFinderAction = (GSInstalledBIMServerManagerPackageFinderAction) wizardBean;
		if ( gsInstalledArchiCADPackageFinderAction.getProduct() != null && archiCADHotfixable && gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTFOUND && gsInstalledBIMServerManagerPackageFinderAction.getProduct() == null )
			return true;
		return false;
	}


	public void build(WizardBuilderSupport support) {
	}


	public String defaultName() {
		return "Is Only ArchiCAD Found Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}


}
