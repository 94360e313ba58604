/*
 * Copies two class entries from this product's uninstaller archive into the archive.jar of other
 * registered uninstallers that lack them. execute builds the path <install location>/<uninstaller
 * folder>/archive.jar, and for each entry processFile calls extractFile, which writes the entry as
 * a loose file in the install location, then compressFile. compressFile finds other uninstallers
 * through registry UIDs that pass MatchToMask, walks their "Uninstall." folders, calls
 * zipEntryExists and addFileToZip on each archive.jar, and finally deletes the loose file. The
 * gsLogAll field is set only in execute, so the other methods log only after execute has found the
 * bean.
 */
package com.bellano.ishield;

import com.installshield.product.SoftwareObject;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
*  We need to fix the other uninstallers
*
*/
public class RepairOtherUninstallers extends AsynchronousWizardAction 
{
	/**
	 * Passed through resolveString in execute before it is shown as the status description.
	 */
	private String description = "";
	/**
	 * Logging bean looked up by the id "gslogall"; every log call checks it for null, so logging
	 * is skipped when the bean is absent.
	 */
	GSLogAll gsLogAll = null;
	
	/**
	* Install
	*
	* @param	ev				Wizard event.
	*/
	public void execute( WizardBeanEvent ev )
	{
		getState().setStatusDescription( resolveString( description ) );

		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null )
		{
			gsLogAll = (GSLogAll)wizardBean;
		}
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers" );
		}
		
		String uninstallJarPath = resolveString( "$P(absoluteInstallLocation)" );
		
		// When getUninstallerFolderName returns an empty string, the path becomes
		// <install>//archive.jar.
		uninstallJarPath += "/" + getUninstallerFolderName() + "/archive.jar";
		
		// Each entry is handled by its own processFile call, so an IOException while handling the
		// first does not stop the second.
		processFile( uninstallJarPath, "sun/beans/editors/BoolEditor.class" );
		processFile( uninstallJarPath, "sun/beans/editors/IntEditor.class" );
	}
	
    /**
     * Extracts the entry and, only if that returned true, spreads it to other uninstallers; an
     * IOException from extractFile, such as a jar that cannot be opened, ends the call without
     * logging.
     */
    private void processFile( String uninstallJarPath, String filePathInZip ) 
	{
	        System.out.println( "uninstallJarPath:" + uninstallJarPath );
	        System.out.println( "filePathInZip:" + filePathInZip );
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: processFile: uninstallJarPath: " + uninstallJarPath );
		}
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: processFile: filePathInZip: " + filePathInZip );
		}
		
		try 
		{
			// The result is false when no entry matches or copying it fails.
			if ( extractFile( uninstallJarPath, filePathInZip ) == false )
			{
				return;
			}
			
			// compressFile rebuilds the loose file's path from filePathInZip by the same rule as
			// extractFile, so the two must stay in step.
			compressFile( filePathInZip );
		} 
		catch (IOException e) 
		{
		}
	}
	
	/**
	 * Reads the uninstallerArchive property of /product.xml through the product service and
	 * returns its install location, which is used as a folder under the install location; returns
	 * an empty string on ServiceException.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService)getService( "productService" );
			UninstallerArchive ua =
			(UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
			
			return ua.getInstallLocation();
			
		} catch (ServiceException e) 
		{
			return "";
		}

	}

	/**
	 * Copies the entry named exactly filePathInZip to <install location>/<last path segment>; for
	 * example, sun/beans/editors/IntEditor.class becomes <install>/IntEditor.class. Returns true
	 * after a full copy, and false when no non-directory entry has that name or the copy throws;
	 * the zip is closed before each of these returns.
	 */
	private boolean extractFile( String uninstallJarPath, String filePathInZip )  throws IOException
	{
		int BUFFER = 2048;
		
		String extractPath = resolveString( "$P(absoluteInstallLocation)" );
		
		// lastIndexOf gives -1 when there is no slash, so the whole name is kept.
		String classFileName = filePathInZip.substring( filePathInZip.lastIndexOf("/") + 1 );
		
		extractPath += "/" + classFileName;
		
		System.out.println("extractPath:" + extractPath );
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: extractFile: extractPath: " + extractPath );
		}
		
		File sourceZipFile = new File( uninstallJarPath );
		
		ZipFile zipFile;
		// This open is outside the copy's try, so its IOException goes up to processFile.
		zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
		
		Enumeration zipFileEntries = zipFile.entries();
		
		// Process each entry
		while( zipFileEntries.hasMoreElements() )
		{
			ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			
			if ( !entry.isDirectory() )
			{
				if ( currentEntry.equals( filePathInZip )  )
				{
					System.out.println( "entry found" );
					
					// file to be extracted
					File destFile = new File( extractPath );
					BufferedOutputStream dest = null;
					
					try 
					{
						if ( entry.isDirectory() == false )
						{
							//extract file if not a directory
							BufferedInputStream is = new BufferedInputStream( zipFile.getInputStream( entry ) );
							int currentByte;
							// buffer for writing file
							byte data[] = new byte[BUFFER];
							
							// write the current file to the destination
							FileOutputStream fos = new FileOutputStream(destFile);
							dest = new BufferedOutputStream(fos, BUFFER);
							
							// read from jar and write to the destination file                    
							while ( (currentByte = is.read(data, 0, BUFFER)) != -1 ) 
							{
								// Writes only the count just read, since the last chunk may be
								// shorter than 2048 bytes.
								dest.write(data, 0, currentByte);
							}
							
							// close the streams
							dest.flush();
							
							dest.close();
							is.close();
						}

					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						if ( dest != null ) { try { dest.close(); } catch (IOException ce) {} }
						zipFile.close();
						return false;
					}
					
					zipFile.close();
					return true;
				}
			}
		}
		
		zipFile.close();

		return false;
	}
	
	/**
	 * A position passes when both characters are equal or the mask has 'F' there. For example, UID
	 * "A715" against mask "FF15" passes, while "A716" fails at the last position. Only the length
	 * of UID is walked.
	 */
	private boolean MatchToMask(String UID, String Mask)
	{
		for ( int i = 0; i < UID.length(); i++ )
		{
			if ( UID.charAt(i) == Mask.charAt(i) )
			{
				continue;
			}
			if (Mask.charAt(i) == 'F')
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Each registry UID that passes the mask is looked up for its software objects. In each
	 * install location, every entry whose name starts with "Uninstall." is checked for an
	 * archive.jar, which gets the loose file as filePathInZip if it lacks that entry.
	 */
	private void compressFile( String filePathInZip ) 
	{
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: compressFile: filePathInZip: " + filePathInZip );
		}

		String extractPath = resolveString( "$P(absoluteInstallLocation)" );
		String classFileName = filePathInZip.substring( filePathInZip.lastIndexOf("/") + 1 );
		extractPath += "/" + classFileName;
		
		String mask = "FFFFFFFFFF15FF00FFFFFFFFFFFFF000";
		try
		{
			RegistryService regService = (RegistryService)this.getService( "registryService" );
			
			String[] UIDs = regService.getAllSoftwareObjectUIDs();
			String UID = "";
			
			for ( int j = 0; j < UIDs.length; j++ )
			{
				if ( this.MatchToMask( UIDs[j], mask ) )
				{
					UID = UIDs[j];
					 System.out.println( "other uninstaller UID: " + UID );
					SoftwareObject[] softObj = regService.getSoftwareObjects( UID );
					for (int i = 0; i < softObj.length; i++)
					{
						String installLocation = softObj[i].getInstallLocation();
						System.out.println( "other uninstaller install location: " + installLocation );
						
						File installLocationFolder = new File( installLocation );
						// listFiles returns null when the path is not a readable directory, which
						// would break the loop below.
						if ( ( installLocationFolder.exists()) && ( installLocationFolder.listFiles() != null ) )
						{
							File[] folders = installLocationFolder.listFiles();
							for ( int k = 0; k < folders.length; k++ )
							{
								// A plain file with this prefix gives an archive.jar path that
								// does not exist, so the exists check skips it.
								if ( folders[k].getName().startsWith( "Uninstall." ) )
								{
									String uninstallerJarPath = folders[k].getAbsolutePath()  + "/archive.jar";
									File uninstallerJar = new File( uninstallerJarPath );
									if ( uninstallerJar.exists() )
									{
									System.out.println( "other uninstaller jar exists: " + uninstallerJarPath );
										// at this point file exists
										try 
										{
											// Archives that already hold the entry are left
											// untouched, so running the action again adds no
											// duplicates.
											if ( this.zipEntryExists( filePathInZip, uninstallerJarPath ) == false )
											{
												this.addFileToZip( uninstallerJarPath, extractPath, filePathInZip );
											}
										} 
										catch (IOException e) 
										{
											// A failure on one archive is logged and the scan goes
											// on to the next one.
											if ( gsLogAll != null )
											{
												gsLogAll.log("RepairOtherUninstallers: compressFile: failed for " + uninstallerJarPath + ": " + e );
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} 
		catch (ServiceException se) 
		{
		    
		}
		
		// Also runs after a ServiceException, so the loose file is removed whether or not the
		// registry scan worked.
		File existingFile = new File( extractPath );
		existingFile.delete();

	}
	
   /**
    * Renames the jar to <jar>.old, streams each old entry into a new file at the jar path, then
    * appends filePath under the name entryPath. If the rename fails, the method returns with
    * nothing changed.
    */
   private void addFileToZip( String jarPath, String filePath, String entryPath ) throws IOException 
   {
        File theFile = new File( filePath );
        File jarFile = new File( jarPath );
        String tempFilePath = jarPath + ".old";
        File tempFile = new File( tempFilePath );
        
        // Removes any earlier .old file, which could otherwise make the rename below fail.
        tempFile.delete();
 
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: addFileToZip: tempFilePath: " + tempFilePath );
		}
 
        if( jarFile.renameTo( tempFile ) == false )
        {
			return;
        }
        
		byte[] buf = new byte[1024];
		
		ZipInputStream zin = null;
		ZipOutputStream out = null;
		InputStream in = null;
		try
		{
		zin = new ZipInputStream(new FileInputStream( tempFile ));
		out = new ZipOutputStream(new FileOutputStream( jarFile ));
		
		ZipEntry entry = zin.getNextEntry();
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: addFileToZip: write old entries" );
		}
		
		while ( entry != null) 
		{
			String name = entry.getName();
			
			// Only the name is carried into the new entry, so each entry is written again with
			// default settings.
			out.putNextEntry( new ZipEntry( name ) );
			
			// Transfer bytes from the ZIP file to the output file
			int len;
			while ( ( len = zin.read( buf ) ) > 0 ) 
			{
				out.write( buf, 0, len );
			}
			
			entry = zin.getNextEntry();
		}
		
		// Close the streams        
		zin.close();
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: addFileToZip: write the file: " + theFile.getAbsolutePath() );
		}
		
		// Compress the files
		in = new FileInputStream( theFile );
		
		// Add ZIP entry to output stream.
		out.putNextEntry( new ZipEntry( entryPath ) );
		int len;
		
		// Transfer bytes from the file to the ZIP file
		
		while( (len = in.read( buf ) ) > 0 )
		{
			out.write( buf, 0, len );
		}
		
		// Complete the entry
		out.closeEntry();
		in.close();
		
		
		// Complete the ZIP file
		out.close();
		}
		catch (IOException e)
		{
			if ( in != null ) { try { in.close(); } catch (IOException ce) {} }
			if ( out != null ) { try { out.close(); } catch (IOException ce) {} }
			if ( zin != null ) { try { zin.close(); } catch (IOException ce) {} }
			// Deletes the partial jar and renames the .old copy back before rethrowing, so the
			// caller is left with the original archive.
			jarFile.delete();
			tempFile.renameTo( jarFile );
			throw e;
		}
		
		// This is reached only after the new jar has been closed without error. An exception
		// earlier puts the ".old" file back in place of the new jar.
		tempFile.delete();
   }

	/**
	 * Returns true when a non-directory entry is named exactly filePathInZip; the jar is closed
	 * before either result, and an IOException from opening it reaches compressFile.
	 */
	private boolean zipEntryExists( String filePathInZip, String jarPath ) throws IOException 
	{
		File sourceZipFile = new File( jarPath );
		
		ZipFile zipFile;
		zipFile = new ZipFile( sourceZipFile, ZipFile.OPEN_READ );
		
		Enumeration zipFileEntries = zipFile.entries();
		
		// Process each entry
		while( zipFileEntries.hasMoreElements() )
		{
			ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
			String currentEntry = entry.getName();
			
			if ( !entry.isDirectory() )
			{
				if ( currentEntry.equals( filePathInZip )  )
				{
					if ( gsLogAll != null )
					{
						gsLogAll.log("RepairOtherUninstallers: zipEntryExists: filePathInZip exists: " + filePathInZip );
					}

					System.out.println( "entry found in other uninstaller" );
					zipFile.close();
					return true;
				}
			}
		}
		
		zipFile.close();
		
		if ( gsLogAll != null )
		{
			gsLogAll.log("RepairOtherUninstallers: zipEntryExists: filePathInZip does not exist: " + filePathInZip );
		}

		return false;
	}
	
	/**
	* Registers the required services and builds the progress renderer.
	*
	* @param	support			Wizard builder.
	*/
	public void build( WizardBuilderSupport support )
	{
		// compressFile and getUninstallerFolderName fetch these two services with getService at
		// run time.
		support.putRequiredService( "registryService" );
		support.putRequiredService( "productService" );
		
		if ( getProgressRenderer() != null )
		{
			getProgressRenderer().build( support );
		}
	}

	/**
	* Get the description, a String.
	* @return the description, a String
	*/
	public String getDescription()
	{
		return description;
	}
	
	/**
	* Set the description, a String.
	* @param description, a String - the description of this wizard 
	*/
	public void setDescription( String description )
	{
		this.description = description;
	}	

}
