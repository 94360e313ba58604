/*
 * Replaces the code part of already installed files with the files in the installer archive, and
 * keeps a backup of each replaced file so that uninstall can put it back. install walks a range of
 * archive entries and matches each one against the installed files. For each match it may skip the
 * replacement when a version check finds the installed file, or a reference file, newer. Otherwise
 * it renames the original to a backup and hands the backup and an extracted copy to a module
 * updater service, then copies owner, group, attributes and modification time. On Mac, installed
 * symbolic links met by regular entries are replaced and recorded in three parallel lists, and
 * link entries turn installed regular files into links. uninstall only undoes what install
 * recorded in the same object, and build registers the classes and platform services that the
 * runtime paths later look up.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSModuleUpdaterService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.archive.index.ArchiveIndexAccessor;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.util.FileAttributes;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class GSModuleUpdaterFiles extends GSAbstractFiles
{  
    /**
     * Backups are named as the original name plus this suffix plus the bean's country filter, for
     * example Foo.dll.backupGER, or Foo.dll.backup when the filter is empty; uninstall strips the
     * same length to get back the original name.
     */
    private static final String BACKUP_EXTENSION = ".backup";
    /**
     * Backup File objects created by install, in the order they were made; uninstall renames each
     * one back over its original and then clears the list.
     */
    private ArrayList m_backupFiles = new ArrayList();
    private ArrayList m_deletedSymLinks = new ArrayList(); // for symbolic link recovery.
    private ArrayList m_deletedSymLinksTarget = new ArrayList(); // for symbolic link recovery.
    private ArrayList m_createdFile = new ArrayList(); // for symbolic link recovery.
    /**
     * Entries read from the version-check wizard action: either a plain name, or a pair "target,
     * reference" where one character after the comma is skipped. It stays empty when that action
     * is absent, which turns off every version check and the service lookups in initServices.
     */
    private String[] versionCheckFiles = new String[0];
    /**
     * Major version of the hotfix, compared with the high word of a Windows FileVersionMS or with
     * the text before the first dot of a Mac long version string; zero until the version-check
     * action is read.
     */
    private int version = 0;
    /**
     * Hotfix build number, compared with a Windows FileVersionLS value taken as a whole, or with
     * the number inside the last parentheses of a Mac long version string.
     */
    private int buildNumber = 0;
    private Win32Service m_ws; // used only for Win32
    /**
     * Registry helper used to queue RunOnce deletions of backups. It is set only when initServices
     * runs on a non-Mac system and both lookups succeed; while it is null those deletions are not
     * queued.
     */
    private GSWinRegistryUtilsService m_gswrs = null;
    /**
     * Property list reader for Info.plist version checks on Mac, set only by initServicesImplMac.
     */
    private GSMacPropertyListService m_pls = null;
    
    /**
     * Tells whether the searched component is such a multiple matching
     * one which can be considered as non-error and shall be ignored.
     */     
    public boolean ignorableMultipleMatch(String searchedFile)
    {
        // Only Mac paths can be ignorable; on every other platform each multiple match counts as
        // an error.
        if ( OS.isMacOSX() )
        {
            // The separator is escaped because split takes a regular expression; a searched path
            // such as contents/MacOS/Foo yields the first component contents, which is ignorable.
            // The comparison is case sensitive, so a path starting with Contents is still logged.
            String[] compoments = searchedFile.split( "\\" + File.separatorChar);
            return compoments[0].equals( "contents");
        }
        return false;
    }
    
    public void build(ProductBuilderSupport support) 
    {
        // The base build runs first; the calls below add this class's own dependencies to the
        // built installer.
        super.build(support);
        try {
            // putClass and buildPackage can throw IOException, caught at the end of the method, in
            // which case none of the service registrations below take place.
            support.putClass(getAbstractFilesClass().getName());
            GSPackageBuilder.buildPackage(support, getFileListCachePackageClass().getName());
            try
            {
                // A failed registration of the module updater service is only logged; the platform
                // services below are still registered.
                GSServiceManager.getServiceManager().putService(getModuleUpdaterServiceClass().getName(), support);
            }
            catch (GSServiceException gssex)
            {
                support.logEvent(this, "err", gssex);
            }
            // The platform is chosen at build time: Mac gets the property list and file utilities
            // services used for Info.plist checks and symbolic links, every other system gets the
            // registry helper.
            if (OS.isMacOSX ())
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
                    GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }
            else
            {
                try
                {
                    GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
                }
                catch (GSServiceException gssex)
                {
                    logEvent(this, "err", gssex);
                }
            }            
        }
        catch(IOException ioex) {
            logEvent(this, "err", ioex);
        }
        // win32Service is the service that initServicesImpl looks up at install time to read file
        // versions.
        if (!OS.isMacOSX ())
        {
            support.putRequiredService("win32Service");
        }
    }
    
    /**
     * Both lookups serve the Windows path: m_ws supplies file versions and m_gswrs writes RunOnce
     * entries. If win32Service cannot be found, the registry helper is not looked up at all, so
     * both fields stay null.
     */
    private void initServicesImpl()
    {
        
        try
        {
            m_ws = (Win32Service) getServices().getService("win32Service");
        }
        catch(ServiceException se)
        {
            // We'll just assume we're on a platform that's not Win32.   
            return;
        }
        
        try
        {
            m_gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
        }
        catch (GSServiceException gssex)
        {
            // We'll just assume we're on a platform that's not Win32.   
            return;
        }
    }

    /**
     * A failed lookup leaves m_pls null.
     */
    private void initServicesImplMac()
    {
        try
        {
            m_pls = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
        }
        catch (GSServiceException gssex)
        {
            // We'll just assume we're on a platform that's not Mac OS X.   
            return;
        } 
    }

    /**
     * install calls this only when version-check files exist, so without them the platform service
     * fields stay null and the steps that depend on them are skipped.
     */
    private void initServices()
    {
        if (!OS.isMacOSX ())
        {
            initServicesImpl();
        }
        else
        {
            initServicesImplMac();
        }
    }
    
    /**
     * Reaches the running wizard by reflection through the static field named wizard on the
     * framework's Wizard class, gets its tree through getWizardTree, and looks up the bean with id
     * VERSIONCHECKSECTIONWizardAction. Version and build number strings are parsed as decimal
     * ints, so "25" and "3000" give 25 and 3000. Each reflective step prints its own failure, and
     * the later steps run only on a non-null result. If the bean is absent, the three fields keep
     * their current values.
     */
    private void readVersionCheckFilesVersionBuildNumber()
    {
        try
        {
            Class wizardClass = Class.forName( "com.installshield.wizard.Wizard" );
            if ( wizardClass != null )
            {
                Field wizardField = null;
                try
                {
                    wizardField = wizardClass.getDeclaredField( "wizard" );
                }
                catch( Throwable th )
                {
                    th.printStackTrace();
                }
                
                // setAccessible lifts any access restriction on the field so that its value can be
                // read from here.
                wizardField.setAccessible( true );
                
                Object wizard = null;
                try
                {
                    // Passing null as the receiver reads the field as a static field.
                    wizard = wizardField.get( null );
                }
                catch( Throwable th )
                {
                    th.printStackTrace();
                }

                if ( wizard != null )
                {
                    WizardTree wizardTree = null;
                    try
                    {
                        wizardTree = (WizardTree)wizardClass.getDeclaredMethod( "getWizardTree", null ).invoke( wizard, null );
                    }
                    catch( Throwable th )
                    {
                        th.printStackTrace();
                    }
                    
                    if ( wizardTree != null )
                    {
                        WizardBean wizardBean = wizardTree.findWizardBean( "VERSIONCHECKSECTIONWizardAction" );
                        if ( wizardBean != null )
                        {
                            // The bean found under that id is cast without a check, so it must be
                            // a VersionCheckWizardAction.
                            VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction) wizardBean;
                            versionCheckFiles = versionCheckWizardAction.getFiles();
                            version = Integer.parseInt( versionCheckWizardAction.getVersion() );
                            buildNumber = Integer.parseInt( versionCheckWizardAction.getBuildNumber() );
                        }
                    }
                }
            }
        }
        catch( ClassNotFoundException cnfex )
        {
            cnfex.printStackTrace();
        }
    }
    
    /**
     * Processes archive entries from m_archiveIndexRangeStart up to, but not including,
     * m_archiveIndexRangeEnd. cf tracks the last file handled so that a failure can be reported
     * against it. failed is set by caught IOException or ServiceException and by exhausted
     * retries, and at the end it leads only to log entries.
     */
    public void install(ProductActionSupport support) throws ProductException
    {
        super.install( support );

        MutableOperationState operationState = support.getOperationState();
        // Version-check data must be read first, because whether initServices runs depends on
        // whether any check files were found.
        readVersionCheckFilesVersionBuildNumber();
            
        if ( versionCheckFiles != null && versionCheckFiles.length > 0 )
            initServices();

        String installLocation = getProductTree().getInstallLocation(this);

        int timeToInstall = getEstimatedTimeToInstall();
        File cf = null;
        boolean failed = false;
        
        String id = getBeanId();
        
        // Beans whose id starts with files, except the code-replace section, carry a
        // three-character code right after the prefix; for example, id filesGERxyz gives GER. The
        // code is appended to backup names so that each such bean keeps its own backups. Such ids
        // need at least eight characters.
        String countryFilter = "";
        if( id.startsWith( "files" ) && !id.startsWith( "filesCODEREPLACESECTION" ) )
        {
            countryFilter = id.substring( 5, 8 );
        }
        
        try {
            // The installed tree under the install location is indexed once through the cache,
            // with names matched independently of language. The three filter calls narrow the list
            // before any lookup.
            GSFileList allFiles_ = GSFileListCache.getFileList( new File( installLocation ), 
                                                        getFileListFactory(),
                                                        FileNameMatchingMode.LanguageIndependent );
            
            allFiles_ = allFiles_.filter( "_backup").filter( "PreviousLP_XMLConverter").filter( "Start BIM Server Control Center.app");
            
            // A missing file service raises ServiceException, which the outer catch records as an
            // install failure before any entry is processed.
            FileService fileService = (FileService)getService("fileService");
            
            GSModuleUpdaterService muService = null;
            try
            {
                // A missing module updater service is only logged here. muService stays null, and
                // the first file that needs an update then throws an IOException, which ends the
                // loop.
                muService = (GSModuleUpdaterService) GSServiceManager.getServiceManager().getService(GSModuleUpdaterService.NAME, this, support);
            }
            catch (GSServiceException gssex)
            {
                logEvent(this, "err", gssex);
            }

            ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
            
            // gsLogAll may be null, so every log call on it below is guarded.
            GSLogAll gsLogAll = getGSLogAll();
            
          
            // Cancellation is checked only before each entry, so an entry already in progress is
            // finished first.
            for(int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd && !operationState.isCanceled(); i++) 
            {           
                FileAttributes fileAttributes = accessor.getAttributes(i);
                // Entries with DIRECTORY_ATTRIBUTE set are skipped entirely. Entries with
                // SYMLINK_ATTRIBUTE set go to the symbolic link branch below. Progress is still
                // advanced for both.
                if( fileAttributes != null 
                    && !fileAttributes.getAttributeState( DIRECTORY_ATTRIBUTE ) 
                    && !fileAttributes.getAttributeState( SYMLINK_ATTRIBUTE ) )
                {
                    File[] f = null;
                    
                    // Archive names use forward slashes; converting them to the local separator
                    // lets searchMore match against installed paths.
                    File fileAsArchived = new File( accessor.getFileName(i).replace('/', File.separatorChar) );
                    
                    try
                    {
                        // searchMore can return directories as well; foundFiles keeps only regular
                        // files and turns an all-directory result into null, which sends the entry
                        // to the no-match branch.
                        f = allFiles_.searchMore( fileAsArchived );
                        
                        if( f != null )
                            f = foundFiles( f );
                    }
                    // The multiple matches exception is intercepted in order
                    // to be able to handle it locally.
                    catch ( GSFileList.MulipleMatchesException e )
                    {
                        // Components determined to be non-error are not logged.
                        if ( !ignorableMultipleMatch( e.getSearchedComponent() ))
                        {
                            // The first component of the searched path is logged as its own entry,
                            // ahead of the exception itself.
                            String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar);
                            support.logEvent(this, "err", new Exception("COMPONENT[0]((:" + compoments[0] + "))"));
                            support.logEvent(this, "err", e);
                        }
                        f = null;
                    }
                    if(f != null) 
                    {
                        boolean toCheckVersion = false;
                        boolean toCheckReferenceFileVersion = false;
                        String referenceFile = "";
                        String pListFilePath = "";
                        
                        // Only f[0] decides whether this entry is version checked, and the first
                        // list entry that matches wins. On Windows a plain entry matches the file
                        // name, ignoring case; on Mac it matches as any substring of the absolute
                        // path, which also yields the Info.plist path. For example, entry Foo.app
                        // and path /Apps/Foo.app/Contents/MacOS/Foo give /Apps/Foo.app/Info.plist.
                        if ( versionCheckFiles != null && versionCheckFiles.length > 0 )
                        {
                            for ( int j = 0; j < versionCheckFiles.length; j++ )
                            {
                                if ( versionCheckFiles[j].indexOf( "," ) == -1 )
                                {
                                    if ( !OS.isMacOSX () )
                                    {
                                        if ( f[0].getName().equalsIgnoreCase( versionCheckFiles[j] ) )
                                        {
                                            toCheckVersion = true;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                      int pos = f[0].getAbsolutePath().indexOf( versionCheckFiles[j] );
                                      if ( pos != -1 )
                                      {
                                          pListFilePath = f[0].getAbsolutePath().substring( 0, pos ) + versionCheckFiles[j] + "/Info.plist";
                                          toCheckVersion = true;
                                          break;
                                      }
                                    }
                                }
                                else
                                {
                                    // A pair entry such as "Foo.dll, Ref.dll" is split at its
                                    // first comma; skipping two characters drops the comma and the
                                    // space after it, giving fileToHotfix Foo.dll and
                                    // referenceFile Ref.dll. The reference file's version then
                                    // decides for the target.
                                    int pos = versionCheckFiles[j].indexOf( "," );
                                    String fileToHotfix = versionCheckFiles[j].substring( 0, pos );
                                    referenceFile = versionCheckFiles[j].substring( pos + 2 );
                                    
                                    if ( !OS.isMacOSX () )
                                    {
                                        if ( f[0].getName().equalsIgnoreCase( fileToHotfix ) )
                                        {
                                            toCheckVersion = true;
                                            toCheckReferenceFileVersion = true;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                      pos = f[0].getAbsolutePath().indexOf( fileToHotfix );
                                      if ( pos != -1 )
                                      {
                                          toCheckVersion = true;
                                          toCheckReferenceFileVersion = true;
                                          break;
                                      }
                                    }
                                }
                            }
                        }
                        
                        // Every regular-file match of the entry is processed with the same version
                        // decision.
                        for(int j = 0; j < f.length; j++) 
                        {
                            operationState.setStatusDetail(getFilePathForCaption(f[j]));
                            
                            // On Windows isSymbolicLinkFile always returns false, so only Mac can
                            // take the link branch below.
                            if (!isSymbolicLinkFile( f[j] ))
                            {
                                File originalFile = f[j];   
    
                                boolean toUpdate = true;
                                // Direct check, where the installed file itself is compared with
                                // the hotfix. toUpdate starts out true, so a missing service or an
                                // unreadable version leaves the update in place.
                                if( toCheckVersion && ( toCheckReferenceFileVersion == false ) )
                                {
                                    int mostVersionOriginalFile = 0;
                                    int leastVersionOriginalFile = 0;
                                    
                                    if ( !OS.isMacOSX () )
                                    {
                                        if ( m_ws != null )
                                        {
                                            mostVersionOriginalFile = m_ws.getFixedFileInfo( originalFile.getAbsolutePath() ).getFileVersionMS();
                                            leastVersionOriginalFile = m_ws.getFixedFileInfo( originalFile.getAbsolutePath() ).getFileVersionLS();

                                            // On Windows the hotfix version fills the high word of
                                            // FileVersionMS with a minor part of zero, so version
                                            // 25 gives 25 * 65536 = 1638400. An installed 25.1
                                            // file has MS 1638401, which is larger, so that file
                                            // is kept. When the MS values are equal, buildNumber
                                            // is compared with the whole LS value: buildNumber
                                            // 3000 against LS 3001 keeps the file.
                                            int mostVersionHotfixFile = version * 65536;
                                            int leastVersionHotfixFile = buildNumber;
                                            if( mostVersionHotfixFile < mostVersionOriginalFile )
                                            {
                                                toUpdate = false;
                                            }
                                            else if ( mostVersionHotfixFile == mostVersionOriginalFile
                                                      && leastVersionHotfixFile < leastVersionOriginalFile )
                                            {
                                                toUpdate = false;
                                            }
                                        }
                                    }
                                    else
                                    {
                                      GSMacPropertyList propertyList = null;
                                      try
                                      {
                                          propertyList = m_pls.openPropertyList( pListFilePath );
                                      }
                                      catch ( IOException ioex ) {}
                                      if ( propertyList != null )
                                      {
                                          // The long version string is read as the major version
                                          // before the first dot and the build between the last
                                          // parentheses, so "25.1 (3000)" gives 25 and 3000. The
                                          // file is kept when the hotfix version is lower, or
                                          // equal with a lower build. Without a dot, or without
                                          // both parentheses, the update goes ahead.
                                          String longVersionString = propertyList.getProperty( "/CFBundleLongVersionString" );
                                          int posDot = longVersionString.indexOf( "." );
                                          if ( posDot != -1 )
                                          {
                                              String versionString = longVersionString.substring( 0, posDot );
                                              int posBeginBracket = longVersionString.lastIndexOf( "(");
                                              int posEndBracket = longVersionString.lastIndexOf( ")");
                                              if ( ( posBeginBracket != -1 ) && ( posEndBracket != -1 ) )
                                              {
                                                  String buildNumberString = longVersionString.substring( posBeginBracket + 1, posEndBracket );
                                                  if ( version < Integer.parseInt( versionString ) )
                                                  {
                                                      toUpdate = false;
                                                  }
                                                  else if ( version == Integer.parseInt( versionString )
                                                            && buildNumber < Integer.parseInt( buildNumberString ) )
                                                  {
                                                      toUpdate = false;                                  
                                                  }
                                              }
                                          }
                                      }
                                    }
                                }
                                else if( toCheckVersion && ( toCheckReferenceFileVersion == true ) )
                                {
                                    // Reference check, where the reference file is looked up in
                                    // the same installed list and its version decides for the
                                    // target. If the reference cannot be found, or on Mac its path
                                    // does not contain the reference name, the target is left
                                    // untouched.
                                    File[] fReference = null;
                                    
                                    File fileReferenceAsArchived = new File( referenceFile.replace('/', File.separatorChar) );
                                    try
                                    {
                                        fReference = allFiles_.searchMore( fileReferenceAsArchived );
                                        
                                        // On Mac the raw matches are kept, so a directory such as
                                        // an application bundle can serve as the reference; on
                                        // Windows only regular files remain.
                                        if ( fReference != null && !OS.isMacOSX () )
                                            fReference = foundFiles( fReference );
                                    }
                                    // The multiple matches exception is intercepted in order
                                    // to be able to handle it locally.
                                    catch ( GSFileList.MulipleMatchesException e )
                                    {
                                        // Components determined to be non-error are not logged.
                                        if ( !ignorableMultipleMatch( e.getSearchedComponent() ))
                                        {
                                            String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar);
                                            support.logEvent(this, "err", new Exception("COMPONENT[0]((:" + compoments[0] + "))"));
                                            support.logEvent(this, "err", e);
                                        }
                                        fReference = null;
                                    }
    
                                    if ( fReference != null )
                                    {
                                        int mostVersionOriginalFile = 0;
                                        int leastVersionOriginalFile = 0;
                                        
                                        if ( !OS.isMacOSX () )
                                        {
                                            if ( m_ws != null )
                                            {
                                                mostVersionOriginalFile = m_ws.getFixedFileInfo( fReference[0].getAbsolutePath() ).getFileVersionMS();
                                                leastVersionOriginalFile = m_ws.getFixedFileInfo( fReference[0].getAbsolutePath() ).getFileVersionLS();
                                                
                                                int mostVersionHotfixFile = version * 65536;
                                                int leastVersionHotfixFile = buildNumber;
                                                if( mostVersionHotfixFile < mostVersionOriginalFile )
                                                {
                                                    toUpdate = false;
                                                }
                                                else if ( mostVersionHotfixFile == mostVersionOriginalFile
                                                          && leastVersionHotfixFile < leastVersionOriginalFile )
                                                {
                                                    toUpdate = false;
                                                }
                                            }
                                        }
                                        else
                                        {
                                          // The plist path is built as in the direct check but
                                          // from the reference's path: /Apps/Ref.app plus
                                          // /Info.plist.
                                          int pos = fReference[0].getAbsolutePath().indexOf( referenceFile );
                                          if ( pos != -1 )
                                          {
                                              pListFilePath = fReference[0].getAbsolutePath().substring( 0, pos ) + referenceFile + "/Info.plist";
                            
                                              GSMacPropertyList propertyList = null;
                                              try
                                              {
                                                  propertyList = m_pls.openPropertyList( pListFilePath );
                                              }
                                              catch ( IOException ioex ) {}
                                              if ( propertyList != null )
                                              {
                                                  String longVersionString = propertyList.getProperty( "/CFBundleLongVersionString" );
                                                  int posDot = longVersionString.indexOf( "." );
                                                  if ( posDot != -1 )
                                                  {
                                                      String versionString = longVersionString.substring( 0, posDot );
                                                      int posBeginBracket = longVersionString.lastIndexOf( "(");
                                                      int posEndBracket = longVersionString.lastIndexOf( ")");
                                                      if ( ( posBeginBracket != -1 ) && ( posEndBracket != -1 ) )
                                                      {
                                                          String buildNumberString = longVersionString.substring( posBeginBracket + 1, posEndBracket );
                                                          System.out.println( "Code Replace:" + buildNumberString + ":::" + Integer.toString( buildNumber ) );
                                                          if ( version < Integer.parseInt( versionString ) )
                                                          {
                                                              toUpdate = false;
                                                          }
                                                          else if ( version == Integer.parseInt( versionString )
                                                                    && buildNumber < Integer.parseInt( buildNumberString ) )
                                                          {
                                                              toUpdate = false;                                  
                                                          }
                                                      }
                                                  }
                                              }
                                          }
                                          else
                                          {
                                              toUpdate = false;
                                          }
                                        }
                                    }
                                    else
                                    {
                                        toUpdate = false;
                                    }
                                }

                                // cf is set before the update, so a failure reported after the
                                // loop names this file.
                                cf = originalFile;
                                if ( toUpdate )
                                {                                          
                                    // The archive entry is extracted into a new temp file rather
                                    // than over the original; it is later passed to the module
                                    // updater, which must leave a file at the original path.
                                    // deleteOnExit removes the temp copy when the JVM exits.
                                    File modifiedFile = extractFile(File.createTempFile("GSModuleUpdaterFiles", null), support, accessor, i, operationState);
                                    modifiedFile.deleteOnExit();

                                    // Without the module updater service the update cannot run,
                                    // so the original is not renamed.
                                    if (muService == null)
                                        throw new IOException("Module updater service is not available: " + originalFile.getName());

                                    // The backup stays in the original's folder: Foo.dll with
                                    // filter GER becomes Foo.dll.backupGER.
                                    File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + BACKUP_EXTENSION + countryFilter);
                                    
                                    // Delete [FILE].backup
                                    backupFile.delete();
                                    
                                    // Delete [FILE].backup1 .. [FILE].backup5
                                    for ( int k = 1; k <= 5; k++ )
                                    {
                                        File fileToDelete = new File( originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + Integer.toString( k ) );
                                        fileToDelete.delete();
                                    }
                                    
                                    // Rename [FILE].backup to the first free [FILE].backupN
                                    if( backupFile.exists() )
                                    {
                                        // A backup that survived deletion is moved aside to the
                                        // lowest free index. k starts at 1 and rises past every
                                        // index whose file still exists.
                                        int k = 1;
                                        String indexedBackupFilePath = originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + Integer.toString( k );
                                        while( ( new File( indexedBackupFilePath ) ).exists() )
                                        {
                                            k++;
                                            indexedBackupFilePath = originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + Integer.toString( k );
                                        }
                                        
                                        File indexedBackupFile = new File( indexedBackupFilePath );
                                        
                                        backupFile.renameTo( indexedBackupFile );
                                        
                                        if ( gsLogAll != null )
                                              gsLogAll.log( "Renamed file: " + backupFile.getAbsolutePath()  + " to " +  indexedBackupFile);
                                        
                                        // When the registry helper is available, a RunOnce command
                                        // is registered to delete the moved-aside backup the next
                                        // time Windows processes RunOnce; the value name is Delete
                                        // plus the backup's name.
                                        if (m_gswrs != null)
                                        {                                              
                                            m_gswrs.setRegistryValue( 3 /* HKEY_LOCAL_MACHINE */,
                                                                      1 /* KEY_WOW64_32KEY */,
                                                                      "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
                                                                      "Delete" + indexedBackupFile.getName(),
                                                                      "cmd.exe /C del \"" + indexedBackupFile.getAbsolutePath() + "\"" );
                                        }
                                    }

                                    
                                    // The original must be moved out of the way before the update
                                    // writes to its path. A failed rename throws an unchecked
                                    // exception, which neither catch at the end of the method
                                    // handles.
                                    if(!originalFile.renameTo(backupFile))
                                        throw new RuntimeException("Failed to create backup file from the original file. " + originalFile.getAbsolutePath());
                                    
                                    // The backup is recorded right after the rename, so uninstall
                                    // can restore it even if the update below fails.
                                    m_backupFiles.add(backupFile);
                                    
                                    // For the two names GSShellX32.dll and GSShellX64.dll, the
                                    // fresh backup itself is also queued for deletion through
                                    // RunOnce.
                                    if ( ( originalFile.getName().equalsIgnoreCase( "GSShellX32.dll" ) || originalFile.getName().equalsIgnoreCase( "GSShellX64.dll" ) ) )
                                    {
                                        if (m_gswrs != null)
                                        {                                              
                                            m_gswrs.setRegistryValue( 3 /* HKEY_LOCAL_MACHINE */,
                                                                      1 /* KEY_WOW64_32KEY */,
                                                                      "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
                                                                      "Delete" + originalFile.getName(),
                                                                      "cmd.exe /C del \"" + originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + "\"" );
                                        }
                                    }
                                         
                                    // counter is shared by the update retries and the attribute
                                    // retries below, so the two together stop once counter passes
                                    // 6 for this file.
                                    int counter = 0;
                                    
                                    if ( muService != null )
                                    {
                                      // Allows up to seven update attempts, with a 500 ms pause
                                      // after each failure. The seventh failure sets counter to 7,
                                      // logs the error and marks the install failed; earlier
                                      // failures delete any partial original before retrying.
                                      while(true)
                                      {
                                          try
                                          {
                                              muService.update(backupFile, modifiedFile, originalFile, fileAsArchived );
                                              
                                              break;
                                          }
                                          catch(IOException ioex)
                                          {
                                              try
                                              {
                                                  Thread.sleep(500);
                                              }
                                              catch(InterruptedException ie){}
                                              
                                              counter++;
                                              if(counter > 6)
                                              {
                                                  logEvent(this, "err", ioex);
                                                  failed = true;
                                                  break;
                                              }
                                              
                                              // The failed try may have left a partial originalFile,
                                              // so it has to be deleted before retrying.
                                              if( originalFile.exists() )
                                                originalFile.delete();
                                          }
                                      }
                                    }
                                    
                                    // Whatever the retries did, a missing original at this point
                                    // is fatal: the IOException ends the whole archive loop, and
                                    // the backup remains recorded for uninstall.
                                    if( ! originalFile.exists() )
                                    {
                                      if ( gsLogAll != null )
                                          gsLogAll.log("File's code part cannot be updated: "+originalFile.getAbsolutePath() );
                                      
                                      throw new IOException("Failed to update file: " + originalFile.getName());
                                    }
                                    else
                                      if ( gsLogAll != null )
                                          gsLogAll.log( "Updated code part of file: " + originalFile.getAbsolutePath() );
                                    
                                    // Owner and group are copied from the backup, which still
                                    // carries the installed file's ownership; failures are
                                    // ignored.
                                    try 
                                    {
                                        String owner = fileService.getFileOwner(backupFile.getAbsolutePath());
                                        if(owner != null && owner.trim().length() > 0)                          
                                            fileService.setFileOwner(originalFile.getAbsolutePath(), owner);
                                    }
                                    catch(ServiceException sex) {}
                                    
                                    try 
                                    {
                                        String group = fileService.getFileOwnerGroup(backupFile.getAbsolutePath());
                                        if(group != null && group.trim().length() > 0)                              
                                            fileService.setFileOwnerGroup(originalFile.getAbsolutePath(), group);
                                    }
                                    catch(ServiceException sex) {}
                                    
                                    // Attributes and modification time are applied together and
                                    // retried every 500 ms on error, except for error code 305,
                                    // which is logged once with no retry. The modification time
                                    // comes from the archive entry, not from the backup.
                                    while (true) {
                                        try
                                        {
                                            FileAttributes attributes = fileService.getFileAttributes(backupFile.getAbsolutePath());
                                            if ( attributes != null )
                                                fileService.setFileAttributes(originalFile.getAbsolutePath(), attributes);
                                            
                                            fileService.setFileModified( originalFile.getAbsolutePath(), accessor.getLastModified( i ) );
                                        }
                                        catch(ServiceException sex)
                                        {
                                            if (sex.getErrorCode() != 305)
                                            {
                                                System.out.println("Repeat because of access error...");
                                                try
                                                {
                                                    Thread.sleep(500);
                                                }
                                                catch(InterruptedException ie){}
                                                
                                                counter++;
                                                if(counter > 6)
                                                {
                                                    logEvent(this, "err", sex);
                                                    failed = true;
                                                    break;
                                                }
                                                else
                                                    continue;
                                            }
                                            else
                                                logEvent(this, "err", sex);
                                        }
                
                                        break;
                                    }
                                    // The counter passes 6 only when this file's update or
                                    // attributes failed. This break leaves only the loop over the
                                    // matches of the current archive entry. The outer archive loop
                                    // carries on with the next index. The deleteOnExit call below
                                    // is skipped for this file's backup.
                                    if (counter > 6)
                                        break;

                                    // Code 3 is used for every file this method actually replaced,
                                    // on both the backup branch and the link branch.
                                    logFileAction(cf, 3);

                                    backupFile.deleteOnExit();
                                }
                                else{
                                  // Code 4 marks a file that was kept because the version check
                                  // found the installed copy or its reference newer, or the
                                  // reference missing.
                                  logFileAction(cf, 4);                                    
                                }
                            }
                            else {
                                // These three lists are parallel and must always be appended
                                // together. Uninstall walks them in lockstep to delete the file put
                                // in place of each link and recreate the link.
                                m_deletedSymLinks.add( f[j].getAbsolutePath() );
                                // The current link target is read before removeSymbolicLink runs;
                                // an empty string is stored if it cannot be read.
                                m_deletedSymLinksTarget.add( getInstalledLinkTarget( f[j].getAbsolutePath() ) );
                                m_createdFile.add( f[j].getAbsolutePath() );
                                
                                // The link is removed first so that the extracted file takes its
                                // place.
                                removeSymbolicLink( f[j].getAbsolutePath() );
                                if ( gsLogAll != null )
                                     gsLogAll.log("Removed symlink: "+f[j].getAbsolutePath() );
                                
                                File originalFile = new File( f[j].getAbsolutePath() ); 
                                // No backup is made on this branch: the base extractFile writes
                                // straight to the path, and restoring relies only on the recorded
                                // link.
                                super.extractFile(originalFile, support, accessor, i, operationState);
                                if(! originalFile.exists() )
                                {
                                  if ( gsLogAll != null )
                                      gsLogAll.log("File cannot be updated: "+originalFile.getAbsolutePath() );
                                  
                                  throw new IOException("Failed to update file: " + originalFile.getName());
                                }
                                else
                                  if ( gsLogAll != null )
                                      gsLogAll.log( "Updated file: " + originalFile.getAbsolutePath() );
                                

                                // Attributes and modification time are taken from the archive
                                // entry.
                                setFileAttributes( originalFile, accessor.getAttributes( i ) );
                                setFileLastModified( originalFile, accessor.getLastModified( i ) );

                                logFileAction(originalFile, 3);
                            }
                        }
                    }
                    else // if no matching file is found at current action 
                    {
                        // With no match, cf names the archive path rather than an installed file.
                        cf = new File(accessor.getFileName(i).replace('/', File.separatorChar));
                        
                        if ( gsLogAll != null )
                              gsLogAll.log("File code part updating skipped: " + accessor.getFileName(i) );
                        
                        logFileAction(cf, 1);
                    }					
                } // if archive index is a file
                // archive index is a symbolic link
                else if ( fileAttributes != null 
                          && !fileAttributes.getAttributeState( DIRECTORY_ATTRIBUTE ) 
                          && fileAttributes.getAttributeState( SYMLINK_ATTRIBUTE ) )
                {
                    File[] f = null;
                    
                    try
                    {
                        f = allFiles_.searchMore( new File( accessor.getFileName(i).replace('/', File.separatorChar) ) );
                    
                        if ( f != null )
                            f = foundFiles( f );
                    }
                    // The multiple matches exception is intercepted in order
                    // to be able to handle it locally.
                    catch ( GSFileList.MulipleMatchesException e )
                    {
                        // Components determined to be non-error are not logged.
                        if ( !ignorableMultipleMatch( e.getSearchedComponent() ))
                        {
                            String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar);
                            support.logEvent(this, "err", new Exception("COMPONENT[0]((:" + compoments[0] + "))"));
                            support.logEvent(this, "err", e);
                        }
                    }
                    if ( f != null )
                    {
                        for(int j = 0; j < f.length; j++)
                        {
                            System.out.println( "A symbolic link:" + f[j].getAbsolutePath() );
                            System.out.println( isSymbolicLinkFile( f[j] ) ? "... is a symbolic link!!!" : "is not a symbolic link!!!" );
                            
                            if ( !isSymbolicLinkFile( f[j] ) )
                            {
                                f[j].delete();
                                
                                if ( gsLogAll != null )
                                      gsLogAll.log("Deleted file: " + f[j].getAbsolutePath() );
                                
                                // The target is the first line of the entry's stored data; an
                                // unreadable entry yields an empty target.
                                createSymbolicLink( f[j].getAbsolutePath(), getLinkTarget( i ) );
                                
                                if ( gsLogAll != null )
                                    gsLogAll.log("Created symlink: " + f[j].getAbsolutePath());
                            }
                        }
                    }
                }
                
                // Progress advances by this entry's size for every index, including directories
                // and skipped entries.
                operationState.updatePercentComplete(timeToInstall, accessor.getSize(i), m_totalBytes);
            }
        }
        catch(ServiceException sex)
        {
            logEvent(this, "err", sex);
            failed = true;
        }
        catch(IOException ioex)
        {
            logEvent(this, "err", ioex);
            failed = true;
        }

        // Failure is reported through the support log with the localized Files.installError
        // message rather than by throwing.
        if(failed)
        {
          if( cf != null )
            logFileAction(cf, 2);
          
          support.logEvent(this, "err", LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "Files.installError", new String[] {getBeanId()}));
        }
    }
    
    /**
     * Only Mac checks for links; on every other platform each file counts as regular.
     */
    private boolean isSymbolicLinkFile( File file )
    {
        if ( OS.isMacOSX() )
        {
            return isSymbolicLinkFileMac( file );
        }
        return false;
    }
    
    /**
     * Each call looks up the Mac file utilities service again; a missing service or a failed
     * lookup counts as not a link.
     */
    private boolean isSymbolicLinkFileMac( File file )
    {
        GSMacFileUtilsService mfService;
        try
        {
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService( GSMacFileUtilsService.NAME, getServices() );
            if ( mfService == null )
                return false;
        }
        catch ( GSServiceException gssex )
        {
            return false;
        }
        return mfService.isSymbolicLink( file.getAbsolutePath() );
    }
    
    /**
     * Failures are ignored, so install carries on even if the link is still in place.
     */
    private void removeSymbolicLink( String path )
    {
        try {
            GSMacFileUtilsService mfService;
            
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService( GSMacFileUtilsService.NAME, getServices() );
            
            if ( mfService == null )
                return;
            
            mfService.removeSymbolicLink( path );
        } catch ( IOException ex ) {
        } catch ( GSServiceException gssex ) {}
    }

    /**
     * Returns an empty string on any lookup or read failure, and install stores that value in the
     * target list as is.
     */
    private String getInstalledLinkTarget( String path )
    {
        try {
            GSMacFileUtilsService mfService;
            
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService( GSMacFileUtilsService.NAME, getServices() );
            
            if ( mfService == null )
                return "";
            
            return mfService.getSymbolicLinkTarget( path );
        } catch ( IOException ex ) {
            return "";
        } catch ( GSServiceException gssex ) {
            return "";
        }
    }
    
    /**
     * Reads the first line of the indexed resource as UTF-8, and closes the reader in finally even
     * when readLine fails. A null line, an I/O error or a service error all give an empty string.
     */
    private String getLinkTarget( int index )
    {
        try {
        BufferedReader reader =
            new BufferedReader( new InputStreamReader( getIndexedResource( index ).openStream(), "UTF-8" ) );
        
        String linkTarget = null;
        try {
            linkTarget = reader.readLine();
        } finally {
            try {
                reader.close();
            } catch ( IOException ioex ) {}
        }
        
        if ( linkTarget == null )
            return "";
        
        return linkTarget;
        } catch ( IOException ex ) {
            return "";
        } catch ( ServiceException sex ) {
            return "";
        }
    }
    
    /**
     * Like removeSymbolicLink, this gives no signal when the service is missing or the call fails.
     */
    private void createSymbolicLink( String link, String linkTarget )
    {
        try {
            GSMacFileUtilsService mfService;
            
            mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService( GSMacFileUtilsService.NAME, getServices() );
            
            if ( mfService == null )
                return;
            
            mfService.createSymbolicLink( link, linkTarget );
        } catch ( IOException ex ) {
        } catch ( GSServiceException gssex ) {}
    }

    /**
     * Works in two passes: the first counts regular files to size the array, the second copies
     * them in their original order. For example, [dir, a, b] gives [a, b], and [dir] gives null,
     * which callers treat as no match.
     */
    private File[] foundFiles(File[] filesFolders) 
    {
        // get the file number:
        int fileNum = 0;
        for(int i = 0; i < filesFolders.length; i++) 
        {
            if( filesFolders[i].isFile() )
                fileNum++;
        }
        if ( fileNum == 0)
        	return null;
        
        File[] files = new File[fileNum];

        int j = 0;
        for(int i = 0; i < filesFolders.length; i++) 
        {
            if( filesFolders[i].isFile() )
                files[j++] = filesFolders[i];
        }

        return files;
    }

    /**
     * Restores what install recorded in this object and then clears the lists, so a second call
     * does nothing.
     */
    public void uninstall(ProductActionSupport support) throws ProductException
    {
        if(m_backupFiles.size() > 0)
        {
            FileService fileService = null;
            try
            {
                fileService = (FileService)getService("fileService");
            }
            catch(ServiceException sex)
            {
                logEvent(this, "err", sex);
            }
            
            
            String id = getBeanId();
            
            String countryFilter = "";
            // The filter is recomputed from the same bean id as in install, so the suffix matches
            // the recorded backups.
            if( id.startsWith( "files" ) && !id.startsWith( "filesCODEREPLACESECTION" ) )
            {
                countryFilter = id.substring( 5, 8 );
            }
            
            if(fileService != null)
            {
                Iterator bfi = m_backupFiles.iterator();
                while( bfi.hasNext() )
                {
                    File bf = (File) bfi.next();
                    
                    if( bf.getName().endsWith( BACKUP_EXTENSION + countryFilter ) )
                    {
                        // Strips the suffix by length: Foo.dll.backupGER minus 7 + 3 characters
                        // gives Foo.dll.
                        File of = new File( bf.getParentFile(), bf.getName().substring( 0,  bf.getName().length() - BACKUP_EXTENSION.length() - countryFilter.length() ) );
                        // The updated file is removed first, falling back to the file service when
                        // File.delete fails, so that the backup can be renamed into its place.
                        if( of.exists() && bf.exists() )
                            if( !(of.delete()) )
                                try
                                {
                                  fileService.deleteFile( of.getAbsolutePath() );
                                }
                                catch(ServiceException sex) {}
                      
                        // The rename falls back to the file service's moveFile when renameTo
                        // fails; only a failure of that fallback is logged.
                        if( bf.exists() )
                            if( !( bf.renameTo(of) ) )
                              try
                              {
                                fileService.moveFile( bf.getAbsolutePath(), of.getAbsolutePath(), true );
                              }
                              catch(ServiceException sex) { logEvent(this, "err", sex); }
                    }
                    
                }
            }        
            // The list is cleared whether or not the restore ran.
            m_backupFiles.clear();
        }
    
        // Link restoration needs the file service; without it the three lists are still cleared.
        if(m_deletedSymLinks.size() > 0)
        {
            FileService fileService = null;
            try
            {
                fileService = (FileService)getService("fileService");
            }
            catch(ServiceException sex)
            {
                logEvent(this, "err", sex);
            }
            
            if ( fileService != null )
            {
                // The three parallel lists are walked in lockstep. createdFile and deletedSymLink
                // hold the same path, so the extracted file is deleted and the link is recreated
                // with its recorded target.
                Iterator dsl = m_deletedSymLinks.iterator();
                Iterator dslt = m_deletedSymLinksTarget.iterator();
                Iterator cf = m_createdFile.iterator();
                
                while ( dsl.hasNext() )
                {
                    String deletedSymLink = (String)dsl.next();
                    String deletedSymLinkTarget = (String)dslt.next();
                    String createdFile = (String)cf.next();
                    
                    try {
                        fileService.deleteFile( createdFile );
                    } catch ( ServiceException sex ) {}
                    createSymbolicLink( deletedSymLink, deletedSymLinkTarget );
                }
            }
            m_deletedSymLinks.clear();
            m_deletedSymLinksTarget.clear();
            m_createdFile.clear();
        }
    }
    
        
    // Replacing is done the same way as installing.
    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException
    {
        // oldAction is not consulted; a second run appends to the same backup and link lists that
        // uninstall later walks.
        install(support);
    }
    
    /**
     * Returns false for every argument.
     */
    protected boolean isReplaceAllowed(File file, int installMode, ArchiveIndexAccessor accessor, int index, ProductActionSupport support) throws ServiceException, IOException
    {
        return false;
    }

    static Class abstractFilesClass;
    /**
     * Resolved on the first call and cached in the static field after that.
     */
    static Class getAbstractFilesClass() {
      if( abstractFilesClass == null )
        abstractFilesClass = classForName( "com.bellano.ishield.GSAbstractFiles" );
      return abstractFilesClass;
    }
    
    static Class fileListCachePackageClass;
    /**
     * Resolved on the first call and cached, like getAbstractFilesClass.
     */
    static Class getFileListCachePackageClass() {
      if( fileListCachePackageClass == null )
        fileListCachePackageClass = classForName( "com.bellano.ishield.GSFileListCachePackage" );
      return fileListCachePackageClass;
    }

    static Class moduleUpdaterServiceClass;
    /**
     * Resolved on the first call and cached, like getAbstractFilesClass.
     */
    static Class getModuleUpdaterServiceClass() {
      if( moduleUpdaterServiceClass == null )
        moduleUpdaterServiceClass = classForName( "com.bellano.ishield.services.GSModuleUpdaterService" );
      return moduleUpdaterServiceClass;
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need no catch.
     */
    static Class classForName(String className){
      try{
        return Class.forName(className);
      }
      catch(ClassNotFoundException e){
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
