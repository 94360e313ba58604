/*
 * Copies a directory into a folder below the install location, first creating that folder and any
 * missing parents and registering each created one as installed. When removeOnUninstall is set,
 * uninstall clears immutable flags on macOS. It then deletes the copied directory and then the
 * target folder through the file service. Last, on macOS, it runs rm -r on the copied directory.
 * Disk space is reported as the summed size of the files under translatorsPath.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.actions.CopyDirectory;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.io.IOException;

public class CopyTranslatorsProductAction extends CopyDirectory
{
	/**
	 * Source folder measured for disk space; empty until setTranslatorsPath is called.
	 */
	private String translatorsPath = "";
	
	public void build(ProductBuilderSupport b)
	{
		try {
			b.putClass(CopyDirectory.class.getName());
		} catch (java.io.IOException ex) {
			return;
		}
		b.putRequiredService("fileService");
		super.build(b);
	}
	
	public void install(ProductActionSupport s) throws ProductException
	{
		String targetDir = resolveString("$P(absoluteInstallLocation)");
		targetDir += "/" + super.getTarget();
		CreateSubSubDir(targetDir, s);
		super.install(s);
	}
	
	public void uninstall(ProductActionSupport s) throws ProductException
	{
		// With removeOnUninstall off, nothing is deleted, not even the target folder that install
		// created.
		if( getRemoveOnUninstall() == false )
			return;

		//make the copied directory (not the original) writeable by clearing its immutable flag recursively
		SystemUtilService suService = null;
		try {
			// A ServiceException here, or from the file service lookup below, skips every
			// remaining deletion step.
			suService = (SystemUtilService)getService("systemUtilService");

			try {
				if( OS.isMacOSX() ) {
					Process p = null;
					try {
						String [] cmd = { "/usr/bin/chflags", "-R", "nouchg", getCopiedDirectory() };
						p = Runtime.getRuntime().exec( cmd );
					} catch (IOException ex) { }
					// Waiting lets chflags finish before the deletes below start, so they act on
					// the directory after its flags are cleared.
					if (p != null) {
						try {
							p.waitFor();
						} catch (InterruptedException ex) { }
					}
				}
				FileService fService = (FileService)getService("fileService");
				if (fService.fileExists(getCopiedDirectory()))
					fService.deleteDirectory(getCopiedDirectory(), false, true );

				String targetDir = resolveString("$P(absoluteInstallLocation)");
				targetDir += "/" + super.getTarget();

				if (fService.fileExists(targetDir))
					fService.deleteDirectory(targetDir, true, false);	
				
				if( OS.isMacOSX() ) {
					Process p = null;
					try {
						String [] command = {"rm", "-r", getCopiedDirectory()};
						p = Runtime.getRuntime().exec( command );
					} catch (IOException ex) { }
					if (p != null) {
						try {
							p.waitFor();
						} catch (InterruptedException ex) { }
					}
				}
				
			} catch (ServiceException sex) {}
		} catch (ServiceException sex) {}
	}
		
	//Creates the folder and its missing parents, registering each created folder for uninstall
	private boolean CreateSubSubDir(String targetDir, ProductActionSupport s)
	{
		File targetFolder = new File(targetDir);
		if(targetFolder.exists() == false)
		{
			// Taking the later of '/' and '\' finds the parent even in a mixed path, so C:\app/x
			// splits at the '/' into C:\app.
			int parFolderpos = Math.max(targetDir.lastIndexOf('/'), targetDir.lastIndexOf('\\'));
			String parentFolder = targetDir.substring(0, parFolderpos);
			// For /opt/app/x/y with only /opt/app present, the recursion returns true at /opt/app,
			// then mkdir makes x and then y, registering both; a failed mkdir returns false and no
			// deeper folder is made.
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
	
	public RequiredBytesTable getRequiredBytes()
	{
		RequiredBytesTable table = new RequiredBytesTable();

		String absolutePathToTranslators = ""+translatorsPath;
		File translatorsFolder = new File(absolutePathToTranslators);
		
		long size = 0;
		if(translatorsFolder.exists())
			size = getSizeOfFolder(""+translatorsPath);

		table.addBytes( getProductTree().getInstallLocation( this ),size );
		return table;
	}
	
	private long getSizeOfFolder(String Path)
	{
		File folder = new File(Path);
		long size = 0;
		
		int objNum = folder.listFiles().length;
		File[] listFilesFolders = folder.listFiles();

		for(int i = 0; i < objNum; ++i)
		{
			if(listFilesFolders[i].isDirectory())
			{
				// Subfolders recurse and add their files' lengths, while folder entries add
				// nothing themselves; a folder with a 10-byte file and a subfolder holding a
				// 5-byte file sums to 15.
				size += getSizeOfFolder(Path+"/"+listFilesFolders[i].getName());
			}
			else
			{
				size += listFilesFolders[i].length();
			}
		}
		
		return size;		
	}
	
	public void setTranslatorsPath(String translatorsPath) {
		this.translatorsPath = translatorsPath;
	}
	
	public String getTranslatorsPath() {
		return translatorsPath;
	}
}
