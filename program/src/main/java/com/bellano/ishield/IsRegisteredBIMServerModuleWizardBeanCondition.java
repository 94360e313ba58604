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
 * IsRegisteredBIMServerModuleWizardBeanCondition Class provides WizardBeanCondition which determines
 * if BIM Server module with the given version thousand form is registered in the system or not
 */
public class IsRegisteredBIMServerModuleWizardBeanCondition extends WizardBeanCondition
{
  /**
   * Contructs the IsRegisteredBIMServerModuleWizardBeanCondition
   */
  public IsRegisteredBIMServerModuleWizardBeanCondition()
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
    // GetModuleBIMServerInformationWizardAction, the install-time counterpart of the uninstall
    // lookup. Both OS branches read its version thousand form.
    WizardBean mywizard = getWizardBean().getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");
    GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction)mywizard;

    // On Windows
    if (!OS.isMacOSX())
    {
      String rootRegistryKeyPath = "SOFTWARE\\Bellano\\BIM Server";
      // 1: 32-bit registry view, 2: 64-bit registry view
      int rootRegistryKeyWow64Mode = 1;
      // The bean's presence alone switches to the 64-bit registry view. Otherwise the 32-bit view
      // is used.
      if (getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
        rootRegistryKeyWow64Mode = 2;

      GSWinRegistryUtilsService gswrs;
      try
      {
        // A GSServiceException here or in the registry calls is logged, and the method
        // returns false.
        gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().
            getService(GSWinRegistryUtilsService.NAME, getWizardBean());

        // 3: HKEY_LOCAL_MACHINE
        if (gswrs.keyExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath) &&
            gswrs.valueExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Installed Modules"))
        {
          // Only read once keyExists and valueExists have both succeeded.
          String installedModules = gswrs.getRegistryValue(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Installed Modules", true);

          // The brackets delimit entries. With "[180][190]" registered and a form of 19, "[19]" is
          // not found, whereas plain "19" would match inside "190".
          if (installedModules.indexOf("[" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "]") != -1)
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
      // Fixed system-wide plist path. If it is absent or is a directory, the result is false.
      File preferenceFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
      // If the preference file exists and it is a file, it is opened using the PropertyListService
      if (preferenceFile.exists() && preferenceFile.isFile())
      {
        String installedModules = null;
        GSMacPropertyListService mplService = null;
        try
        {
          // A lookup failure is logged and mplService stays null, which gives false.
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
            // An IOException is logged and propertyList stays null, which gives false.
            propertyList = mplService.openPropertyList(preferenceFile.getAbsolutePath());
          }
          catch (IOException ioex)
          {
            logEvent(this, "err", ioex);
          }
          if (propertyList != null)
          {
            // The property may be null; that case counts as not registered.
            installedModules = propertyList.getProperty("/Installed Modules");
            // Same whole-entry bracketed match as on Windows.
            if (installedModules != null && installedModules.indexOf("[" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "]") != -1)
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
    // Declared ahead of putClasses so it survives a putClasses failure.
    support.putRequiredService("productService");

    // An IOException from putClasses skips the OS-specific puts. It is logged and build returns
    // normally.
    try
    {
      // it puts classes
      GSServiceManager.putClasses(support);

      if (!OS.isMacOSX())
      {
        try
        {
          // Chosen by OS.isMacOSX() at build time. evaluateTrueCondition requests the same service
          // on the same OS.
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
   * Return the name of this condition.
   * @return the default name for this condition.
   */
  public String defaultName()
  {
    return "Is Registered BIM Server Module Condition";
  }

  /**
   * Returns a description of this condtion.
   * @return a description of this condition.
   */
  public String describe()
  {
    String msg = "Standard Wizard must ";
    if (getEvaluate() == 2)
      msg += "not ";

    msg += "be enabled.";

    return msg;
  }
} // end of IsRegisteredBIMServerModuleWizardBeanCondition class
