package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition Class provides a WizardBeanCondition which determines
 * if BIM Server module with the given version thousand form is registered in the system or not.
 * This condition deos not have any properties.
 */
public class IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition extends WizardBeanCondition
{
  /**
   * Contructs the IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition
   */
  public IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition()
  {
    super();
  }

  //---------------------------------------------------------------------------
  // WizardBeanCondition imlementation
  //---------------------------------------------------------------------------

  /**
   * Returns a value indicating whether the condition is true.
   * What it does depends on OS type:
   * - On Windows: Reads the "Installed Modules" value of the BIM Server registry
   * key and returns true if it contains the version thousand form of the module
   * in brackets.
   * - On MacOS X: Opens the BIM Server preference list and returns true if its
   * "Installed Modules" property contains the version thousand form of the module
   * in brackets.
   * @return a boolean value indicating whether the condition is true.
   */
  public boolean evaluateTrueCondition()
  {
    // Expects the tree to hold a bean with this ID of type
    // GetModuleBIMServerInformationUninstallWizardAction. It is looked up before the OS branch
    // because both branches use its version thousand form.
    WizardBean mywizard = getWizardBean().getWizardTree().findWizardBean("getmodulebimserverinformationuninstallwizardaction");
    GetModuleBIMServerInformationUninstallWizardAction getModuleBIMServerInformationUninstallWizardAction = (GetModuleBIMServerInformationUninstallWizardAction)mywizard;

    // On Windows
    if (!OS.isMacOSX())
    {
      String rootRegistryKeyPath = "SOFTWARE\\Bellano\\BIM Server";
      // 1: 32-bit registry view, 2: 64-bit registry view
      int rootRegistryKeyWow64Mode = 1;
      // The presence of this bean in the tree, not its state, selects the 64-bit registry view.
      // Without it the 32-bit view is read.
      if (getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
        rootRegistryKeyWow64Mode = 2;

      GSWinRegistryUtilsService gswrs;
      try
      {
        // A GSServiceException from this lookup or the registry calls is logged, and the
        // result is false.
        gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().
            getService(GSWinRegistryUtilsService.NAME, getWizardBean());

        // 3: HKEY_LOCAL_MACHINE
        if (gswrs.keyExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath) &&
            gswrs.valueExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Installed Modules"))
        {
          // Read only after both the key and the value were found to exist.
          String installedModules = gswrs.getRegistryValue(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Installed Modules", true);

          // The brackets make this a whole-entry match. For "[180][190]" and a form of 19, "[19]"
          // is not found, while a bare "19" would match inside "190".
          if (installedModules.indexOf("[" + getModuleBIMServerInformationUninstallWizardAction.getVersionThousandForm() + "]") != -1)
          {
            return true;
          }
        }
      }
      catch (GSServiceException gssex)
      {
        logEvent(this, "err", gssex);
      }
    }
    // On MacOS X
    else
    {
      // Fixed system-wide path. A missing file, or a directory at this path, gives false.
      File preferenceFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
      // If the preference file exists and it is a file, it is opened using the PropertyListService
      if (preferenceFile.exists() && preferenceFile.isFile())
      {
        String installedModules = null;
        GSMacPropertyListService mplService = null;
        try
        {
          // A failed lookup is logged and leaves mplService null, so the result is false.
          mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getWizardBean());
        }
        catch (GSServiceException gssex)
        {
          logEvent(this, "err", gssex);
        }
        if (mplService != null)
        {
          GSMacPropertyList propertyList = null;
          try
          {
            // An IOException is logged and leaves propertyList null, so the result is false.
            propertyList = mplService.openPropertyList(preferenceFile.getAbsolutePath());
          }
          catch (IOException ioex)
          {
            logEvent(this, "err", ioex);
          }
          if (propertyList != null)
          {
            // A null property means nothing is registered and gives false.
            installedModules = propertyList.getProperty("/Installed Modules");
            // Same bracketed whole-entry match as the Windows branch.
            if (installedModules != null && installedModules.indexOf("[" + getModuleBIMServerInformationUninstallWizardAction.getVersionThousandForm() + "]") != -1)
            {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * The implementation puts WizardService classes which contains a GSServiceMeta
   * class field, in the <CODE>WizardBuilderSupport</CODE>.
   * On Windows it also puts the GSWinRegistryUtilsService class,
   * on MacOS X it also puts the GSMacPropertyListService class.
   */
  public void build(WizardBuilderSupport support)
  {
    // Declared before putClasses so it is kept even if putClasses throws.
    support.putRequiredService("productService");

    // An IOException from putClasses skips both OS-specific puts. It is logged and build returns
    // normally.
    try
    {
      // it puts classes
      GSServiceManager.putClasses(support);

      if (!OS.isMacOSX())
      {
        try
        {
          // Follows OS.isMacOSX() at build time, matching the service evaluateTrueCondition
          // requests on that OS.
          GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
        }
        catch (GSServiceException gssex)
        {
          logEvent(this, "err", gssex);
        }
      }
      else
      {
        try
        {
          GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
        }
        catch (GSServiceException gssex)
        {
          logEvent(this, "err", gssex);
        }
      }
    }
    catch (IOException ioex)
    {
      logEvent(this, "err", ioex);
    }
  }

  /**
   * Returns the name of this WizardBean.
   * @return the name of this WizardBean.
   */
  public String defaultName()
  {
    return "Is Registered BIM Server Module After Uninstall Condition";
  }

  /**
   * Return the describe method
   * @return a string which describes Standard Wizard must
   */
  public String describe()
  {
    String msg = "Standard Wizard must ";
    if (getEvaluate() == 2)
      msg += "not ";

    msg += "be enabled.";

    return msg;
  }
} // end of IsRegisteredBIMServerModuleAfterUninstallWizardBeanCondition class
