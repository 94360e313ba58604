/*
 * A wizard panel that checks that the folder the user entered holds an installed copy of the main
 * product with the configured short version. When the user tries to leave the panel, queryExit
 * calls validateDestination. That method tests for the application bundle or executable, then
 * reads the installed product's version and build. It shows a named warning panel when the product
 * is missing or older than the minimum build for its type. For matching FULL or START installs
 * with toWriteRegistry set, it fills in a registry-writing action on Windows, or an authenticated
 * exec action on macOS, with the install location. The bean setters must run before the panel
 * does, and build packs helper classes into the installer.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSSecondaryDestinationUserInputPanel extends GSUserInputPanel
{
	/**
	 * Must equal the installed product's short version string exactly, or the folder is reported
	 * as not holding the product.
	 */
	private String shortVersionString 	= "";
	private String secondaryProductName	= "";
	/**
	 * When true, a successful validation fills in the Windows registry action or the macOS exec
	 * action with the install location.
	 */
	private boolean toWriteRegistry 	= false;
	
	/**
	 * Empty means no minimum for FULL installs; otherwise it must be decimal integer text, because
	 * validation runs Integer.parseInt on it.
	 */
	private String minBuildNumber 		= "";
	/**
	 * Same rule as minBuildNumber, applied only to START installs.
	 */
	private String minBuildNumberStart 	= "";

	
	/**
	 * Leaving the panel is blocked only by an empty path; every other outcome allows it. The
	 * warning panel and write actions are set up again on each attempt.
	 */
	public boolean queryExit(WizardBeanEvent event)
	{
		return validateDestination();
	}
	
	public void exited(WizardBeanEvent event)
	{
	}
		
	
	private boolean validateDestination()
	{
		int fieldNum = getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		// Index 1 is taken as the destination path field, so the panel needs at least two input
		// fields.
		userInputField = getFields();
		
		String location = userInputField[1].getValue();
		// An empty path shows the invalid-directory message with message type 4 and keeps the user
		// on the panel; a failure to display the message is ignored.
		if (location.length() == 0)
		{
			String message = resolveString("$L(com.installshield.wizardx.i18n.WizardXResources, UserInputPanel.invalidDirectory)");
			try
			{
				getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message, 4);
			}
			catch(ServiceException sex){}
			
			return false;
		}
		
		
		File locationFolder = new File(location);
		File applicationArchiCAD;
		
		// The folder counts as an install only if it contains the .app bundle on macOS or the .exe
		// elsewhere.
		if (OS.isMacOSX())
		{
			applicationArchiCAD = new File(locationFolder, "ArchiCAD.app");
			String applicationArchiCADName = "ArchiCAD.app";
		}
		else
		{
			applicationArchiCAD = new File(locationFolder, "ArchiCAD.exe");
			String applicationArchiCADName = "ArchiCAD.exe";
		}
		
		WizardBean wizardBean;
		WelcomePanel wrongSecondaryDestinationPanel = (WelcomePanel)getWizardTree().findWizardBean("wrongsecondarydestinationpanel");
		// The warning is switched off before each check so that a warning from an earlier attempt
		// does not carry over when the new folder is fine.
		wrongSecondaryDestinationPanel.setActive(false);
		
		String showLocationFolder = location;
		if (OS.isMacOSX())
		{
			// Messages show Mac paths in HFS style. The plain path is kept when the file utils
			// service cannot be obtained.
			showLocationFolder = toHfsStylePath(location);
			if (showLocationFolder == null)
			{
				showLocationFolder = location;
			}
		}
		
		if (applicationArchiCAD.exists())
		{
			GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
			// A null result, a different short version, or a product type other than FULL or START
			// falls through to the not-found message at the end.
			if (ip!=null && ip.getProductVersion().getShortVersionString().compareTo(shortVersionString)==0)
			{
				if (ip.getProductVersion().getProductType().compareTo("FULL")==0)
				{
					// Example: with minBuildNumber "4000" and found build 3900, the older-version
					// warning is activated, but the method still returns true.
					if (minBuildNumber.length() > 0)
					{
						int foundBuildNumber 	= ip.getProductVersion().getBuildNumber();
						int minBuildNumberAsInt = Integer.parseInt(minBuildNumber);
						if (foundBuildNumber < minBuildNumberAsInt)
						{
							// The four arguments replace {0} to {3} in the localized text, in that
							// order.
							String message = myResolveString("$L(GR_Strings, SearchProductFoundButOlder.txt)", "ArchiCAD " + shortVersionString, showLocationFolder, "$P(displayName)", "ArchiCAD " + shortVersionString);
							wrongSecondaryDestinationPanel.setActive(true);
							wrongSecondaryDestinationPanel.setText(message);
						}
					}
					
					
					if (isToWriteRegistry() == true)
					{
						if (OS.isMacOSX() == false)
						{
							wizardBean = getWizardTree().findWizardBean("writemaininstallationpathtoregistrywizardaction");
							if (wizardBean != null)
							{
								WriteRegistryWizardAction writeRegistryWizardAction = (WriteRegistryWizardAction)wizardBean;
								// The version folder combines the product's prefs postfix with the
								// product name prefix, and the Vbe key gets VbePath set to the
								// install location plus a trailing separator.
								writeRegistryWizardAction.setProgramVersionFolder("ArchiCAD " + ip.getProductVersion().getPrefsPostFix());
								writeRegistryWizardAction.setRegistryKey("Vbe");
								writeRegistryWizardAction.setRegistryValueName("VbePath");
								writeRegistryWizardAction.setRegistryValue(resolveString("$P(absoluteInstallLocation)") + File.separator);
								// Only the platform string "WIN64" selects the 64-bit key for
								// 32/64-bit installers; any other value clears that flag.
								if (ip.getProductVersion().getPlatform().equals("WIN64"))
								{
									writeRegistryWizardAction.setWrite64KeyFor3264Installers(true);
								}
								else
								{
									writeRegistryWizardAction.setWrite64KeyFor3264Installers(false);
								}
							}
						}
						else
						{
							wizardBean = getWizardTree().findWizardBean("writemaininstallationpathtoplistmacauthenticatedwizardaction");
							if (wizardBean != null)
							{
								GSMacAuthenticatedExecWizardAction writePlistWizardAction =  (GSMacAuthenticatedExecWizardAction) wizardBean;
								// The plist path is built from the same prefs postfix, and the
								// arguments pass the key, the -dict flag, the value name and the
								// install location to the exec action.
								String pListPath = "/Library/Preferences/com.bellano.AC " + ip.getProductVersion().getPrefsPostFix();
								writePlistWizardAction.setArguments(new String[] {"write", pListPath, "Vbe", "-dict", "VbePath", resolveString("$P(absoluteInstallLocation)") + File.separator});
							}
						}
					}
					
					
					// A FULL install is accepted even after the older-build warning has been
					// activated; the warning panel carries the message.
					return true;
				}
				else if (ip.getProductVersion().getProductType().compareTo("START")==0)
				{
					if (minBuildNumberStart.length() > 0)
					{
						int foundBuildNumber 	= ip.getProductVersion().getBuildNumber();
						int minBuildNumberAsInt = Integer.parseInt(minBuildNumberStart);
						if (foundBuildNumber < minBuildNumberAsInt)
						{
							String message = myResolveString("$L(GR_Strings, SearchProductFoundButOlder.txt)", "ArchiCAD " + shortVersionString, showLocationFolder, "$P(displayName)", "ArchiCAD " + shortVersionString);
							wrongSecondaryDestinationPanel.setActive(true);
							wrongSecondaryDestinationPanel.setText(message);
						}
					}
					
					// Written as two conditions: the Windows registry action when not on macOS,
					// otherwise the macOS exec action, and both only if toWriteRegistry is set.
					if (isToWriteRegistry() == true && OS.isMacOSX() == false)
					{
						wizardBean = getWizardTree().findWizardBean("writemaininstallationpathtoregistrywizardaction");
						if (wizardBean != null)
						{
							WriteRegistryWizardAction writeRegistryWizardAction = (WriteRegistryWizardAction)wizardBean;
							writeRegistryWizardAction.setProgramVersionFolder("ArchiCAD " + ip.getProductVersion().getPrefsPostFix());
							writeRegistryWizardAction.setRegistryKey("Vbe");
							writeRegistryWizardAction.setRegistryValueName("VbePath");
							writeRegistryWizardAction.setRegistryValue(resolveString("$P(absoluteInstallLocation)") + File.separator);
							
							if (ip.getProductVersion().getPlatform().equals("WIN64"))
							{
								writeRegistryWizardAction.setWrite64KeyFor3264Installers(true);
							}
							else
							{
								writeRegistryWizardAction.setWrite64KeyFor3264Installers(false);
							}
						}
					}
					else if (isToWriteRegistry() == true)
					{
						wizardBean = getWizardTree().findWizardBean("writemaininstallationpathtoplistmacauthenticatedwizardaction");
						if (wizardBean != null)
						{
							GSMacAuthenticatedExecWizardAction writePlistWizardAction =  (GSMacAuthenticatedExecWizardAction) wizardBean;
							String pListPath = "/Library/Preferences/com.bellano.AC " + ip.getProductVersion().getPrefsPostFix();
							writePlistWizardAction.setArguments(new String[] {"write", pListPath, "Vbe", "-dict", "VbePath", resolveString("$P(absoluteInstallLocation)") + File.separator});
						}
					}
					
					return true;
				}
			}
		}
		
		// Reached when the executable is missing or the version or type does not match; the user
		// can still continue, and the warning panel shows the message.
		String message = myResolveString("$L(GR_Strings, SearchProductNotFound.text)", "ArchiCAD " + shortVersionString, showLocationFolder, "ArchiCAD " + shortVersionString);
		
		wrongSecondaryDestinationPanel.setActive(true);
		wrongSecondaryDestinationPanel.setText(message);
		
		return true;
	}

	
	/**
	 * Returns false only on Windows when the version's key exists. A missing key, a service error,
	 * or running on macOS all return true.
	 */
	private boolean productRegistered(String prefsPostFix)
	{
		if (OS.isMacOSX() == false) 
		{
			String key = "SOFTWARE\\Bellano\\ArchiCAD\\ArchiCAD " + prefsPostFix;
			
			try
			{
				// Mode 1 is the default, and mode 2 is used when the wizard tree contains the
				// wow64mode64keywizardaction bean.
				int wow64Mode = 1;
				if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
				{
					wow64Mode = 2;
				}
				
				
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);	
				if ( ! gswrs.keyExists(0, wow64Mode, key))
				{
					return true;
				}
								
				return false;
			}
			catch(GSServiceException gssex)
			{
				return true;
			}
		}
		return true;
	}
	
	
	/**
	 * Each overload resolves the localized string and then swaps the literal placeholders one
	 * after another. Example: "Found {0} in {1}" with "X" and "/Apps" gives "Found X in /Apps".
	 */
	private String myResolveString(String theString, String param1)
	{
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		return ret;
	}
	
	private String myResolveString(String theString, String param1, String param2)
	{
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		// Replacements run in sequence, so a param1 value that itself contains "{1}" is also
		// replaced by param2.
		ret = ret.replace("{1}", param2);
		return ret;
	}
	
	private String myResolveString(String theString, String param1, String param2, String param3)
	{
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		ret = ret.replace("{2}", param3);
		return ret;
	}
	
	private String myResolveString(String theString, String param1, String param2, String param3, String param4)
	{
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		ret = ret.replace("{2}", param3);
		ret = ret.replace("{3}", param4);
		return ret;
	}
	
	
	/**
	 * Filled in lazily by classForName on first use and shared by toHfsStylePath and build.
	 */
	static Class				macFileUtilsServiceClass;
	/**
	 * Returns null when the file utils service cannot be obtained (the error is logged), and the
	 * caller then keeps the plain path.
	 */
	private String toHfsStylePath(String path)
	{
		GSMacFileUtilsService mfService = null;
		try 
		{
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), this);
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
	 * Checks writability by trial: an existing read-only directory fails at once, otherwise the
	 * missing ancestors are created and then removed.
	 */
	private boolean isDirectoryWritable(FileService fileService, String directory)
	{
	    try
	    {
	      if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory))
	      {
	        throw new IOException("Directory exists and its read-only");
	      }

	      ArrayList create = new ArrayList();
	      ArrayList delete = new ArrayList();
	  
	      String dir = directory;
	      // Collects every missing directory from the target upward until an existing ancestor or
	      // null parent is reached.
	      while (dir != null && !fileService.fileExists(dir))
	      {
	        create.add(dir);
	        dir = fileService.getParent(dir);
	      }
	  
	      // probe by creating the missing directories and removing them again
	      Collections.reverse(create);
	      for (Iterator ci = create.iterator(); ci.hasNext();)
	      {
	        dir = (String) ci.next();
	        fileService.createDirectory(dir);
	        delete.add(dir);
	      }
	  
	      Collections.reverse(delete);
	      for (Iterator di = delete.iterator(); di.hasNext();)
	      {
	        dir = (String) di.next();
	        fileService.deleteDirectory(dir);
	      }
	      return true;
	    }
	    catch (ServiceException sex)
	    {
	    	// Any ServiceException or IOException is logged as a warning, and the method returns
	    	// false.
	    	logEvent(this, "wrn", sex.getMessage());
	    }
	    catch (IOException ioex)
	    {
	    	logEvent(this, "wrn", ioex.getMessage());
	    }
	  
	    return false;
	}
 
	/**
	 * A failure to display the message is turned into an Error, which stops the wizard instead of
	 * being ignored.
	 */
	private void showErrorMessage(String title, String message)
    {
		try
		{
			getWizard().getServices().displayUserMessage(title, message, 4);
		}
		catch(ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}
	
	/**
	 * Both title and message are keys resolved in the given bundle before display.
	 */
	private void showLocalizedErrorMessage(String bundle, String title, String message)
    {
		try
		{
			getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title), LocalizedStringResolver.resolve(bundle, message), 4);
		}
		catch(ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}
 
 
	/**
	 * The message arguments are passed to the resolver for filling into the localized message.
	 */
	private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments)
    {
		try
		{
			getWizard().getServices().displayUserMessage(LocalizedStringResolver.resolve(bundle, title), LocalizedStringResolver.resolve(bundle, message, messageArguments), 4);
		}
		catch(ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}
 
	/**
	 * Replaces the text of the finishuserinputpanel bean, which must be a WelcomePanel.
	 */
	private void setFinishPanel(String insertText)
	{
		WizardBean mywizard = getWizardTree().findWizardBean("finishuserinputpanel");
		WelcomePanel welcomePanel = (WelcomePanel)mywizard;
		welcomePanel.setText(insertText);
	}
 
	private void setInstallWizardSequence(boolean status)
	{
		WizardBean mywizard = getWizardTree().findWizardBean("installwizardsequence");
		mywizard.setActive(status);
	}
    
    
    /**
     * Runs while the installer is built: it declares productService as required and packs the
     * helper classes into the installer. On macOS it also adds the file utils service.
     */
    public void build(WizardBuilderSupport support)
    {
    	super.build(support);
    	
    	support.putRequiredService("productService");
    	
        
    	// put the classes the panel depends on into the installer
    	try 
    	{
			support.putClass("com.bellano.ishield.GSUserInputPanel");
			support.putClass("com.bellano.ishield.GSUserInputPanelSwingImpl");
			
			support.putClass("com.bellano.ishield.GSInstalledProductFinder");
			support.putClass("com.bellano.ishield.GSInstalledProduct");
			support.putClass("com.bellano.ishield.GSProductVersion");
			
			support.putClass((osClass == null ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());
			
			// This checks the operating system of the machine running build, not the target
			// machine.
			if (OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) : macFileUtilsServiceClass).getName(), support);
				}
				catch(GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}
			}
		} 
    	catch (IOException ioexception) 
    	{
			logEvent(this, "err", ioexception);
		}
    }
    
    
    /**
     * Lazily cached Class for the OS helper, filled in by classForName inside build.
     */
    static Class osClass;    
    
	public void setShortVersionString(String shortVersionString)
	{
		this.shortVersionString = shortVersionString;
	}
	
	public String getShortVersionString()
	{
		return shortVersionString;
	}
	
	public void setSecondaryProductName(String secondaryProductName)
	{
		this.secondaryProductName = secondaryProductName;
	}
	
	public String getSecondaryProductName()
	{
		return secondaryProductName;
	}

	public void setToWriteRegistry(boolean toWriteRegistry)
	{
		this.toWriteRegistry = toWriteRegistry;
	}
	
	public boolean isToWriteRegistry()
	{
		return this.toWriteRegistry;
	}
	
	
	public void setMinBuildNumber(String minBuildNumber)
	{
		this.minBuildNumber = minBuildNumber;
	}
	
	public String getMinBuildNumber()
	{
		return this.minBuildNumber;
	}
	
	
	public void setMinBuildNumberStart(String minBuildNumberStart)
	{
		this.minBuildNumberStart = minBuildNumberStart;
	}
	
	public String getMinBuildNumberStart()
	{
		return this.minBuildNumberStart;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy class caches
	 * can be filled inside expressions.
	 */
	static Class classForName(String className)
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
