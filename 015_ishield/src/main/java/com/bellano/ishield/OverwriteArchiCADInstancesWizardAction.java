/*
 * Replaces every other ArchiCAD application bundle in the install folder with a fresh copy of
 * ArchiCAD.app. execute scans the install location for .app folders other than ArchiCAD.app that
 * contain both the ArchiCAD executable and ArchiCAD.rsrc, and joins their names with a pipe. For
 * each one it runs rm -r and then cp -R from ArchiCAD.app, and strips .backup files from the copy.
 * The Mac file-utils service comes from GSServiceManager, and the shown code uses it only to
 * detect symbolic links while DeleteBackups walks the tree. build registers that service and the
 * OS class so they are available when the installer runs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.swing.SwingWizardUI;

import java.io.File;
import java.io.IOException;

public class OverwriteArchiCADInstancesWizardAction extends WizardAction
{
	/**
	 * Class objects cached lazily through classForName, so each name is looked up at most once.
	 */
	static Class gsMacFileUtilsServiceClass;

	static Class osClass;

	public void execute(WizardBeanEvent event)
	{
		String foundApps = "";

		File installLocation = new File(resolveString("$P(absoluteInstallLocation)"));
		File files[] = installLocation.listFiles();
		// Collect the other ArchiCAD application bundles next to ArchiCAD.app
		for (int i = 0, length = files.length; i < length; i++)
		{
			System.out.println(files[i].getAbsolutePath());

			if (files[i].isDirectory())
			{
				if (files[i].getName().toLowerCase().endsWith(".app"))
				{
					// The case-insensitive comparison ensures the source bundle itself is never
					// chosen for overwriting.
					if (!files[i].getName().toLowerCase().equals("archicad.app"))
					{
						String appPath = files[i].getAbsolutePath();
						// Both files must exist for a bundle to count, so unrelated .app folders
						// are left alone.
						if (new File(appPath + "/Contents/MacOS/ArchiCAD").exists() &&
							new File(appPath + "/Contents/Resources/ArchiCAD.rsrc").exists())
						{
							// Names are joined with a pipe, e.g. A.app and B.app give A.app|B.app,
							// which the split below turns back into two entries.
							if (foundApps.length() == 0)
								foundApps = files[i].getName();
							else
								foundApps = foundApps + "|" + files[i].getName();
							
						}
					}
				}
			}
		}
		String archiCADAppPath = resolveString("$P(absoluteInstallLocation)/ArchiCAD.app");
		
		// The pipe is escaped because split takes a regex; an empty foundApps would split into one
		// empty entry, which is why the empty check returns before any removal.
		String[] foundAppsArray = foundApps.split("\\|");

		if (foundApps.equals(""))
		{
			return;
		}
		// Without a source bundle to copy, the existing instances are kept.
		if (!new File(archiCADAppPath).exists())
		{
			return;
		}
		GSMacFileUtilsService mfService = null;
		try
		{
			// On a GSServiceException the error is logged and mfService stays null, which ends the
			// action before anything is removed.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager()
			.getService((gsMacFileUtilsServiceClass == null ?
				(gsMacFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) :
					gsMacFileUtilsServiceClass).getName(), this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		if (mfService == null)
			return;
		
		startWaitCursor();

		for (int j = 0; j < foundAppsArray.length; j++)
		{
			Process p = null;
			String path = resolveString("$P(absoluteInstallLocation)");
			path = path + "/" + foundAppsArray[j];
			System.out.println(path);
			System.out.println(archiCADAppPath);

			try
			{
				// Passing an argument array keeps a path containing spaces as a single argument to
				// rm.
				p = Runtime.getRuntime().exec(new String[] {"rm", "-r", path});
			}
			catch (IOException ioex)
			{
				logEvent(this, "err", ioex);
				
			}
			boolean removed = false;
			if (p != null)
			try
			{
				// Only exit code 0 counts as removed; a failed exec or an interrupted wait leaves
				// removed false.
				removed = p.waitFor() == 0;
			}
			catch (InterruptedException iex)
			{
				
			}

			if (!removed)
			{
				logEvent(this, "err", "Could not remove " + path);
				// Skipping the copy after a failed removal keeps cp -R from placing ArchiCAD.app
				// inside the still-existing folder.
				continue;
			}

			Process p2 = null;

			try
			{
				// With path gone, cp -R recreates it as a copy of ArchiCAD.app under the old
				// instance name.
				p2 = Runtime.getRuntime().exec(new String[] {"cp", "-R", archiCADAppPath, path});
			}
			catch (IOException ioex)
			{
				logEvent(this, "err", ioex);
				
			}
			if (p2 != null)
			try
			{
				if (p2.waitFor() != 0)
					logEvent(this, "err", "Could not copy " + archiCADAppPath + " to " + path);
			}
			catch (InterruptedException iex)
			{
				
			}
			
			// Runs even if cp failed, as its errors are only logged.
			DeleteBackups(path, mfService);
		}
		stopWaitCursor();
	}
	
	/**
	 * Recursively deletes files ending in .backup beneath path; a null listing, as for a missing
	 * or unreadable folder, ends that branch.
	 */
	private void DeleteBackups(String path, GSMacFileUtilsService mfService)
	{
		File folder = new File(path);
		File files[] = folder.listFiles();
		if (files == null)
			return;
		// Recursively remove *.backup files, not following symbolic links
		for (int i = 0, length = files.length; i < length; i++)
		{
			// Symbolic links are skipped entirely, so the walk never follows a link out of the
			// bundle or around a cycle.
			if (!mfService.isSymbolicLink(files[i].getAbsolutePath()))
			{
				if (files[i].isDirectory())
				{
					DeleteBackups(files[i].getAbsolutePath(), mfService);
				}
				else
				{
					if (files[i].getAbsolutePath().endsWith(".backup"))
					{
						files[i].delete();
					}
				}
			}
		}		
	}
	
	/**
	 * The cursor changes only under the Swing UI; other wizard UIs are left as they are.
	 */
	private void startWaitCursor()
	{
		if (getWizard().getUI() instanceof SwingWizardUI)
		{
			SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
			wizardUI.setWaitCursor();
		}
	}

	private void stopWaitCursor()
	{
		if (getWizard().getUI() instanceof SwingWizardUI)
		{
			SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
			wizardUI.setDefaultCursor();
		}
	}

	/**
	 * Packs the GSServiceManager classes and OS into the installer; the Mac file-utils service is
	 * registered only when OS.isMacOSX() is true during build.
	 */
	public void build(WizardBuilderSupport support)
	{
		try
		{
			GSServiceManager.putClasses(support);
			support.putClass((osClass == null ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());
			if (OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService(
						(gsMacFileUtilsServiceClass == null ?
								   (gsMacFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService")) :
								   gsMacFileUtilsServiceClass).getName(),
						support);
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
     * Turns a missing class into NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
