/*
 * Copies one file into a folder below the install location, first creating that folder and any
 * missing parents and registering each one it creates as installed. Install and uninstall build
 * the same folder path: the resolved absoluteInstallLocation, then "/", then the inherited target.
 * Uninstall lets the inherited copy action undo its work first. It then deletes that folder
 * through the file service and, on macOS, again with rm -r. Disk space is reported as the length
 * of the file at translatorListXmlPath.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyFile;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;

public class CopyTranslatorListXmlProductAction extends CopyFile
{
	/**
	 * Path of the file measured for disk space; it stays empty until setTranslatorListXmlPath is
	 * called.
	 */
	private String translatorListXmlPath = "";
	
	public void build(ProductBuilderSupport b) {
		try {
			// If registering the parent class fails, the method returns before the file service
			// and the inherited build are registered.
			b.putClass(CopyFile.class.getName());
		} catch (java.io.IOException ex) {
			return;
		}
		b.putRequiredService("fileService");
		super.build(b);
	}
	
	public void install(ProductActionSupport s) throws ProductException {
		String targetDir = resolveString("$P(absoluteInstallLocation)");
		targetDir += "/" + super.getTarget();
		// Runs before the inherited install so the destination folder chain exists when the copy
		// starts.
		CreateSubSubDir(targetDir, s);
		
		super.install(s);
	}
	
	public void uninstall(ProductActionSupport s) throws ProductException {
		super.uninstall(s);
		
		String targetDir = resolveString("$P(absoluteInstallLocation)");
		targetDir += "/" + super.getTarget();
		
		try {
			FileService fService = (FileService)getService("fileService");
			if (fService.fileExists(targetDir)) {
				fService.deleteDirectory(targetDir, true, false);
			}
		} catch (ServiceException sex) {}
		
		if ( OS.isMacOSX() ) {
			Process p = null;
	      	try {
	      		String [] command = {"rm", "-r", targetDir};
	      		p = Runtime.getRuntime().exec( command );
			} catch (IOException ex) { }
			// exec may have failed and left p null; waiting makes rm finish before uninstall
			// returns.
			if (p != null) {
				try {
					p.waitFor();
				} catch (InterruptedException ex) { }
			}
		}
	}
	
	//Creates the folder and its missing parents, registering each created folder for uninstall
	private boolean CreateSubSubDir(String targetDir, ProductActionSupport s)
	{
		File targetFolder = new File(targetDir);
		if(targetFolder.exists() == false)
		{
			int parFolderpos = Math.max(targetDir.lastIndexOf('/'), targetDir.lastIndexOf('\\'));
			String parentFolder = targetDir.substring(0, parFolderpos);
			if(CreateSubSubDir(parentFolder, s))
			{
				boolean createResult = targetFolder.mkdir();
				if(createResult == true)
				{
					//Put folder to uninstall
				    String absPath = targetFolder.getAbsolutePath();
				    s.putInstalledDirectory(absPath);
				}
				return createResult;
			}
			return false;
		}
		return true;
	}
	
	public RequiredBytesTable getRequiredBytes() {
		RequiredBytesTable table = new RequiredBytesTable();

		String absolutePathToTranslatorList = ""+translatorListXmlPath;
		File translatorListXmlFile = new File(absolutePathToTranslatorList);
		
		long size = 0;
		// When the path names nothing on disk, 0 bytes are reported for the install location.
		if(translatorListXmlFile.exists())
			size = translatorListXmlFile.length();

		table.addBytes( getProductTree().getInstallLocation( this ),size );
		return table;
	}
	
	public void setTranslatorListXmlPath(String translatorListXmlPath) {
		this.translatorListXmlPath = translatorListXmlPath;
	}
	
	public String getTranslatorListXmlPath() {
		return translatorListXmlPath;
	}
}
