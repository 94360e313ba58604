/*
 * Reports true when the package finder bean has a product, the server finder reports found status
 * 1 and the manager finder has no product; failing that combination, it reports true when the
 * installed-product check panel's selected action is 2 or 3. All three finder beans must exist in
 * the wizard tree, otherwise the result is false before any status is read.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsACForUpdateWizardBeanCondition extends WizardBeanCondition {
	public boolean evaluateTrueCondition() {
		// Beans are looked up by fixed ids and cast to their concrete types, so a bean registered
		// under one of these ids with another type would throw ClassCastException.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction" );
		if ( wizardBean == null ) {
			return false;
		}
		GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBean;
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
		if ( wizardBean == null ) {
			return false;
		}
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "graphisoftinstalledbimservermanagerpackagefinderaction" );
		if ( wizardBean == null ) {
			return false;
		}
		GSInstalledBIMServerManagerPackageFinderAction gsInstalledBIMServerManagerPackageFinderAction = (GSInstalledBIMServerManagerPackageFinderAction) wizardBean;
		if ( gsInstalledArchiCADPackageFinderAction.getProduct() != null && gsInstalledBIMServerFinderAction.getFoundStatus() == 1 && gsInstalledBIMServerManagerPackageFinderAction.getProduct() == null ) {
			return true;
		}
		// This is reached only when the first combination fails; a missing panel then makes the
		// condition false.
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
		if ( wizardBean == null ) {
			return false;
		}
		GSInstalledProductCheckPanel gsInstalledProductCheckPanelArchiCAD = (GSInstalledProductCheckPanel) wizardBean;
		if ( gsInstalledProductCheckPanelArchiCAD.getSelectedAction() != 2 && gsInstalledProductCheckPanelArchiCAD.getSelectedAction() != 3 )
			return false;
		return true;
	}


	public void build(WizardBuilderSupport support) {
	}


	public String defaultName() {
		return "Is AC For Update Condition";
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
