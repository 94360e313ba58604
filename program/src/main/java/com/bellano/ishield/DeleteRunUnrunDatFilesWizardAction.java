/*
 * Deletes Run.dat and UnRunTemp.dat from this product's uninstaller folder under the install
 * location, using the folder name from the product tree. If the product service fails, nothing is
 * deleted, and a file that does not exist is simply not removed.
 */
package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

public class DeleteRunUnrunDatFilesWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event) {
		String RunDatFilePath = resolveString("$P(absoluteInstallLocation)");
		String UnrunDatFileTempPath = RunDatFilePath;
		String uninstallerFolderName = getUninstallerFolderName();
		if (uninstallerFolderName == null) {
			return;
		}

		// For example, install location /Apps/X and folder "_uninst" give /Apps/X/_uninst/Run.dat.
		RunDatFilePath += resolveString("/" + uninstallerFolderName + "/" + "Run.dat");
		UnrunDatFileTempPath += resolveString("/" + uninstallerFolderName + "/" + "UnRunTemp.dat");
		
		File runfile = new File(RunDatFilePath);
		// The delete result is ignored, so each file is attempted independently.
		runfile.delete();
		
		File unruntempfile = new File(UnrunDatFileTempPath);
		unruntempfile.delete();
	}

	/**
	 * Returns null when the product service fails, so that no files are deleted.
	 */
	private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService) getService("productService");
			 UninstallerArchive ua = (UninstallerArchive)
				 service.getProductTreeProperty("/product.xml", "uninstallerArchive");
			 return ua.getInstallLocation();
		 }
		 catch (ServiceException e) {}
		return null;
	}
	public void build( WizardBuilderSupport support)
	{
		// execute gets the uninstaller folder name through this service.
		support.putRequiredService("productService");
	}
	
}
