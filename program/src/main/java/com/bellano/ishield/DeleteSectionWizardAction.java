package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

/**
 * Deletes the entries of files from every destination folder. Entries ending in ",UNINSTALL" are
 * removed only when the wizard has an "uninstall" bean. Entries of the form "name,reference" are
 * deleted next to the folder where the reference file is found.
 */
public class DeleteSectionWizardAction extends WizardAction
		{
		private String[] files = new String[0];
		private String[] filesDestinations = new String[0];
		// it is used if we delete a file which should be directly in the specialized folder or below it
		// the specialized folder is determined by the reference file, so the specialized folder
		// can be both the folder of the reference file and one of its parent directories
		private String referenceFile = "";
		private String referenceFileLocation = "";
		
		@Override
		public void execute(WizardBeanEvent event) 
			{
			GSLogAll gslogall = null;
			WizardBean gslogallWB = this.getWizardTree().findWizardBean("gslogall");
			if (gslogallWB != null)
				{
				gslogall = (GSLogAll) gslogallWB;
				}
			if (gslogall != null)
				{
				gslogall.log("DeleteSectionWizardAction (" + this.getBeanId() + ")");
				}
			// without filesDestinations the single destination is $P(absoluteInstallLocation)
			int numberOfDestinations = 1;
			if (this.filesDestinations.length > 0)
				{
				numberOfDestinations = this.filesDestinations.length;
				}
			
			// The first destination is resolved here, each later one at the end of the previous
			// pass.
			String  destination = this.resolveString("$P(absoluteInstallLocation)");
			if (this.filesDestinations.length > 0)
				{
				destination = this.getDestination(0);
				}
			// run the delete for every destination; FIREFOXDESTINATION and CHROMEDESTINATION
			// are resolved to the browser folders, an empty destination is skipped
			for (int currentDestinationIndex = 0; currentDestinationIndex < numberOfDestinations ; currentDestinationIndex++)
				{
				if (destination.length()>0)
					{
					String passDestination = destination;
					for (int currentFileIndex = 0 ; currentFileIndex < this.files.length ; currentFileIndex++)
						{
						destination = passDestination;
						String currentFileName = this.files[currentFileIndex];
						boolean isUninstaller = false;
						boolean needRemove = false;
						// Entries without this suffix are always removed; entries with it are
						// removed only during uninstall.
						if (currentFileName.endsWith(",UNINSTALL"))
							{
							isUninstaller = true;
							currentFileName = currentFileName.replaceAll(",UNINSTALL","");
							}
						if (isUninstaller)
							{
							WizardBean uninstalledWB = this.getWizardTree().findWizardBean("uninstall");
							if (uninstalledWB != null)
								{
								needRemove = true;
								}
							}
						else
							{
							needRemove = true;
							}
						// A "$D(home)" entry replaces destination with the home folder for this
						// entry only; the next entry starts again from the destination of this
						// pass.
						if (currentFileName.startsWith("$D(home)"))
							{
								destination = this.resolveString("$D(home)");
								currentFileName = currentFileName.replace("$D(home)/", "");
									// The lock flag on macOS, or the read-only attribute
									// elsewhere, is cleared first so the delete below can succeed.
									if (OS.isMacOSX())
										{
											deleteLockedFlag(destination + "/" + currentFileName);
										}else {
										File currentFile = new File(destination + "/" + currentFileName);
											if (currentFile.exists())
												{
													currentFile.setWritable(true);
												}
										}
							}
						if (needRemove) 
							{
							// Only the first comma splits the entry. For example
							// "a.xml,../lib/x.jar" gives the name "a.xml" and the reference
							// "../lib/x.jar".
							int commaIndex = currentFileName.indexOf(",");
							if (commaIndex != -1)
								{
								// the part after the comma is a reference file which determines the folder of the deletion
								String xmlFileName = currentFileName.substring(0,commaIndex);
								this.referenceFile = currentFileName.substring(commaIndex+1);
								// This is reset so a location found for an earlier entry never
								// applies to this one. If the search finds nothing, the entry is
								// not deleted.
								this.referenceFileLocation = "";
								
								// find the folder of the reference file below the destination
								this.searchReferenceFile(destination);
								
								if (this.referenceFileLocation.length()>0)
									{
									File f = new File(this.referenceFileLocation);
									this.referenceFileLocation = f.getAbsolutePath();
									String currentTargetFile = this.referenceFileLocation+"/"+xmlFileName;
									File currentTarget = new File(currentTargetFile);
									if (currentTarget.exists() )
									{
										if (currentTarget.isDirectory())
										{
											DeleteSubSubDir(currentTargetFile);
										} 
										else 
										{
										currentTarget.delete();
										}	
									}
									}
								}
							else
								{
								// handling all other files without reference file
								String currentTargetFile = destination+"/"+currentFileName;
								File currentTarget = new File(currentTargetFile);
								if (currentTarget.exists() )
								{	
									if (currentTarget.isDirectory())
									{
										DeleteSubSubDir(currentTargetFile);
									} 
									else
									{
										currentTarget.delete();
									}	
								}
								}
							}
						}
					}
				// continue with the next destination folder for delete
				if (currentDestinationIndex+1 < numberOfDestinations)
					{
					destination = this.getDestination(currentDestinationIndex+1);
					}
				}
			}

		/**
		 * The destination folder at index of filesDestinations, resolved; FIREFOXDESTINATION and
		 * CHROMEDESTINATION give the browser folders, or "" when they are missing.
		 */
		private String getDestination(int index)
			{
					String destination = this.resolveString(this.filesDestinations[index]);
					if (destination.equals("FIREFOXDESTINATION"))
						{
						// This stays empty when no usable profile is found, so the
						// empty-destination check skips the whole pass.
						destination = "";
						boolean FFExists = true;

						// in case of FF it is necessary to read the profiles.ini file to determine the extensions folder of the profile
						String profilesLocationWithVista = this.resolveString("$D(home)");
						profilesLocationWithVista = profilesLocationWithVista+"/Application Data/Mozilla/FireFox/profiles.ini";
						File f = new File(profilesLocationWithVista);
						if ( !f.exists() )
							{
								// fall back to the AppData/Roaming location
								String profilesLocationWithWin8 = this.resolveString("$D(home)");
								profilesLocationWithWin8 = profilesLocationWithWin8+"/AppData/Roaming/Mozilla/FireFox/profiles.ini";
								f = new File(profilesLocationWithWin8);
								if ( !f.exists() )
									{
										FFExists = false;
									}
								else
									{
										profilesLocationWithVista = profilesLocationWithWin8;
									}
							}
						String extensionsFolderLocation = ""; 
						String pathToProfile = "";
						if (FFExists)
							{
							String fileBody = this.getFileBody(profilesLocationWithVista);
							int profileCounter = 0;
							pathToProfile = "";
							String currentSection = "Profile";
							currentSection = currentSection + new Integer (profileCounter).toString();
							// Profile0, Profile1 and so on are read until a section has no Name.
							// The first profile's Path is the fallback, and a profile with
							// Default=1 wins. For example, Profile0 Path=a with Profile1 Default=1
							// Path=b gives b.
							String nameFromIni = this.getIniValue(fileBody, currentSection, "Name");
							while (nameFromIni.length()>0)
								{
								if (pathToProfile.length()==0)
									{
									pathToProfile = this.getIniValue(fileBody, currentSection, "Path");
									}
								String defaultValue = this.getIniValue(fileBody, currentSection, "Default");
								if (defaultValue.compareTo("1")==0)
									{
									pathToProfile = this.getIniValue(fileBody, currentSection, "Path");
									break;
									}
								profileCounter++;
								currentSection = "Profile";
								currentSection = currentSection + new Integer (profileCounter).toString();
								nameFromIni = this.getIniValue(fileBody,currentSection,"Name");
								}
							if (pathToProfile.length()>0)
								{
								// This is the folder of profiles.ini plus the profile path plus
								// "extensions".
								extensionsFolderLocation = f.getParentFile().getAbsolutePath();
								extensionsFolderLocation = extensionsFolderLocation+"\\"+pathToProfile+"\\extensions";
								extensionsFolderLocation = extensionsFolderLocation.replace('/','\\');
								}
							else
								{
									FFExists = false;
								}
							}
						if (FFExists)
							{
								destination = extensionsFolderLocation;
							}
					}
				else if (destination.equals("CHROMEDESTINATION"))
					{
					// This stays empty when neither Chrome folder exists, so the pass is skipped.
					destination = "";
					boolean ChromeExists = true;
					
					// in case of Chrome the destination is the "Plugins" sub folder of the application folder
					String chromeAppData = this.resolveString("$D(home)");
					chromeAppData = chromeAppData+"/Local Settings/Application Data/Google/Chrome/Application/Plugins";
					File f1 = new File(chromeAppData);
					if ( !f1.exists() )
					{
					// fall back to the AppData/Local location
						chromeAppData = this.resolveString("$D(home)");
						chromeAppData = chromeAppData+"/AppData/Local/Google/Chrome/Application/Plugins";
						f1 = new File(chromeAppData);
						if ( !f1.exists() )
						{
							ChromeExists = false;
						}
					}
					if (ChromeExists)
					{
							destination = chromeAppData;
					}
					
				}
				return destination;
			}

		/**
		 * Runs chflags nouchg to clear the user immutable flag. It waits for the process so the
		 * flag is gone before the delete, and it ignores failures.
		 */
		private void deleteLockedFlag(String absoluteFilePath)
			{
			Process p = null;
			try {
				p = Runtime.getRuntime().exec(new String[] {"/usr/bin/chflags","nouchg", absoluteFilePath });
				} catch (IOException ioex) {
				}
			if (p != null) {
				try {
					p.waitFor();
					} catch (InterruptedException iex) {
					}
					}
				
			}
		


		/**
		 * This is a plain text lookup. The key is searched from just after "[section]" up to the
		 * next "[", and the value runs to "\r\n" or to the end of the body. For example, with
		 * "[Profile0]" at 0 the search starts at 10. It returns "" when the section or key is
		 * missing, which ends the profile loop.
		 */
		private	String getIniValue(String fileBody, String section, String key)
			{
			int sectionIndex = fileBody.indexOf("[" + section + "]" );
			if (sectionIndex != -1)
				{
				int keyIndex = fileBody.indexOf(key + "=" , sectionIndex + section.length() + 2);
				int keyNextSectionIndex = fileBody.indexOf("[", sectionIndex + section.length() + 2);
				if (keyNextSectionIndex == -1)
					{
						keyNextSectionIndex = fileBody.length();
					}
				if (keyIndex != -1 && keyIndex < keyNextSectionIndex)
					{
					int keyEndPos = fileBody.indexOf("\r\n",keyIndex + key.length() + 1);
					if (keyEndPos == -1)
						{
						keyEndPos = fileBody.length();
						}
						return fileBody.substring(keyIndex + key.length() + 1, keyEndPos);
					}
				}

			return "";
			}

		/**
		 * Reads the whole file with the platform default charset. On IOException it returns "", so
		 * no profile is found.
		 */
		private String getFileBody(String path)
		{
			String fileBody = "";
			try
			{
				StringBuffer buffer = new StringBuffer();
				FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis);
				Reader in = new BufferedReader(isr);
				int ch;
				while ((ch = in.read()) > -1)
				{
					buffer.append((char)ch);
				}
				in.close();
				fileBody = buffer.toString();
			}
			catch (IOException ignored)
			{
				fileBody = "";
			}
			return fileBody;
		}
		
		
				
	/**
	 * Searches the cached file list below path for the reference file, leaving out the filtered
	 * folders. Each leading "../" or "..\" is stripped for the search and then moves the result
	 * one folder up. For example, "../../lib/x.jar" found at D/a/b/lib/x.jar gives D/a, while
	 * "lib/x.jar" gives D/a/b/lib. With several matches nothing is set, so nothing is deleted.
	 */
	private void searchReferenceFile(String path )
		{
		int relativeRootPathLength = path.length();
		GSFileList fileList = GSFileListCache.getFileList(new File(path))
				.filter("_backup", relativeRootPathLength) // is the backup folder
				.filter("PreviousLP_XMLConverter", relativeRootPathLength) // is the old XMLConverter position
				.filter("Start BIM Server Control Center.app", relativeRootPathLength) // is Start BIM Server Control Center
				.filter("uninstaller.app", relativeRootPathLength) // is Uninstaller
				.filter("JVM", relativeRootPathLength) // is JVM
				.filter("Files", relativeRootPathLength)
				;
			
		File foundFile = null;
		String currentReferenceFile = this.referenceFile;
		while (currentReferenceFile.startsWith("..\\") || currentReferenceFile.startsWith("../"))	
			{
			// Each prefix is exactly three characters.
			currentReferenceFile = currentReferenceFile.substring(3);
			}
		try
			{
			foundFile = fileList.search(new File(this.resolveString(currentReferenceFile)));
			}
		catch (GSFileList.MulipleMatchesException e)
			{
			foundFile = null;
			}
		
		if (foundFile != null)
			{
			if (this.referenceFile.startsWith("..\\") || this.referenceFile.startsWith("../"))
				{
				// step up one folder for every leading "..\" or "../"
				currentReferenceFile = this.referenceFile;
				while (currentReferenceFile.startsWith("..\\") || currentReferenceFile.startsWith("../"))	
					{
					File up = foundFile.getParentFile();
					// At the file system root the climb stops early instead of failing.
					if (up==null)
						break; 
					currentReferenceFile = currentReferenceFile.substring(3);
					foundFile = up;
					}
				File parentFile = foundFile.getParentFile();
				if (parentFile != null)
				{
				this.referenceFileLocation = foundFile.getParentFile().getAbsolutePath();
				}
				else
				{
				this.referenceFileLocation = foundFile.getAbsolutePath();
				}
				}
			else
				{
				this.referenceFileLocation = foundFile.getParentFile().getAbsolutePath();
				}
			}
		}
		
		/**
		 * Recursively deletes the contents, then the folder itself. Subfolders are already removed
		 * by the recursive call, so the delete after it has nothing left to do. A link to a folder
		 * is deleted itself; what it points to stays.
		 */
		private void DeleteSubSubDir(String SubSubDirPath) 
		{
		// the parameter string is (almost) a valid path, but with slash as delimiter
		File CurrentSubDir = new File(SubSubDirPath);
		File dir_list[] = Files.isSymbolicLink(CurrentSubDir.toPath()) ? null : CurrentSubDir.listFiles();
		int nr_files = (dir_list == null) ? 0 : dir_list.length;
		if (nr_files > 0)
		{
		for (int i_dir = 0; i_dir < nr_files; i_dir++)
		{
		if (dir_list[i_dir].isDirectory())
		{
		// we have to delete the subdirectory recursively as well
		DeleteSubSubDir(SubSubDirPath + "/" + dir_list[i_dir].getName());
		}
		dir_list[i_dir].delete();
		}
		}
		CurrentSubDir.delete();
		}
	
	public String[] getFiles()
		{
		return this.files;
		}

	public void setFiles(String[] files)
		{
		this.files = files;
		}

	public String[] getFilesDestinations()
		{
		return this.filesDestinations;
		}

	public void setFilesDestinations(String[] filesDestinations)
		{
		this.filesDestinations = filesDestinations;
		}

	/**
	 * Packs the helper classes and packages this action uses at run time into the installer.
	 */
	@Override
	public void build(WizardBuilderSupport builder)
		{
		// get the required services
		builder.putRequiredService("productService");
		try
			{
			builder.putClass(GSAbstractFiles.class.getName());
			builder.putClass(GSLogFileFactory.class.getName());
			builder.putClass(GSLogFile.class.getName());
			GSPackageBuilder.buildPackage(builder, GSDirectoryIteratorPackage.class.getName());
			GSPackageBuilder.buildPackage(builder, GSFileListCachePackage.class.getName());
			}
		catch (IOException ioex)
			{
			logEvent(this, "err", ioex);
			}
		}

	}
