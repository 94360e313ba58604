/*
 * Decides a wizard bean condition. It is true only when a non-empty CurrentVersion value can be
 * read under the Wow6432Node registry key and the wizard tree holds neither the
 * wow64mode64keywizardaction bean nor the for3264wizardaction bean. The registry read goes through
 * the service manager, whose classes and registry service build() packages.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class Product32On64BitPlatformWizardBeanCondition extends WizardBeanCondition {

	public boolean evaluateTrueCondition() {
		String buildNumberStr = null;
		try {
			// A service lookup or read failure is logged and the condition evaluates to false.
			GSWinRegistryUtilsService reg = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, getWizardBean());
			buildNumberStr = reg.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
			if (buildNumberStr == null || buildNumberStr.length() <= 0)
				return false;
		} catch(GSServiceException gssex) {
			logEvent(this, "err", gssex);
			return false;
		}
		// Either of these action beans being present in the tree makes the condition false, even
		// when the registry value exists.
		WizardBean tempWizardBean = getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction");
		if (tempWizardBean != null)
			return false;
		tempWizardBean = getWizardBean().getWizardTree().findWizardBean("for3264wizardaction");
		if (tempWizardBean != null)
			return false;
		return true;
	}

  public String defaultName(){
    return "Product 32 On 64 Bit Platform Bean Condition";
  }

  public String describe()
  {
		String desc; 	
		// An evaluate setting of 2 gives the negated description text.
		if (getEvaluate() == 2)
		{
			desc = "target platform must not be Windows x64";
		}
		else
		{
			desc = "target platform must be Windows x64";
		}
	return desc;
  }

  public void build(WizardBuilderSupport support)
  {
	super.build(support);
	try {
		GSServiceManager.putClasses(support);
		// The registry service is not packaged on Mac OS X; a failure to package it is logged and
		// the build goes on.
		if (!OS.isMacOSX()) 
			try {
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			}
			catch (GSServiceException gssex) { logEvent(this, "err", gssex); }

		support.putClass("com.installshield.wizard.WizardBeanCondition");
 	 } catch (IOException ioex) { logEvent(this, "err", ioex); }
  }

}
