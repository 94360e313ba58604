/*
 * Looks for the folder of an earlier installation of the program and stores it in
 * installationLocation and visibleInstallationLocation. The lookup key is programVersionFolder,
 * adjusted for the setup type chosen on the "options" panel. On Windows the value comes from a
 * registry key; on Mac OS X it is "/Last Started Path" from a per-user property list. Either way
 * the stored value names a file. If that file exists, its parent directory is kept; otherwise
 * installationLocation is cleared. build registers the services that execute later looks up.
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

public class SearchInstallationWizardAction extends WizardAction
{
	/**
	 * execute calls length() on programVersionFolder and, on Mac, on installationLocation, so they
	 * start empty rather than null; the setters do not guard against null.
	 */
	public SearchInstallationWizardAction( ) 
	{
		super();
		this.installationLocation = "";
		this.visibleInstallationLocation = "";
		this.programVersionFolder = "";
	}

	public void execute(WizardBeanEvent evt)
	{
		GSLogAll gsLogAll = null;
		
		// The "gslogall" bean is optional; when it is absent every log call below is skipped.
		WizardBean wizardBean = (WizardBean) getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
		{
			gsLogAll = (GSLogAll)wizardBean;
		}

		if (gsLogAll != null)
		{
			gsLogAll.log("SearchInstallationWizardAction");
		}
		
		// With no folder name there is no key to look up, so both locations keep their current
		// values.
		if (this.programVersionFolder.length() == 0)
		{
			return;
		}
		
		// replace the trailing setup type with the currently selected one
		String programVersionFolderOption = this.programVersionFolder;
		// Only when the folder contains '/', there are several setup types, and the selected id
		// already follows a space or '/': the text after the last space (without one, the whole
		// name) is replaced by the selected id.
		if (this.programVersionFolder.lastIndexOf('/') != -1)
		{
			// This path requires the "options" bean to be a SetupTypePanelBellano; any other bean
			// fails the cast.
			WizardBean mywizard = getWizardTree().findWizardBean("options");
			SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano)mywizard;
			if (SetupPanelBellano.getSetupTypes().length > 1)
			{
				String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
				if (this.programVersionFolder.lastIndexOf(" " + SelectedOption) != -1 ||
					this.programVersionFolder.lastIndexOf("/" + SelectedOption) != -1)
				{
					// index + 1 keeps the space itself. For "Prog/X full" with "full" selected,
					// the last space is at 6, so "Prog/X " is kept and "full" is appended.
					int index = this.programVersionFolder.lastIndexOf(' ');
					programVersionFolderOption = this.programVersionFolder.substring(0, index + 1);
					programVersionFolderOption += SelectedOption;
				}
			}
		}
		
		if ( ! OS.isMacOSX() )
		{
			// The mode passed to getRegistryValue is 2 when a "wow64mode64keywizardaction" bean is
			// in the wizard tree, otherwise 1.
			int wow64Mode = 1;
			if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				wow64Mode = 2;
			// If the registry service cannot be obtained or the read throws, the exception is
			// swallowed and both locations keep their earlier values.
			try
			{
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
				String key = "SOFTWARE\\Bellano\\ArchiCAD\\" + programVersionFolderOption;
				// Folder names with this prefix are read from a sibling branch. For example,
				// "ArchiCAD-64 X" is read from the ArchiCAD-64 branch instead of the ArchiCAD one.
				if(programVersionFolderOption.startsWith("ArchiCAD-64"))
				{
					key = "SOFTWARE\\Bellano\\ArchiCAD-64\\" + programVersionFolderOption;
				}
				this.installationLocation = gswrs.getRegistryValue(0, wow64Mode, key, "", false);
				
				// A null registry result becomes an empty path, which does not exist, so it takes
				// the not-found branch.
				File lastStartedFile = new File(this.installationLocation == null ? "" : this.installationLocation);
				if (lastStartedFile.exists())
				{
					// Keeps everything before the last backslash, which is the directory holding
					// the file: "C:\P\X\app.exe" becomes "C:\P\X".
					this.installationLocation = installationLocation.substring(0, installationLocation.lastIndexOf('\\') );
					
					this.visibleInstallationLocation = this.installationLocation;
					if (gsLogAll != null)
					{
						gsLogAll.log("SearchInstallationWizardAction: registry last started file exists:" + this.installationLocation);
					}
				}
				else
				{
					if (gsLogAll != null)
					{
						gsLogAll.log("SearchInstallationWizardAction: registry last started file does not exist:" + this.installationLocation);
					}
					// Only installationLocation is cleared; visibleInstallationLocation keeps
					// whatever it held before.
					this.installationLocation = "";
				}
			}
			catch (GSServiceException gssex)
			{
			}
		}
		else
		{
			// For folder "X 1" this is "<home>/Library/Preferences/com.bellano.X 1.plist".
			File propertyListFile = new File(resolveString("$D(home)") + "/Library/Preferences/com." + "bellano." + programVersionFolderOption + ".plist");
			// Only a regular file qualifies; a directory with that name is ignored.
			if (propertyListFile.exists() && propertyListFile.isFile())
			{
				if (gsLogAll != null)
				{
					gsLogAll.log("SearchInstallationWizardAction: property list file exists:" + propertyListFile.getAbsolutePath() );
				}

				GSMacPropertyListService mplService = null;

				try
				{
					// If the service cannot be obtained, the failure is logged and reading the
					// property list is skipped.
					mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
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
					} catch (IOException ioex)
					{
						logEvent(this, "err", ioex);
					}

					// Only a non-null value replaces installationLocation; the leading slash makes
					// the key a path into the list.
					if ( propertyList != null && propertyList.getProperty( "/Last Started Path" ) != null )
					{
						this.installationLocation = propertyList.getProperty( "/Last Started Path" );
					}
				}
			}
			
			// When the property list is missing, unreadable or lacks the value, installationLocation
			// still holds whatever it held before this call.
			if (this.installationLocation.length() == 0)
			{
				if (gsLogAll != null)
				{
					gsLogAll.log("SearchInstallationWizardAction: property list install location does not exist:" + this.installationLocation);
				}
			}
			else
			{
				File lastStartedFile = new File(this.installationLocation);
				
				if (!lastStartedFile.exists()) 
				{
					if (gsLogAll != null)
					{
						gsLogAll.log("SearchInstallationWizardAction: property list last started file does not exist:" + this.installationLocation);
					}
					// The Mac branch also clears only installationLocation when the stored file is
					// gone.
					this.installationLocation = "";
				}
				else
				{
					// Keeps everything before the last '/': "/Applications/X/X.app" becomes
					// "/Applications/X". The visible form is then converted to an HFS-style path.
					this.installationLocation = this.installationLocation.substring(0, installationLocation.lastIndexOf('/') );
					this.visibleInstallationLocation = toHfsStylePath(this.installationLocation);
					if (gsLogAll != null)
					{
						gsLogAll.log("SearchInstallationWizardAction: property list last started file exists:" + this.installationLocation);
					}
				}
			}
		}
	}

	/**
	 * A value set here before execute acts as the fallback when no lookup replaces it.
	 */
	public void setInstallationLocation(String aInstallationLocation)
	{
		this.installationLocation = aInstallationLocation;
	}
	
	public String getInstallationLocation()
	{
		return installationLocation;
	}
	
	public void setVisibleInstallationLocation(String aVisibleInstallationLocation)
	{
		this.visibleInstallationLocation = aVisibleInstallationLocation;
	}
	
	public String getVisibleInstallationLocation()
	{
		return visibleInstallationLocation;
	}
	
	/**
	 * This is the key used by execute; an empty value makes execute return right after its first
	 * log line.
	 */
	public void setProgramVersionFolder(String aProgramVersionFolder)
	{
		this.programVersionFolder = aProgramVersionFolder;
	}

	public String getProgramVersionFolder()
	{
		return programVersionFolder;
	}
	
	private String installationLocation;
	private String visibleInstallationLocation;
	private String programVersionFolder;
	
	/**
	 * Returns the path unconverted when the Mac file utilities service cannot be obtained.
	 */
	private String toHfsStylePath(String unixStylePath)
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			// The service is looked up by class name, whereas build registers it under
			// GSMacFileUtilsService.NAME.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		} catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}

		if (mfService != null)
		{
			return mfService.toHfsStylePath(unixStylePath);
		}
		
		return unixStylePath;
	}
	
	/**
	 * Bundles into the installer what execute needs: the service classes and the registry service
	 * in every build, the Mac file-utility and property-list services only in builds made on Mac
	 * OS X, plus the required product and file services and two resource bundles.
	 */
	public void build(WizardBuilderSupport support)
	{
		try
		{
			// An IOException here skips registering the registry service, but the rest of build
			// still runs.
			GSServiceManager.putClasses(support);

			try
			{
				GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
			} catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex);
		}

		support.putRequiredService("productService");
		support.putRequiredService("fileService");

		try
		{
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			GSServiceManager.putClasses(support);

			support.putClass(OS.class.getName());
			
			// This tests the system the build runs on, not the one the installer will later run
			// on.
			if (OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
				} catch (GSServiceException gssex)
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
	
}
