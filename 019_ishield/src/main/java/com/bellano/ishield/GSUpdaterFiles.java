package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.archive.BuildEvent;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.FileAttributes;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Moves each matched original to a backup and extracts the archived file in its place, without an
 * updater service.
 */
public class GSUpdaterFiles extends GSAbstractFiles
{
	private static final String BACKUP_EXTENSION = ".backup";

	private ArrayList m_backupFiles	 = new ArrayList();

	/** cache some classes for better performance */
	static Class abstractFilesClass = null;
	static Class fileListCachePackageClass = null;

	public GSUpdaterFiles()
	{
		super();
	}

	public void build(ProductBuilderSupport support)
	{
		super.build(support);

		try {
			support.putClass( ( abstractFilesClass != null ? abstractFilesClass : (abstractFilesClass = classForName("com.bellano.ishield.GSAbstractFiles"))).getName() );
			GSPackageBuilder.buildPackage( support, ( fileListCachePackageClass != null ? fileListCachePackageClass : (fileListCachePackageClass = classForName("com.bellano.ishield.GSFileListCachePackage"))).getName() );
		
		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex ); // FIXME: maybe cancel build
		}
	}

	/*
	 * On Mac OS X multiple matches whose first path component is the
	 * "contents" folder are expected and are not reported.
	 */
	public boolean ignorableMultipleMatch( String searchedFile ) {
		if ( OS.isMacOSX() ) {
			String path = searchedFile;
			String compoments[] = path.split( "\\" + File.separatorChar );
			return compoments[0].equals( "contents" );
		}

		return false;
	}

	public void install(ProductActionSupport support) throws ProductException
	{
		super.install(support);

		MutableOperationState operationState = support.getOperationState();
		String installLocation = getProductTree().getInstallLocation(this);
		int timeToInstall = getEstimatedTimeToInstall();
		File cf = null;
		boolean failed = false;

		String countryFilter = "";
		String id = getBeanId();
		// The excluded id here is "filesFILEREPLACESECTION", and uninstall checks the same id, so
		// both must change together. Other ids starting with "files" need eight characters;
		// characters 5 to 7 become the backup suffix.
		if (id.startsWith("files") && !id.startsWith("filesFILEREPLACESECTION"))
			countryFilter = id.substring(5, 8);

		try
		{
			GSFileList fileList = GSFileListCache.getFileList( new File( installLocation ), getFileListFactory());
			fileList = fileList.filter ( "_backup" );

			FileService fileService = (FileService)getService("fileService");

			ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
			for ( int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd && !operationState.isCanceled(); i++ )
			{
				FileAttributes fileAttributes = accessor.getAttributes(i);
				// Only entries that have attributes and neither flag bit set are processed. All
				// others only advance the progress below.
				if( fileAttributes != null && !fileAttributes.getAttributeState(4096) & !fileAttributes.getAttributeState(Integer.MIN_VALUE) )
				{
					File [] f = null;
					try {
						f = fileList.searchMore( new File( accessor.getFileName(i).replace('/',File.separatorChar)) );
					} catch ( GSFileList.MulipleMatchesException e ) {
						if ( !ignorableMultipleMatch( e.getSearchedComponent() ) ) {
							String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar );
							support.logEvent( this, "err", new Exception("COMPONENT[0]((:" + compoments[0] + "))" ) ); // FIXME: maybe cancel the installation
							support.logEvent( this, "err", e ); // FIXME: maybe cancel the installation
						}
					}

					// After a multiple match f stays null, so the entry is logged as a missing
					// path.
					if ( f != null )
					{
						for ( int fileIndex = 0; fileIndex < f.length; fileIndex++ ) {
							operationState.setStatusDetail (getFilePathForCaption( f[fileIndex] ));

							File originalFile = f[fileIndex];

							/** create a backup file from the original file, which is going to be replaced by extractFile() method */
							File backupFile = new File(originalFile.getParentFile() , originalFile.getName() + BACKUP_EXTENSION + countryFilter);

							cf = originalFile;

							/** copy (by renaming) original file to the lang sfx backup if needed */
							backupFile.delete();
							// The stale backup was deleted first because renameTo does not
							// overwrite everywhere. The backup is recorded before extraction, so
							// uninstall can restore it if extraction fails. A rename failure
							// throws unchecked out of install.
							if ( !originalFile.renameTo( backupFile )	)
							{
								throw new RuntimeException("Failed to create backup file from the original file. \"" + originalFile + "\".renameTo("+backupFile+") failed!");
							}
							m_backupFiles.add(backupFile);

							// Writes the archived content to the original path, which is now free
							// after the rename.
							super.extractFile( originalFile, support, accessor, i, operationState );

							/** original file missing? */
							if (!originalFile.exists()) {
								throw new IOException("Failed to update file: " + originalFile.getName());
							}

							/** set persistent attributes of a created file according to an existing one */
							try {
								// Owner and group errors are ignored. Attribute errors end the
								// loop through ServiceException.
								String fileAttr = fileService.getFileOwner(backupFile.getAbsolutePath());
								if( fileAttr != null && fileAttr.trim().length() > 0 ){
									fileService.setFileOwner( originalFile.getAbsolutePath(), fileAttr );
								}
							} catch ( ServiceException sex ){}

							try {
								String fileAttr = fileService.getFileOwnerGroup(backupFile.getAbsolutePath());
								if( fileAttr != null && fileAttr.trim().length() > 0 ){
									fileService.setFileOwnerGroup( originalFile.getAbsolutePath(), fileAttr );
								}
							} catch ( ServiceException sex ){}

							FileAttributes attributes = fileService.getFileAttributes(backupFile.getAbsolutePath());

							if( attributes != null )
								fileService.setFileAttributes( originalFile.getAbsolutePath(), attributes );

							// The time comes from the archive, not from the backup.
							fileService.setFileModified( originalFile.getAbsolutePath(), accessor.getLastModified(i) );

							logFileAction (cf, 3);

							// mark backup file to delete on exit,
							// so it won't be preserved in case of successful install
							// but deleteOnExit property will be forever lost on cancel or error
							backupFile.deleteOnExit();
						}
					}
					else
					{
						/** make a failure report log if module package uses not existing path in its archive */
						cf = new File( accessor.getFileName(i).replace('/',File.separatorChar) );
						logFileAction (cf, 1);
					}
				}

				/** Update the percentage complete */
				operationState.updatePercentComplete( timeToInstall, accessor.getSize(i), m_totalBytes );
			}
		}
		catch (ServiceException sex)
		{
			logEvent( this, "err", sex );		// FIXME: maybe cancel the installation
			failed = true;
		}
		catch (IOException ioex)
		{
			logEvent(this, "err", ioex ); 		// FIXME: maybe cancel the installation
			failed = true;
		}

		if (failed)
		{
			if (cf != null)
				logFileAction (cf, 2);
			support.logEvent(this, "err", LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","Files.installError",new String[] { getBeanId() } ) );
		}
	}

	/**
	 * Restores recorded backups; the suffix must match the one install used. For example,
	 * "foo.dll.backupENG" becomes "foo.dll". A failed restore is logged, other errors are ignored
	 * and the list is always cleared.
	 */
	public void uninstall(ProductActionSupport support) throws ProductException
	{
		if ( m_backupFiles.size() > 0 ) {

			FileService fileService = null;
			try {
				fileService = (FileService)getService("fileService");
			} catch (ServiceException sex) {
				logEvent( this, "err", sex );
			}

			String countryFilter = "";
			String id = getBeanId();
			if (id.startsWith("files") && !id.startsWith("filesFILEREPLACESECTION"))
				countryFilter = id.substring(5, 8);

			if ( fileService != null ){

				Iterator bfi = m_backupFiles.iterator();
				while ( bfi.hasNext() ) {
					File	bf = (File)bfi.next();

					if ( bf.getName().endsWith( BACKUP_EXTENSION + countryFilter ) ) {

						File of = new File ( bf.getParentFile(), bf.getName().substring(0, bf.getName().length() - BACKUP_EXTENSION.length() - countryFilter.length()) );

						// delete existent original file
						if ( of.exists() && bf.exists() && of.delete() == false ) {
							try {
								fileService.deleteFile( of.getAbsolutePath() );
							} catch (ServiceException sex) {
							}
						}

						// restore original file from backup
						if ( bf.exists() && bf.renameTo( of ) == false ) {
							try {
								fileService.moveFile( bf.getAbsolutePath(), of.getAbsolutePath(), true );
							} catch (ServiceException sex) {
								logEvent( this, "err", sex );
							}
						}
					}
				}
			}

			m_backupFiles.clear();
		}
	}

	/**
	 * A replace runs a full install again.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException
	{
		install( support );
	}

	protected boolean isReplaceAllowed(File file, int installMode, ArchiveIndexAccessor accessor, int index, ProductActionSupport support) throws ServiceException, IOException
	{
		return false;
	}

	/** nothing to do when the archive write starts */
	public void writeStarting( BuildEvent buildEvent )
	{
	}

	/**
	 * Rewrapper for Class.forName() avoiding checking exception in build method
	 * @param	name	the class name to look for
	 * @return	the Class object representing class
	 */
	static Class classForName( String name )
	{
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			// A missing class ends the build, since build does not catch this error.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

} // end com.bellano.ishield.GSUpdaterFiles class
