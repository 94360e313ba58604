/*
 * Finds the folder of an earlier installation and stores it in installationLocation, with a
 * display form in visibleInstallationLocation. execute needs programVersionFolder to be set and
 * adapts it to the setup type chosen in the options bean. It then reads the path of the last
 * started program file: from a registry key on Windows, or from the Last Started Path value of a
 * per-user property list on Mac OS X. The location is kept only when that file exists, and it is
 * cut down to the folder that holds the file. build bundles the helper services that execute looks
 * up.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class SearchInstallationWizardAction
    extends WizardAction
{
	public SearchInstallationWizardAction()
	{
	}
	
	private String installationLocation = "";
	private String visibleInstallationLocation = "";
	private String programVersionFolder = "";

	// --------------------------------------------------------------------------------------------
	// execute()
	
	public void execute( WizardBeanEvent event )
	{
        // saving custom progress log to local log file ...
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
            gsLogAll = (GSLogAll) wizardBean;

        if (gsLogAll != null)
            gsLogAll.log("SearchInstallationWizardAction");

        // Without a folder name nothing is looked up, and both location properties keep whatever
        // they already held.
        if (this.programVersionFolder.length() == 0)
			return;

		// adjust programVersionFolder to the selected setup type ---------------------------------------
		String programVersionFolderOption = this.programVersionFolder;

		// Only a folder name containing '/' is adjusted. This requires a bean "options" of type
		// SetupTypePanelBellano. When more than one setup type exists and the folder contains
		// the selected id after a space or '/', the text after the last space is replaced. For
		// example "Prog 19 A/B" with B selected becomes "Prog 19 B", and "A/B" becomes "B".
		if (this.programVersionFolder.lastIndexOf('/') != -1)
		{
			WizardBean mywizard = getWizardTree().findWizardBean("options");
			SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano) mywizard;
			// With only one setup type, the folder name is used unchanged, '/' included.
			if (SetupPanelBellano.getSetupTypes().length > 1)
			{
				String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();

				// modifying programVersionFolder
				if (this.programVersionFolder.lastIndexOf(" " + SelectedOption) != -1 || this.programVersionFolder.lastIndexOf("/" + SelectedOption) != -1)
				{
					int index = programVersionFolder.lastIndexOf(' ');
					programVersionFolderOption = index == -1 ? "" : this.programVersionFolder.substring(0, index) + " ";
					programVersionFolderOption += SelectedOption;
				}
			}
		}

		// getting data from Windows registry -----------------------------------------------------
		if (!OS.isMacOSX())
		{
			// Starts at 1 and becomes 2 when the tree holds a bean with id
			// wow64mode64keywizardaction; the value is passed to getRegistryValue unchanged.
			int wow64Mode = 1;
			if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				wow64Mode = 2;

			// A GSServiceException here leaves both location properties as they were.
			try
			{
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);

				// checking the last path, where the Archicad was used
			  	String key = "SOFTWARE\\GRAPHISOFT\\ARCHICAD\\" + programVersionFolderOption;

                // The check is made on the upper-cased name, so the -64 prefix is matched in any
                // letter case, and its key sits under the parallel -64 parent key.
                if (programVersionFolderOption.toUpperCase().startsWith("ARCHICAD-64"))
			  	    key  = "SOFTWARE\\GRAPHISOFT\\ARCHICAD-64\\" + programVersionFolderOption;

                this.installationLocation = gswrs.getRegistryValue(0, wow64Mode, key, "", false);
				// A null registry value becomes an empty path, which does not exist, so the else
				// branch clears the location.
				File lastStartedFile = new File(this.installationLocation == null ? "" : this.installationLocation);

				if (lastStartedFile.exists())
				{
					// Keeps the part before the last backslash, so C:\Prog\app.exe gives C:\Prog;
					// on Windows the visible location is the same path.
					this.installationLocation = this.installationLocation.substring(0, this.installationLocation.lastIndexOf('\\'));
					this.visibleInstallationLocation = this.installationLocation;

		             if (gsLogAll != null)
						gsLogAll.log("SearchInstallationWizardAction: registry last started file exists:" + this.installationLocation);
				}
				else
				{
		             if (gsLogAll != null)
						gsLogAll.log("SearchInstallationWizardAction: registry last started file does not exist:" + this.installationLocation);

					// On Windows, visibleInstallationLocation keeps its earlier value when no file
					// is found.
					this.installationLocation = "";
				}
			}
			catch (GSServiceException gssex)
			{
			}
		}
		else
		{
			// Mac starts here -----------------------------------------------------------------------------------------------------
	        GSMacPropertyListService mplService = null;

	 		// opening property list file ---------------------------------------------------------------------
			File	propertyListFile = new File(resolveString("$D(home)") + "/Library/Preferences/com.bellano." + programVersionFolderOption + ".plist");

	        // The file is com.bellano.<folder>.plist under the user's Library/Preferences. A
	        // missing file, a missing service or a plist that cannot be opened
	        // or lacks the value leaves installationLocation unchanged.
	        if (propertyListFile.exists() && propertyListFile.isFile())
			{
			    if (gsLogAll != null)
					gsLogAll.log("SearchInstallationWizardAction: property list file exists:" + propertyListFile.getAbsolutePath());

	            try
	            {
	                // A failed lookup is logged and leaves mplService null, so the property list
	                // is not read.
	                mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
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
						propertyList = mplService.openPropertyList(propertyListFile.getAbsolutePath());
					}
					catch( java.io.IOException ioex )
					{
						logEvent (this, "err", ioex);
					}

					// reading in data from property list ---------------------------------------------------------------
					if (propertyList != null && propertyList.getProperty("/Last Started Path") != null)
					{
						// The value is the path of the program file itself, and it is cut down to
						// its folder further below.
						this.installationLocation = propertyList.getProperty("/Last Started Path");
					}
				}
			}

	        //----------------------------------------------------------------------
	        if (this.installationLocation.length() == 0)
			{
		        if (gsLogAll != null)
					gsLogAll.log("SearchInstallationWizardAction: property list install location does not exist:" + this.installationLocation);

					return;
			}

			// check the last started path ----------------------------------------------
			File lastStartedFile = new File(this.installationLocation);

			// A path that no longer exists clears installationLocation but leaves
			// visibleInstallationLocation as it was.
			if (!lastStartedFile.exists())
			{
        	    if (gsLogAll != null)
					gsLogAll.log("SearchInstallationWizardAction: property list last started file does not exist:" + this.installationLocation);

				this.installationLocation = "";

				return;
			}

			// Keeps the part before the last '/', so /Applications/Prog/Prog.app gives
			// /Applications/Prog.
			this.installationLocation = this.installationLocation.substring(0, this.installationLocation.lastIndexOf('/'));
			// This is the path unconverted when the file utilities service cannot be obtained.
			this.visibleInstallationLocation = toHfsStylePath(this.installationLocation);

		    if (gsLogAll != null)
				gsLogAll.log("SearchInstallationWizardAction: property list last started file exists:" + this.installationLocation);
		}
	}

	// --------------------------------------------------------------------------------------------
	// setInstallationLocation()

	public void setInstallationLocation( String installationLocation )
	{
		this.installationLocation = installationLocation;
	}
	
	// --------------------------------------------------------------------------------------------
	// getInstallationLocation()

	public String getInstallationLocation()
	{
		return( this.installationLocation );
	}

	// --------------------------------------------------------------------------------------------
	// setVisibleInstallationLocation()

	public void setVisibleInstallationLocation( String visibleInstallationLocation )
	{
		this.visibleInstallationLocation = visibleInstallationLocation;
	}
	
	// --------------------------------------------------------------------------------------------
	// getVisibleInstallationLocation()

	public String getVisibleInstallationLocation()
	{
		return(this.visibleInstallationLocation);
	}
	// --------------------------------------------------------------------------------------------
	// setProgramVersionFolder()

	public void setProgramVersionFolder( String programVersionFolder )
	{		
		this.programVersionFolder = programVersionFolder;
	}
	
	// --------------------------------------------------------------------------------------------
	// getProgramVersionFolder()

	public String getProgramVersionFolder()
	{
		return(this.programVersionFolder);
	}

    // private services -------------------------------------------------------------------------
    private String toHfsStylePath(String path)
	{
        GSMacFileUtilsService mfService = null;

        try
        {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
        }
        catch (GSServiceException gssex)
        {
            logEvent(this, "err", gssex);
        }

        if (mfService != null)
			return(mfService.toHfsStylePath(path));

		return(path);
	}

	// --------------------------------------------------------------------------------------------
	// build()

	public void build( WizardBuilderSupport support )
	{
        // Runs at build time. Service classes and the Windows registry service are always bundled,
        // but the two Mac services are put only when the machine running the build reports Mac OS
        // X. Every failure is logged, and the build continues.
        try {
            GSServiceManager.putClasses(support);
            try {
                GSServiceManager.getServiceManager().putService(com.bellano.ishield.services.GSWinRegistryUtilsService.NAME, support);
            } catch (GSServiceException gssex) {
                logEvent(this, "err", gssex);
            }
        } catch (java.io.IOException ioex) {
            logEvent(this, "err", ioex);
        }

        // Both services are declared as required, and GR_Strings plus the product resource bundle
        // are packed for the string lookups made at run time.
        support.putRequiredService( "productService" );
        support.putRequiredService( "fileService" );
        try {
            support.putResourceBundles("GR_Strings");
            support.putResourceBundles("com.installshield.product.i18n.ProductResources");
            GSServiceManager.putClasses(support);

            support.putClass("com.bellano.util.OS");
            if (com.bellano.util.OS.isMacOSX())
            {
                try {
                    GSServiceManager.getServiceManager().putService(com.bellano.ishield.services.GSMacFileUtilsService.NAME, support);
                    GSServiceManager.getServiceManager().putService(com.bellano.ishield.services.GSMacPropertyListService.NAME, support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);
                }
            }
        } catch (java.io.IOException ioex) {
            logEvent(this, "err", ioex);
        }
	}
}
