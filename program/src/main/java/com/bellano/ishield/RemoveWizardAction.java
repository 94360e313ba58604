/*
 * Deletes the files and folders named by configured entries under a resolved install location,
 * logs a localized success, failure or skip message for each one, then sets the wizard status
 * description. Each entry takes one of three forms: a name ending in \*.* (a folder to empty and
 * remove), a folder\*.*,mask pair (a folder beside each match of mask), or a plain name (matches
 * deleted directly). The location comes from the absoluteInstallLocation property. When the bean
 * id contains a fixed substring, it comes instead from a Windows registry or macOS property-list
 * lookup keyed on that property. build registers the helper classes and the platform service those
 * lookups need at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

public class RemoveWizardAction extends AsynchronousWizardAction {

	/**
	 * Resolved through resolveString only after all entries are processed, and shown as the wizard
	 * state's status description.
	 */
	private String description = "";

	/**
	 * Entries are processed in array order; with the default empty array, execute goes straight to
	 * setting the status.
	 */
	private String[] files = new String[0];

	/**
	 * Path of the log, resolved through resolveString on every execute before GSLogFileFactory
	 * supplies the log object.
	 */
	private String logFile = "";

	/**
	 * Each entry picks a branch from its \*.* suffix or \*.*, infix, and each branch resolves the
	 * install location again, so any registry or plist lookup repeats once per entry.
	 */
	public void execute(WizardBeanEvent event) {
		// The local variable shadows the field, so from here logFile is the log object while
		// this.logFile stays the configured path.
		GSLogFile logFile = GSLogFileFactory.getLogFile(new File(resolveString(this.logFile)));
		for (int i = 0, lim = files.length; i < lim; i++) {
			// An entry with \*.*, in the middle also passes this test, so the inner check
			// separates the two folder forms; e.g. "Data\*.*" takes the first and
			// "Data\*.*,app.exe" the second.
			if (files[i].endsWith("\\*.*") || files[i].indexOf("\\*.*,") != -1) {
				if (files[i].endsWith("\\*.*")) {
					String fileOrig = files[i];
					// Drops the four characters of \*.*, so "Data\*.*" becomes "Data".
					String folderPath = fileOrig.substring(0, fileOrig.length() - 4);
					// A bare folder name with no separator is searched for anywhere in the install
					// tree; a name containing a separator is treated as a path relative to the
					// install location.
					if (folderPath.indexOf("/") == -1 && folderPath.indexOf("\\") == -1) {
						String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
						// Only beans whose id contains this substring redirect to
						// getInstallLocationOfArchiCADOfVBE, whose empty result leads to the skip
						// message below.
						if (this.getBeanId().indexOf("REMOVESECTIONINARCHICADWizardAction") != -1) {
							absoluteInstallLocation = getInstallLocationOfArchiCADOfVBE();
						}
						if (!absoluteInstallLocation.equals("")) {
							if (new File(absoluteInstallLocation).exists()) {
								GSFileList fileList = GSFileListCache.getFileList(new File(absoluteInstallLocation));
								// Three fixed name filters narrow the cached listing before any
								// search, and each result is reassigned to fileList.
								fileList = fileList.filter("_backup");
								fileList = fileList.filter("PreviousLP_XMLConverter");
								fileList = fileList.filter("Start BIM Server Control Center.app");
								File[] file = null;
								try {
									// If searchMore throws its multiple-match exception, the error
									// is logged and file stays null, so this entry deletes nothing
									// and logs no skip.
									file = fileList.searchMore(new File(folderPath));
								} catch (GSFileList.MulipleMatchesException mme) {
									logEvent(this, "err", mme);
								}
								if (file != null) {
									for (int j = 0; j < file.length; j++) {
										File dir = file[j];
										// In this form a match that is a plain file is ignored;
										// only directories are emptied and removed.
										if (dir.isDirectory()) {
											DeleteSubSubDir(dir.getAbsolutePath());
											// DeleteSubSubDir reports nothing, so the folder still
											// existing afterwards is the only sign of failure.
											if (dir.exists()) {
												// The path is spliced into a $L expression that
												// resolveString expands into the localized log line.
												logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteFailed.message, " + dir.getAbsolutePath() + ")"));
											} else {
												logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, " + dir.getAbsolutePath() + ")"));
											}
										}
									}
								}
							} else {
								// The location is set but absent on disk, so the raw entry text is
								// logged as skipped.
								logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
							}
						} else {
							logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
						}
					} else {
						String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
						if (this.getBeanId().indexOf("REMOVESECTIONINARCHICADWizardAction") != -1) {
							absoluteInstallLocation = getInstallLocationOfArchiCADOfVBE();
						}
						if (!absoluteInstallLocation.equals("")) {
							String fullpath = absoluteInstallLocation + "/" + folderPath;
							// Backslashes become forward slashes across the joined path, e.g.
							// "C:\App" + "/" + "Sub\Dir" gives "C:/App/Sub/Dir".
							fullpath = fullpath.replace('\\', '/');
							File dir = new File(fullpath);
							if (dir.exists()) {
								// An existing path that is not a directory is left in place and
								// logged as skipped.
								if (dir.isDirectory()) {
									DeleteSubSubDir(fullpath);
									if (dir.exists()) {
										logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteFailed.message, " + dir.getAbsolutePath() + ")"));
									} else {
										logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, " + dir.getAbsolutePath() + ")"));
									}
								} else {
									logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + dir.getAbsolutePath() + ")"));
								}
							} else {
								logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + dir.getAbsolutePath() + ")"));
							}
						} else {
							logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
						}
					}
				} else {
					String fileOrig = files[i];
					// For "Data\*.*,app.exe" folderPath is "Data" and filemask is "app.exe",
					// because the mask starts five characters after the start of the \*.*, marker.
					String folderPath = fileOrig.substring(0, fileOrig.indexOf("\\*.*,"));
					String filemask = fileOrig.substring(fileOrig.indexOf("\\*.*,") + 5);
					String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
					if (this.getBeanId().indexOf("REMOVESECTIONINARCHICADWizardAction") != -1) {
						absoluteInstallLocation = getInstallLocationOfArchiCADOfVBE();
					}
					if (!absoluteInstallLocation.equals("")) {
						if (new File(absoluteInstallLocation).exists()) {
							GSFileList fileList = GSFileListCache.getFileList(new File(absoluteInstallLocation));
							fileList = fileList.filter("_backup");
							fileList = fileList.filter("PreviousLP_XMLConverter");
							fileList = fileList.filter("Start BIM Server Control Center.app");
							File[] file = null;
							try {
								// Here the mask is what is searched for; each match only anchors
								// where the folder is looked for.
								file = fileList.searchMore(new File(filemask));
							} catch (GSFileList.MulipleMatchesException mme) {
								logEvent(this, "err", mme);
							}
							if (file != null) {
								for (int j = 0; j < file.length; j++) {
									// The folder is resolved against each match's parent
									// directory, so a mask found in two places removes two
									// separate folders.
									String fullpath = file[j].getParent() + "/" + folderPath;
									fullpath = fullpath.replace('\\', '/');
									File dir = new File(fullpath);
									if (dir.exists()) {
										if (dir.isDirectory()) {
											DeleteSubSubDir(fullpath);
											if (dir.exists()) {
												logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteFailed.message, " + dir.getAbsolutePath() + ")"));
											} else {
												logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, " + dir.getAbsolutePath() + ")"));
											}
										} else {
											logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + dir.getAbsolutePath() + ")"));
										}
									} else {
										logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + dir.getAbsolutePath() + ")"));
									}
								}
							}
						} else {
							logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
						}
					} else {
						logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
					}
				}
			} else {
				// Plain entries are searched for in the install tree, and each match is deleted
				// with a single delete call, without recursion.
				String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
				if (this.getBeanId().indexOf("REMOVESECTIONINARCHICADWizardAction") != -1) {
					absoluteInstallLocation = getInstallLocationOfArchiCADOfVBE();
				}
				if (!absoluteInstallLocation.equals("")) {
					if (new File(absoluteInstallLocation).exists()) {
						GSFileList fileList = GSFileListCache.getFileList(new File(absoluteInstallLocation));
						fileList = fileList.filter("_backup");
						fileList = fileList.filter("PreviousLP_XMLConverter");
						fileList = fileList.filter("Start BIM Server Control Center.app");
						File[] file = null;
						try {
							file = fileList.searchMore(new File(files[i]));
						} catch (GSFileList.MulipleMatchesException mme) {
							logEvent(this, "err", mme);
						}
						if (file != null) {
							for (int j = 0; j < file.length; j++) {
								// File.delete fails on a non-empty directory, so a matched folder
								// with contents is logged as failed and kept.
								if (file[j].delete()) {
									logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSuccess.message, " + file[j].getAbsolutePath() + ")"));
								} else {
									logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteFailed.message, " + file[j].getAbsolutePath() + ")"));
								}
							}
						} else {
							// Unlike the folder forms, a null search result here is logged as
							// skipped.
							logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
						}
					} else {
						logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
					}
				} else {
					logFile.log(resolveString("$L(GR_Strings, HotfixLogFileDeleteSkipped.message, " + files[i] + ")"));
				}
			}
		}
		// Runs once after all entries, whatever their outcomes.
		getState().setStatusDescription(resolveString(description));
	}

	/**
	 * Both implementations return an empty string when nothing matches, which execute treats as a
	 * skip.
	 */
	private String getInstallLocationOfArchiCADOfVBE() {
		if (!OS.isMacOSX()) {
			return getInstallLocationOfArchiCADOfVBEImplWin();
		} else {
			return getInstallLocationOfArchiCADOfVBEImplMac();
		}
	}

	/**
	 * Using Windows Registry.
	 */
	private String getInstallLocationOfArchiCADOfVBEImplWin() {
		String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
		String archicadRegistryPathBase = "SOFTWARE\\Bellano\\ArchiCAD";
		try {
			GSWinRegistryUtilsService winRegistry = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
			// On a 64-bit OS the subkeys are first scanned with access argument 2, and the scan
			// with argument 1 below runs only if that pass returns nothing.
			if (winRegistry.is64BitOS()) { // check for 64 bit keys
				String[] subKeyNames = winRegistry.getSubKeyNames(3, 2, archicadRegistryPathBase);
				if (subKeyNames != null && subKeyNames.length > 0) {
					for (int i = 0; i < subKeyNames.length; i++) {
						String subkeyValue = subKeyNames[i];
						String subkeyValuePath = archicadRegistryPathBase + "\\" + subkeyValue + "\\Vbe";
						if (winRegistry.keyExists(3, 2, subkeyValuePath)) {
							String vbePath = winRegistry.getRegistryValue(3, 2,
							        subkeyValuePath, "VBePath", true);
							if (vbePath != null && vbePath.length() > 0) {
								// The stored path is compared without its last character and
								// ignoring case, so a stored "C:\Prog\" matches an install
								// location "c:\prog".
								String vbePathWithoutLastChar = vbePath.substring(0, vbePath.length() - 1);
								if (vbePathWithoutLastChar.compareToIgnoreCase(absoluteInstallLocation) == 0) {
                                                                        // In this pass the subkey name is rewritten to its
                                                                        // -64 form, so the product key is read under the -64
                                                                        // base.
                                                                        subkeyValue = subkeyValue.replaceAll("ArchiCAD ", "ArchiCAD-64 ");
									String productKey = "SOFTWARE\\Bellano\\ArchiCAD-64\\" + subkeyValue;
									String exeFullPathName = winRegistry.getRegistryValue(0, 2,
									        productKey, "", true);
									// The product key's default value is taken as an executable
									// path, and its folder is returned only when that file exists.
									if (exeFullPathName != null && new File(exeFullPathName).exists()) {
										return new File(exeFullPathName).getParentFile().getAbsolutePath();
									}
								}
							}
						}
					}
				}
			}
			// If this scan finds no subkeys, the method returns empty at once; if it finds subkeys
			// but none match, it reaches the same empty result at the end.
			String[] subKeyNames = winRegistry.getSubKeyNames(3, 1, archicadRegistryPathBase);
			if (subKeyNames != null && subKeyNames.length > 0) {
				for (int i = 0; i < subKeyNames.length; i++) {
					String subkeyValue = subKeyNames[i];
					String subkeyValuePath = archicadRegistryPathBase + "\\" + subkeyValue + "\\Vbe";
					if (winRegistry.keyExists(3, 1, subkeyValuePath)) {
						String vbePath = winRegistry.getRegistryValue(3, 1, subkeyValuePath, "VBePath", true);
						if (vbePath != null && vbePath.length() > 0) {
							String vbePathWithoutLastChar = vbePath.substring(0, vbePath.length() - 1);
							if (vbePathWithoutLastChar.compareToIgnoreCase(absoluteInstallLocation) == 0) {
								String productKey = "SOFTWARE\\Bellano\\ArchiCAD\\" + subkeyValue;
								String exeFullPathName = winRegistry.getRegistryValue(0, 1,
								        productKey, "", true);
								if (exeFullPathName != null && new File(exeFullPathName).exists()) {
									return new File(exeFullPathName).getParentFile().getAbsolutePath();
								}
							}
						}
					}
				}
			} else {
				return "";
			}
		} catch (GSServiceException gssex) {
			// A missing registry service also yields an empty string, which execute logs as a
			// skip.
			return "";
		}
		return "";
	}

	/**
	 * Using Mac Property Lists.
	 */
	private String getInstallLocationOfArchiCADOfVBEImplMac() {
		String absoluteInstallLocation = resolveString("$P(absoluteInstallLocation)");
		File librarypreferencesFolder = new File("/Library/Preferences");
		if (!librarypreferencesFolder.exists())
			return "";
		File[] files = librarypreferencesFolder.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Only "com.bellano.AC *.plist" files in /Library/Preferences are checked. A match
			// is then looked up under the same name in the user's home preferences.
			if (files[i].getName().startsWith("com.bellano.AC ") && files[i].getName().endsWith(".plist")) {
				String vbePath = getValueFromPlistFile(files[i].getAbsolutePath(), "/Vbe/VbePath");
				if (vbePath != null && vbePath.length() > 0) {
					// As on Windows, the last character is dropped before a case-insensitive
					// comparison with the install location.
					vbePath = vbePath.substring(0, vbePath.length() - 1);
					if (vbePath.compareToIgnoreCase(absoluteInstallLocation) == 0) {
						// The same file name is then looked up in the user's home preferences
						// folder.
						String userPlistFile = resolveString("$D(home)") + "/Library/Preferences/" + files[i].getName();
						if (new File(userPlistFile).exists()) {
							String lastStartedPath = getValueFromPlistFile(userPlistFile, "/Last Started Path");
							// Keeps the text before the last slash, so "/Apps/X/X.app" gives
							// "/Apps/X" and the returned location is its parent, "/Apps"; a null
							// or slashless value becomes "" and fails the exists check.
							lastStartedPath = (lastStartedPath == null || lastStartedPath.lastIndexOf("/") == -1) ? "" : lastStartedPath.substring(0, lastStartedPath.lastIndexOf("/"));
							if (new File(lastStartedPath).exists()) {
								return new File(lastStartedPath).getParentFile().getAbsolutePath();
							}
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Reads the property at the slash-separated path jpath, and returns an empty string when the
	 * service or the file cannot be opened; those failures are logged, not thrown.
	 */
	private String getValueFromPlistFile(String filePath, String jpath) {
		GSMacPropertyListService mplService = null;
		try {
			mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if (mplService == null)
			return "";
		GSMacPropertyList mpl = null;
		try {
			mpl = mplService.openPropertyList(filePath);
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
		if (mpl != null) {
			return mpl.getProperty(jpath);
		}
		return "";
	}

	/**
	 * Removes depth-first: each subdirectory is emptied by recursion before its own delete, then
	 * the folder itself is deleted. Every delete result is ignored, so callers check existence
	 * afterwards. A null listing counts as zero entries.
	 */
	private void DeleteSubSubDir(String folderPath) {
		File folder = new File(folderPath);
		File[] subFiles = folder.listFiles();
		int numOfSubFiles = subFiles == null ? 0 : subFiles.length;
		if (numOfSubFiles > 0) {
			File[] files = subFiles;
			for (int j = 0; j < numOfSubFiles; j++) {
				if (files[j].isDirectory()) {
					DeleteSubSubDir(folderPath + "/" + files[j].getName());
				}
				files[j].delete();
			}
		}
		folder.delete();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String[] getFiles() {
		return files;
	}

	public void setFiles(String[] value) {
		files = value;
	}

	public void setLogFile(java.lang.String value) {
		logFile = value;
	}

	public java.lang.String getLogFile() {
		return logFile;
	}

	/**
	 * These Class fields are filled lazily by build through classForName on first use and reused
	 * afterwards.
	 */
	static java.lang.Class abstractFilesClass;

	static java.lang.Class logFileFactoryClass;

	static java.lang.Class logFileClass;

	static java.lang.Class directoryIteratorPackageClass;

	static java.lang.Class fileListCachePackageClass;

	static java.lang.Class macFileUtilsServiceClass;

	/**
	 * Registers the helper classes and packages this action loads at run time with the builder.
	 * Only the services for the platform doing the build are added: registry utilities off macOS,
	 * and property-list and file utilities on macOS.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			support.putClass((abstractFilesClass == null ? (abstractFilesClass = classForName("com.bellano.ishield.GSAbstractFiles")) : abstractFilesClass).getName());
			support.putClass((logFileFactoryClass == null ? (logFileFactoryClass = classForName("com.bellano.ishield.GSLogFileFactory")) : logFileFactoryClass).getName());
			support.putClass((logFileClass == null ? (logFileClass = classForName("com.bellano.ishield.GSLogFile")) : logFileClass).getName());
			GSPackageBuilder.buildPackage(support, (directoryIteratorPackageClass == null ? (directoryIteratorPackageClass = classForName("com.bellano.ishield.GSDirectoryIteratorPackage"))
			        : directoryIteratorPackageClass).getName());
			GSPackageBuilder.buildPackage(support, (fileListCachePackageClass == null ? (fileListCachePackageClass = classForName("com.bellano.ishield.GSFileListCachePackage"))
			        : fileListCachePackageClass).getName());
			GSServiceManager.putClasses(support);
			// put proper service
			if (!OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
					GSServiceManager.getServiceManager().putService((macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = classForName("com.bellano.ishield.services.GSMacFileUtilsService"))
					        : macFileUtilsServiceClass).getName(), support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Rethrows a ClassNotFoundException as a NoClassDefFoundError, so the inline lookups in build
	 * need no checked-exception handling.
	 */
	static java.lang.Class classForName(java.lang.String clsName) {
		try {
			return java.lang.Class.forName(clsName);
		} catch (java.lang.ClassNotFoundException cnfe) {
			throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
