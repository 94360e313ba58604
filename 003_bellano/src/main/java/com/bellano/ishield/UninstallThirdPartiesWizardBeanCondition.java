/*
 * Runs the uninstallers found under the product's install location one after another, then deletes
 * their folders. execute lists the install location. Inside an Uninstall.GD entry it looks one
 * level deeper for component uninstaller folders. Any other entry whose name starts with
 * uninstall. is handled directly, unless it matches this product's own uninstaller folder as
 * returned by getUninstallerFolderName. Only folders holding an Auto.dat file are run, and each
 * uninstaller is awaited before the next starts. build declares the product service that
 * getUninstallerFolderName looks up.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

/**
 * Uninstalls some third parties simulating automated uninstallation
 */
public class UninstallThirdPartiesWizardBeanCondition extends WizardAction
{
	public void execute(WizardBeanEvent event) {
		String installLocation = resolveString("$P(absoluteInstallLocation)");
		String uninstallFolderName = getUninstallerFolderName();
		File installLocationFolder = new File(installLocation);

		// list the files in the install location
		File[] files = installLocationFolder.listFiles();
		// listFiles returns null when the install location is not a readable directory, so there
		// is nothing to uninstall.
		if (files == null)
			return;
		int fileNum = files.length;
		for (int i = 0; i < fileNum; i++)
		{
			String foundName = files[i].getName().toLowerCase();
			if (foundName.equals("uninstall.gd"))
			{
				// listing the component level uninstallers
				File goodiesInstallLocationFolder = files[i];
				File[] goodiesFiles = goodiesInstallLocationFolder.listFiles();
				// A null listing counts as zero entries, so the inner loop is skipped.
				int goodiesFileNum = goodiesFiles == null ? 0 : goodiesFiles.length;
				for (int j = 0; j < goodiesFileNum; j++)
				{
					String goodiesFoundName = goodiesFiles[j].getName().toLowerCase();
					// Auto.dat marks a component whose uninstaller should be run. Components
					// without it are left alone.
					File autodat = new File(installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFiles[j].getName() + File.separator + "Auto.dat");
					if (autodat.exists())
					{
						Process p = null;
						try
						{
							// The os.name check picks the launcher. Non-Windows systems use the
							// executable inside the uninstaller.app bundle, and both platforms get
							// the same arguments.
							if (System.getProperty("os.name").startsWith("Windows"))
							{
								String uninstaller = installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFoundName + File.separator + "uninstaller.exe";
								p = Runtime.getRuntime().exec(new String[]{uninstaller, "-W", "play.auto=YES"});
							} else
							{
								String uninstaller = installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFiles[j].getName() + File.separator +  "uninstaller.app" + File.separator +
									"Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
								p = Runtime.getRuntime().exec(new String[]{uninstaller, "-W", "play.auto=YES"});
							}
						}
						catch (IOException ioex) {}
						// p stays null when exec threw, and then nothing is awaited or deleted.
						if (p != null)
						{
							try
							{
								// Waiting for the uninstaller to exit ensures its folder is
								// deleted only after it has finished.
								p.waitFor();
								File uninstallFolder = new File(installLocation + File.separator + "Uninstall.GD" + File.separator + goodiesFiles[j].getName());
								// File.delete removes a directory only if it is empty. Whatever
								// the uninstaller left behind keeps the folder in place.
								uninstallFolder.delete();
								File uninstallFolderGD = new File(installLocation + File.separator + "Uninstall.GD");
								// This attempt after each component succeeds only once every
								// component folder inside Uninstall.GD is gone.
								uninstallFolderGD.delete();
							}
							catch (InterruptedException iex) {}
						}
					}
				}
			} else if (foundName.startsWith("uninstall.") && uninstallFolderName.compareToIgnoreCase(foundName) != 0)
			{
				File autodat = new File(installLocation + File.separator + files[i].getName() + File.separator + "Auto.dat");
				if (autodat.exists())
				{
					Process p = null;
					try
					{
						if (System.getProperty("os.name").startsWith("Windows"))
						{
							String uninstaller = installLocation + File.separator + foundName + File.separator + "uninstaller.exe";
							p = Runtime.getRuntime().exec(new String[]{uninstaller, "-W", "play.auto=YES"});
						} else
						{
							String uninstaller = installLocation + File.separator + files[i].getName() + File.separator +  "uninstaller.app" + File.separator +
								"Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
							p = Runtime.getRuntime().exec(new String[]{uninstaller, "-W", "play.auto=YES"});
						}
					}
					catch (IOException ioex) {}
					if (p != null)
					{
						try
						{
							p.waitFor();
							// As above, this folder is removed only if the uninstaller emptied it.
							File uninstallFolder = new File(installLocation + File.separator + files[i].getName());
							uninstallFolder.delete();
						}
						catch (InterruptedException iex) {}
					}
				}
			}
		}
	}

	/**
	 * Gets the name of this product's uninstaller folder, which is skipped
	 * when running the other uninstallers.
	 * @return the uninstaller folder name, or an empty string if the service is unavailable
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			// The lookup relies on build having declared productService as a required service.
			ProductService service = (ProductService)getService("productService");
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty("/product.xml","uninstallerArchive");
			// The returned install location is compared case-insensitively with each uninstall.*
			// entry so the product does not run its own uninstaller.
			return ua.getInstallLocation();

		} catch (ServiceException e) {
			// With an empty name, for example, "uninstall.x" never compares equal, so no
			// uninstall.* folder is skipped.
			return "";
		}
	}
	
	// Build method. Standard InstallShield method. Used only here to demand
	// services explicitly.
	public void build(WizardBuilderSupport support) {
		// Without this declaration, getService("productService") might not be available at execute
		// time.
		support.putRequiredService("productService");
	}

}
