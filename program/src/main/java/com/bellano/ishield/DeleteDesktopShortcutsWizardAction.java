/*
 * Removes the shortcuts named in the desktopIcons property when the wizard runs, choosing a path
 * by platform name. On any platform other than Mac OS X, executeImpl reads two shell folder
 * locations through GSWinRegistryUtilsService and adds a " (x86)" suffix when
 * product32OnPlatform64 says so. It then asks DesktopService to remove each item, first moving
 * quick-launch shortcuts onto the all-users desktop. On Mac OS X, executeImplMac removes desktop
 * items through GSMacFileUtilsService and activates matching dock-icon uninstallation beans for
 * the other entries. build registers the services and classes that these paths look up at run
 * time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.desktop.DesktopService;
import com.installshield.util.Platform;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class DeleteDesktopShortcutsWizardAction extends WizardAction 
{
	/**
	 * Entries starting with desktop: name desktop items; any other entry has its first 12
	 * characters dropped and is handled as a quick-launch item on Windows or a dock item on Mac.
	 * The array is empty by default, so nothing is removed until the property is set.
	 */
	private String[] desktopIcons = {};
	
	public void execute(WizardBeanEvent event) 
	{
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
            gsLogAll = (GSLogAll) wizardBean;
        if (gsLogAll != null)
            gsLogAll.log("DeleteDesktopShortcutsWizardAction (" + getBeanId() + ")");
		Platform platform = Platform.currentPlatform;
		// Only an exact match on the name Mac OS X selects the Mac path; every other platform name
		// goes to executeImpl.
		boolean currentPlatformWindows = platform.getName().compareTo("Mac OS X") != 0;
		if (currentPlatformWindows)
			executeImpl();
		else
			executeImplMac();
	}
	
	private int executeImpl()
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll) wizardBean;
		// wow64Mode is passed to the registry reads below. It becomes 2 when a
		// wow64mode64keywizardaction bean is in the tree and stays 1 otherwise.
		int wow64Mode = 1;
		if ((wizardBean = getWizardTree().findWizardBean("wow64mode64keywizardaction")) != null)
			wow64Mode = 2;
		// A failure to get the services ends the action; a failed removal ends only its entry.
		// Both are logged.
		try 
		{
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			// Both folder paths are read once before the loop; only the quick-launch branch uses
			// them to build file paths.
			String AllUserDesktopFolder = gswrs.getRegistryValue(3, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop", true);
			String QuickLaunchFolder = gswrs.getRegistryValue(0, wow64Mode, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", true);
			DesktopService dservice = (DesktopService)getService("desktopService");
			String platformSign = "";
			// The suffix is added to every shortcut name, so in that case an item named App is
			// removed as App (x86).
			if (product32OnPlatform64(gswrs))
				platformSign = " (x86)";
			int desktopIconsNum = desktopIcons.length;
			for (int i = 0; i < desktopIconsNum; i++)
			{
				String desktopIcon = desktopIcons[i];
				if (desktopIcon.startsWith("desktop:"))
				{
					// 8 is the length of desktop:, so desktop:App becomes App before variables are
					// resolved.
					desktopIcon = desktopIcon.substring(8);
					// value can contain installshield variable:
					desktopIcon = resolveString(desktopIcon);
					try
					{
						dservice.removeDesktopItem("$AllUsersDesktop$", "", desktopIcon + platformSign);
					}
					catch (ServiceException e)
					{
						// A failed removal is logged and the loop carries on; the trace line below
						// is written either way.
						logEvent(this, "err", e);
					}
					if (gsLogAll != null)
			        gsLogAll.log("DeleteDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: " + desktopIcon + platformSign);
				}
				else
				{
					// move the quick launch shortcut to the desktop, then remove it from there
					desktopIcon = desktopIcon.substring(12);
					// value can contain installshield variable:
					desktopIcon = resolveString(desktopIcon);
					File file = new File(AllUserDesktopFolder + "\\" + desktopIcon + platformSign + ".lnk");
					// The quick-launch file is the AppData value plus \Microsoft\Internet
					// Explorer\Quick Launch\. Both file names end in .lnk and carry the same
					// suffix that is later passed to removeDesktopItem.
					File quicklaunchfile = new File(QuickLaunchFolder + "\\Microsoft\\Internet Explorer\\Quick Launch\\" + desktopIcon + platformSign + ".lnk");
					quicklaunchfile.renameTo(file);
					try
					{
						dservice.removeDesktopItem("$AllUsersDesktop$", "", desktopIcon + platformSign);
					}
					catch (ServiceException e)
					{
						logEvent(this, "err", e);
					}
	                 
	                if (gsLogAll != null)
			        gsLogAll.log("DeleteDesktopShortcutsWizardAction (" + getBeanId() + "): quicklaunch: " + desktopIcon + platformSign);
				}
			}
		}
		catch (ServiceException e)
		{
			logEvent(this, "err", e);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		return 0;
	}
	
	// Determines whether this is a 32-bit product on a 64-bit Windows platform.
	private boolean product32OnPlatform64(GSWinRegistryUtilsService gswrs)
	{
		// With neither marker bean present, a non-empty CurrentVersion under Wow6432Node means
		// true. With for3264wizardaction present, the same check applies only when
		// ProductVersion.xml names platform WIN32. With only wow64mode64keywizardaction present,
		// the result is false.
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null &&
		    getWizardTree().findWizardBean("for3264wizardaction") == null)
		{
			String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
			if (value != null && value.length() > 0)
				return true;
		}
		if (getWizardTree().findWizardBean("for3264wizardaction") != null)
		{
			// An unreadable ProductVersion.xml yields an empty platform, so the WIN32 test fails.
			String productVersionXmlPath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
			String platform = getProductVersionXmlValue(productVersionXmlPath, "platform");
			if (platform.equals("WIN32"))
			{
				String value = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);
				if (value != null && value.length() > 0)
					return true;
			}
	    }
		return false;
	}	
	
	/**
	 * Returns the text between the first <name> tag and the next </name> after it, or an empty
	 * string if either tag is missing. Example: for platform, pos moves 2 + 8 = 10 characters past
	 * the start of <platform>, so <platform>WIN32</platform> yields WIN32.
	 */
	private String getProductVersionXmlValue(String path, String valueName)
	{
		String xmlBody = getXmlBody(path);
		// only the first appearance of the value is taken into account
		int pos = xmlBody.indexOf("<" + valueName + ">");
		if (pos != -1)
		{
			pos = pos + 2 + valueName.length();
			int pos2 = xmlBody.indexOf("</" + valueName + ">", pos);
			if (pos2 != -1)
			{
				String value = xmlBody.substring(pos, pos2);
				return value;
			}
		}
		return "";
	}
	
	/**
	 * Reads the whole file with the platform default charset; any IOException, including a missing
	 * file, gives an empty string.
	 */
	private String getXmlBody(String path)
	{
		String temp = "";
		try
		{		
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(fis);
			Reader in = new BufferedReader(isr);
			int ch;
			while ((ch = in.read()) > -1)
			{
				buffer.append((char)ch);
			}
			in.close();
			temp = buffer.toString();
		}
		catch (IOException ex)
		{
			temp = "";
		}
		return temp;
	}
	
	private void executeImplMac()
	{
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null)
			gsLogAll = (GSLogAll) wizardBean;
		
		GSMacFileUtilsService mfService = null;
		try
		{
			// If the service cannot be obtained, mfService stays null and desktop entries are
			// skipped without a log line; dock entries do not use the service.
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.class.getName(), getServices());
		}
		catch (GSServiceException gssex)
		{}
		int desktopIconsNum = desktopIcons.length;
		for (int i = 0; i < desktopIconsNum; i++)
		{
			String desktopIcon = desktopIcons[i];
			if (desktopIcon.startsWith("desktop:"))
			{
				desktopIcon = desktopIcon.substring(8);
				// value can contain installshield variable:
				desktopIcon = resolveString(desktopIcon);
				if (mfService != null)
				{
					try
					{
						// Every failure is swallowed, non-IO errors included, and the trace line
						// is written only after a successful removal.
						mfService.removeDesktopItem(desktopIcon);
						if (gsLogAll != null)
							gsLogAll.log("DeleteDesktopShortcutsWizardAction (" + getBeanId() + "): desktop: " + desktopIcon);
					}
					catch (java.io.IOException ioex)
					{}
					catch (Throwable th)
					{}
				}
			}
			else
			{
				desktopIcon = desktopIcon.substring(12);
				// Unlike the desktop branch, this name is not passed through resolveString, so it
				// must match the bean id suffix exactly as written; if no such bean exists, the
				// entry does nothing.
				String gsDockIconUninstallationId = "gsdockiconuninstallation" + desktopIcon;
				WizardBean mywizard = getWizardTree().findWizardBean(gsDockIconUninstallationId);
				if (mywizard != null)
				{
					GSDockIconUninstallation gsDockIconUninstallation = (GSDockIconUninstallation) mywizard;
					// Uninstall defined dock icon
					gsDockIconUninstallation.setActive(true);
					if (gsLogAll != null)
						gsLogAll.log("DeleteDesktopShortcutsWizardAction (" + getBeanId() + "): dock: dock uninstall set to active");
				}
			}
		}
	}
	
	public void build(WizardBuilderSupport support) 
    {
        // executeImpl fetches desktopService through getService, so it is declared here.
        support.putRequiredService("desktopService");
        
        try 
        {
        	support.putResourceBundles("GR_Strings");
        	support.putResourceBundles("com.installshield.product.i18n.ProductResources");
        	
        	GSServiceManager.putClasses(support);
        	support.putClass(OS.class.getName());
			// Which of the two services gets registered depends on OS.isMacOSX() at the time build
			// runs; a registration failure is logged and build continues.
			if (!OS.isMacOSX())
			{
        		try
				{
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				}
				catch (GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}
			if (OS.isMacOSX())
			{
        		try
				{
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
				}
				catch (GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}
        }
        catch (IOException ioex) 
        {
        	// An IOException from any call in this block skips the calls after it and is logged.
        	logEvent(this, "err", ioex);
        }
    } 
	
	public String[] getDesktopIcons() 
	{
		return desktopIcons;
	}
	
	/**
	 * execute reads the array each time it runs, so the value set here applies to the next run.
	 */
	public void setDesktopIcons(String[] desktopIcons) 
	{
		this.desktopIcons = desktopIcons;
	}
}
