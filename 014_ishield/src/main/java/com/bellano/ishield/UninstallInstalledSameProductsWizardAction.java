/*
 * Uninstalls the other installations of the product collected by
 * GetInstalledSameProductInformationWizardAction. For each listed folder that still holds an
 * uninstaller folder, it runs that uninstaller with the play.auto option and waits for it. It then
 * removes the uninstaller folder and polls for the installation folder to disappear, deleting
 * whatever is left on each pass. Steps are logged through the gslogall bean when the wizard has
 * one.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class UninstallInstalledSameProductsWizardAction extends WizardAction
{
	public void execute (WizardBeanEvent event)
	{
		GSLogAll gsLogAll = null;

		WizardBean wizardBean = getWizardTree ().findWizardBean ("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll) wizardBean;
		}
		if (gsLogAll != null) {
			gsLogAll.log ("UninstallInstalledSameProductsWizardAction (" + getBeanId () + ")");
		}

		// Does nothing unless the information action is in the same wizard tree; its list is
		// filled only when that bean's execute has run earlier.
		wizardBean = getWizardTree ().findWizardBean ("getinstalledsameproductinformationwizardaction");
		if (wizardBean == null) {
			return;
		}

		GetInstalledSameProductInformationWizardAction getInstalledSameProductInformationWizardAction = (GetInstalledSameProductInformationWizardAction) wizardBean;
		String []	sameProductInstallationDirectories = getInstalledSameProductInformationWizardAction.getSameProductInstallationDirectories ();
		if (sameProductInstallationDirectories.length == 0) {
			return;
		}

		String uninstallFolderName = getUninstallerFolderName ();
		for (int i = 0; i < sameProductInstallationDirectories.length; i++) {
			String uninstallFolderPath = sameProductInstallationDirectories [i] + File.separator + uninstallFolderName;
			// Folders without an uninstaller folder are skipped, neither uninstalled nor deleted.
			if (new File (uninstallFolderPath).exists ()) {
				// uninstall
				Process	p = null;
				// If a launch throws IOException, p stays null and the wait and folder delete are
				// skipped, but the polling loop below still deletes the installation folder.
				try {
					if (System.getProperty ("os.name").startsWith ("Windows")) {
						String uninstaller = uninstallFolderPath + File.separator + "uninstaller.exe";
						if (gsLogAll != null) {
							gsLogAll.log ("UninstallInstalledSameProductsWizardAction (" + getBeanId () + "): running: " + uninstaller);
						}
						p = Runtime.getRuntime ().exec (new String [] {uninstaller, "-W", "play.auto=YES"});
					} else {
						String uninstaller = uninstallFolderPath + File.separator + "uninstaller.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "Uninstaller";
						if (gsLogAll != null) {
							gsLogAll.log ("UninstallInstalledSameProductsWizardAction (" + getBeanId () + "): running: " + uninstaller);
						}
						p = Runtime.getRuntime ().exec (new String [] {uninstaller, "-W", "play.auto=YES"});
					}
				} catch (IOException ioex) {}
				
				// remove uninstall folder
				if (p != null) {
					try {
						p.waitFor ();
						
						File uninstallFolder = new File (uninstallFolderPath);
						if (gsLogAll != null) {
							gsLogAll.log ("UninstallInstalledSameProductsWizardAction (" + getBeanId () + "): deleting: " + uninstallFolder.getAbsolutePath ());
						}
						// File.delete removes only an empty directory, so this works only if the
						// uninstaller emptied the folder.
						uninstallFolder.delete ();
					} catch (InterruptedException iex) {}
				}
				
				// wait for uninstallation to finish: stop when the installation folder is deleted
				int counter = 0;
				// The loop runs at most seven times (counter 0 to 6), each pass waiting 500 ms
				// before deleting the remaining tree, so polling stops after about 3.5 seconds
				// even if the folder remains.
				do {
					if (!new File (sameProductInstallationDirectories [i]).exists ()) {
						break;
					}
					
					try {
						Thread.sleep (500);
					} catch (InterruptedException ie) {}
					
					deleteSubSubDir (sameProductInstallationDirectories [i]);
				} while (++counter <= 6);
			}
		}
	}

	/**
	 * Deletes depth-first: children before their parent. Does nothing if the path is not a
	 * readable directory, since listFiles returns null then.
	 */
	private void deleteSubSubDir (String path)
	{
		File folder = new File (path);

		File [] files = folder.listFiles ();
		if (files == null) {
			return;
		}
		int length = files.length;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (files [i].isDirectory ()) {
					// Recurses with a '/' separator, which java.io.File also accepts on Windows.
					deleteSubSubDir (path + "/" + files [i].getName ());
				}

				// Return values are ignored, so entries that cannot be deleted stay, and the
				// parent's delete then fails without notice.
				files [i].delete ();
			}
		}

		folder.delete ();
	}

	private String getUninstallerFolderName ()
	{
		try
		{
			ProductService service = (ProductService) getService ("productService");

			com.installshield.product.actions.UninstallerArchive ua = (com.installshield.product.actions.UninstallerArchive) service.getProductTreeProperty ("/product.xml", "uninstallerArchive");
			return ua.getInstallLocation ();
		} catch (ServiceException e) {}

		return "";
	}

	public void build (WizardBuilderSupport support)
	{
		 support.putRequiredService ("productService");
	}
}
