/*
 * Removes this product's uninstaller folder and everything in it from under the install location.
 * The folder name comes from the product tree, and an empty name skips the removal. execute makes
 * up to six passes of recursive deletion through DeleteSubSubDir, stops once the folder is gone
 * and waits 5 seconds after each pass that leaves it in place.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class DeleteUninstallFolderWizardAction extends WizardAction
{
	private boolean fromWindowsRegistry;
	
	RegistryService regService;
		
	public void execute(WizardBeanEvent event)
	{
		String UninstallerFolderPath = resolveString("$P(absoluteInstallLocation)");
		
		// If the uninstaller folder name is "", this path would be the install location itself, so
		// nothing is deleted.
		String uninstallerFolderName = getUninstallerFolderName();
		// getUninstallerFolderName returns "" when the product service fails, so that case also
		// ends here.
		if (uninstallerFolderName.length() == 0)
		{
			return;
		}
		// For example, install location C:\App and folder "_uninst" give C:\App\_uninst on
		// Windows.
		UninstallerFolderPath = UninstallerFolderPath + System.getProperty("file.separator") + uninstallerFolderName;
		
		System.out.println(UninstallerFolderPath);

		// retry a few times, waiting 5 seconds between attempts
		for (int i=0; i<6;i++)
		{
			// The loop makes at most six passes; if the folder survives all of them, the method
			// returns after about 30 seconds of waiting with the folder still present.
			if (new File(UninstallerFolderPath).exists())
			{
				DeleteSubSubDir(UninstallerFolderPath);
			}
			if (new File(UninstallerFolderPath).exists() == false)
			{
				break;
			}         
			// The thread spins on the clock for 5000 ms rather than sleeping before the next pass.
			long startTime = java.lang.System.currentTimeMillis();  
			while ((java.lang.System.currentTimeMillis () - startTime) < 5000) { 
			}
		}
	}
	
	/**
	 * Deletes children before their folder, because File.delete removes only empty directories.
	 * A folder that cannot be listed is treated as empty, so only its own delete is tried.
	 */
	private void DeleteSubSubDir(String path)
	{
		File folder = new File(path);
		
		File[] files = folder.listFiles();
		// listFiles returns null when the folder cannot be listed, which is treated here as zero
		// entries.
		int length = (files == null) ? 0 : files.length;
		if (length>0)
		{
			for (int i=0;i<length;i++)
			{
				if (files[i].isDirectory())
				{
					// Subfolders are emptied depth-first before their own delete on the next line.
					DeleteSubSubDir(path + "/" + files[i].getName());
				}
				files[i].delete();
			}
		}
		folder.delete();
	}
	
	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService("productService");
			 UninstallerArchive ua = (UninstallerArchive)
				 service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			 return ua.getInstallLocation();
		 }
		 catch (ServiceException e) {}
		return "";
	}
	public void build(WizardBuilderSupport support)
	{
		support.putRequiredService("productService");
		// execute itself only uses productService; the other two services are only declared as
		// required here.
		support.putRequiredService("registryService");
		support.putRequiredService("systemUtilService");
		try {
			GSServiceManager.putClasses( support );
            
			// The registry service is packaged only for builds that are not on Mac OS X.
			if (!OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
				} catch( GSServiceException e ) {
					logEvent( this, "err", e );
				}
			}
		}
		catch (IOException e) {
			logEvent(this, "err", e);
		}
	}	
}
