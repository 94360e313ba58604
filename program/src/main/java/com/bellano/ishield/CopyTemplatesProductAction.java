/*
 * Extends the filtered directory copy for template files. install first creates every missing
 * folder on the target path, registering each new one with the install support, and then lets the
 * parent do the copy. Uninstall removes the copied folder and the target folder through the file
 * service. On macOS it clears immutable flags before that and runs rm -r afterwards.
 * getRequiredBytes replaces the parent's estimate with the size of matching files in
 * templatesPath.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.File;
import java.io.IOException;

public class CopyTemplatesProductAction
	extends CopyDirectoryFiles
{
	public void build( ProductBuilderSupport support )
	{
		try
		{
			// If registering the parent class fails with IOException, the build returns before the
			// service is declared or the parent's property checks run.
			support.putClass( ( copyDirectoryFilesClass == null ? ( copyDirectoryFilesClass = loadClass( "com.bellano.ishield.CopyDirectoryFiles" ) ) : copyDirectoryFilesClass ).getName() );
		}
		catch ( IOException ex )
		{
			return;
		}
		support.putRequiredService( "fileService" );
		super.build( support );
	}

	public void install( ProductActionSupport support )
		throws ProductException
	{
		String path = resolveString( "$P(absoluteInstallLocation)" );
		// CreateSubSubDir splits on '/', so backslashes are converted first.
		path = path.replace( '\\', '/' );
		path += "/" + super.getTarget();
		CreateSubSubDir( path, support );
		System.out.println(path);
		super.install( support );
	}

	public void uninstall( ProductActionSupport support ) throws ProductException
	{
		if ( !getRemoveOnUninstall() )
			return;

		SystemUtilService ss = null;
		try
		{
			// If systemUtilService cannot be obtained, the outer catch skips the whole uninstall
			// without notice; file service failures inside are rethrown as ProductException.
			ss = (SystemUtilService)getService( "systemUtilService" );
			try
			{
				if ( OS.isMacOSX() )
				{
					Process p = null;
					try
					{
						p = Runtime.getRuntime().exec( new String[] { "/usr/bin/chflags", "-R", "nouchg", getCopiedDirectory() } );
					}
					catch ( IOException ioex ) {}

					if ( p != null )
					{
						try
						{
							p.waitFor();
						}
						catch ( InterruptedException iex ) {}
					}
				}

				FileService fileservice = (FileService) getService( "fileService" );
				if ( fileservice.fileExists( getCopiedDirectory() ) )
					fileservice.deleteDirectory( getCopiedDirectory(), false, true );
				String path = resolveString( "$P(absoluteInstallLocation)" );
				path += "/" + super.getTarget();
				if ( fileservice.fileExists( path ) )
					fileservice.deleteDirectory( path, true, false );

				if ( OS.isMacOSX() )
				{
					Process p = null;
					try
					{
						// This rm -r runs whether or not the file service already removed the
						// folder, and any failure to start or wait for it is ignored.
						p = Runtime.getRuntime().exec( new String[] { "rm", "-r", getCopiedDirectory() } );
					}
					catch ( IOException ioex ) {}

					if ( p != null )
					{
						try
						{
							p.waitFor();
						}
						catch ( InterruptedException iex ) {}
					}
				}
			}
			catch ( ServiceException serviceexception )
			{
				throw new ProductException( serviceexception );
			}
		}
		catch ( ServiceException serviceexception ) {}
	}

	/**
	 * Creates path and any missing ancestors, parents first: for a/b/c with only a present, it
	 * recurses to a/b, creates it, then creates c. It returns false as soon as one mkdir fails,
	 * and only folders it actually creates are passed to putInstalledDirectory.
	 */
	private boolean CreateSubSubDir( String path, ProductActionSupport support )
	{
		File folder = new File( path );

		if ( !folder.exists() )
		{
			int lastSlashIndex = path.lastIndexOf('/');
			String parentFolder = path.substring( 0, lastSlashIndex );

			if ( !CreateSubSubDir( parentFolder, support ) )
				return false;

			boolean created = folder.mkdir();

			if ( created )
				support.putInstalledDirectory( folder.getAbsolutePath() );

			return created;
		}

		return true;
	}

	public RequiredBytesTable getRequiredBytes()
	{
		RequiredBytesTable rbt = new RequiredBytesTable();
		File templatesFolder = new File( "" + templatesPath );
		long size = 0;

		if ( templatesFolder.exists() )
		  size = getSizeOfFolderFiles( templatesFolder.getAbsolutePath(), getFileExtension() );
		
		// All bytes are counted against this action's install location; the count is 0 when
		// templatesPath does not exist.
		rbt.addBytes( getProductTree().getInstallLocation( this ), size );
		
		return rbt;
	}

	/**
	 * Counts only plain files directly inside Path whose upper-cased names end in the extension;
	 * subfolders are not entered.
	 */
	private long getSizeOfFolderFiles( String Path, String fileExtension )
	{
		File folder = new File( Path );
		long size = 0;
		
		int length = folder.listFiles().length;
		File[] listFilesFolders = folder.listFiles();

		for ( int i = 0; i < length; i++ )
		{
			if ( !listFilesFolders[i].isDirectory() && listFilesFolders[i].getName().toUpperCase().endsWith( "." + fileExtension ) )
				size += listFilesFolders[i].length();
		}
		
		return size;
	}
	
	public void setTemplatesPath( String templatesPath )
	{
		this.templatesPath = templatesPath;
	}
	
	public String getTemplatesPath()
	{
		return templatesPath;
	}

	static Class loadClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	private String templatesPath = "";
	static Class copyDirectoryFilesClass;
}
