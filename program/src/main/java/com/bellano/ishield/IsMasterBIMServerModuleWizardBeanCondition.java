package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * IsMasterBIMServerModuleWizardBeanCondition Class provides a WizardBeanCondition which determines
 * if BIM Server Master Module is installed in the system or not
 */
public class IsMasterBIMServerModuleWizardBeanCondition extends WizardBeanCondition
{
  /**
   * Contructs the WizardBeanCondition.
   */
  public IsMasterBIMServerModuleWizardBeanCondition()
  {
    super();
  }

  //---------------------------------------------------------------------------
  // WizardBeanCondition imlementation
  //---------------------------------------------------------------------------

  /**
   * Returns a value indicating whether the condition is true.
   * What it does depends on OS type:
   * - On Windows: Reads the "Master Module Version" value of the BIM Server
   * registry key and returns true if it exists and is not empty.
   * - On MacOS X: Opens the BIM Server preference list and returns true if its
   * "Master Module Version" property exists and is not empty.
   * @return a boolean value indicating whether the condition is true.
   */
  public boolean evaluateTrueCondition()
  {
    // On Windows
    if (!OS.isMacOSX())
    {
      // Starts empty so that a value never read counts as absent. True is returned only for a
      // non-empty value.
      String masterModuleVersion = "";
      String rootRegistryKeyPath = "SOFTWARE\\Bellano\\BIM Server";
      // 1: 32-bit registry view, 2: 64-bit registry view
      int rootRegistryKeyWow64Mode = 1;
      // Whether this bean is present anywhere in the wizard tree decides the view: present selects
      // the 64-bit view, absent keeps the 32-bit view.
      if (getWizardBean().getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
        rootRegistryKeyWow64Mode = 2;

      GSWinRegistryUtilsService gswrs = null;
      try
      {
        // A GSServiceException from this lookup or the registry calls is logged, and the
        // method falls through to false.
        gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().
            getService(GSWinRegistryUtilsService.NAME, getWizardBean());

        // 3: HKEY_LOCAL_MACHINE
        if (gswrs.keyExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath) &&
            gswrs.valueExists(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Master Module Version"))
        {
          // Reached only after keyExists and valueExists both passed. && stops at a missing key
          // before the value is checked.
          masterModuleVersion = gswrs.getRegistryValue(3, rootRegistryKeyWow64Mode, rootRegistryKeyPath, "Master Module Version", true);
          if (!masterModuleVersion.equals(""))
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
      // Fixed system-wide path. A missing file, or a directory at this path, gives false without
      // any logging.
      File preferenceFile = new File("/Library/Preferences/com.bellano.BIMServer.plist");
      // If the preference file exists and it is a file, it is opened using the PropertyListService
      if (preferenceFile.exists() && preferenceFile.isFile())
      {
        String masterModuleVersion = null;
        GSMacPropertyListService mplService = null;
        try
        {
          // A failed lookup is logged and leaves mplService null, which skips straight to false.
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
            // An IOException while opening is logged and leaves propertyList null, which gives
            // false.
            propertyList = mplService.openPropertyList(preferenceFile.getAbsolutePath());
          }
          catch (IOException ioex)
          {
            logEvent(this, "err", ioex);
          }
          if (propertyList != null)
          {
            // getProperty can return null here, so a missing property and an empty one both mean
            // not installed.
            masterModuleVersion = propertyList.getProperty("/Master Module Version");
            if (masterModuleVersion != null && !masterModuleVersion.equals(""))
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
    // Declared before putClasses so the requirement is kept even if putClasses throws.
    support.putRequiredService("productService");

    // An IOException from putClasses skips the OS-specific putService below. It is logged and
    // build returns normally.
    try
    {
      // it puts classes
      GSServiceManager.putClasses(support);

      if (!OS.isMacOSX())
      {
        try
        {
          // The choice follows OS.isMacOSX() at build time. evaluateTrueCondition later asks for
          // the service that matches the OS it runs on.
          GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
        }
        catch (GSServiceException gssex)
        {
          // A failed put is logged and build carries on.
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
    return "Is Master BIM Server Module Condition";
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
} // end of IsMasterBIMServerModuleWizardBeanCondition class
