/*
 * Copies three compiled classes, bundled into the installer at build time, into the archive.jar of
 * existing uninstallers. At build time, build registers each class file as a resource under the
 * bean id. At install time, execute extracts each class through processFile into its own temporary
 * folder, and searchUninstallers inserts it into every matching jar before the temporary copy is
 * removed. Matching jars sit in the Uninstall.* folders directly under the install location,
 * except Uninstall.HF, and in the Uninstall.BS.<number> folders with a number of at most 1500 in
 * the Uninstall folder two levels up. addFileToZip rewrites a jar by moving it aside and copying
 * its entries.
 */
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

public class RepairUninstallersMac extends AsynchronousWizardAction
{
	private String description = "";
	
	/**
	 * Set by execute and read by every helper. It stays null when the tree has no gslogall bean,
	 * and each log call checks for that.
	 */
	GSLogAll gsLogAll = null;
	
	public void execute( WizardBeanEvent evt )
	{
		getState().setStatusDescription( resolveString( description ) );
		
		// get the global log bean
		WizardBean wizBean = getWizardTree().findWizardBean( "gslogall" );
		if( wizBean != null )
			gsLogAll = (GSLogAll) wizBean;

		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac");
		
		// Each call passes true, so these classes replace any copies already in the jars. The
		// names must match the resource keys registered in build.
		processFile( "com/bellano/ishield/services", "GSMacPropertyListService", true );
		processFile( "com/bellano/ishield/services", "GSMacPropertyList", true );
		processFile( "com/bellano/ishield/services", "GSMacPropertyList$1", true );
		
		return;
	}
	
	private void processFile(String subPath, String fileName, boolean bOverwrite)
	{
		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: processFile: fileName: " + fileName);
		
		// The class file goes into a new folder of its own in the temp folder, which no other user
		// can write into where the file system has POSIX permissions.
		String path = System.getProperty("java.io.tmpdir");
		try
		{
			// The fileName is used as the prefix of the generated folder name. If the folder
			// cannot be created, this class is skipped without logging.
			path = Files.createTempDirectory(new File(path).toPath(), fileName).toString();
		}
		catch( IOException ex )
		{
			return;
		}
		path = path + "/" + fileName + ".class";
		
		File file = new File(path);
			
		// extract the class file from the bean resources into that folder
		try
		{
			// build stored the class under the key beanId/fileName, so this URL points at the
			// class file packed into the installer.
			URL source = getResource( getBeanId() + "/" + fileName );
            InputStream in = source.openStream() ;
            FileOutputStream out = new FileOutputStream( file ) ;
 
            byte buffer[] = new byte[1024] ;
            int count = 0 ;
            while( (count = in.read( buffer )) > 0 )
                out.write(buffer, 0, count) ;
            in.close();
            out.close();
		}
		catch( IOException ex )
		{
			// If the copy fails, the partial file and its folder are removed and no jar is
			// touched.
			file.delete();
			file.getParentFile().delete();
			return;
		}
		
		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: processFile: fileName extracted: " + fileName);
	
		// insert the extracted compiled java file into the bs/as uninstallers
		searchUninstallers( subPath, fileName, path, bOverwrite );
		
		
		// delete the file and its folder after adding the class file to bs and as uninstaller
		file.delete();		
		file.getParentFile().delete();
		
		return;
		
	}
	
	private void searchUninstallers(String subPath, String fileName, String path, boolean bOverwrite)
	{
		// search for the Uninstall.XXX folders
		String sFolder = resolveString( "$P(absoluteInstallLocation)" );
		File filesProgram = new File(sFolder);
		File[] files = filesProgram.listFiles();
		// listFiles returns null when the install location is missing or is not a folder, and the
		// files != null test then skips the loop.
		for( int i = 0; files != null && i < files.length; i++) 
		{
			if( files[i].isDirectory() )
			{
				String subfolder = files[i].getAbsolutePath();
				// The name is the text after the last forward slash of the absolute path, so
				// /x/Uninstall.ABC gives Uninstall.ABC.
				String subfolderName = subfolder.substring( subfolder.lastIndexOf( "/" ) + 1 );
				if( subfolderName.startsWith( "Uninstall.") && !subfolderName.equals("Uninstall.HF") )
				{

					if( gsLogAll != null )
						gsLogAll.log("RepairUninstallersMac: searchUninstallers: found uninstall folder: " + subfolder);
					// found uninstall folder 
					// -> use the archive.jar found in the Uninstall.XXX folder
					File uninstallerJar = new File( subfolder, "archive.jar" );
					if( uninstallerJar.exists()  )
					{
						// add the extracted class to the jar file
						try
						{
							boolean bAddFile = false;
							// With bOverwrite true the class is always written. Otherwise it is
							// added only when the jar has no entry at that path, such as
							// com/bellano/ishield/services/GSMacPropertyList.class.
							if( bOverwrite )
								bAddFile = true;
							else if( !zipEntryExists( subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath() ) )
								bAddFile = true;
							
							if( bAddFile )
							{
								addFileToZip(uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class" );
							}
						}
						catch(IOException e)
						{
							// A failure on one jar is only logged, so the remaining folders are
							// still processed.
							if( gsLogAll != null )
								gsLogAll.log("RepairUninstallersMac: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + e);
						}
					} // if( uninstallerJar.exists()  )
					
				} // if( subfolder.startsWith( "Uninstall.") ...	
					
			} // if( files[i].isDirectory() )
			
		} // for( int i = 0; i < files.length; i++)
		
		// the Uninstall.BS.XXXX folders in the Uninstall folder two levels above the install location
		
		String sBS_Uninstall_Folder = filesProgram + "/../../Uninstall";
		// The path is built relative to the install location: /a/b/c gives /a/b/c/../../Uninstall,
		// which resolves to /a/Uninstall.
		File bsUninstall = new File( sBS_Uninstall_Folder );
		if( bsUninstall.exists() )
		{
			if( gsLogAll != null )
				gsLogAll.log("RepairUninstallersMac: searchUninstallers: bs uninstall found: " + sBS_Uninstall_Folder);
			if( gsLogAll != null )
				gsLogAll.log("RepairUninstallersMac: searchUninstallers: bs uninstall found real path: " + bsUninstall.getAbsolutePath());
			
			File[] filesInUninstaller = bsUninstall.listFiles();
			
			if( filesInUninstaller == null )
			{
				if( gsLogAll != null )
					gsLogAll.log("RepairUninstallersMac: searchUninstallers: bs uninstall found real path listfiles == null: " + bsUninstall.getAbsolutePath());
			}
			else
			{
				if( gsLogAll != null )
					gsLogAll.log("RepairUninstallersMac: searchUninstallers: bs uninstall found real path listfiles != null: " + bsUninstall.getAbsolutePath());
			}
			
			if( filesInUninstaller != null )
			{
				for( int i = 0; i < filesInUninstaller.length; i++)
				{ 
					String subfolder = filesInUninstaller[i].getAbsolutePath();
					String subfolderName = subfolder.substring( subfolder.lastIndexOf( "/" ) + 1 );

					if( gsLogAll != null )
						gsLogAll.log( "RepairUninstallersMac: searchUninstallers: bs subfolderfound: " + subfolder);
					// check subfolder name
					if( subfolderName.startsWith( "Uninstall.BS.") )
					{
						// The version is the text after the last dot. Uninstall.BS.1400 gives 1400
						// and is patched, Uninstall.BS.1600 is skipped, and a suffix that is not a
						// number fails isParsableToInt, so parseInt is never reached for it.
						String version = subfolderName.substring( subfolderName.lastIndexOf( "." ) + 1 );
						if( gsLogAll != null )
							gsLogAll.log( "RepairUninstallersMac: searchUninstallers: bs subfolderfound version: " + version);
						if( isParsableToInt( version ) )
						{
							if( Integer.parseInt( version ) <= 1500 )
							{
								if( gsLogAll != null )
									gsLogAll.log( "RepairUninstallersMac: searchUninstallers: bs 1500 or smaller found");
								
								File uninstallerJar = new File( subfolder, "archive.jar" );
								if( uninstallerJar.exists()  )
								{
									// add the extracted class to the jar file
									try
									{
										boolean bAddFile = false;
										if( bOverwrite )
											bAddFile = true;
										else if( !zipEntryExists( subPath + "/" + fileName + ".class", uninstallerJar.getAbsolutePath() ) )
											bAddFile = true;
										
										if( gsLogAll != null )
											gsLogAll.log( "RepairUninstallersMac: searchUninstallers: bs to add file");
										if( bAddFile )
										{
											addFileToZip(uninstallerJar.getAbsolutePath(), path, subPath + "/" + fileName + ".class" );
										}
									}
									catch(IOException e)
									{
										if( gsLogAll != null )
											gsLogAll.log("RepairUninstallersMac: searchUninstallers: failed for " + uninstallerJar.getAbsolutePath() + ": " + e);
									}
								} // if( uninstallerJar.exists()  )
							} // if( Integer.parseInt( version ) <= 1500 )
						} // if( isParsableToInt( version ) )
					} // if( subfolderName.startsWith( "Uninstall.BS.") )
				} // for( int i = 0; i < filesInUninstaller.length; i++)
			} // if( filesInUninstaller != null )		
		} // if( bsUninstall.exists() )
				
		return;
		
	}
	
	private boolean isParsableToInt(String value)
	{
		try
		{
			Integer.parseInt(value);
			return true;
		
		} catch(NumberFormatException nfe)
		{
			return false;
		}
	}
		
	private void addFileToZip(String jarUninstaller, String fileToAddToUninstaller, String pathInZip) throws IOException
	{
		File tmpJar;

		File theFile = new File( fileToAddToUninstaller );
        
		File sourceZipFile = new File( jarUninstaller );
		// The original jar is moved to a .old sibling, after deleting any leftover .old file so
		// the rename can succeed. If the rename still fails, the jar stays unchanged and no error
		// reaches the caller.
		String tmpFileName = jarUninstaller + ".old";
		tmpJar = new File( tmpFileName );
		tmpJar.delete();
		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: addFileToZip: tempFilePath: " + tmpFileName);
		boolean renameOk = sourceZipFile.renameTo( tmpJar );
		if( !renameOk )
		{
			return;
		}
		byte[] buf = new byte[1024];

		ZipInputStream zin = null;
		ZipOutputStream out = null;
		InputStream in = null;
		try
		{
		zin = new ZipInputStream( new FileInputStream(tmpJar) );
		out = new ZipOutputStream( new FileOutputStream(sourceZipFile) );
		ZipEntry entry = zin.getNextEntry();
		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: addFileToZip: write old entries");
		while( entry != null ) 
		{
			String name = entry.getName();
			// skip the old entry of the file being replaced
			if( !name.equals( pathInZip ) )
			{
				// Only the entry name is carried over, so each copied entry gets fresh metadata
				// and is recompressed with the stream's defaults. Skipping pathInZip is needed
				// because ZipOutputStream rejects a second entry with the same name.
				out.putNextEntry( new ZipEntry(name) );
				// Transfer bytes from the ZIP file to the output file
				int len;
				while( (len = zin.read(buf)) > 0 )
					out.write(buf, 0, len);
			}
			
			entry = zin.getNextEntry();
		}
		// Close the streams
		zin.close();

		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: addFileToZip: write the file: " + theFile.getAbsolutePath() );
		// Compress the files
		in = new FileInputStream(theFile);
		// The replacement class is always written as the last entry of the new jar.
		out.putNextEntry(new ZipEntry(pathInZip));
 
		// Transfer bytes from the file to the ZIP file
		int len;
		while( (len = in.read(buf)) > 0 )
			out.write(buf, 0, len);

		// Complete the entry
		out.closeEntry();
		in.close();
		out.close();
		}
		catch( IOException ex )
		{
			// On failure, the open streams are closed, the partly written jar is deleted and the
			// .old copy is renamed back before the exception goes on to searchUninstallers.
			if( zin != null ) try { zin.close(); } catch( IOException e ) {}
			if( in != null ) try { in.close(); } catch( IOException e ) {}
			if( out != null ) try { out.close(); } catch( IOException e ) {}
			// put the original jar back in place
			sourceZipFile.delete();
			tmpJar.renameTo( sourceZipFile );
			throw ex;
		}
        
		tmpJar.delete();
	}
	
	private boolean zipEntryExists(String filePathInZip, String sourceZipFilePath)
	throws IOException
	{
		File sourceZipFile = new File(sourceZipFilePath);
		// Open the ZIP file
		ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
		Enumeration<?> zipFileEntries = zipFile.entries();
		// Enumerate each entry
		while(zipFileEntries.hasMoreElements()) 
		{
			ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			// Names must match exactly, including case and the forward-slash separators used in
			// zip entries; folder entries never count.
			if( !entry.isDirectory() && currentEntry.equals( filePathInZip ) )
			{
				if( gsLogAll != null )
					gsLogAll.log("RepairUninstallersMac: zipEntryExists: filePathInZip exists: " + filePathInZip );
		    	System.out.println("entry found in other uninstaller");
		    	zipFile.close();
				return true;
			}
		}
		zipFile.close();
		if( gsLogAll != null )
			gsLogAll.log("RepairUninstallersMac: zipEntryExists: filePathInZip does not exist: " + filePathInZip );

		return false;
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService("productService");
		
		if( getProgressRenderer() != null )
			getProgressRenderer().build( support );
		String path;
		try
		{
			// Each class file is read at build time from the ExtraClasses folder under IS_HOME and
			// stored under beanId/name, the key that processFile later opens. An IOException stops
			// the remaining registrations, but build still returns normally.
			path = resolveString( "$A(IS_HOME)/Programs/ExtraClasses/GSMacPropertyListService.class" );
            support.putResource( path, getBeanId() + "/" + "GSMacPropertyListService" );
			path = resolveString( "$A(IS_HOME)/Programs/ExtraClasses/GSMacPropertyList.class" );
            support.putResource( path, getBeanId() + "/" + "GSMacPropertyList" );
			path = resolveString( "$A(IS_HOME)/Programs/ExtraClasses/GSMacPropertyList$1.class" );
            support.putResource( path, getBeanId() + "/" + "GSMacPropertyList$1" );
		}
		catch( IOException ex )
		{
		}

		return;
	}
	
	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String desc)
	{
		description = desc;
	}


}
