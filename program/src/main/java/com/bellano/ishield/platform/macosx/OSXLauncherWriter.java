package com.bellano.ishield.platform.macosx;

import com.bellano.ishield.DefaultDirectoryIterator;
import com.bellano.ishield.DirectoryIterator;
import com.bellano.ishield.GSWizardStarter;
import com.bellano.util.OS;
import com.installshield.util.jvm.ApplicationArchive;
import com.installshield.util.jvm.LauncherWriter;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileServiceImplementor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds the bundle at getFileName(), which is expected to end in ".app"; the executable name, the
 * Info.plist names and the fallback localized name all come from that name without the suffix.
 */
public class OSXLauncherWriter extends LauncherWriter
{
	// creates java launcher app bundle from a template for Mac OS X (example: 'gsmacosxppk.zip')
	//
	// - creates folders(with resource files) and files(text) at their respective relative path
	// - the 'Info.plist' file is then rewritten with the following placeholders replaced:
	//
	//  {application-name}					: will be replaced with the name of the bundle (e.g.: MyInstaller.app -> MyInstaller)
	//  {executable-name}					: will be replaced with the name of the bundle executable (e.g.: MyInstaller.app -> MyInstaller)
	//  {classpath}							: will be replaced with the class path of the installer application archive file in the written installer bundle
	//  {FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF}	: will be replaced with the GS Installer GUID
	//  {bundle-version}					: will be replaced with the bundle version
	//  {installer-path}					: will be replaced with the relative path of the archive
	//                                        ('/Contents/Resources/Java/archive.jar', or '/../archive.jar' for the uninstaller)
	private static final String APPLICATION_NAME_PLACEHOLDER = "{application-name}";
	private static final String CLASSPATH_PLACEHOLDER = "{classpath}";
	private static final String EXECUTABLE_NAME_PLACEHOLDER = "{executable-name}";
	private static final String INSTALLER_ID_PLACEHOLDER = "{FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF}";
	private static final String INSTALLER_PATH_PLACEHOLDER = "{installer-path}";
	private static final String BUNDLE_VERSION_PLACEHOLDER = "{bundle-version}";
	// placeholder of the localized application name within the 'InfoPlist.strings' files
	private static final String LOC_APPNAME_PLACEHOLDER = "<LOC_REPLACE>";
	
	// launcher app bundle has an 'InfoPlist.strings' file within its subfolders bearing '.lproj' extensions (e.g. 'Contents/Resources/en.lproj');
	// this file is a localized file where the localized names of the application bundle can be specified like 'en:MySoftware.app' or 'hu:HunMySoftware.app'
	// this value is set before calling the write() method of this class
	private String[] m_localizedNames;
	
	/**
	 * Null until setApplicationArchive is called. write() may fill it from the launch script class
	 * path.
	 */
	private ApplicationArchive m_archive;
	
  /**
   * Returns localized names of the application bundle.
   *
   * @return localized names of the application bundle.
   */
  public String[] getLocalizedNames()
  {
  	return m_localizedNames;
  }
  
  /**
   * Sets localized names of the application bundle.
   *
   * @param localizedNamesArg localized names of the application bundle.
   */
  public void setLocalizedNames(String[] localizedNamesArg)
  {
  	m_localizedNames = localizedNamesArg;
  }
	
  /**
   * Returns the full path of the executable file within the java launcher app bundle (e.g. 'MyInstaller.app/Contents/MacOS/MyInstaller')
   *
   * @return full path of the executable file within the java launcher app bundle
   */
	public String getExecutableFileName()
	{
    String appName = new File(this.getFileName()).getName();
    if(appName.endsWith(".app"))
    {
    	appName = appName.substring(0, appName.length() - 4);
    }
    
		// This must match the rename in write(), e.g. /tmp/MyInstaller.app becomes
		// /tmp/MyInstaller.app/Contents/MacOS/MyInstaller.
		return new File(new File(new File(this.getFileName(), "Contents"), "MacOS"), appName).getAbsolutePath();
	}

	/**
	 * This method overrides the same method in the super-class to store the 'ApplicationArchive'
	 *
	 * @param archiveArg application archive to be embedded into the launcher bundle
	 */
	@Override
	public void setApplicationArchive(ApplicationArchive archiveArg)
	{
    super.setApplicationArchive(archiveArg);
    
    m_archive = archiveArg;
	}
	
	/**
	 * Steps run in this order: unpack the stub, settle the archive, copy it, rename the
	 * executable, fill Info.plist, set permissions on the whole tree, localize, then mark the
	 * executables. Missing template parts throw IOException, while permission failures are
	 * ignored.
	 */
	@Override
  public void write() throws IOException
	{
		// create installer bundle folder
		File launcher = new File(this.getFileName());
		if(launcher.exists())
		{
			deleteRecursively(launcher);
		}
		// mkdirs() returns false if the directory already exists, so a bundle still present after
		// the delete above aborts the write.
		if(!launcher.mkdirs())
		{
			throw new IOException("Failed to create launcher bundle.");
		}
		
		// write launcher bundle
		// note: java launcher app bundle template (example: 'gsmacosxppk.zip') contains the following files and folders:
		// - folders(with resource files) and files(text) that will be copied as is based on their respective relative path
		// - files containing one or more placeholders (see the constants above for the list of them)
		ZipInputStream zipis = null;
		try
		{
      zipis = new ZipInputStream(new BufferedInputStream(getLauncherStub().openStream(), 65536));
      ZipEntry entry;
      while((entry = zipis.getNextEntry()) != null)
      {
      	// write a folder (with resource files) or a file (text) at their respective relative path
      	// note: everything is copied as is here, placeholders are replaced afterwards
      	write(zipis, entry);
      	
      	// next
        zipis.closeEntry();
      }
		}
		finally
		{
			if(zipis != null)
			{
				try
				{
					zipis.close();
				}
				catch(IOException ioex)
				{
				}
			}
		}
		
		// required local variables
		boolean embedArchive = m_archive != null;
		
		// determines the archive file if it isn't set
		// note: determined by the last classpath entry
		if(m_archive == null)
		{
			// embedArchive was taken before this fallback, so an archive found here is never
			// copied into the bundle and {classpath} gets "./" instead of "$JAVAROOT/". The last
			// class path entry is used with quotes stripped, e.g. "\"/x/uninstaller.jar\"" becomes
			// /x/uninstaller.jar.
			String[] cp = getLaunchScript().getClassPath();
			if(cp != null && cp.length > 0)
			{
				// uninstaller archive
				String uninstallerArchive = cp[cp.length-1];
				
				// remove '"' characters if needed
				if(uninstallerArchive.indexOf('"') != -1)
				{
					StringBuffer sb = new StringBuffer();
					for(int i=0; i<uninstallerArchive.length(); i++)
					{
						if(uninstallerArchive.charAt(i) != '"')
						{
							sb.append(uninstallerArchive.charAt(i));
						}
					}
					uninstallerArchive = sb.toString();
				}
				
				m_archive = new ApplicationArchive();
				m_archive.setFileName(uninstallerArchive);
			}
		}
		
		// replace the start class within the application archive
		if(m_archive != null)
		{
			// Runs before the copy below, so the bundle receives the archive as this call leaves
			// it.
			GSWizardStarter.replaceArchiveStartClass(new File(m_archive.getFileName()));
		}
		
		// add the application archive file to the bundle if needed
		if(embedArchive)
		{
			// copy the archive into the java 'Resources' folder of the bundle under its own file name
			// (example: MyInstaller.app/Contents/Resources/Java/installer-ppc.jar)
			File bundleJavaResourceFolder = new File(new File(new File(launcher, "Contents"), "Resources"), "Java");
			if(!bundleJavaResourceFolder.exists())
			{
				if(!bundleJavaResourceFolder.mkdirs())
				{
					throw new IOException("Failed to create 'Contents/Resources/Java' folder within the launcher bundle.");
				}
			}
			File applicationArchiveFile = new File(m_archive.getFileName());
			if(!copy(applicationArchiveFile, new File(bundleJavaResourceFolder, applicationArchiveFile.getName())))
			{
				throw new IOException("Failed to copy the application archive file to the java resource folder of the launcher bundle.");
			}
		}
		
		// current application name
		String appName = new File(this.getFileName()).getName();
		if(appName.endsWith(".app"))
		{
			appName = appName.substring(0, appName.length() - 4);
		}
		
		// write 'Contents/Info.plist' by replacing placeholders
		File bundleContentsDirectory = new File(launcher, "Contents");
		if(!bundleContentsDirectory.exists())
		{
			throw new IOException(	"The 'Contents' directory isn't found within the written java launcher application bundle." +
						" Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
		}
		
		// check the executable file itself (which is only renamed at this point, not changed)
		File bundleExecutableFile = new File(new File(bundleContentsDirectory, "MacOS"), "JavaApplicationStub");
		// The stub must contain Contents/MacOS/JavaApplicationStub. It is renamed to appName to
		// match {executable-name} and the chmod at the end.
		if(!bundleExecutableFile.exists())
		{
			throw new IOException(	"The executable java launcher file isn't found within the written java launcher application bundle." +
						" Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
		}
		// Rename executable file before chmod
		if(!bundleExecutableFile.renameTo(new File(bundleExecutableFile.getParentFile(), appName)))
		{
			throw new IOException("Failed to rename the executable file of the written java launcher application bundle.");
		}

		// bundle info file handling
		File oldBundleInfoFile = new File(bundleContentsDirectory, "Info.plist");
		File newBundleInfoFile = new File(bundleContentsDirectory, "Info.plist.modified");
		if(!oldBundleInfoFile.exists())
		{
			throw new IOException(	"The 'Info.plist' isn't found within the written java launcher application bundle." +
						" Check the launcher bundle resource within the 'reslib/gsmacosxppk' directory.");
		}
		
		BufferedReader reader = null;
		PrintWriter writer = null;
		try
		{
			// read original file and write it with replaced placeholders with new name as an intermediate step
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldBundleInfoFile), "UTF-8"), 16384);
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newBundleInfoFile), "UTF-8"), 16384));
			
      // read all lines of original file and write it with replaced placeholders
      String line;
      while((line = reader.readLine()) != null)
      {
      	// check if the line contains placeholder
      	if(line.indexOf('{') == -1)
      	{
          writer.println(line);
      	}
      	else
      	{
      		int index;
      		// Only the first placeholder found in this order is replaced, and only its first
      		// occurrence, so a template line must hold at most one placeholder.
      		if((index = line.indexOf(APPLICATION_NAME_PLACEHOLDER)) != -1)
      		{
      			writer.print(line.substring(0, index));
      			writer.print(appName);
      			writer.print(line.substring(index + APPLICATION_NAME_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else if((index = line.indexOf(EXECUTABLE_NAME_PLACEHOLDER)) != -1)
      		{
      			writer.print(line.substring(0, index));
      			writer.print(appName);
      			writer.print(line.substring(index + EXECUTABLE_NAME_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else if((index = line.indexOf(CLASSPATH_PLACEHOLDER)) != -1)
      		{
      			// replace placeholder
      			writer.print(line.substring(0, index));
      			// An embedded archive gives "$JAVAROOT/name", a class path archive gives "./name",
      			// and no archive leaves just "./".
      			writer.print((embedArchive ? "$JAVAROOT/" : "./") + (m_archive != null ? m_archive.getName() : ""));
      			writer.print(line.substring(index + CLASSPATH_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else if((index = line.indexOf(INSTALLER_ID_PLACEHOLDER)) != -1)
      		{
      			// replace placeholder
      			writer.print(line.substring(0, index));
      			// A null GUID is printed by PrintWriter as the text "null"; the same holds for the
      			// bundle version.
      			writer.print(getProductGUID());
      			writer.print(line.substring(index + INSTALLER_ID_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else if((index = line.indexOf(BUNDLE_VERSION_PLACEHOLDER)) != -1)
      		{
      			// replace placeholder
      			writer.print(line.substring(0, index));
      			writer.print(getBundleVersion());
      			writer.print(line.substring(index + BUNDLE_VERSION_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else if((index = line.indexOf(INSTALLER_PATH_PLACEHOLDER)) != -1)
      		{
      			// replace placeholder
      			writer.print(line.substring(0, index));
      			// Only a bundle named exactly "uninstaller" (uninstaller.app) points one level up
      			// to archive.jar.
      			if(!appName.equals("uninstaller"))
      			{
      				writer.print("/Contents/Resources/Java/archive.jar");
      			}
      			else
      			{
      				writer.print("/../archive.jar");
      			}
      			writer.print(line.substring(index + INSTALLER_PATH_PLACEHOLDER.length()));
      			writer.println();
      		}
      		else
      		{
      			// print line as is
      			// note: can be a false alarm as a line may contain '{}' characters which not necessarily mean placeholders
      			writer.println(line);
      		}
      	}
      }
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException ioex)
				{
				}
			}
			
			if(writer != null)
			{
				writer.close();
			}
		}
		
		// The original is deleted before the rename, and a failure in either step aborts the
		// write.
		if(!oldBundleInfoFile.delete() || !newBundleInfoFile.renameTo(oldBundleInfoFile))
		{
			throw new IOException("Failed to replace the placeholders in the 'Info.plist' file of the written java launcher application bundle.");
		}
		
		// set file attributes on Mac OS X
		try
		{
				// Runs before setBundleExecutable below, so the 664 given to plain files does not
				// undo the a+x set on the executables afterwards.
				setBundleFileAttributes(launcher);
		}
		catch(ServiceException sex)
		{
		}

		// bundle lproj folder handling
		File resourcesFolder = new File(bundleContentsDirectory, "Resources");
		if(resourcesFolder.exists())
		{
			// check all 'XXX.lproj' files
			File[] filesFolders = resourcesFolder.listFiles();
			if(filesFolders != null)
			{
		    for(int i=0; i<filesFolders.length; i++)
		    {
		    	// A null names array or an empty one removes InfoPlist.strings from every .lproj
		    	// folder. Otherwise its placeholder is replaced.
		    	if(filesFolders[i].isDirectory() && filesFolders[i].getName().endsWith(".lproj"))
		    	{
		        // remove the bundle localization if no localized name is set
		        if(m_localizedNames == null)
		        {
		        	new File(filesFolders[i], "InfoPlist.strings").delete();
		        }
		        // replace the placeholder with the localized name
		        else if(m_localizedNames.length != 0)
		        {
		            // set to application name if current locale isn't among the set locales
		        	String localizedName = appName;
		        	
		        	// get locale of the current file as 'XXX.lproj' style (where 'XXX' is the locale)
		        	String lprojName = filesFolders[i].getName();
		        	// e.g. "hu.lproj" becomes "hu".
		        	lprojName = lprojName.replaceAll(".lproj", "");
		        	
		        	// retrieve localized name based on the locale
	        		for(int j=0; j<m_localizedNames.length; j++)
	        		{
	        			// The first entry with the "hu:" prefix wins. A locale with no entry gets
	        			// appName, e.g. "hu:HunMySoftware.app" gives "HunMySoftware".
	        			if(m_localizedNames[j].startsWith(lprojName + ":"))
	        			{
	        				localizedName = m_localizedNames[j].substring(lprojName.length()+1);
	        				break;
	        			}
	        		}
	        		
	        		// strip the '.app' extension from the localized name
	        		if(localizedName.endsWith(".app"))
	        		{
	        			localizedName = localizedName.substring(0, localizedName.length() - 4);
	        		}
		        	
		        	// process current 'XXX.lproj' file by locale
      	    	File oldInfoPlistStringsFile = new File(filesFolders[i], "InfoPlist.strings");
      	    	File newInfoPlistStringsFile = new File(filesFolders[i], "InfoPlist.strings.modified");
      	    	
      	    	// This reuses the reader and writer variables from the Info.plist step, and each
      	    	// pass closes them again.
      	    	try
      	    	{
      	    		// read original file and write it with replaced placeholders with new name as an intermediate step 
      	    		reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldInfoPlistStringsFile), "UTF-16"), 16384);
      	    		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newInfoPlistStringsFile), "UTF-16"), 16384));
      	    		
                // read all lines of original file and write it with replaced placeholders
                String line;
                while((line = reader.readLine()) != null)
                {
                	// check if the line contains placeholder
                	if(line.indexOf('<') == -1)
                	{
                		writer.println(line);
                	}
                	else
                	{
                		int index;
                		if((index = line.indexOf(LOC_APPNAME_PLACEHOLDER)) != -1)
                		{
                			writer.print(line.substring(0, index));
                			writer.print(localizedName);
                			writer.print(line.substring(index + LOC_APPNAME_PLACEHOLDER.length()));
                			writer.println();
                		}
                		else
                		{
                			// print line as is
                			// note: can be a false alarm as a line may contain '<>' characters which not necessarily mean placeholders
                			writer.println(line);
                		}
                	}
                }
      	    	}
      	    	finally
      	    	{
      	    		if(reader != null)
      	    		{
      	    			try
      	    			{
      	    				reader.close();
      	    			}
      	    			catch(IOException ioex)
      	    			{
      	    			}
      	    		}
      	    		
      	    		if(writer != null)
      	    		{
      	    			writer.close();
      	    		}
      	    	}
      	    	
	    			if(!oldInfoPlistStringsFile.delete() || !newInfoPlistStringsFile.renameTo(oldInfoPlistStringsFile))
	    			{
							throw new IOException("Failed to replace the placeholders in the 'InfoPlist.strings' file of the written java launcher application bundle.");
	    			}
		        }
		        else
		        {
		        	// remove localization
		        	new File(filesFolders[i], "InfoPlist.strings").delete();
		        }
		      }
		    }
			}
		}
		
		// set 'XXXXXXXX.app/Contents/MacOS/XXXXXXXX' as executable
		try
		{
			// This is the path the stub executable was renamed to earlier. For the "uninstaller"
			// bundle, installer.sh is renamed first, and the result of that rename is not checked.
			setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), appName));
			boolean hasInstallerScript = new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh").exists();
			if(hasInstallerScript)
			{
			  if(appName.equals("uninstaller"))
			  {
			    File sh = new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh");
			    sh.renameTo(new File(new File(bundleContentsDirectory, "MacOS"), "uninstaller.sh"));
			    setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), "uninstaller.sh"));
			  }
			  else
			  {
			    setBundleExecutable(new File(new File(bundleContentsDirectory, "MacOS"), "installer.sh"));
			  }
			}
		}
		catch(ServiceException sex) {}
  }
	
	private String getProductGUID()
	{
	  // The environment variable takes precedence. A value of "" or "null" there counts as unset
	  // and falls through to the system property, which may be null.
	  String GUID = System.getenv("GSINSTALLERGUID");
	  if(GUID != null && !GUID.equals("null") && !GUID.equals(""))
	  {
	    return GUID;
	  }
	  else
    {
      GUID = System.getProperty("GSINSTALLERGUID");
      return GUID;
    }
	}
	
	private String getBundleVersion()
	{
	  String bundleVersion = System.getenv("GSBUNDLEVERSION");
	  if(bundleVersion != null && !bundleVersion.equals("null") && !bundleVersion.equals(""))
	  {
	    return bundleVersion;
	  }
	  else
	  {
	    bundleVersion = System.getProperty("GSBUNDLEVERSION");
	    return bundleVersion;
	  } 
	}
	
	private void write(ZipInputStream zipis, ZipEntry entry) throws IOException
	{
		// write a directory or a file at its relative path
		File parent = new File(this.getFileName());
		if(entry.isDirectory())
		{
			// note: ignore return value intentionally
			new File(parent, entry.getName()).mkdirs();
		}
		else
		{
			OutputStream os = null;
			try
			{
			  // FileOutputStream needs the parent folder to exist, so the stub must list a
			  // directory entry before the files inside it.
			  os = new BufferedOutputStream(new FileOutputStream(new File(parent, entry.getName())), 65536);
			  byte[] buffer = new byte[16384];
			  int read;
			  // Copies the entry up to its end, in reads of up to 16384 bytes. The entry's size is
			  // not used: it is -1 for an entry written as a stream.
			  while((read = zipis.read(buffer, 0, buffer.length)) > 0)
			  {
			  	os.write(buffer, 0, read);
			  }
			}
			finally
			{
				if(os != null)
				{
					try
					{
						os.close();
					}
					catch(IOException ioex)
					{
					}
				}
			}
		}
	}

	private void setBundleExecutable(File bundleExecutable) throws ServiceException
	{
		if(OS.isMacOSX())
		{
			Process p = null;
			String tempFilePath = "";
	
			// The executable path is single-quoted for the shell, with each ' written as '\'',
			// e.g. /A/it's becomes '/A/it'\''s'.
			try
			{
	
				// script to run (path single-quoted for the shell)
				String command = "/bin/chmod a+x '" + bundleExecutable.getAbsolutePath().replace("'", "'\\''") + "'";
	
				// write this as script to a temp file
				File f = File.createTempFile("callchmod", ".sh");
				FileOutputStream out = new FileOutputStream(f);
				OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
				osw.write(command, 0, command.length());
				osw.close();
				out.close();
				tempFilePath = f.getAbsolutePath();
	
				// chmod temp file to set executable
				p = Runtime.getRuntime().exec(new String[]
				{
				"/bin/chmod", "700", f.getAbsolutePath() });
				// Waits for the chmod so the temp script is executable before it is run.
				if(p != null)
				{
					try
					{
						p.waitFor();
					}
					catch(InterruptedException iex)
					{
					}
				}
	
				// now execute the temp file to set chmod permissions for the executable
				p = Runtime.getRuntime().exec(f.getAbsolutePath());
			}
			catch(IOException ioex) {}
			// Only the last process started is awaited. Exit codes are not checked, and
			// IOExceptions are swallowed.
			if(p != null)
			{
				try
				{
					p.waitFor();
				}
				catch(InterruptedException iex)
				{
				}
			}
			if(tempFilePath.length() > 0)
			{
				new File(tempFilePath).delete();
			}
		}
	}
	
	private void setBundleFileAttributes(File bundle) throws ServiceException
	{
		if(OS.isMacOSX())
		{
	    FileServiceImplementor fileService = null;
	    try
	    {
	    	// Loaded by reflection. If loading fails, the stack trace is printed and no
	    	// permissions are set.
	    	fileService = (FileServiceImplementor)Class.forName("com.installshield.wizard.platform.macosx.service.file.MacOSXFileServiceImpl").newInstance();
	    }
	    catch(Throwable th)
	    {
	    	th.printStackTrace();
	    }
	    
	    if(fileService != null)
	    {
	    	// set attributes on bundle root dir
	    	setBundleFileAttributes(fileService, bundle);
	    	
	    	// set attributes on all bundle contents
	    	DirectoryIterator di = new DefaultDirectoryIterator(bundle);
	    	while(di.hasNext())
	    	{
	    		// Iterator entries are joined to the bundle path, so they are treated as relative
	    		// paths.
	    		setBundleFileAttributes(fileService, new File(bundle, ((File)di.next()).getPath()));
	    	}
	    }
		}
	}
	
	private void setBundleFileAttributes(FileServiceImplementor fileService, File file) throws ServiceException
	{
		// Plain files get 664 and directories get 775. The executable bit is added later by
		// setBundleExecutable.
		String parameters = "664";
    if(file.isDirectory())
    {
    	parameters = "775";
    }
    
    Process p = null;
    
    try
    {
    	p = Runtime.getRuntime().exec(new String[]{"/bin/chmod", parameters, file.getAbsolutePath()});
    }
    catch(IOException ioex)
    {    	
    }
    
    if(p != null)
    {
      try
      {
        p.waitFor();
      }
      catch(InterruptedException iex)
      {
      }
    }
	}
	
	// Deletes a file or a directory tree; symbolic links are removed without following them.
	private static void deleteRecursively(File file) throws IOException
	{
		File abs = file.getAbsoluteFile();
		File parent = abs.getParentFile();
		boolean isLink = parent != null && !abs.getCanonicalFile().equals(new File(parent.getCanonicalFile(), abs.getName()));
		File[] children = isLink ? null : abs.listFiles();
		if(children != null)
		{
			for(int i=0; i<children.length; i++)
			{
				deleteRecursively(children[i]);
			}
		}
		abs.delete();
	}

	/**
	 * Returns false on any IOException, in which case the target may be left partly written.
	 */
	private static boolean copy(File source, File target)
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			is = new BufferedInputStream(new FileInputStream(source), 32768);
			os = new BufferedOutputStream(new FileOutputStream(target), 32768);

			byte[] buffer = new byte[8192];
			int read;
			while((read = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, read);
			}
			os.flush();
		}
		catch(IOException ioex)
		{
			return false;
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException ioex)
				{
				}
			}

			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(IOException ioex)
				{
				}
			}
		}

		return true;
	}
}
