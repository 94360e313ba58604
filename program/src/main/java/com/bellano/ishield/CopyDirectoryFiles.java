/*
 * Copies the files of one extension from a source folder to a target folder, both resolved against
 * the parent component's install location, and removes those same files on uninstall.
 * getRequiredBytes and getEstimatedTimeToInstall size the job through calculateDirectorySize.
 * install does the copy and records the destination in copiedDirectory, and uninstall deletes
 * matching files only from that recorded folder. replace reruns install when enableOnReinstall is
 * set.
 */
package com.bellano.ishield;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.util.FileUtils;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;

public class CopyDirectoryFiles
	extends ProductAction
{
	private String source = "";
	private String target = "";
	/**
	 * Compared with upper-cased file names after a dot is prepended, so only an upper-case value
	 * such as "XML" matches files like a.xml.
	 */
	private String fileExtension = "";
	private boolean removeOnUninstall = true;
	private boolean enableOnReinstall = true;
	/**
	 * Destination of the last successful install; uninstall depends on it, so it must come from
	 * install or be restored through setCopiedDirectory.
	 */
	private String copiedDirectory = "";

	public void build( ProductBuilderSupport support )
	{
		// Missing properties are logged as errors, but the build goes on.
		if ( source.equals( "" ) )
			support.logEvent( this, "err", "Source property must be specified" );

		if ( target.equals( "" ) )
			support.logEvent( this, "err", "Target property must be specified" );

		if ( fileExtension.equals( "" ) )
			support.logEvent( this, "err", "File Extension property must be specified" );

		support.putRequiredService( "fileService" );
	}

	/**
	 * Sums the sizes of entries listed in folderPath whose names end in the extension. A path that
	 * is not a directory gives 0, and a service failure is logged and returns whatever was summed
	 * so far.
	 */
	private long calculateDirectorySize( String folderPath )
	{
		long size = 0;

		try
		{
			FileService fileService = (FileService)getService( "fileService" );
			if ( fileService.isDirectory( folderPath ) )
			{
				String[] names = fileService.getDirectoryList( folderPath, 0 );
				for ( int i = 0; i < names.length; i++ )
				{
					if ( names[i].toUpperCase().endsWith( "." + fileExtension ) )
						size += fileService.getFileSize( folderPath + File.separatorChar + names[i] );
				}
			}
		}
		catch ( ServiceException ex )
		{
			logEvent( this, "wrn", "Could not use FileService to add required bytes : " + ex );
		}

		return size;
	}

	public String getCopiedDirectory()
	{
		return copiedDirectory;
	}

	public boolean getEnableOnReinstall()
	{
		return enableOnReinstall;
	}

	public int getEstimatedTimeToInstall()
	{
		String path = FileUtils.createFileName( getParentComponent().getAbsoluteInstallLocation(), resolveString( source ) );
		// Scales the byte count with a floor of 1: 8,000,000 bytes × 2.5e-7 = 2.0 gives 2, while
		// 1,000,000 bytes gives 0.25, which rounds to 0 and is raised to 1.
		return Math.max( 1, Math.round( calculateDirectorySize( path )*2.5e-7f ) );
	}

	public int getEstimatedTimeToReplace()
	{
		return getEstimatedTimeToInstall();
	}

	public boolean getRemoveOnUninstall()
	{
		return removeOnUninstall;
	}

	public RequiredBytesTable getRequiredBytes()
	{
		RequiredBytesTable table = new RequiredBytesTable();

		try
		{
			FileService fileService = (FileService)getService( "fileService" );
			String sourcePath = fileService.createFileName( getParentComponent().getAbsoluteInstallLocation(),
															resolveString( source ) );
			String targetPath = fileService.createFileName( getParentComponent().getAbsoluteInstallLocation(),
															resolveString( target ) );

			// A source that is not a folder, or a target that is a plain file, yields an empty
			// table; these are the same cases in which install throws.
			if ( !fileService.isDirectory( sourcePath ) )
				return table;

			if ( fileService.isFile( targetPath ) )
				return table;
		
			long size = calculateDirectorySize( sourcePath );
			if ( fileService.isDirectory( targetPath ) )
				table.addBytes( targetPath, size );
			else
			{
				// The target does not exist yet, so the bytes are counted on its parent
				String parentPath = fileService.getParent( targetPath );
				table.addBytes( parentPath, size );
			}
		}
		catch ( ServiceException ex )
		{
			logEvent( this, "wrn", "Could not use FileService to add required bytes : " + ex );
		}

		return table;
	}

	public RequiredBytesTable getRequiredBytesForReplace()
	{
		return getRequiredBytes();
	}

	public String getSource()
	{
		return source;
	}

	public String getTarget()
	{
		return target;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void install( ProductActionSupport support )
		throws ProductException
	{
		support.getOperationState().setStatusDetail(resolveString("$L(com.installshield.product.i18n.ProductResources, copyingFiles)"));

		try
		{
			FileService fileService = (FileService)getService( "fileService" );
			String installLocation = getParentComponent().getAbsoluteInstallLocation();
			String sourcePath = fileService.createFileName( installLocation, resolveString( source ) );
			String targetPath = fileService.createFileName( installLocation, resolveString( target ) );

			if ( !fileService.isDirectory( sourcePath ) )
				throw new ProductException( 601, "err", sourcePath + " is not an existing directory" );

			if ( fileService.isFile( targetPath ) )
				throw new ProductException( 601, "err", "Can not copy " + sourcePath + " since " +
					targetPath + " is an existing file." );

			support.getOperationState().updatePercentComplete( getEstimatedTimeToInstall(), 1, 2 );

			// When the target folder already exists, files land in a subfolder named after the
			// source folder: source .../data copied into an existing .../out goes to .../out/data.
			if ( fileService.isDirectory( targetPath ) )
			{
				// An existing target gets a subfolder named after the source folder
				String name = FileUtils.getName( sourcePath );
				targetPath = fileService.createFileName( targetPath, name );
			 
				String[] names = fileService.getDirectoryList( sourcePath, 0 );
				for ( int i = 0; i < names.length; i++ )
				{
					if ( names[i].toUpperCase().endsWith( "." + fileExtension ) )
					{
						String sFileName = FileUtils.getName( names[i] );
						String sFileSource = fileService.createFileName( sourcePath, sFileName );
						String sFileTarget = fileService.createFileName( targetPath, sFileName );
						fileService.copyFile(sFileSource, sFileTarget, true);
					}
				}
			}
			else
			{
				// Otherwise the target path itself is the destination, and its parent must already
				// exist.
				String parentPath = fileService.getParent( targetPath );
				if ( fileService.isDirectory( parentPath ) )
				{
					String[] names = fileService.getDirectoryList( sourcePath, 0 );
					for ( int i = 0; i < names.length; i++ )
					{
						if ( names[i].toUpperCase().endsWith( "." + fileExtension ) )
						{
							String sFileName = FileUtils.getName( names[i] );
							String sFileSource = fileService.createFileName( sourcePath, sFileName );
							String sFileTarget = fileService.createFileName( targetPath, sFileName );
							fileService.copyFile(sFileSource, sFileTarget, true);
						}
					}
				}
				else
				{
					throw new ProductException( 601, "err", "Can not copy " + sourcePath + " since " +
						parentPath + " does not exist" );
				}
			}

			support.getOperationState().updatePercentComplete( getEstimatedTimeToInstall(), 1, 2 );
			support.getOperationState().setStatusDetail( "" );
			// This is recorded only after every copy finishes; a ServiceException becomes a
			// ProductException and leaves the previous value in place.
			copiedDirectory = targetPath;
		}
		catch ( ServiceException ex )
		{
			throw new ProductException( 601, "err", "Can not copy directory with FileService: " + ex );
		}
	}

	public void replace( ProductAction action, ProductActionSupport support )
		throws ProductException
	{
		if ( enableOnReinstall )
			this.install( support );
	}

	public void setCopiedDirectory( String directory )
	{
		copiedDirectory = directory;
	}

	public void setEnableOnReinstall( boolean enable )
	{
		enableOnReinstall = enable;
	}

	public void setRemoveOnUninstall( boolean remove )
	{
		removeOnUninstall = remove;
	}

	public void setSource( String source )
	{
		this.source = source;
	}

	public void setTarget( String target )
	{
		this.target = target;
	}

	public void setFileExtension( String extension )
	{
		this.fileExtension = extension;
	}

	public void uninstall( ProductActionSupport support )
		throws ProductException
	{
		if ( !removeOnUninstall )
			return;

		try
		{
			FileService fileService = (FileService)getService( "fileService" );

			// Only files matching the extension are deleted; the folder itself and any other files
			// stay.
			if ( fileService.fileExists( copiedDirectory ) )
			{
				String[] names = fileService.getDirectoryList( copiedDirectory, 0 );
				for ( int i = 0; i < names.length; i++ )
				{
					if ( names[i].toUpperCase().endsWith( "." + fileExtension ) )
					{
						fileService.deleteFile( fileService.createFileName( copiedDirectory, names[i] ) );
					}
				}
			}
		}
		catch ( ServiceException ex )
		{
			throw new ProductException( 601, "err", "Could not delete " + copiedDirectory + " : " + ex );
		}
	}
}
