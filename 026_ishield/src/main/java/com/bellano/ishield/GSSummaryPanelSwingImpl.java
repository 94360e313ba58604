/*
 * Shows the summary panel's text and, when the panel asks for it, adds a warning that the install
 * folder still holds files after uninstall. initialize places one SwingText in the center of the
 * content pane, and entering refills it each time the panel is shown, so initialize must run
 * first. The warning check lists the top-level entries of the resolved absoluteInstallLocation and
 * skips known leftovers: the uninstaller folder, childless uninstall.* entries, a few DLL names,
 * .DS_Store and the names configured on the panel. At the first entry that is not skipped, it
 * returns a localized message with the path, in HFS style on macOS when the Mac file-utils service
 * can supply it. build registers the services and classes these steps need at runtime.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.SummaryPanelSwingImpl;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingText;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

public class GSSummaryPanelSwingImpl extends SummaryPanelSwingImpl{ // implement SummaryPanel-Swing
  /**
   * Null until initialize creates it; entering writes into it on every visit.
   */
  private SwingText text = null;

  public void entering(WizardBeanEvent event) {  // overwrite
    // The summary is passed through resolveString, so wizard variables in it are expanded before
    // display.
    String summary = resolveString(((GSSummaryPanel)getPanel()).getSummary());
  // Undeleted files' warning message.
    if (((GSSummaryPanel)getPanel()).isShowUndeletedWarning()) {
      // The warning is appended straight after the summary, and is an empty string when no
      // leftover entry is found.
      text.setText(
			 summary + getUndeletedWarningText()
      );
    } else {
	    text.setText(summary);
	}
  }
  
  public void initialize(WizardBeanEvent event)
  {
    super.initialize(event);
    getContentPane().setLayout(new BorderLayout());
    // The component is kept in text so that entering can replace its contents later.
    getContentPane().add(text = new SwingText("", 1, true), BorderLayout.CENTER);

    // Screen readers get the resolved panel description as the component's name.
    text.getAccessibleContext().setAccessibleName(resolveString(getPanel().getDescription()));
  }
  
  /**
   * Returns an empty string when the folder is missing, unreadable or empty, or when every entry
   * is skipped. For example, a folder holding only .DS_Store and an empty uninstall.data folder
   * gives "".
   */
  String getUndeletedWarningText()
  {
    File file = new File(resolveString("$P(absoluteInstallLocation)"));
	File[] listedFiles = file.listFiles();
	// listFiles returns null when the path is not a readable directory, and that case counts as
	// zero entries.
	int fileNum = (listedFiles == null) ? 0 : listedFiles.length;

    if (fileNum <= 0)
    {
      return "";
    }
	else
	{
	  File[] filesTemp = listedFiles;

      for (int i=0; i<fileNum; i++)
      {
	    boolean nameToShowWarning = true;
		String foundName;

		foundName = filesTemp[i].getName();
		
        // On macOS the name goes through the Mac utils service's normalize before any comparison.
        // If the service can't be obtained, the error is logged and the raw name is used.
        if (OS.isMacOSX())
        {
          GSMacUtilsService muService = null;
          try
          {
            muService = (GSMacUtilsService) GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
          }
          catch (GSServiceException gssex)
          {
            logEvent(this, "err", "Failed to get mac utils service due to: " + gssex.toString());
          }
          
          if (muService != null)
          {
            foundName = muService.normalize(foundName);
          }
        }

        // Check if it's our uninstaller
		if (foundName.compareToIgnoreCase(getUninstallerFolderName()) == 0)
		{
		  nameToShowWarning = false;
		}

		// Names starting with uninstall., in any case, are skipped when they have no children.
		// listFiles returns null for a plain file, so a plain file with such a name is skipped
		// too.
		if(foundName.toLowerCase().startsWith("uninstall."))
		{
		  File [] filesTmp = filesTemp[i].listFiles();
		  if (filesTmp == null) {
		    nameToShowWarning = false;
		  } else {
		    if(filesTmp.length == 0) { //don't warn if it's empty
			  nameToShowWarning = false;
			}
		  }
        }

		// Check if it's special native lib
		if (foundName.compareToIgnoreCase("GSShellX.dll") == 0)
		{
		  nameToShowWarning = false;
		}

        // Check if it's VC++ runtime lib
		if (foundName.compareToIgnoreCase("MSVCP71.dll") == 0)
		{
		  nameToShowWarning = false;
		}
		if (foundName.compareToIgnoreCase("MSVCR71.dll") == 0)
		{
		  nameToShowWarning = false;
		}
		
    	// Besides the uninstaller folder and the DLL names, the folder-metadata file .DS_Store is
    	// not counted as a leftover.
    	if (foundName.compareToIgnoreCase(".DS_Store") == 0)
    	{
      	  nameToShowWarning = false;
       	}

        // Skip the names configured on the panel.
        int filesNum = ((GSSummaryPanel)getPanel()).getNames().length;
        // Each configured name is compared case-insensitively, and getNames is read again on every
        // pass.
        for (int j=0; j<filesNum; j++)
        {
          if (foundName.compareToIgnoreCase(((GSSummaryPanel)getPanel()).getNames()[j]) == 0)
          {
            nameToShowWarning = false;
          }
        }
        
        
        // The loop returns at the first surviving entry, so at most one warning is produced
        // however many leftovers exist.
        if (nameToShowWarning)
        {
          String absoluteInstallLocationPlatform;
          if (OS.isMacOSX())
          {
            // toHfsStylePath returns null when the service is unavailable; in that case the plain
            // resolved path is used.
            absoluteInstallLocationPlatform = toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
            if (absoluteInstallLocationPlatform == null)
            {
              absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
            }
          }
          else
          {
            absoluteInstallLocationPlatform = resolveString("$P(absoluteInstallLocation)");
          }
          // The location is spliced into the $L(...) expression as its argument, so resolveString
          // places it into the localized GR_Strings message.
          return resolveString(
            "<p>$L(GR_Strings, UninstallSummaryPanelUndeletedWarning.message, " + 
            absoluteInstallLocationPlatform + ")" 
						);
        }
	  }
	}
	return "";
  }

  /**
   * Reads the uninstallerArchive property of /product.xml from the product service and returns its
   * install location. A ServiceException yields an empty string.
   */
  private String getUninstallerFolderName()
  {
    try
    {
      ProductService service = (ProductService)getPanel().getServices().getService("productService");
      UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml", "uninstallerArchive");
      return ua.getInstallLocation();
    }
    catch (ServiceException se)
    {
       return "";
    }
  }
  
  /**
   * Class is loaded by name on first use and then cached; toHfsStylePath and build share it.
   */
  static Class gsMacFileUtilsServiceClass;

  /**
   * Returns the path converted by the Mac file-utils service, or null if the service can't be
   * obtained (the error is logged).
   */
  private String toHfsStylePath(String path)
  {
    GSMacFileUtilsService mfService = null;
    try
    {
      mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(
        (gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClassByName("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), 
        getPanel()
      );
    }
    catch (GSServiceException gssex)
    {
      logEvent(this, "err", gssex);
    }
    
    if (mfService != null)
    {
      return mfService.toHfsStylePath(path);
    }
    
    return null;
  }
  
  /**
   * Runs at build time. It declares productService as required and puts the service manager's
   * classes, OS, and the two parent summary-panel classes into the build. On macOS it also adds
   * the Mac file-utils service. An IOException in the outer block is logged and ends the remaining
   * registrations.
   */
  public void build(WizardBuilderSupport support) {
    support.putRequiredService("productService");
    try
    {
      GSServiceManager.putClasses(support);
      support.putClass((osClass == null ? (osClass = loadClassByName("com.bellano.util.OS")) : osClass).getName());
      support.putClass((summaryPanelClass == null ? (summaryPanelClass = loadClassByName("com.installshield.product.wizardbeans.SummaryPanel")) : summaryPanelClass).getName());
      support.putClass((summaryPanelSwingImplClass == null ? (summaryPanelSwingImplClass = loadClassByName("com.installshield.product.wizardbeans.SummaryPanelSwingImpl")) : summaryPanelSwingImplClass).getName());
      if (OS.isMacOSX())
      {
        try
        {
          GSServiceManager.getServiceManager().putService(
              (gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClassByName("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), 
              support
            );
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
   * Turns a missing class into NoClassDefFoundError, which is unchecked, so the lazy-caching
   * expressions need no try/catch.
   */
  static Class loadClassByName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Lazily filled caches, used only by build.
   */
  static Class osClass;
  static Class summaryPanelClass;
  static Class summaryPanelSwingImplClass;
}
