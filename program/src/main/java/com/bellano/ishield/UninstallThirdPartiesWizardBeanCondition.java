/*
 * Runs the automatic uninstallers of other products found under the install location. execute
 * lists the entries of absoluteInstallLocation: for the Uninstall.GD folder it visits each
 * subfolder, and for any other uninstall.* folder except this product's own uninstaller folder it
 * uses that folder itself. When such a folder holds Auto.dat, its uninstaller is started with -W
 * play.auto=YES and waited for, and then the folder is deleted. getUninstallerFolderName reads the
 * name to skip from the product service, which build declares as required.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class UninstallThirdPartiesWizardBeanCondition extends WizardAction
{
	public void execute(WizardBeanEvent event)
	{
		// Logging
		{
			GSLogAll logger			= null;
			WizardBean loggerBean	= getWizardTree().findWizardBean("gslogall");
			if (loggerBean != null)
				logger = (GSLogAll) loggerBean;

			if (logger != null)
				logger.log("UninstallThirdPartiesWizardBeanCondition (" + getBeanId() + ")");
		}
		
		String installLocation		= resolveString("$P(absoluteInstallLocation)");
		// Name of this product's own uninstaller folder, which is never run; it is compared
		// ignoring case.
		String uninstallFolderName	= getUninstallerFolderName();
		
		File installLocationFolder	= new File(installLocation);
		int fileNum = installLocationFolder.listFiles().length;
		File[] files = installLocationFolder.listFiles();
		for (int i = 0; i < fileNum; i ++)
		{
			String foundName = files[i].getName().toLowerCase();
			// Names are lowercased, so Uninstall.GD matches in any case; this test comes first
			// because the startsWith test below would also match it.
			if (foundName.equals("uninstall.gd"))
			{
				File goodiesInstallLocationFolder	= files[i];
				File[] goodiesFiles					= goodiesInstallLocationFolder.listFiles();
				// listFiles gives null for an entry that is not a directory, which is treated as
				// empty.
				int goodiesFileNum					= goodiesFiles == null ? 0 : goodiesFiles.length;
				for (int j=0; j<goodiesFileNum; j++) {
					String goodiesFoundName = goodiesFiles[j].getName();
					File autoDatFile = new File(installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFiles[j].getName() + File.separator + "Auto.dat");
					// Only subfolders holding Auto.dat are uninstalled; the others are left
					// untouched.
					if (autoDatFile.exists())
					{
						Process p = null;
						try
						{
							// Windows runs uninstaller.exe; every other system runs the
							// Uninstaller executable inside the uninstaller.app bundle.
							if (System.getProperty("os.name").startsWith("Windows"))
							{
								String uninstaller = installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFoundName + File.separator + "uninstaller.exe";
								p = Runtime.getRuntime().exec(new String[] { uninstaller, "-W", "play.auto=YES" });
							} else							
							{
								String uninstaller = installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFoundName + File.separator + "uninstaller.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
								p = Runtime.getRuntime().exec(new String[] { uninstaller, "-W", "play.auto=YES" });
							}
							
						} catch (IOException ioex) 
						{
						}
						// p is null when exec threw, and then the folder is kept.
						if(p != null)
						{
							try
							{	
								// The folders are deleted only after the uninstaller exits;
								// File.delete removes a directory only when it is empty, so
								// Uninstall.GD goes away once its last subfolder is gone.
								p.waitFor();
								File uninstallFolder = new File(installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFiles[j].getName());
								uninstallFolder.delete();
								File uninstallFolderGD = new File(installLocation + File.separator + "Uninstall.GD");
								uninstallFolderGD.delete();
							} catch (InterruptedException iex) {}
						}
					}
				}
			} else if (foundName.startsWith("uninstall."))
			{
				if (uninstallFolderName.compareToIgnoreCase(foundName) != 0)
				{
					File autoDatFile = new File(installLocation + File.separator + files[i].getName() + File.separator + "Auto.dat");
					if (autoDatFile.exists())
					{
						Process p = null;
						try
						{
							if (System.getProperty("os.name").startsWith("Windows"))
							{
								String uninstaller = installLocation + File.separator + files[i].getName() + File.separator + "uninstaller.exe";
								p = Runtime.getRuntime().exec(new String[] { uninstaller, "-W", "play.auto=YES" });
							} else							
							{
								String uninstaller = installLocation + File.separator + files[i].getName() + File.separator + "uninstaller.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
								p = Runtime.getRuntime().exec(new String[] { uninstaller, "-W", "play.auto=YES" });
							}
							
						} catch (IOException ioex) 
						{
						}
						if(p != null)
						{
							try
							{	
								p.waitFor();
								File uninstallFolder = new File(installLocation + File.separator + files[i].getName());
								uninstallFolder.delete();
							} catch (InterruptedException iex) {}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the install location of the uninstaller archive in /product.xml, or an empty string
	 * when the product service fails.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			// Productservice
			ProductService service	= (ProductService) getService("productService");
			UninstallerArchive ua	= (UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation();
		} catch (ServiceException e)
		{
			return "";
		}
	}

	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("productService");
	}
}
