/*
 * Decides whether a hotfix can be applied. It finds two other wizard beans by their configured
 * IDs: a check panel that supplies the minimum and hotfix versions, and a finder action that
 * supplies the installed product. The condition holds only when both beans and the product exist
 * and the installed version is at least the minimum but strictly below the hotfix version.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class CanHotfixableWizardBeanCondition extends WizardBeanCondition {
	/**
	 * These are the IDs of the beans looked up in the wizard tree. evaluateTrueCondition casts
	 * whatever it finds, so each ID must name a bean of the matching type.
	 */
	private String GSInstalledProductCheckPanelId = "";
	private String BellanoInstalledArchiCADPackageFinderActionId = "";

	public boolean evaluateTrueCondition() {
	
		WizardBean wizardBeanPanel = getWizardBean().getWizardTree().
										findWizardBean(GSInstalledProductCheckPanelId);

		if(wizardBeanPanel == null) {
			return false;
		}

		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;

		WizardBean wizardBeanFinder = getWizardBean().getWizardTree().
										findWizardBean(this.BellanoInstalledArchiCADPackageFinderActionId);

		if(wizardBeanFinder == null) {
			return false;
		}

		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction =
										(GSInstalledArchiCADPackageFinderAction)wizardBeanFinder;

		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();

		if(product == null) {
			return false;
		}

		GSProductVersion verMinimum 	= gsInstalledProductCheckPanel.getMinimumProductVersion();
		GSProductVersion verHotfix	 	= gsInstalledProductCheckPanel.getHotfixProductVersion();
		GSProductVersion verFound 		= product.getProductVersion();

		GSProductVersionComparator comparator = new GSProductVersionComparator();

		// For example, with minimum 3, hotfix 7 and found 5, the minimum result is positive and
		// the hotfix result negative, so every check passes and the method returns true. Found 7
		// or 8 returns false.
		int cmpResultMinimum 	= comparator.compare(verFound, verMinimum);
		int cmpResultHotfix 	= comparator.compare(verFound, verHotfix);

		// the installed version is smaller than the minimum required
		if(cmpResultMinimum < 0) {
			return false;
		}

		// the installed version is equal to the version of the hotfix build
		if(cmpResultHotfix == 0) {
			return false;
		}

		// the installed version is ahead of the version of the hotfix build
		if(cmpResultHotfix > 0) {
			return false;
		}

		return true;
	}

	public String defaultName() {
		return "Can Hotfixable Wizard Bean Condition";
	}

	public String describe() {
		String msg = "Standard Wizard must ";
		// A getEvaluate() value of 2 switches the description to the negated wording.
		if (getEvaluate() == 2) {
			msg = msg + "not ";
		}

		msg = msg + "be enabled.";
		return msg;
	}

	public void build(WizardBuilderSupport support) {
		super.build(support);
		support.putRequiredService("productService");
	}

	public void setGSInstalledProductCheckPanelId(String panelId) {
		this.GSInstalledProductCheckPanelId = panelId;
	}

	public String getGSInstalledProductCheckPanelId() {
		return this.GSInstalledProductCheckPanelId;
	}

	public void setBellanoInstalledArchiCADPackageFinderActionId(String finderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = finderActionId;
	}

	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return this.BellanoInstalledArchiCADPackageFinderActionId;
	}
}
