/*
 * True only when no product is chosen for updating. The ArchiCAD check panel must say
 * do-not-update, the BIM Server finder must not report a hotfixable server, and the manager check
 * panel must also say do-not-update. If any of the three beans cannot be found in the wizard tree,
 * the condition is false.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class NoSelectedProductForUpdateWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		WizardBean wizardBean = null;			
		wizardBean = getWizardBean().getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
		if (wizardBean == null) 
			return false;

		GSInstalledProductCheckPanel gsInstalledProductCheckPanelArchiCAD = (GSInstalledProductCheckPanel)wizardBean;

		wizardBean = getWizardBean().getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
		if (wizardBean == null) 
			return false;

		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;

		wizardBean = getWizardBean().getWizardTree().findWizardBean("gsinstalledproductcheckpanelbimservermanager");
		if (wizardBean == null) 
			return false;

		GSInstalledProductCheckPanel gsInstalledProductCheckPanelBIMServerManager = (GSInstalledProductCheckPanel)wizardBean;

		if (gsInstalledProductCheckPanelArchiCAD.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_DO_NOT_UPDATE &&
			gsInstalledBIMServerFinderAction.getFoundStatus() != GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXABLEFOUND &&
			gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_DO_NOT_UPDATE
		   ) 
		return true;

		return false;
	}

	/**
	 * Registers no extra classes. The beans it reads are looked up by id at run time.
	 */
	public void build(WizardBuilderSupport support) {
	}

	public String defaultName() {
	  return "No Selected Product For Update Condition";
	}

	public String describe() {
		String msg = "Standard Wizard must ";
		if ( getEvaluate() == 2 ) {
			msg += "not ";
		}
		msg += "be enabled.";
		return msg;
	}
}
