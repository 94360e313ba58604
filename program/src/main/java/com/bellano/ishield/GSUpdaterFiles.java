/*
 * Updates files already installed under the product's install location using the entries in this
 * bean's range of the archive index. For each regular entry, install finds the matching installed
 * files and may compare versions against the version-check wizard action. It then renames each
 * original to a backup, extracts the new content and copies ownership and attributes from the
 * backup. Symlink entries replace matching regular files with links. The backup and symlink lists
 * filled by install are what uninstall later uses to rename backups back and recreate removed
 * links. build packages the classes and services these steps look up at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSModuleUpdaterService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.archive.BuildEvent;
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

public class GSUpdaterFiles extends GSAbstractFiles {
	/**
	 * The full backup name is the original name plus this suffix plus the country filter. Older
	 * backups that could not be deleted also get a numeric index appended.
	 */
	private static final String	BACKUP_EXTENSION	= ".backup";

	/**
	 * Filled by install in processing order, one entry per renamed original. uninstall renames
	 * each entry back to its original name and then clears the list.
	 */
	private ArrayList<File> m_backupFiles = new ArrayList<File>();
	/**
	 * Parallel to the next two lists: the same position in each refers to one removed symlink.
	 * uninstall walks all three in lockstep, so they must always grow together.
	 */
	private ArrayList<String> m_deletedSymLinks = new ArrayList<String>();
	/**
	 * Target that each removed link pointed to, or "" when the Mac file service could not report
	 * it.
	 */
	private ArrayList<String> m_deletedSymLinksTarget = new ArrayList<String>();
	/**
	 * Path of the regular file extracted where a link was removed. It is the same path as in
	 * m_deletedSymLinks and is deleted at uninstall before the link is recreated.
	 */
	private ArrayList<String> m_createdFile = new ArrayList<String>();
	/**
	 * Each entry is either a single file name (a bundle path fragment on Mac) or "fileToHotfix,
	 * referenceFile". For the second form, the text after the comma plus one more character is the
	 * reference.
	 */
	private String[] versionCheckFiles = new String[0];
	/**
	 * Major version and build number read from the version-check wizard action. They stay 0 when
	 * that action is not found.
	 */
	private int version = 0;
	private int buildNumber = 0;
	/**
	 * Set only by initServicesImpl. While it is null, Windows version checks are skipped and
	 * matching files are updated unconditionally.
	 */
	private Win32Service		m_ws;
	/**
	 * Used to write RunOnce registry values that delete leftover backups. While it is null, no
	 * such values are written.
	 */
	private GSWinRegistryUtilsService m_gswrs = null;
	/**
	 * Used only by the Mac version checks to open a bundle's Info.plist.
	 */
	private GSMacPropertyListService m_pls = null;
	
	@Override
	public void build(ProductBuilderSupport support) {
		// The base class is built first, then the classes and services that this bean looks up at
		// install time are added.
		super.build(support);
		
		try {
			support.putClass( GSAbstractFiles.class.getName() );
			// Adds the file-list cache package, which install uses through GSFileListCache.
			GSPackageBuilder.buildPackage(support, GSFileListCachePackage.class.getName());
			
			try {
				// The module updater service is packaged on every OS. A failure here is logged and
				// the build continues with the OS-specific services.
				GSServiceManager.getServiceManager().putService(GSModuleUpdaterService.class.getName(), support);
			} catch (GSServiceException gssex) {
				support.logEvent(this, "err", gssex);
			}
			// The OS of the machine running the build decides which service set goes into the
			// package.
			if( OS.isMacOSX() ) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			} else {
				try {
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}

		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
		
		if( !OS.isMacOSX() ) {
			support.putRequiredService( "win32Service" );
		}
	}
	
	// On Mac, multiple matches under the contents folder are ignored
	public boolean ignorableMultipleMatch(String searchedFile) {
		// The path is split on the local separator, escaped with a backslash so the regex treats
		// it literally. For example, "contents/MacOS/x" gives a first component "contents", which
		// is ignorable. The comparison is case-sensitive.
		if( OS.isMacOSX() ) {
			String compoments[] = searchedFile.split( "\\" + File.separatorChar );
			return compoments[0].equals( "contents" );
		} else
			return false;
	}	

	private void initServicesImpl() {
		try {
			// If win32Service cannot be obtained, the method returns early, so the registry
			// service is not looked up either and both fields stay null.
			m_ws = (Win32Service)getServices().getService("win32Service");
		} catch( ServiceException se ) {
			return;
		}
		
		try {
			// A lookup failure is ignored and m_gswrs stays null.
			m_gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
		} catch (GSServiceException gssex) {
			
		}
		
	}
	
	private void initServicesImplMac() {
		try {
			// A lookup failure is ignored and m_pls stays null.
			m_pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
		} catch (GSServiceException gssex) {
			
		}
	}
	
	private void initServices() {
		if( !OS.isMacOSX() ) {
			initServicesImpl();
		} else {
			initServicesImplMac();
		}
	}

	/**
	 * Reaches the wizard's static "wizard" field by reflection, asks it for its tree and reads the
	 * file list, version and build number from the "VERSIONCHECKSECTIONWizardAction" bean. Any
	 * missing step leaves the defaults: an empty list and zeros.
	 */
	private void readVersionCheckFilesVersionBuildNumber() {
		try {
			Class wizardClass = Class.forName("com.installshield.wizard.Wizard");
			if( wizardClass != null ) {
				Field wizardField = null;
				try {
					wizardField =  wizardClass.getDeclaredField("wizard");
				} catch( Throwable t ) { t.printStackTrace(); }
				wizardField.setAccessible(true);

				Object wizard = null;
				try {
					// The field is static, so it is read with a null instance.
					wizard = wizardField.get(null);
				} catch( Throwable t ) { t.printStackTrace(); }
				
				if( wizard != null ) {
					WizardTree wizardTree = null;
					try {
						wizardTree =  (WizardTree)wizardClass.getDeclaredMethod("getWizardTree", null).invoke(wizard, null);
					} catch( Throwable t ) { t.printStackTrace(); }
					if( wizardTree != null ) {
						WizardBean wizardBean = wizardTree.findWizardBean("VERSIONCHECKSECTIONWizardAction");
						if( wizardBean != null ) {
							VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)wizardBean;
							versionCheckFiles = versionCheckWizardAction.getFiles();
							// Version and build are parsed as integers. Non-numeric text throws
							// NumberFormatException, which this method does not catch.
							version = Integer.parseInt(versionCheckWizardAction.getVersion());
							buildNumber = Integer.parseInt(versionCheckWizardAction.getBuildNumber());
						}						
					}
				}
				
			}
		} catch (ClassNotFoundException cnfex) {
			cnfex.printStackTrace();
		}
	}
	
	@Override
	public void install(ProductActionSupport support) throws ProductException {
		super.install(support);

		MutableOperationState operationState = support.getOperationState();
		// The version data must be read before the check below, because services are initialised
		// only when there are version-check files. Without them, m_ws, m_gswrs and m_pls stay
		// null, so no version check or RunOnce write happens.
		readVersionCheckFilesVersionBuildNumber();
		if( versionCheckFiles != null && versionCheckFiles.length > 0 ) {
			initServices();
		}				
		
		String installLocation = getProductTree().getInstallLocation(this);
		int timeToInstall = getEstimatedTimeToInstall();

		File cf = null;
		boolean failed = false;
		// Bean ids starting with "files", other than "filesFILEREPLACESECTION", contribute
		// characters 5 to 7 as a suffix. For example, "filesABCmain" gives "ABC", so backups
		// become "name.backupABC". The same derivation is repeated in uninstall and must stay
		// identical there.
		String countryFilter = "";
		String id = getBeanId();
		if( id.startsWith( "files" ) && !id.startsWith( "filesFILEREPLACESECTION" ) )
			countryFilter = id.substring( 5, 8 );
		try {

			// We search every file for possible updating...
			GSFileList fileList = GSFileListCache.getFileList(new File(installLocation), getFileListFactory())
										.filter( "_backup" )
										.filter( "PreviousLP_XMLConverter" )
										.filter( "Start BIM Server Control Center.app" );

			FileService fileService = (FileService)getService("fileService");
			ArchiveIndexAccessor accessor = getArchiveIndexAccessor();
			GSLogAll gsLogAll = getGSLogAll();
			// Stops early when the user cancels. Progress is advanced once per index entry at the
			// end of each pass.
			for (int i = m_archiveIndexRangeStart; i < m_archiveIndexRangeEnd && !operationState.isCanceled(); i++) {
				FileAttributes fileAttributes = accessor.getAttributes(i);
				
				// Entries with DIRECTORY_ATTRIBUTE set are skipped. Those with the SYMLINK_ATTRIBUTE
				// bit set go to the symbolic link branch below.
				if( fileAttributes != null && !fileAttributes.getAttributeState(DIRECTORY_ATTRIBUTE) &&
						!fileAttributes.getAttributeState(SYMLINK_ATTRIBUTE) ) {
					File f[] = null;
					try {
						// Archive names use '/', so they are converted to the local separator
						// before searching. foundFiles then keeps only regular files and returns
						// null if there are none.
						f = fileList.searchMore( new File(accessor.getFileName(i).replace('/', File.separatorChar)) );
						if( f != null )
							f = foundFiles( f );
					} catch( GSFileList.MulipleMatchesException e ) {
						if( !ignorableMultipleMatch(e.getSearchedComponent()) ) {
							String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar );
							support.logEvent(this, "err", new Exception("COMPONENT[0]((:"+compoments[0]+"))"));
							support.logEvent(this, "err", e);
						}
					}
					
					if( f != null ) {
						boolean toCheckVersion = false;
						boolean toCheckReferenceFileVersion = false;
						String referenceFile = "";
						String pListFilePath = "";
						// Only the first match f[0] decides whether a version check applies, and
						// the first matching list entry wins. On Windows the names are compared
						// ignoring case. On Mac the entry is searched for inside the absolute
						// path: for "Foo.app" and "/Apps/Foo.app/Contents/MacOS/Foo", the plist
						// becomes "/Apps/Foo.app/Info.plist".
						if( versionCheckFiles != null && versionCheckFiles.length > 0 ) {
							for( int versionCheckFileIndex = 0; versionCheckFileIndex < versionCheckFiles.length; 
									versionCheckFileIndex++ ) {

								if( versionCheckFiles[versionCheckFileIndex].indexOf(",")==-1 ) {
									if( !OS.isMacOSX() ) {
										if( f[0].getName().equalsIgnoreCase(versionCheckFiles[versionCheckFileIndex]) ) {
											toCheckVersion = true;
											break;
										}
									} else {
										int pos = f[0].getAbsolutePath().indexOf(versionCheckFiles[versionCheckFileIndex]);
										if( pos != -1 ) {
											// Info.plist of the bundle containing the matched file
											pListFilePath = f[0].getAbsolutePath().substring(0, pos) + 
												versionCheckFiles[versionCheckFileIndex] + "/Info.plist";
											toCheckVersion = true;
											break;
										}
									}
								} else {
									// For "a.dll, b.exe" this gives fileToHotfix "a.dll" and
									// referenceFile "b.exe". The version is then read from the
									// reference file, not from the matched file.
									int pos = versionCheckFiles[versionCheckFileIndex].indexOf(",");
									String fileToHotfix = versionCheckFiles[versionCheckFileIndex].substring(0, pos);
									referenceFile = versionCheckFiles[versionCheckFileIndex].substring(pos + 2);
									if( !OS.isMacOSX() ) {
										if( f[0].getName().equalsIgnoreCase(fileToHotfix) ) {
											toCheckVersion = true;
											toCheckReferenceFileVersion = true;
											break;
										}
									} else {
										pos = f[0].getAbsolutePath().indexOf(fileToHotfix);
										if( pos != -1 ) {
											toCheckVersion = true;
											toCheckReferenceFileVersion = true;									
											break;
										}
									}
								}
							}
						}
						
						// Every match of the same archive entry receives the same content and the
						// same version decision.
						fileIncludingForloop : for (int fileIndex = 0; fileIndex < f.length; fileIndex++) {
							operationState.setStatusDetail(getFilePathForCaption(f[fileIndex]));

							if( !isSymbolicLinkFile( f[fileIndex] ) ) {
								
								File originalFile = f[fileIndex];
								boolean toUpdate = true;
								// There are three cases. With no version check, toUpdate stays
								// true. With a reference check, the reference file's version
								// decides. With a plain check (the else branch), the matched
								// file's own version decides.
								if( !toCheckVersion || (toCheckVersion && toCheckReferenceFileVersion) ) {
									if( toCheckVersion && toCheckReferenceFileVersion ) {
										File fReference[] = null;
										File fileReferenceAsArchived = new File( referenceFile.replace('/', File.separatorChar) );
										try {
											fReference = fileList.searchMore( fileReferenceAsArchived );
											if( fReference != null ) {
												if( !OS.isMacOSX() ) {
													// On Mac the reference matches are kept unfiltered,
													// directories included, because the bundle is
													// located from the path.
													fReference = foundFiles( fReference );
												}
											}
										} catch( GSFileList.MulipleMatchesException e ) {
											if( !ignorableMultipleMatch(e.getSearchedComponent()) ) {
												String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar );
												support.logEvent(this, "err", new Exception("COMPONENT[0]((:"+compoments[0]+"))"));
												support.logEvent(this, "err", e);
											}
											fReference = null;
										}
										
										if( fReference != null ) {
											if( !OS.isMacOSX() ) {
												if( m_ws != null ) {
													int mostVersionOriginalFile = m_ws.getFixedFileInfo(fReference[0].getAbsolutePath()).getFileVersionMS();
													int leastVersionOriginalFile = m_ws.getFixedFileInfo(fReference[0].getAbsolutePath()).getFileVersionLS();
													// The hotfix version is placed in the high 16 bits
													// with a minor of 0 and compared with the file's MS
													// word first. For example, version 20 gives 1310720;
													// an installed 20.1 has MS 1310721, which is
													// greater, so the file is kept. Only on an equal MS
													// word is buildNumber compared with the LS word.
													int mostVersionHotfixFile = version * 65536;
													int leastVersionHotfixFile = buildNumber;
													if( mostVersionHotfixFile < mostVersionOriginalFile )
														toUpdate = false;
													else if( mostVersionHotfixFile == mostVersionOriginalFile &&
															leastVersionHotfixFile < leastVersionOriginalFile )
														toUpdate = false;
												}
											} else {
												// When the reference path fragment is not found in
												// the match's path, or the reference is not found at
												// all, the file is left as it is.
												int pos = fReference[0].getAbsolutePath().indexOf(referenceFile);
												if( pos != -1 ) {
													pListFilePath = fReference[0].getAbsolutePath().substring(0, pos) + 
														referenceFile + "/Info.plist";
													GSMacPropertyList propertyList = null;
													try {
														propertyList = m_pls.openPropertyList(pListFilePath);															
													} catch (IOException ioex) {}
													if (propertyList != null) {
														// The major version is the text before the first
														// dot, and the build is the text inside the last
														// parentheses. For example, "21.0.0 (4500)" gives 21
														// and 4500, so a hotfix 21 build 4400 is skipped.
														// Without a dot or brackets no comparison is made
														// and the update goes ahead.
														String longVersionString = propertyList.getProperty( "/CFBundleLongVersionString" );
														int posDot = longVersionString.indexOf(".");
														if( posDot != -1 ) {
															String versionString = longVersionString.substring(0, posDot);
															int posBeginBracket = longVersionString.lastIndexOf("(");
															int posEndBracket = longVersionString.lastIndexOf(")");
															if( posBeginBracket != -1 && posEndBracket != -1 ) {
																String buildNumberString = longVersionString.substring(posBeginBracket + 1, posEndBracket);
																if( version < Integer.parseInt(versionString) )
																	toUpdate = false;
																else if( version == Integer.parseInt(versionString) && buildNumber < Integer.parseInt(buildNumberString) )
																	toUpdate = false;
															}
														}																															
													}
												}
												else
													toUpdate = false;
											}
										} else
											toUpdate = false;
									}
								} else {
									if( !OS.isMacOSX() ) {
										if( m_ws != null ) {
											int mostVersionOriginalFile = m_ws.getFixedFileInfo(originalFile.getAbsolutePath()).getFileVersionMS();
											int leastVersionOriginalFile = m_ws.getFixedFileInfo(originalFile.getAbsolutePath()).getFileVersionLS();
											int mostVersionHotfixFile = version * 65536;
											int leastVersionHotfixFile = buildNumber;
											if( mostVersionHotfixFile < mostVersionOriginalFile )
												toUpdate = false;
											else if( mostVersionHotfixFile == mostVersionOriginalFile &&
													leastVersionHotfixFile < leastVersionOriginalFile )
												toUpdate = false;
										}
									} else {
										// Uses the plist path computed in the selection loop
										// above. If the plist cannot be opened, propertyList stays
										// null and the file is updated.
										GSMacPropertyList propertyList = null;
										try {
											propertyList = m_pls.openPropertyList(pListFilePath);															
										} catch (IOException ioex) {}
										if (propertyList != null) {
											String longVersionString = propertyList.getProperty( "/CFBundleLongVersionString" );
											int posDot = longVersionString.indexOf(".");
											if( posDot != -1 ) {
												String versionString = longVersionString.substring(0, posDot);
												int posBeginBracket = longVersionString.lastIndexOf("(");
												int posEndBracket = longVersionString.lastIndexOf(")");
												if( posBeginBracket != -1 && posEndBracket != -1 ) {
													String buildNumberString = longVersionString.substring(posBeginBracket + 1, posEndBracket);
													if( version < Integer.parseInt(versionString) )
														toUpdate = false;
													else if( version == Integer.parseInt(versionString) && buildNumber < Integer.parseInt(buildNumberString) )
														toUpdate = false;
												}
											}																															
										}
									}
								}
								// Remembers the last file handled, so it can be reported if the
								// install fails later.
								cf = originalFile;

								if( toUpdate ) {
									File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + BACKUP_EXTENSION + countryFilter);
									//We delete old backup file if we have one
									backupFile.delete();
									//We delete the indexed old backup files
									for( int deleteIndex = 1; deleteIndex <= 5; deleteIndex++ ) {
										new File(originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + Integer.toString(deleteIndex)).delete();
									}
									//we didnt delete some old backup, locked in some way
									if( backupFile.exists() ) {
										int backupIndex = 1;
										String indexedBackupFilePath = null;
										for( indexedBackupFilePath = originalFile.getAbsolutePath() + 
												BACKUP_EXTENSION + countryFilter + Integer.toString(backupIndex); 
												new File(indexedBackupFilePath).exists(); 
												indexedBackupFilePath = originalFile.getAbsolutePath() + 
												BACKUP_EXTENSION + countryFilter + Integer.toString(backupIndex) ) {
											backupIndex++;
										}
										File indexedBackupFile = new File( indexedBackupFilePath );
										backupFile.renameTo( indexedBackupFile );
										// Log backup file renaming
										if (gsLogAll != null)
											gsLogAll.log("Renamed file: " + backupFile.getAbsolutePath() + " to " + indexedBackupFile );

										// Registers a RunOnce command that deletes the renamed
										// backup, but only when the registry service was obtained.
										if( m_gswrs != null ) {
											final String RUN_ONCE_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce";
											m_gswrs.setRegistryValue(
												3,
												1,
												RUN_ONCE_KEY,
												"Delete" + indexedBackupFile.getName(),
												"cmd.exe /C del \"" + indexedBackupFile.getAbsolutePath() + "\"" );
										}
									}
									//If can't change the file name
									//FIXME: should be rollbacked the previous files
									if (!originalFile.renameTo(backupFile)) {
										throw new RuntimeException("Failed to create backup file from the original file. "
												+ '"' + originalFile + "\".renameTo(" + backupFile + ") failed!" );
									}

									// Recorded before extraction, so uninstall can restore this
									// original even if extraction fails.
									m_backupFiles.add(backupFile);

									// For these two DLL names, a RunOnce command is also
									// registered to delete the backup just created. Its path is
									// built from the original path plus the suffix.
									if( originalFile.getName().equalsIgnoreCase("GSShellX32.dll") || originalFile.getName().equalsIgnoreCase("GSShellX64.dll") ) {
										if( m_gswrs != null ) {
											final String RUN_ONCE_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce";
											m_gswrs.setRegistryValue(
												3,
												1,
												RUN_ONCE_KEY,
												"Delete" + originalFile.getName(),
												"cmd.exe /C del \"" + originalFile.getAbsolutePath() + BACKUP_EXTENSION + countryFilter + "\"" );
										}
									}

									super.extractFile( originalFile, support, accessor, i, operationState );

									// A missing file raises an IOException. The catch below then
									// sets failed and stops processing all remaining entries.
									if (!originalFile.exists()) { //we check whether the file was extracted
										if (gsLogAll != null)
											gsLogAll.log("File cannot be updated: " + originalFile.getAbsolutePath());
										throw new IOException( "Failed to update file: " + originalFile.getName() );
									}

									if (gsLogAll != null)
										gsLogAll.log("Updated file: " + originalFile.getAbsolutePath());

									// Owner and group are copied from the backup, which holds the
									// previous file, onto the new file. Service failures here are
									// ignored.
									try {
										// Permissions...
										String owner = fileService.getFileOwner( backupFile.getAbsolutePath() );
										if( owner != null && owner.trim().length() > 0 )
											fileService.setFileOwner( originalFile.getAbsolutePath(), owner );
									} catch ( ServiceException sex ) {
									}
									try {
										// Permissions...
										String group = fileService.getFileOwnerGroup( backupFile.getAbsolutePath() );
										if( group != null && group.trim().length() > 0 )
											fileService.setFileOwnerGroup( originalFile.getAbsolutePath(), group );
									} catch ( ServiceException sex ) {
									}
									int counter = 0;
									boolean attributesFailed = false;
									// Copies attributes from the backup and the modified time from
									// the archive. Error code 305 is logged once without retrying.
									// Other errors are retried every 500 ms: counter reaches 7 on
									// the seventh failure, so there are 7 attempts before logging,
									// marking failed and leaving the loop.
									while( true ) {
										try {
											FileAttributes attributes = fileService.getFileAttributes( backupFile.getAbsolutePath() );
											if( attributes != null )
												fileService.setFileAttributes( originalFile.getAbsolutePath(), attributes );
											fileService.setFileModified( originalFile.getAbsolutePath(), accessor.getLastModified(i) );
										} catch ( ServiceException sex ) {
											// Error code 305 is logged without retrying; other errors are retried
											if( sex.getErrorCode() != 305 ) {
												System.out.println( "Repeat because of access error..." );
												try {
													Thread.sleep( 500 );
												} catch( InterruptedException ie ) {
												}
												if( ++counter <= 6 )
													continue;
												else {
													logEvent(this, "err", sex);
													attributesFailed = true;
													failed = true;
												}
											} else {
												logEvent(this, "err", sex);
											}
										}
										break;
									}
									
									// Skips the remaining matches of this entry. Later archive
									// entries are still processed.
									if( attributesFailed )
										break;

									logFileAction( cf, 3 );
									// The backup is removed when the JVM exits, so uninstall can
									// still rename it back only within the same run.
									backupFile.deleteOnExit();
								} else
									logFileAction( cf, 4 );
							} else {
								
								//Remember the symlink so it can be restored at uninstall
								m_deletedSymLinks.add( f[fileIndex].getAbsolutePath() );
								// Recorded before the link is removed, because the target can no
								// longer be read once the link is gone.
								m_deletedSymLinksTarget.add( getInstalledLinkTarget(f[fileIndex].getAbsolutePath()) );
								m_createdFile.add( f[fileIndex].getAbsolutePath() );

								removeSymbolicLink( f[fileIndex].getAbsolutePath() );
								// Log symlink delete
								if (gsLogAll != null)
									gsLogAll.log("Removed symlink: " + f[fileIndex].getAbsolutePath());

								File originalFile = new File( f[fileIndex].getAbsolutePath() );

								super.extractFile( originalFile, support, accessor, i, operationState );

								if (!originalFile.exists()) { // No file has been extracted...
									if (gsLogAll != null)
										gsLogAll.log("File cannot be updated: " + originalFile.getAbsolutePath());
									throw new IOException( "Failed to update file: " + originalFile.getName() );									
								} else
									if (gsLogAll != null)
										gsLogAll.log("Updated file: " + originalFile.getAbsolutePath());
								
								// Here attributes and modified time come from the archive entry,
								// since there is no backup to copy them from.
								setFileAttributes( originalFile, accessor.getAttributes(i) );
								setFileLastModified( originalFile, accessor.getLastModified(i) );

								logFileAction( originalFile, 3 );																
							}
						}
					} else {
						// An unmatched entry is logged with its archive-style path converted to
						// the local separator.
						cf = new File( accessor.getFileName(i).replace('/', File.separatorChar) );
						// Log files not matched for update
						if (gsLogAll != null)
							gsLogAll.log("File updating skipped: " + accessor.getFileName(i));
						logFileAction(cf, 1);
					}
				} else if( fileAttributes != null && !fileAttributes.getAttributeState(DIRECTORY_ATTRIBUTE) &&
						fileAttributes.getAttributeState(SYMLINK_ATTRIBUTE) ) {
					File f[] = null;
					try {
						f = fileList.searchMore( new File(accessor.getFileName(i).replace('/', File.separatorChar)) );
						if( f != null )
							f = foundFiles( f );
					} catch( GSFileList.MulipleMatchesException e ) {
						if( !ignorableMultipleMatch(e.getSearchedComponent()) ) {
							String compoments[] = e.getSearchedComponent().split( "\\" + File.separatorChar );
							support.logEvent(this, "err", new Exception("COMPONENT[0]((:"+compoments[0]+"))"));
							support.logEvent(this, "err", e);
						}
					}

					if( f != null ) {
						for (int fileIndex = 0; fileIndex < f.length; fileIndex++) {
							System.out.println( "A symbolic link:" + f[fileIndex].getAbsolutePath() );
							System.out.println(isSymbolicLinkFile( f[fileIndex] ) ? "... is a symbolic link!!!" : "is not a symbolic link!!!");
							if( !isSymbolicLinkFile( f[fileIndex] ) ) {
								//The existing file must be deleted to create
								//a symbolic link with the same name
								f[fileIndex].delete();
								// Log file delete
								if (gsLogAll != null)
									gsLogAll.log("Deleted file: " + f[fileIndex].getAbsolutePath());
								
								//Create the new symbolic file
								createSymbolicLink(f[fileIndex].getAbsolutePath(), getLinkTarget(i));
								// Log created symlink
								if (gsLogAll != null)
									gsLogAll.log("Created symlink: " + f[fileIndex].getAbsolutePath());
							}
						}					
					}
				}

				// Runs for every index entry, including skipped and directory entries.
				operationState.updatePercentComplete(timeToInstall, accessor.getSize(i), m_totalBytes);
			}
		} catch (ServiceException sex) {
			logEvent(this, "err", sex);
			failed = true;
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
			failed = true;
		}

		// Failure is reported through the log only. install still returns normally.
		if (failed) {
			if( cf != null )
				logFileAction( cf, 2 );
			support.logEvent(this, "err",
				LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
						"Files.installError", new String[]{getBeanId()}));
		}
	}
	
	/**
	 * Windows and other systems always report false, so the symlink handling in install only takes
	 * effect on Mac.
	 */
	private boolean isSymbolicLinkFile( File file ) {
		if( OS.isMacOSX() ) {
			return isSymbolicLinkFileMac( file );
		}
		//Win32 or other
		return false;
	}

	private boolean isSymbolicLinkFileMac( File file ) {
		try {
			// The runtime service is looked up on every call. When it is unavailable, or the
			// lookup fails, the file counts as not a link.
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			if( mfService == null )
				return false;
			return mfService.isSymbolicLink(file.getAbsolutePath());
		} catch (GSServiceException gssex) {}
		return false;
	}

	/**
	 * Service and I/O failures are swallowed, so a link may remain after this returns.
	 */
	private void removeSymbolicLink( String link ) {
		try {
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			if( mfService != null )
				mfService.removeSymbolicLink(link);
		} catch (IOException ex) {} catch (GSServiceException gssex) {}
	}
	
	/**
	 * Returns "" when the service is unavailable or the lookup fails.
	 */
	private String getInstalledLinkTarget( String link ) {
		try {
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			if( mfService == null )
				return "";
			return mfService.getSymbolicLinkTarget(link);
		} catch (IOException ex) {} catch (GSServiceException gssex) {}
		return "";
	} 

	/**
	 * Reads the first line of the indexed archive resource as UTF-8. An empty resource, an I/O
	 * error or a service error all give "". The reader is closed in the finally block either way.
	 */
	private String getLinkTarget( int index ) {
		try {
			// The first line of the archived resource holds the link target
			BufferedReader reader = new BufferedReader(new InputStreamReader(getIndexedResource(index).openStream(), "UTF-8"));
			String linkTarget = null;
			try {
				linkTarget = reader.readLine();
			} finally {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
			if( linkTarget == null )
				return "";
			return linkTarget;
		} catch (IOException ex) {
			return "";
		} catch( ServiceException sex ) {
			return "";
		}
	}

	private void createSymbolicLink(String link, String linkTarget) {
		try {
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getRuntimeService(GSMacFileUtilsService.NAME, getServices());
			if( mfService != null )
				mfService.createSymbolicLink(link, linkTarget);
		} catch (IOException ex) {
		} catch ( GSServiceException gssex) {}
	}

	/**
	 * Two passes: the first counts the regular files and the second copies them in their original
	 * order. For example, [dir, a.txt] gives [a.txt], and an input with no regular files gives
	 * null.
	 */
	private File[] foundFiles( File[] filesFolders ) {
		int fileNum = 0;
		for( int i = 0; i < filesFolders.length; i++ )
			if( filesFolders[i].isFile() )
				fileNum++;

		if( fileNum == 0 )
			return null;

		File files[] = new File[fileNum];
		int j = 0;
		for( int i  = 0; i < filesFolders.length; i++ )
			if( filesFolders[i].isFile() )
				files[j++] = filesFolders[i];
		
		return files;
	}
	
	@Override
	public void uninstall(ProductActionSupport support) throws ProductException {
		if( m_backupFiles.size() > 0 ) {

			// Here we need to replace back the original versions with the backups...
			FileService fileService = null;
			try {
				fileService = (FileService)getService("fileService");
			} catch( ServiceException sex ) {
				logEvent(this, "err", sex);
			}

			String countryFilter = "";
			String id = getBeanId();
			if( id.startsWith( "files" ) && !id.startsWith( "filesFILEREPLACESECTION" ) )
				countryFilter = id.substring( 5, 8 );

			// Without the file service nothing is restored, but the backup list is still cleared
			// below.
			if( fileService != null ) {
				for (Iterator bfi = m_backupFiles.iterator(); bfi.hasNext(); ) {
					File bf = (File)bfi.next();

					// Backups whose names lack this bean's suffix are skipped, so the suffix must
					// be derived exactly as in install.
					if( bf.getName().endsWith( BACKUP_EXTENSION + countryFilter ) ) {
						// backup file ends with '.backup' but we need to strip that off
						File of = new File(bf.getParentFile(), bf.getName().substring(0, bf.getName().length() - BACKUP_EXTENSION.length() - countryFilter.length() ));
						// The updated file is deleted only when a backup exists to take its place.
						// If a plain delete fails, deletion falls back to the file service.
						if( of.exists() && bf.exists() ) {
							if( !of.delete() ) {
								try {
									fileService.deleteFile( of.getAbsolutePath() );
								} catch( ServiceException sex ) {}
							}
						}
						if( bf.exists() ) {
							// If the plain rename fails, an overwriting move through the file
							// service is tried instead.
							if( !bf.renameTo( of ) ) {
								try {
									fileService.moveFile( bf.getAbsolutePath(), of.getAbsolutePath(), true );
								} catch( ServiceException sex ) {
									logEvent(this, "err", sex);
								}
							}
						}
					}
				}
			}
			
			m_backupFiles.clear();
		}
		
		if( m_deletedSymLinks.size() > 0 ) {
			FileService fileService = null;
			try {
				fileService = (FileService)getService("fileService");
			} catch( ServiceException sex ) {
				logEvent(this, "err", sex);
			}
			if( fileService!=null ) {
				// The three iterators advance together, which depends on the lists having equal
				// length.
				Iterator dsl = m_deletedSymLinks.iterator();
				Iterator dslt = m_deletedSymLinksTarget.iterator();
				Iterator cf = m_createdFile.iterator();
				for( ; dsl.hasNext() ; ) {
					String deletedSymLink = (String)dsl.next();
					String deletedSymLinkTarget = (String)dslt.next();
					String createdFile = (String)cf.next();
					try {
						// The extracted regular file is removed first, so the link can be
						// recreated at the same path with the recorded target.
						fileService.deleteFile( createdFile );
					} catch (ServiceException sex) {}
					createSymbolicLink( deletedSymLink, deletedSymLinkTarget );
				}
			}
			
			m_deletedSymLinks.clear();
			m_deletedSymLinksTarget.clear();
			m_createdFile.clear();
		}
	}
    /**
     * Replacing an older action just runs a full install. oldAction is not used.
     */
    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
        install(support);
    }
    
    @Override
    protected boolean isReplaceAllowed(File file, int installMode, ArchiveIndexAccessor accessor, int index, ProductActionSupport support) throws ServiceException, IOException {
		// Returns false for every file, mode and index.
		return false;
    }
    
	@Override
	public void writeStarting(BuildEvent buildEvent) {
	}

}
