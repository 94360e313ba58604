/*
 * True only when the package finder has no product, the server finder reports found status 2 and
 * the manager finder has no product, so the server finder's result is the only one of the three.
 * Any of the three beans missing from the wizard tree makes the result false.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsOnlyBSHotfixableFoundWizardBeanCondition extends WizardBeanCondition {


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
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
		wizardBean = getWizardBean().getWizardTree().findWizardBean( "graphisoftinstalledbimservermanagerpackagefinderaction" );
		if (wizardBean == null) {
			return false;
		}
		GSInstalledBIMServerManagerPackageFinderAction gsInstalledBIMServerManagerPackageFinderAction = (GSInstalledBIMServerManagerPackageFinderAction) wizardBean;
		// All three checks must hold together; for example, a product from the package finder
		// alone, with status 2, still yields false.
		if ( gsInstalledArchiCADPackageFinderAction.getProduct() == null && gsInstalledBIMServerFinderAction.getFoundStatus() == 2 && gsInstalledBIMServerManagerPackageFinderAction.getProduct() == null )
			return true;
		return false;
	}


	public void build(WizardBuilderSupport support) {
	}


	public String defaultName() {
		return "Is Only BIM Server Hotfixable Found Condition";
	}


	public String describe() {
		String msg = "Standard Wizard must ";
		// When getEvaluate() returns 2, the text becomes "Standard Wizard must not be enabled."
		if (getEvaluate() == 2) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}


}
