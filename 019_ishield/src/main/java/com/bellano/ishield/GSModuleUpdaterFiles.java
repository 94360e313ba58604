package com.bellano.ishield;

import com.bellano.ishield.services.GSModuleUpdaterService;
import com.bellano.util.OS;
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
 * Subclass of the com.bellano.ishield.GSAbstractFiles class.
 * 
 * This version backups all the existing files and passes them together with
 * the new files to the module updater service.
 * 
 */
public class GSModuleUpdaterFiles extends GSAbstractFiles
{
	private static final String BACKUP_EXTENSION = ".backup";

	private ArrayList m_backupFiles	 = new ArrayList();

	/** cache some classes for better performance */
	static Class abstractFilesClass = null;
	/**
	 * Filled on the first build and reused after that.
	 */
	static Class fileListCachePackageClass = null;
	static Class moduleUpdaterServiceClass = null;

	public GSModuleUpdaterFiles()
	{
		super();
	}
	
	/**
	 * On Mac OS X a multiple match is not reported when its first path component is exactly
	 * "contents". For example, "contents/Resources/a" splits into "contents", "Resources" and "a",
	 * so this returns true. A leading separator makes the first component empty, so that case
	 * returns false. The separator is escaped so that split treats it literally.
	 */
	public boolean ignorableMultipleMatch(String searchedFile)
	{
		if ( OS.isMacOSX() ) {
			String path = searchedFile;
			String compoments[] = path.split( "\\" + File.separatorChar );
			return compoments[0].equals( "contents" );
		}

		return false;
	}

	/**
	 * Packs GSAbstractFiles, the file list cache package and the module updater service into the
	 * product. A service registration error is only logged.
	 */
	public void build(ProductBuilderSupport support)
	{
		super.build(support);

		try {
			support.putClass( (abstractFilesClass != null ? abstractFilesClass : (abstractFilesClass = classForName("com.bellano.ishield.GSAbstractFiles"))).getName() );
			GSPackageBuilder.buildPackage( support, (fileListCachePackageClass != null ? fileListCachePackageClass : (fileListCachePackageClass = classForName("com.bellano.ishield.GSFileListCachePackage"))).getName() );
		
			try {
				GSServiceManager.getServiceManager().putService( ( moduleUpdaterServiceClass != null ? moduleUpdaterServiceClass : (moduleUpdaterServiceClass = classForName( "com.bellano.ishield.services.GSModuleUpdaterService" ))).getName(), support);
			} catch (GSServiceException gssex) {
				support.logEvent( this, "err", gssex );
			}
		
		} catch ( IOException ioex ) {
			logEvent( this, "err", ioex ); // FIXME: maybe cancel build
		}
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
		// Bean ids starting with "files", other than the replace-section id, carry a three-letter
		// code at positions 5 to 7, and that code becomes the backup suffix. For example,
		// "filesENGmain" gives "ENG", so "foo.dll" is backed up as "foo.dll.backupENG". Such ids
		// need at least eight characters or substring throws.
		if (id.startsWith("files") && !id.startsWith("filesCODEREPLACESECTION"))
			countryFilter = id.substring(5, 8);

		try
		{
			/** Get the list of the existing files */
			GSFileList fileList = GSFileListCache.getFileList( new File( installLocation ), getFileListFactory(), FileNameMatchingMode.LanguageIndependent );
			// Leftover backups are excluded so they are never matched as update targets.
			fileList = fileList.filter ( "_backup" );

			FileService fileService = (FileService)getService("fileService");

			GSModuleUpdaterService muService = null;
			try {
				muService = (GSModuleUpdaterService)GSServiceManager.getServiceManager().getService( GSModuleUpdaterService.NAME, this, support );
			} catch ( GSServiceException gssex ) {
				logEvent( this, "err", gssex ); // FIXME: maybe cancel the installation
				throw new IOException( "Module updater service is not available: " + gssex.getMessage() );
			}

			/** Install every file from the archive */
			ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
			// Stops on cancel. Files already replaced keep their entries in m_backupFiles.
			for ( int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd && !operationState.isCanceled(); i++ )
			{
				FileAttributes fileAttributes = accessor.getAttributes(i);
				if( fileAttributes == null || fileAttributes.getAttributeState(4096) || fileAttributes.getAttributeState(Integer.MIN_VALUE) )
				{
					;	/** Entries without attributes, directories and links are skipped */
				}
				else
				{
					File [] f = null;
					File fileAsArchived = new File( accessor.getFileName(i).replace('/',File.separatorChar) );
					try {
						f = fileList.searchMore( fileAsArchived );
					} catch ( GSFileList.MulipleMatchesException e ) {
						if ( !ignorableMultipleMatch( e.getSearchedComponent() ) ) {
							String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar );
							support.logEvent( this, "err", new Exception("COMPONENT[0]((:" + compoments[0] + "))" ) ); // FIXME: maybe cancel the installation
							support.logEvent( this, "err", e ); // FIXME: maybe cancel the installation
						}
						// A multiple match is handled like no match and falls through to the
						// missing-path log below.
						f = null;
					}
					if ( f != null )
					{
						for ( int fileIndex = 0; fileIndex < f.length; fileIndex++ ) {
							operationState.setStatusDetail (getFilePathForCaption( f[fileIndex] ));

							File originalFile = f[fileIndex];

							/** Extract the module file into a temporary, the updater will compare it against the original */
							File modifiedFile = extractFile( File.createTempFile("GSModuleUpdaterFiles",null), support, accessor, i, operationState );
							try {

							/** create a backup file from the original file, which is going to be replaced */
							File backupFile = new File(originalFile.getParentFile() , originalFile.getName() + BACKUP_EXTENSION + countryFilter);

							// The failure entry at the end is written for cf, the file handled
							// last.
							cf = originalFile;

							/** copy (by renaming) original file to the lang sfx backup if needed */
							backupFile.delete();
							// The stale backup was deleted first because renameTo does not
							// overwrite on every platform. The original is moved aside so the
							// backup keeps the old content and the original path is free for the
							// update. A rename failure throws an unchecked exception that the
							// catches below do not handle.
							if ( !originalFile.renameTo( backupFile )	)
							{
								throw new RuntimeException("Failed to create backup file from the original file. " + originalFile.getAbsolutePath() ); // FIXME: maybe cancel the installation
							}
							// Recorded before the update runs, so uninstall can restore this file
							// even if a later step throws.
							m_backupFiles.add(backupFile);

							// The service lookup failing ends the install before any rename, so
							// the service is present here.
							if ( muService != null )
								muService.update( backupFile, modifiedFile, originalFile, fileAsArchived );

							/** original file missing? */
							if (!originalFile.exists()) {
								throw new IOException("Failed to update file: " + originalFile.getName()); // FIXME: maybe cancel the installation
							}

							/** set persistent attributes of a created file according to an existing one */
							try {
								String fileAttr = fileService.getFileOwner( backupFile.getAbsolutePath() );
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

							// Owner, group, attributes and time come from the backup, which still
							// has the pre-update values. Owner and group errors are ignored, but
							// attribute errors end the loop through ServiceException.
							FileAttributes attributes = fileService.getFileAttributes(backupFile.getAbsolutePath());

							if( attributes != null )
								fileService.setFileAttributes( originalFile.getAbsolutePath(), attributes );

							fileService.setFileModified( originalFile.getAbsolutePath(), accessor.getLastModified(i) );

							modifiedFile.delete();

							logFileAction (cf, 3);

							// mark backup file to delete on exit,
							// so it won't be preserved in case of successful install
							// but deleteOnExit property will be forever lost on cancel or error
							backupFile.deleteOnExit();
							} finally {
								modifiedFile.delete();
							}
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
	 * Restores each recorded backup over its original. The suffix is recomputed from the bean id
	 * and must match the one install used; other names are skipped. For example,
	 * "foo.dll.backupENG" (17 characters) minus 7 and 3 gives "foo.dll". A failed restore is
	 * logged, other errors are ignored, and the list is cleared even without the file service.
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
			if (id.startsWith("files") && !id.startsWith("filesCODEREPLACESECTION"))
				countryFilter = id.substring(5, 8);

			if ( fileService != null ){

				Iterator bfi = m_backupFiles.iterator();
				while ( bfi.hasNext() ) {
					File	bf = (File)bfi.next();

					if ( bf.getName().endsWith(BACKUP_EXTENSION + countryFilter) ) {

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
	 * A replace runs a full install again, which makes fresh backups.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException
	{
		install( support );
	}

	protected boolean isReplaceAllowed(File file, int installMode, ArchiveIndexAccessor accessor, int index, ProductActionSupport support) throws ServiceException, IOException
	{
		return false;
	}

	/**
	 * Rewrapper for Class.forName() avoiding checking exception in build method
	 * @param	name	the class name to look for
	 * @return	the Class object representing class
	 */
	static Class classForName( String name )
	{
		// Turns ClassNotFoundException into an unchecked error that build does not catch, so a
		// missing class ends the build.
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

} // end com.bellano.ishield.GSModuleUpdaterFiles class
