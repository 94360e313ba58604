/*
 * Replaces the CMUninstaller.pl entry inside the archive.jar of installed uninstallers with a copy
 * of the script that is bundled into the installer. At build time, build stores the script as a
 * resource keyed by the bean id. At run time, execute walks every software object UID in the
 * registry service and keeps those whose UID matches one of six product-code masks and whose
 * version part lies between "16" and "18". For each kept object it derives a jar path from the
 * install location and the uninstaller command. replaceCMPerlScript then writes the bundled script
 * into a fresh temp folder, and modifyFileInZip rewrites the jar with that entry swapped. Progress
 * goes to the optional gslogall bean, which is held in the gsLogAll field and shared by all three
 * methods.
 */
package com.bellano.ishield;

import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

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

public class RepairUninstallersMacCMPerlScript extends AsynchronousWizardAction
{
	/**
	 * Status text shown while the action runs; execute passes it through resolveString before
	 * setting it.
	 */
	private String description = "";

	/**
	 * Set by execute when the wizard tree holds a gslogall bean and null otherwise; every log call
	 * in this class checks it for null first.
	 */
	GSLogAll gsLogAll = null;

	public RepairUninstallersMacCMPerlScript()
	{
	}
	
	public void execute( WizardBeanEvent event )
	{
		getState().setStatusDescription( resolveString( description ) );

		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if ( gsLogAll != null ) {
			gsLogAll.log( "RepairUninstallersMacCMPerlScript" );
		}
		
		// A ServiceException from the registry service ends the whole scan without any logging,
		// while IOExceptions for single jars are caught further down and only logged.
		try {
			RegistryService regService = (RegistryService)getService( "registryService" );

			String[] UIDs = regService.getAllSoftwareObjectUIDs();			
			String UID = "";
			// Each code becomes a mask made of the code, then a run of F characters, then a fixed
			// "000"; MatchToMask treats every F as matching any character.
			String[] productCodes = new String[]{ "001", "036", "084", "108", "109", "118" };
			
			for ( int i=0; i<UIDs.length; i++ ) {
				boolean suitable = false;
				for ( int j=0; j<productCodes.length; j++ ) {
					String mask = productCodes[j] + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";
					if ( MatchToMask ( UIDs[i], mask ) ) {
						// Characters 10 and 11 of the UID are compared as text, so only "16", "17"
						// and "18" pass; the first matching mask ends the inner loop whether or
						// not its version passes.
						String version = UIDs[i].substring( 10, 12 );
						if ( version.compareTo( "16" ) >= 0 && version.compareTo( "18" ) <= 0 ) {
							suitable = true;
						}
						break;
					}
				}
				if ( suitable ) {
					UID = UIDs[i];
					SoftwareObject[] softObj = regService.getSoftwareObjects( UID );
					for ( int j=0; j<softObj.length; j++ ) {
						String installLocation = softObj[j].getInstallLocation();
						String uninstall = softObj[j].getUninstaller();
						// The uninstaller command must contain a quote, a space and a quote, that
						// is, a quoted path followed by a quoted argument; objects whose command
						// lacks this sequence are skipped.
						int pos = uninstall.indexOf( "\" \"" );
						if ( pos != -1 ) {
							// Strips the leading quote and keeps the first quoted token; for
							// example, "\"Uninstall.app\" \"-x\"" has pos 14, so substring(1, 14)
							// gives Uninstall.app.
							uninstall = uninstall.substring( 1, pos );
							String jarPath = installLocation + "/" + uninstall + "/" + "archive.jar";
							if ( gsLogAll != null ) {
								gsLogAll.log( "RepairUninstallersMacCMPerlScript: jar path: " + jarPath );
							}
							try
							{
								// An IOException here is logged and the loop goes on with the next
								// software object.
								replaceCMPerlScript( jarPath, gsLogAll);
							}
							catch (IOException e)
							{
								if ( gsLogAll != null ) {
									gsLogAll.log( "RepairUninstallersMacCMPerlScript: ioException: " + e.getLocalizedMessage() );
								}
							}
						}
					}
				}
			}			

		}
		catch ( ServiceException se ) {
		}

	}

	/**
	 * Leaves the jar untouched when no file entry name contains CMUninstaller.pl; otherwise the
	 * full name of the first such entry is replaced, so the entry keeps its folder inside the jar.
	 */
	private void replaceCMPerlScript(String jarPath, GSLogAll gsLogAll) throws IOException
	{
		String perlScriptEntry = "";
		File sourceZipFile = new File( jarPath );
		
	    ZipFile zipFile = new ZipFile( sourceZipFile, ZipFile.OPEN_READ );
	    Enumeration zipFileEntries = zipFile.entries();

	    while (zipFileEntries.hasMoreElements()) {
	        ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
	        String currentEntry = entry.getName();
	        if ( entry.isDirectory() == false && currentEntry.indexOf( "CMUninstaller.pl" ) != -1 ){
	        	perlScriptEntry = currentEntry;
	        	if ( gsLogAll != null ) {
	        		gsLogAll.log( "RepairUninstallersMacCMPerlScript: perl script entry: " + currentEntry );
	        	}
	        	break;
	        }
	    }
	    // The jar is closed before modifyFileInZip renames and rewrites it.
	    zipFile.close();

	    if ( perlScriptEntry.equals( "" ) ) {
	    	return;
	    }
    	if ( gsLogAll != null ) {
    		gsLogAll.log( "RepairUninstallersMacCMPerlScript: extract new perl script.");
    	}
	    // The script goes into a new folder of its own in the temp folder, which no other user can
	    // write into where the file system has POSIX permissions.
	    String path = (String)System.getProperty( "java.io.tmpdir" );
		// Files.createTempDirectory adds a random suffix to the prefix, so each call gets its own
		// empty folder.
		path = Files.createTempDirectory( new File( path ).toPath(), "CMUninstaller" ).toString();
		path = path + "/" + "CMUninstaller.pl";
		File file = new File( path );
		
		try {
			// Reads the copy that build stored under the same bean-id key.
			URL source = getResource( getBeanId() + "/" + "CMUninstaller.pl" );
			InputStream in = source.openStream();
			FileOutputStream out = new FileOutputStream( file );
		    byte[] buffer = new byte[1024];
		    int read;
		    while ( (read = in.read( buffer ) ) > 0) {
		        out.write( buffer, 0, read );
		    }
		    in.close();
		    out.close(); 
		}
		catch (IOException ex) {
			throw ex;
		}
		
		if ( gsLogAll != null ) {
			gsLogAll.log( "RepairUninstallersMacCMPerlScript: replace perl script in jar.");
		}
		try {
			// An IOException from here or from the copy above propagates to execute, which logs
			// it.
			modifyFileInZip( jarPath, path, perlScriptEntry );
		} catch (IOException e) {
			throw e;
		}
		
		if ( gsLogAll != null ) {
			gsLogAll.log( "RepairUninstallersMacCMPerlScript: perl script replaced in jar.");
		}
	}

	/**
	 * Compares position by position over the UID's length only, so the UID must not be longer than
	 * the mask, and a shorter UID passes when its prefix fits; a mask F accepts any character and
	 * every other mask character must match exactly.
	 */
	private boolean MatchToMask ( String UID, String Mask ) 
	{
		for ( int i=0; i<UID.length(); i++ ) {
			if ( UID.charAt( i ) != Mask.charAt( i ) && Mask.charAt( i ) != 'F' ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Renames the jar to jarPath + ".old", streams every entry except entryPath into a new file at
	 * jarPath, and appends the bytes of filePath under entryPath as the last entry.
	 */
	private void modifyFileInZip(String jarPath, String filePath, String entryPath) throws IOException
    {
		File theFile = new File( filePath );
		File jarFile = new File( jarPath );
		String tempFilePath = jarPath + ".old";
		File tempFile = new File(tempFilePath);
		
		// Removes a leftover .old from an earlier run so that it does not block the rename below.
		tempFile.delete();
		if ( gsLogAll != null ) {
			gsLogAll.log( "RepairUninstallersMacCMPerlScript: modifyFileInZip: tempFilePath: " + tempFilePath );
		}
		
		// If the rename fails, the method returns without touching the jar or logging anything.
		if ( jarFile.renameTo( tempFile ) == false ) {
			return;
		}

        byte[] buf = new byte[1024];

        ZipInputStream zin = new ZipInputStream( new FileInputStream( tempFile ) );
        ZipOutputStream out = null;
        InputStream in = null;
        try {
        out = new ZipOutputStream( new FileOutputStream( jarFile ) );
        
        ZipEntry entry = null;
        String name;

    	if ( gsLogAll != null ) {
    		gsLogAll.log( "RepairUninstallersMacCMPerlScript: modifyFileInZip: write old entries");
    	}

    	// Transfer bytes from the ZIP file to the output file
        entry = zin.getNextEntry();
        while (entry != null) {
            name = entry.getName();
            if ( name.equals( entryPath ) == false ) {
                // Only the entry name is carried over; the new ZipEntry takes default settings
                // instead of the old entry's time or method.
                out.putNextEntry( new ZipEntry( name ) ) ;

                // Transfer bytes from the ZIP file to the output file
                int len;
                while ( (len = zin.read( buf ) ) > 0 ) {
                    out.write( buf, 0, len ) ;
                }
            }
            entry = zin.getNextEntry();
        }

        zin.close();

    	if ( gsLogAll != null ) {
    		gsLogAll.log( "RepairUninstallersMacCMPerlScript: modifyFileInZip: write the file: " + theFile.getAbsolutePath() );
    	}
        
        // Compress the file
        in = new FileInputStream(theFile);

        // Add ZIP entry to output stream
        out.putNextEntry( new ZipEntry ( entryPath ) );

        // Transfer bytes from the file to the ZIP file
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write( buf, 0, len );
        }

        // Complete the entry
        out.closeEntry();
        in.close();

        // Complete the ZIP file
        out.close();
        } catch (IOException e) {
            // On failure, the streams are closed, the partial jar is deleted and the .old copy is
            // renamed back, so the original jar is restored before the exception is rethrown.
            try { zin.close(); } catch (IOException ignored) { }
            if ( in != null ) { try { in.close(); } catch (IOException ignored) { } }
            if ( out != null ) { try { out.close(); } catch (IOException ignored) { } }
            jarFile.delete();
            tempFile.renameTo( jarFile );
            throw e;
        }
        
        // On an exception above the ".old" copy is renamed back to the jar.
        tempFile.delete();
    }

	
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );

		if ( getProgressRenderer() != null )
			getProgressRenderer().build( support );
		
		try
		{
			// The script is read at build time from the macperlscripts.X86 folder under the
			// installer home and stored under the bean id, the key execute reads back; an
			// IOException here is ignored.
			String path = resolveString( "$A(IS_HOME)/macperlscripts.X86/CMUninstaller.pl" );
			support.putResource( path, getBeanId() + "/" + "CMUninstaller.pl" );
		}
		catch (IOException ex)
		{
		}
	}

	// Bean properties
	public String getDescription()
	{
		return description;
	}

	public void setDescription( String value )
	{
		description = value;
	}
}
