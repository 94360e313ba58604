/*
 * Uninstall-time wizard action that reads what the server install registered and sets string flags
 * that place this module among the installed modules. execute picks the Windows registry or the
 * macOS preferences plist, then prints some results to standard output. Both paths read the
 * country, server path, master module version and a bracketed list of installed modules, then
 * build masterPath. Each path compares these against versionThousandForm, which must be set as a
 * bean property before execute runs. Each flag holds either "" or "found" and is exposed as a bean
 * property for later wizard steps. build packages the registry, property-list and file-utils
 * services the action needs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class GetModuleBIMServerInformationUninstallWizardAction extends WizardAction
{
    /**
     * Filled from the registered server path value.
     */
    private String registeredBIMServerLocation = "";

    private String registeredBIMServerCountry = "";

    private String masterVersion = "";

    private String productCode = "";

    private String country = "";

    private String version = "";

    /**
     * Input set before execute; it is compared against the master version and the installed-module
     * list.
     */
    private String versionThousandForm = "";

    /**
     * Flags start empty and only ever become "found" during execute.
     */
    private String foundMeAsMaster = "";

    private String foundSlaveModules = "";

    private String foundAmongInstalledModules = "";

    private String foundMeAsSlave = "";

    private String foundSingleUninstall = "";

    private String masterPath = "";
    
    public void execute(WizardBeanEvent wizev)
    {
        searchRegisteredBIMServerModules();

        // These diagnostics go to the console rather than through logEvent.
        System.out.println("registeredBIMServerLocation:" + registeredBIMServerLocation);
        System.out.println("registeredBIMServerCountry:" + registeredBIMServerCountry);
        
        System.out.println("masterVersion:" + masterVersion);

        System.out.println("foundMeAsMaster:" + foundMeAsMaster);

        System.out.println("foundSlaveModules:" + foundSlaveModules);

        System.out.println("foundAmongInstalledModules:" + foundAmongInstalledModules);

    }

    /**
     * Any platform that is not macOS takes the registry path.
     */
    private void searchRegisteredBIMServerModules()
    {
        if (!OS.isMacOSX())
        {
            searchRegisteredBIMServerModulesImplWin();
        }
        else
        {
            searchRegisteredBIMServerModulesImplMac();
        }
    }

    private void searchRegisteredBIMServerModulesImplWin()
    {        
        String key = "SOFTWARE\\Bellano\\BIM Server";

        try
        {
            GSWinRegistryUtilsService gswrs =
                (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(
                    GSWinRegistryUtilsService.NAME,
                        this
                    )
                ;

            // registry root 3 and WOW64 modes 2/1 as expected by the registry service
            int wow64Mode = (gswrs.is64BitOS() ? 2 : 1);
            // When the key is absent, nothing is read and every flag keeps its current value.
            if (gswrs.keyExists(3, wow64Mode, key))
            {
                registeredBIMServerCountry = gswrs.getRegistryValue(
                    3, wow64Mode, key, "Country", false);                    

                registeredBIMServerLocation = gswrs.getRegistryValue(
                    3, wow64Mode, key, "BIM Server Path", false);
                
                masterVersion = gswrs.getRegistryValue(3, wow64Mode, key, "Master Module Version", false);
                
                // Example: path C:/Srv and master version 1900 give C:/Srv/Server Modules/1900.
                masterPath = registeredBIMServerLocation+"/Server Modules/"+masterVersion;

                if (masterVersion.equals(versionThousandForm))
                {
                    foundMeAsMaster = "found";
                }

                String installedModules = gswrs.getRegistryValue(3, wow64Mode, key, "Installed Modules", false);

                // The list stores versions in brackets, such as [1800][1900]. Matching with the
                // brackets avoids partial hits, such as 190 inside 1900.
                if (installedModules.indexOf("[" + versionThousandForm + "]") != -1)
                {
                    foundAmongInstalledModules = "found";
                }
                
                String[] installedModulesArray = new String[0];

                if (installedModules.length() > 0)
                {
                    // [1800][1900] becomes 1800|1900 and then splits into two entries; an empty
                    // value leaves a zero-length array.
                    installedModules = installedModules.replaceAll("\\]\\[", "|");
                    installedModules = installedModules.replaceAll("\\[", "");
                    installedModules = installedModules.replaceAll("\\]", "");
                    installedModulesArray = installedModules.split("\\|");
                }
                
                // Any count above one sets this flag, even when this module is one of the entries.
                if (installedModulesArray.length > 1)
                {
                    foundSlaveModules = "found";
                }
                
                // && binds tighter than ||. The flag is set when this module is listed but is not
                // the master, or when the list is non-empty and does not contain this module.
                // Example: list [1800][1900], master 1800, own 1900 gives not master and listed,
                // so the flag is found.
                if (foundMeAsMaster.equals("") && foundAmongInstalledModules.equals("found") || installedModulesArray.length > 0 && foundAmongInstalledModules.equals(""))
                {
                    foundMeAsSlave = "found";
                }
                
                // Set when this module is the master and at most one module is listed, or when the
                // list is empty.
                if (foundMeAsMaster.equals("found") && installedModulesArray.length <= 1 || installedModulesArray.length == 0)
                {
                    foundSingleUninstall = "found";
                }
            }
        }
        catch (GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }
    }


    /**
     * Same steps as the registry path, reading a fixed plist instead. A missing file changes
     * nothing, and each missing value becomes an empty string.
     */
    private void searchRegisteredBIMServerModulesImplMac()
    {
        String preferencesPath = "/Library/Preferences/com.bellano.BIMServer.plist";

        if (!new File(preferencesPath).exists())
        {
            return;
        }

        // Keys are slash-prefixed paths into the property list.
        registeredBIMServerCountry = getValueFromPlistFile(preferencesPath, "/Country");
        
        if (registeredBIMServerCountry == null)
        {
            registeredBIMServerCountry = "";
        }

        registeredBIMServerLocation = getValueFromPlistFile(preferencesPath, "/BIM Server Path");
        
        if (registeredBIMServerLocation == null)
        {
            registeredBIMServerLocation = "";
        }
        
        masterVersion = getValueFromPlistFile(preferencesPath, "/Master Module Version");
        
        if (masterVersion == null)
        {
            masterVersion = "";
        }
        
        masterPath = registeredBIMServerLocation+"/Server Modules/"+masterVersion;

        if (masterVersion.equals(versionThousandForm))
        {
            foundMeAsMaster = "found";
        }

        String installedModules = getValueFromPlistFile(preferencesPath, "/Installed Modules");
        if (installedModules == null)
        {
            installedModules = "";
        }

        if (installedModules.indexOf("[" + versionThousandForm + "]") != -1)
        {
            foundAmongInstalledModules = "found";
        }

        String[] installedModulesArray = new String[0];

        if (installedModules.length() > 0)
        {
            installedModules = installedModules.replaceAll("\\]\\[", "|");
            installedModules = installedModules.replaceAll("\\[", "");
            installedModules = installedModules.replaceAll("\\]", "");
            installedModulesArray = installedModules.split("\\|");
        }

        if (installedModulesArray.length > 1)
        {
            foundSlaveModules = "found";
        }
        
        if (foundMeAsMaster.equals("") && foundAmongInstalledModules.equals("found") || installedModulesArray.length > 0 && foundAmongInstalledModules.equals(""))
        {
            foundMeAsSlave = "found";
        }
        
        if (foundMeAsMaster.equals("found") && installedModulesArray.length <= 1 || installedModulesArray.length == 0)
        {
            foundSingleUninstall = "found";
        }
    }
    
    /**
     * Opens the property list through the Mac property-list service on every call and returns the
     * named value. It returns "" when the service or the list can't be obtained (errors are
     * logged); otherwise it returns getProperty's result, which callers null-check.
     */
    private String getValueFromPlistFile(String path, String valueName)
    {
        GSMacPropertyListService mplService = null;
        try
        {
            mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
        }
        catch (GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }

        if (mplService == null)
        {
            return "";
        }

        GSMacPropertyList propertyList = null;
        try
        {
            propertyList = mplService.openPropertyList(path);
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }

        if (propertyList != null)
        {
            return propertyList.getProperty(valueName);
        }

        return "";
    }
    

    /**
     * Declares productService and registryService as required, then registers the service
     * manager's classes and the Windows registry service on every platform. On macOS it also
     * registers the property-list and file-utils services. A failure in one block is logged and
     * does not stop the next block.
     */
    public void build(WizardBuilderSupport support)
    {
        support.putRequiredService("productService");
        support.putRequiredService("registryService");
        try
        {
            GSServiceManager.putClasses(support);

            try
            {
                GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
            }
            catch (GSServiceException gssex)
            {
                logEvent(this, "err", gssex);
            }
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }

        try
        {
            if (OS.isMacOSX())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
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

    // Bean property
    public void setRegisteredBIMServerLocation(String v)
    {
        registeredBIMServerLocation = v;
    }

    public String getRegisteredBIMServerLocation()
    {
        return registeredBIMServerLocation;
    }

    // Bean property
    public void setRegisteredBIMServerCountry(String v)
    {
        registeredBIMServerCountry = v;
    }

    public String getRegisteredBIMServerCountry()
    {
        return registeredBIMServerCountry;
    }

    // Bean property
    public void setProductCode(String v)
    {
        productCode = v;
    }

    public String getProductCode()
    {
        return productCode;
    }

    // Bean property
    public void setCountry(String v)
    {
        country = v;
    }

    public String getCountry()
    {
        return country;
    }

    // Bean property
    public void setVersion(String v)
    {
        version = v;
    }

    public String getVersion()
    {
        return version;
    }

    // Bean property
    public void setVersionThousandForm(String v)
    {
        versionThousandForm = v;
    }

    public String getVersionThousandForm()
    {
        return versionThousandForm;
    }

    // Bean property
    public void setFoundMeAsMaster(String v)
    {
        foundMeAsMaster = v;
    }

    public String getFoundMeAsMaster()
    {
        return foundMeAsMaster;
    }

    // Bean property
    public void setFoundSlaveModules(String v)
    {
        foundSlaveModules = v;
    }

    public String getFoundSlaveModules()
    {
        return foundSlaveModules;
    }

    // Bean property
    public void setFoundAmongInstalledModules(String v)
    {
        foundAmongInstalledModules = v;
    }

    public String getFoundAmongInstalledModules()
    {
        return foundAmongInstalledModules;
    }

    // Bean property
    public void setFoundMeAsSlave(String v)
    {
        foundMeAsSlave = v;
    }

    public String getFoundMeAsSlave()
    {
        return foundMeAsSlave;
    }

    // Bean property
    public void setFoundSingleUninstall(String v)
    {
        foundSingleUninstall = v;
    }

    public String getFoundSingleUninstall()
    {
        return foundSingleUninstall;
    }
    
    // Bean property
    public void setMasterPath(String v)
    {
        masterPath = v;
    }

    public String getMasterPath()
    {
        return masterPath;
    }

    
    /**
     * Lazily loaded by name and cached the first time build runs on macOS.
     */
    static Class gsMacFileUtilsServiceClass;

    /**
     * Converts a missing class into the unchecked NoClassDefFoundError so the caching expression
     * in build needs no try/catch.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
