/*
 * Decides whether the only hotfixable install found is the server one, by looking up a logger, a
 * package finder and an information action in the wizard tree by id and reading their results, so
 * the two actions must already have run. It returns true only when the finder reports no product
 * and the information action reports the same server installed with either the portal or the model
 * server hotfixable. Each outcome is written to the logger when that bean exists.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class IsOnlyBSHotfixableFoundWizardBeanCondition extends WizardBeanCondition
{
	public boolean evaluateTrueCondition()
	{
		GSLogAll gsLogAll = null;
		// The logger is optional; every later log call is guarded by a null check, so a tree
		// without it runs silently.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		wizardBean = getWizardBean().getWizardTree().findWizardBean("graphisoftinstalledarchicadpackagefinderaction");
		// A missing finder or information bean makes the condition false instead of failing on the
		// cast.
		if (wizardBean == null) {
			if (gsLogAll != null) {
				gsLogAll.log("IsOnlyBSHotfixableFoundWizardBeanCondition: BellanoInstalledArchiCADPackageFinderAction not found");
			}
			return false;
		}
		GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBean;

		wizardBean = getWizardBean().getWizardTree().findWizardBean("getebsinformationwizardaction");
		if (wizardBean == null) {
			if (gsLogAll != null) {
				gsLogAll.log("IsOnlyBSHotfixableFoundWizardBeanCondition: GetEBSInformationWizardAction not found");
			}
			return false;
		}
		GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction)wizardBean;

		boolean bimServerHotfixableFound = false;
		// Each flag is compared to the literal "found", so any other value, such as an empty
		// string, counts as not found. Example: same server "found", portal "missing", model
		// server "found" gives true.
		if (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") && (getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found") || getEBSInformationWizardAction.getHotfixableBIMModelServerFound().equals("found")) ) {
			bimServerHotfixableFound = true;
		}

		// A null product means the finder located no package; only then can a hotfixable server
		// alone yield true.
		if (gsInstalledArchiCADPackageFinderAction.getProduct() == null && bimServerHotfixableFound) {
			if (gsLogAll != null) {
				gsLogAll.log("IsOnlyBSHotfixableFoundWizardBeanCondition: Only BIM Server found, it hotfixable");
			}
			return true;
		} else {
			if (gsLogAll != null) {
				gsLogAll.log("IsOnlyBSHotfixableFoundWizardBeanCondition: Not only hotfixable BIM Server found");
			}
			return false;
		}
	}


	public void build( WizardBuilderSupport support )
	{
	}


	public String defaultName()
	{
		return "Is Only BIM Server Hotfixable Found Condition";
	}


	public String describe()
	{
		String msg = "Standard Wizard must ";
		if ( getEvaluate() == 2 )
			msg += "not ";
		msg += "be enabled.";
		return msg;
	}
}
