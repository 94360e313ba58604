package com.bellano.ishield;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RepairUninstallers extends AsynchronousWizardAction {
	
	private String description = "";
	
	//define global log class here
	GSLogAll gsLogAll = null;
	
	public void execute(WizardBeanEvent event) {
		
		getState().setStatusDescription(resolveString(description));
		
		// find log class here
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );

		if ( wizardBean != null ) {
			gsLogAll = (GSLogAll)wizardBean;
		}

		if ( gsLogAll != null )
			gsLogAll.log("RepairUninstallers");

		// The two editor classes are added only to uninstallers that lack them;
		// DeleteSpecialitiesWizardAction always replaces the copy already in each archive.
		processFile("sun/beans/editors", "BoolEditor", false);
		processFile("sun/beans/editors", "IntEditor", false);
		processFile("com/bellano/ishield", "DeleteSpecialitiesWizardAction", true);
	}

	private void processFile(String subPath, String fileName, boolean overwrite) {
		
		if ( gsLogAll != null )
			gsLogAll.log( "RepairUninstallers: processFile: fileName: " + fileName );

		// get temp path: a new folder of its own in the temp directory, which no other user can
		// write into where the file system has POSIX permissions
		String path = System.getProperty("java.io.tmpdir");
		try {
			path = Files.createTempDirectory(new File(path).toPath(), fileName).toString();
		} catch (IOException ex) {
			return;
		}
		// The class is staged in that folder as a plain file so it can be added to each
		// uninstaller archive, and it is deleted with the folder afterwards.
		path = path + "/" + fileName + ".class";

		File file = new File(path);

		// copy it from the installer
		try {
			// Get an input stream to read from it
			URL source = getResource( getBeanId() + "/" + fileName );

			InputStream in = source.openStream();

			// Store file	
			FileOutputStream out = new FileOutputStream(file);

			// Copy the bytes from reader to the file
			int read;

			byte[] buffer = new byte[1024];

			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}	

			in.close();
			out.close();
		} catch (IOException ex) {
			if ( gsLogAll != null )
				gsLogAll.log( "RepairUninstallers: processFile: could not copy " + fileName + ": " + ex );
			file.delete();
			file.getParentFile().delete();
			return;
		}

		// add the file to the uninstallers that need it
		searchUninstallers( subPath, fileName, path, overwrite );

		// delete temp file and its folder
		file.delete();
		file.getParentFile().delete();
	}

	private void searchUninstallers(String subPath, String fileName, String path, boolean overwrite) {
		
		//check every Uninstall.* folder inside the install location
		String installLocationPath = resolveString( "$P(absoluteInstallLocation)" );
		
		File installLocation = new File( installLocationPath );
		File[] files = installLocation.listFiles();
		
		for (int i=0; i<files.length; i++) {
			
			if ( files[i].isDirectory() ) {
				
				String folderPath = files[i].getAbsolutePath();
				String folderName = files[i].getName();
				
				if ( folderName.startsWith( "Uninstall." ) ) {
					
					// Uninstall.HF is never patched.
					if ( folderName.equals( "Uninstall.HF" ) ) {
						continue;
					}
					
					// found an uninstaller
					File uninstallerJar = new File( folderPath, "archive.jar" );
					if ( !uninstallerJar.exists() ) {
						continue;
					}
						
					try {
						boolean toAdd = false;

						if ( overwrite ) {
							toAdd = true;
						}
						else {
							// test if the needed files exist
							if ( !zipEntryExists( subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath() ) )
							{
								toAdd = true;
							}
						}
						
						if ( toAdd ) {
							addFileToZip( uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class" );
						}
					}
					catch ( IOException ex )
					{
						if ( gsLogAll != null )
							gsLogAll.log( "RepairUninstallers: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + ex );
					}
				}
			}
		}
		
		//search all the BS uninstallers up to 1500
		String bsUninstallPath = installLocation + "/../../Uninstall";
		
		File bsUninstall = new File( bsUninstallPath );
		if ( !bsUninstall.exists() ) {
			return;
		}

		if ( bsUninstall.listFiles() == null ) {
			return;
		}

		File[] filesInUninstaller = bsUninstall.listFiles();
		
		for (int j=0; j<filesInUninstaller.length; j++) {
			
			String subFolderPath = filesInUninstaller[j].getAbsolutePath();

			String subFolderName = filesInUninstaller[j].getName();

			if ( subFolderName.startsWith( "Uninstall.BS." ) ) {
				
				//the version is the part after the last dot in the folder name
				String version = subFolderName.substring( subFolderName.lastIndexOf(".")+1 );

				if ( isParsableToInt( version ) ) {
					int versionInt = Integer.parseInt( version );
					
					if ( versionInt <= 1500 ) {
					
						File uninstallerJar = new File( subFolderPath, "archive.jar" );
						if ( !uninstallerJar.exists() ) {
							continue;
						}
					
						try {
							boolean toAdd = false;

							if ( overwrite ) {
								toAdd = true;
							}
							else {
								// test if the needed files exist
								if ( !zipEntryExists( subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath() ) )
								{
									toAdd = true;
								}
							}

							if ( toAdd ) {
								addFileToZip( uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class" );
							}
						}
						catch ( IOException ex )
						{
							if ( gsLogAll != null )
								gsLogAll.log( "RepairUninstallers: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + ex );
						}
					}
				}
			}
		}
	}
	
	private boolean isParsableToInt( String value )
	{
		try
		{
			Integer.parseInt( value );
			return true;
		}
		catch( NumberFormatException nfe )
		{
			return false;
		}
	}  
	
	private void addFileToZip(String jarPath, String filePath, String entryPath) throws IOException {
		File theFile = new File(filePath);
		File jarFile = new File(jarPath);

		// A leftover .old file is removed first so the rename target is free.
		File tempFile = new File( jarPath + ".old" );
		tempFile.delete();

		if ( gsLogAll != null )
			gsLogAll.log( "RepairUninstallers: addFileToZip: tempFilePath: " + (jarPath + ".old") );

		// If the archive cannot be moved aside, it is left untouched and nothing is added.
		if ( !jarFile.renameTo( tempFile ) ) {
			return;
		}

		byte[] buf = new byte[1024];

		ZipInputStream zin = null;
		ZipOutputStream out = null;
		InputStream in = null;
		boolean done = false;

		try {
		zin = new ZipInputStream(new FileInputStream(tempFile));

		out = new ZipOutputStream(new FileOutputStream(jarFile));

		//write old entries
		if ( gsLogAll != null )
			gsLogAll.log( "RepairUninstallers: addFileToZip: write old entries" );

		ZipEntry entry = zin.getNextEntry();

		while (entry != null) {
			String name = entry.getName();

			// copy every entry except the one being replaced
			if ( !name.equals( entryPath ) ) {				
				// Only the name is carried over, so copied entries get fresh default metadata in
				// the new archive.
				out.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the ZIP file to the output file
				int len;
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

			entry = zin.getNextEntry();
		}

		zin.close();

		if ( gsLogAll != null )
			gsLogAll.log( "RepairUninstallers: addFileToZip: write the file: " + theFile.getAbsolutePath() );

		in = new FileInputStream(theFile);

		out.putNextEntry(new ZipEntry(entryPath));
		// Transfer bytes from the file to the ZIP file
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// Complete the entry
		out.closeEntry();
		in.close();

		// Complete the ZIP file
		out.close();
		done = true;
		} finally {
			if ( in != null ) {
				try { in.close(); } catch ( IOException e ) {}
			}
			if ( zin != null ) {
				try { zin.close(); } catch ( IOException e ) {}
			}
			if ( !done ) {
				if ( out != null ) {
					try { out.close(); } catch ( IOException e ) {}
				}
				// put the original archive back
				jarFile.delete();
				tempFile.renameTo( jarFile );
			}
		}

		//delete temporary archive
		tempFile.delete();
	}

	private boolean zipEntryExists(String filePathInZip, String jarPath ) throws IOException {
		File sourceZipFile = new File( jarPath );

		//Open Zip file for reading
		ZipFile zipFile = new ZipFile( sourceZipFile, ZipFile.OPEN_READ );

		Enumeration zipFileEntries = zipFile.entries();

		//Process each entry
		while (zipFileEntries.hasMoreElements()) {

			// grab a zip file entry
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();

			// only file entries are compared
			if (!entry.isDirectory()) {	
				// Names are compared exactly, so the path must use forward slashes and include the
				// .class suffix.
				if ( currentEntry.equals( filePathInZip ) ) {
					if ( gsLogAll != null )
						gsLogAll.log( "RepairUninstallers: zipEntryExists: filePathInZip exists: " + filePathInZip );
					
					System.out.println( "entry found in other uninstaller" );
					zipFile.close();
					return true;
				}
			}
		}

		zipFile.close();

		if ( gsLogAll != null )
			gsLogAll.log( "RepairUninstallers: zipEntryExists: filePathInZip does not exist: " + filePathInZip );

		return false;
	}      

	public void build(WizardBuilderSupport support) {
		
		support.putRequiredService("productService");
		if (getProgressRenderer() != null) {
			getProgressRenderer().build(support);
		}

		try {
			// The three classes are packed at build time under keys that processFile reads back at
			// install time.
			String path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/BoolEditor.class");
			support.putResource(path, getBeanId()+"/"+"BoolEditor");
			path = resolveString("$A(IS_HOME)/classes/sun/beans/editors/IntEditor.class");
			support.putResource(path, getBeanId()+"/"+"IntEditor");
			path = resolveString("$A(IS_HOME)/classes/com/bellano/ishield/DeleteSpecialitiesWizardAction.class");
			support.putResource(path, getBeanId()+"/"+"DeleteSpecialitiesWizardAction");
		} catch (IOException ex) {}
	  }

	public String getDescription() {
		return description;
	}

	public void setDescription (String value) {
		this.description = value;
	}
}
