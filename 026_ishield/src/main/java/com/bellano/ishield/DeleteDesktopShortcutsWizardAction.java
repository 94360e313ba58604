/*
 * Removes the product's desktop shortcuts during an uninstall, driven by the desktopIcons list.
 * execute takes the Windows path unless the platform name is exactly "Mac OS X". On Windows, each
 * name is removed through the desktop service; the name gets an " (x86)" suffix when
 * product32OnPlatform64 detects a 32-bit product on 64-bit Windows. On Mac, entries go through the
 * Mac file utilities service or switch on a matching dock-icon uninstall bean. build registers the
 * services and classes that execute later looks up.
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
	 * Entries are either "desktop:<name>" or another form whose first 12 characters are dropped.
	 * The empty default makes execute do nothing. It must not be null, since both execute paths
	 * read its length.
	 */
	private	String[]	desktopIcons = new String[0];

	public	void	execute(
							WizardBeanEvent evt
							)
		{
		String			osName	=	Platform.currentPlatform.getName();
		// Any platform name other than "Mac OS X" takes the Windows path.
		boolean			isWin	=	osName.compareTo("Mac OS X") != 0;

		if (isWin)
			{
			executeImpl ();
			}
		else
			{
			executeImplMac();
			}
		}

	private	int		executeImpl()
		{
		// Passed to each registry read; it is 2 only when a bean with id
		// wow64mode64keywizardaction is in the wizard tree.
		int	processFilesystem = 1;

		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") != null)
			{
			processFilesystem = 2;
			}

		// A failure to get the services ends the action; a failed removal ends only its entry.
		// Both are logged and execute still returns normally.
		try
			{
			GSWinRegistryUtilsService	gswrs	=	(GSWinRegistryUtilsService)(GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this));

			String	commonDesktopFolder
			=	gswrs.getRegistryValue(3, processFilesystem, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop", true);

			String	appDataFolder
			=	gswrs.getRegistryValue(0, processFilesystem, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", true);

			DesktopService		dservice   = (DesktopService)getService("desktopService");
			String		appNameWrkStr = "";

			// Computed once and appended to every name below, so "desktop:Editor" is removed as
			// "Editor (x86)" when true.
			if (product32OnPlatform64 (gswrs) == true)
				{
				appNameWrkStr = " (x86)";
				}

			int	i	=	0;
			int	icon_count = desktopIcons.length;

			while (i < icon_count)
				{
				String	wrkStr = desktopIcons [i];

				if (wrkStr.startsWith ("desktop:") == true)
					{
					wrkStr = wrkStr.substring(8);

					try
						{
						dservice.removeDesktopItem ("$AllUsersDesktop$", "", wrkStr + appNameWrkStr);
						}
					catch (ServiceException se)
						{
						logEvent (this, "err", se);
						}
					}
				else
					{
					// Entries not starting with "desktop:" must be at least 12 characters long;
					// otherwise substring throws StringIndexOutOfBoundsException, which no catch
					// here handles.
					wrkStr = wrkStr.substring(12);
					// The Quick Launch shortcut for the same name is renamed onto the common
					// desktop .lnk path, and only then is the desktop item of that name removed.
					File	f = new File(commonDesktopFolder+"\\"+wrkStr+appNameWrkStr+".lnk");
					File	quicklaunchfile = new File(appDataFolder+"\\"+"Microsoft\\Internet Explorer\\Quick Launch\\"+wrkStr+appNameWrkStr+".lnk");
					quicklaunchfile.renameTo(f);
					try
						{
						dservice.removeDesktopItem ("$AllUsersDesktop$", "", wrkStr + appNameWrkStr);
						}
					catch (ServiceException se)
						{
						logEvent (this, "err", se);
						}
					}
				++i;
				}
			}
		catch (ServiceException se)
			{
			logEvent (this, "err", se);
			}
		catch (GSServiceException gssex)
			{
			logEvent (this, "err", gssex);
			}

		// The result is always 0 and execute ignores it.
		return	0;
		}

	//the Wow6432Node key is only present on 64-bit Windows
	private	boolean		product32OnPlatform64 (
											GSWinRegistryUtilsService	gswrs
											)
		{
		// First case: when neither the wow64mode64key nor the for3264 bean is present, a non-empty
		// CurrentVersion under Wow6432Node alone makes the answer true.
		if (getWizardTree().findWizardBean("wow64mode64keywizardaction") == null	&&	getWizardTree().findWizardBean("for3264wizardaction") == null)
			{

			String versionValue = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);

			if (versionValue != null && versionValue.length() > 0)
				{
				return true;
				}
			}

		// Second case: when the for3264 bean is present, the installed ProductVersion.xml must
		// also name the platform WIN32. An unreadable file or a missing tag yields "" and so
		// false.
		if (getWizardTree().findWizardBean("for3264wizardaction") != null)
			{
			String	productVersionXmlPath = resolveString ("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
			String	platform = getProductVersionXmlValue (productVersionXmlPath, "platform");

			if (platform.equals ("WIN32") == true)
				{
				String versionValue = gswrs.getRegistryValue(3, 2, "SOFTWARE\\Wow6432Node\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", true);

				if (versionValue != null && versionValue.length() > 0)
					{
					return true;
					}
				}
			}

		return false;
		}

	/**
	 * Returns the text between the first exact "<keyword>" and the next "</keyword>", or "" when
	 * either tag is missing. It does plain string search, so a tag with attributes does not match.
	 */
	private	String	getProductVersionXmlValue(
							String	xmlFilePath,
							String	keyword
							)
		{
		String	temp = getXmlBody(xmlFilePath);

		int		i = temp.indexOf("<"+keyword+">");

		if (i != -1)
			{
			// Skips the opening tag, which is keyword length plus 2 characters. For "platform" in
			// "<platform>WIN32</platform>" at index 0, i becomes 10, j is 15, and "WIN32" is
			// returned.
			i += 2 + keyword.length ();

			int	j = temp.indexOf("</"+keyword+">", i);

			if (j != -1)
				{
				return temp.substring(i, j);
				}
			}

		return "";
		}


	/**
	 * Reads the whole file one char at a time with the default charset. Any IOException, a missing
	 * file included, gives "".
	 */
	private	String	getXmlBody(
							String	filepath
							)
		{
		String	temp = "";

		try
			{
			StringBuffer	sb = new StringBuffer();
			FileInputStream		fi = new FileInputStream(filepath);
			InputStreamReader	ir = new InputStreamReader(fi);
			Reader				ir2 = new BufferedReader(ir);
			int					ch;

			while ((ch = ir2.read()) > -1)
				{
				sb.append((char)ch);
				}

			ir2.close();

			temp = sb.toString();
			}
		catch (IOException ex)
			{
			temp = "";
			}

		return	temp;
		}

	/**
	 * A failed service lookup is ignored and leaves mfService null. In that case "desktop:"
	 * entries are skipped, while dock-icon entries still run.
	 */
	private		void		executeImplMac()
		{
		GSMacFileUtilsService	mfService = null;

		try
			{
			// The Class object is found on first use and cached in a static field that build also
			// uses.
			mfService = (GSMacFileUtilsService)(GSServiceManager.getServiceManager().getRuntimeService((DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass == null ?
																(DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass = classForName ("com.bellano.ishield.services.GSMacFileUtilsService")): DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass)
																.getName(), getServices()));
			}
		catch (GSServiceException gssex)
			{
			}

		int	i	=	0;
		int	icon_count = desktopIcons.length;

		while (i < icon_count)
			{
			String	wrkStr = desktopIcons [i];

			if (wrkStr.startsWith ("desktop:") == true)
				{
				wrkStr = wrkStr.substring(8);

				if (mfService != null)
					{
					try
						{
						mfService.removeDesktopItem (wrkStr);
						}
					catch (IOException ioex)
						{
						}
					catch (Throwable th)
						{
						}
					}
				}
			else
				{
				wrkStr = wrkStr.substring(12);
				// A dock-icon entry acts only if a bean with this id exists; that bean is made
				// active rather than run here.
				final String	gsDockIconUninstallationId = "gsdockiconuninstallation" + wrkStr;
				WizardBean mywizard = getWizardTree().findWizardBean (gsDockIconUninstallationId);

				if (mywizard != null)
					{
					// Any bean of another type under that id throws ClassCastException.
					GSDockIconUninstallation	gsDockIconUninstallation = (GSDockIconUninstallation)mywizard;
					gsDockIconUninstallation.setActive (true);
					}
				}

			++i;
			}
		}


	/**
	 * desktopService is always declared, then the registry service or, when OS.isMacOSX, the Mac
	 * file utilities service. A failed service registration is only logged, but an IOException
	 * skips everything after it.
	 */
	public	void	build	(
						WizardBuilderSupport builder
						)
		{
		builder.putRequiredService("desktopService");

		try
			{
			builder.putResourceBundles ("GR_Strings");
			builder.putResourceBundles ("com.installshield.product.i18n.ProductResources");

			GSServiceManager.putClasses	(builder);

			builder.putClass((DeleteDesktopShortcutsWizardAction.osClass == null ?
													(DeleteDesktopShortcutsWizardAction.osClass = DeleteDesktopShortcutsWizardAction.classForName ("com.bellano.util.OS")): DeleteDesktopShortcutsWizardAction.osClass)
													.getName());

			if (OS.isMacOSX() == false)
				{
				try
					{
					GSServiceManager.getServiceManager().putService (GSWinRegistryUtilsService.NAME, builder);
					}
				catch (GSServiceException gssex)
					{
					logEvent (this, "err", gssex);
					}
				}

			if (OS.isMacOSX() == true)
				{
				try
					{
					GSServiceManager.getServiceManager().putService ((DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass == null ?
						(DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass = classForName ("com.bellano.ishield.services.GSMacFileUtilsService")): DeleteDesktopShortcutsWizardAction.macFileUtilsServiceClass)
						.getName(), builder);
					}
				catch (GSServiceException gssex)
					{
					logEvent (this, "err", gssex);
					}
				}
			}
		catch (IOException ioex)
			{
			logEvent (this, "err", ioex);
			}
		}

	public String[] getDesktopIcons()
		{
		return desktopIcons;
		}

	public void setDesktopIcons(
								String[] desktopIcons
								)
		{
		this.desktopIcons = desktopIcons;
		}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static	Class	classForName (
									String className
									)
		{
		try
			{
			return Class.forName (className);
			}
		catch (ClassNotFoundException e)
			{
			throw new NoClassDefFoundError(e.getMessage());
			}
		}

	/**
	 * Caches for classForName results, null until first use and shared by all instances.
	 */
	private static	Class	osClass;
	private static	Class	macFileUtilsServiceClass;
	}
