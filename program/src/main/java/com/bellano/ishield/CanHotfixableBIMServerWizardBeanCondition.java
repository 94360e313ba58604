/*
 * Wizard condition that holds only when an earlier information-gathering bean reports an installed
 * server with at least one hotfixable part and none of the excluding states. It reads that bean's
 * string flags and tests them in a fixed order. A matching earlier branch only logs and ends in
 * false, so each later test runs only when all earlier ones failed. Logging goes to an optional
 * "gslogall" bean.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

public class CanHotfixableBIMServerWizardBeanCondition extends WizardBeanCondition
{
	public boolean evaluateTrueCondition()
	{
		GSLogAll gsLogAll = null;

		// The log bean may be absent, so every log call below is guarded by a null check.
		WizardBean wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) gsLogAll = (GSLogAll) wizardBean;
		
		wizardBean = getWizardBean().getWizardTree().findWizardBean("getebsinformationwizardaction");
		// Without the information bean the condition is false and nothing is logged.
		if (wizardBean == null) return false;
		
		GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction)wizardBean;

		// Each flag getter must return a non-null string because equals is called on it; an empty
		// installed flag means no matching server.
		if (getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals(""))
		{
		    if (gsLogAll != null) gsLogAll.log("CanHotfixableBIMServerWizardBeanCondition: : Installed BIM Server not found.");
		}
		else
		if	( 
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") 
				&& 	( 
						   getEBSInformationWizardAction.getHotfixedPortalServerFound().equals("found")
						&& getEBSInformationWizardAction.getHotfixedBIMModelServerFound().equals("found")
					)
			)
		{
		    // Reached only when both the portal and the model server are already hotfixed; one
		    // hotfixed part alone falls through to the later checks.
		    if (gsLogAll != null) gsLogAll.log("CanHotfixableBIMServerWizardBeanCondition: : Hotfixed or Newer BIM Server found.");
		}
		else
		if	(
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found")
				&& (getEBSInformationWizardAction.getBadForCountryFilterFound().equals("found"))
			)
		{
		    if (gsLogAll != null) gsLogAll.log("CanHotfixableBIMServerWizardBeanCondition: : Not supported BIM Server found.");
		}
		else
		if	(
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found")
				&& 	( 
						(getEBSInformationWizardAction.getConfiguredStatusPortal().equals("installedNotConfigured"))
						|| (getEBSInformationWizardAction.getConfiguredStatusBIMModel().equals("installedNotConfigured"))
					)
			)
		{
		    if (gsLogAll != null) gsLogAll.log("CanHotfixableBIMServerWizardBeanCondition: : Not configured BIM Server found.");
		}
		else
		if	( 
				getEBSInformationWizardAction.getSameBIMServerInstalledFound().equals("found") 
				&& 	( 
						   getEBSInformationWizardAction.getHotfixablePortalServerFound().equals("found")
						|| getEBSInformationWizardAction.getHotfixableBIMModelServerFound().equals("found")
					)
			)
		{
		    // Reached only if no earlier branch matched. For example, installed "found", portal
		    // hotfixed "found", model hotfixed "", country filter "", neither status
		    // "installedNotConfigured" and portal hotfixable "found" gives true.
		    if (gsLogAll != null) gsLogAll.log("CanHotfixableBIMServerWizardBeanCondition: : Hotfixable BIM Server found.");

		    return true;
		}

		// Any installed flag other than "" or "found" also ends here.
		return false;
	}
	
	public String defaultName()
	{
		return "Can Hotfixable BIM Server Wizard Bean Condition";
	}
		  	
	public String describe()
	{
		String msg = "Standard Wizard must ";
		
		// 2: the condition is evaluated as false
		if (getEvaluate() == 2)
		{
		  msg += "not ";
		}
		
		msg += "be enabled.";
	  
		return msg;
	}
	
	public void build(WizardBuilderSupport support)
	{
		super.build( support );
		// Adds the product service to what super.build registers, so it is available when the
		// installer runs.
		support.putRequiredService(  "productService" );

	}
}
