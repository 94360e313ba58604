/*
 * Removes the per-user profile, settings and cache folders of one program version, but only when
 * the configured component is both active and installed. execute first works out
 * programVersionFolderOption. If programVersionFolder holds a slash, part of it can be swapped for
 * the option text read from Option.dat beside the uninstaller. Every removed path ends in that
 * name: on non-macOS systems the roaming and local application-data folders under the home
 * directory, and on macOS the preferences folder, the cache folder and the plist file.
 * getLocalizedCacheFolderName reads programVersionFolderOption, so it must only run after execute
 * has set it.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class CleanProfileWizardAction
	extends WizardAction 
{
	/**
	 * Version folder name set through setProgramVersionFolder; a slash in it turns on the option
	 * lookup in execute.
	 */
	private String programVersionFolder = "";
	private String componentId = "";
	/**
	 * Name used at the end of every removed path; execute writes it and
	 * getLocalizedCacheFolderName reads it.
	 */
	private String programVersionFolderOption;

	public void execute( WizardBeanEvent event )
	{
		if ( !isComponentInstalled() )
			return;
		
		programVersionFolderOption = programVersionFolder;
		if ( programVersionFolder.lastIndexOf( '/' ) != -1 )
		{
			// An empty or unreadable Option.dat gives an empty string, which becomes "No
			// Selection" so the match below still has text to test.
			String SelectedOption = getSelectedOption(); 
			if ( SelectedOption.length() == 0 )
				SelectedOption = "No Selection";
			
			// Example: programVersionFolder "Suite 7/Pro" with option "Pro" matches "/Pro"; the
			// last space is at index 5, so the name becomes "Suite" + " Pro" = "Suite Pro".
			// Without a match the folder name is used unchanged.
			if ( ( programVersionFolder.lastIndexOf( " " + SelectedOption ) != -1 ) || ( programVersionFolder.lastIndexOf( "/" + SelectedOption ) != -1 ) )
			{
				int index = programVersionFolder.lastIndexOf( (int) ' ' );
				if ( index != -1 )
				{
					programVersionFolderOption = programVersionFolder.substring( 0, index );
					programVersionFolderOption += " " + SelectedOption;
				}
			}
		}
		
		SystemUtilService ss = null;
		try
		{
			// If this service cannot be obtained, or any call on it throws ServiceException, all
			// remaining deletions are skipped without notice.
			ss = (SystemUtilService)getService( "systemUtilService" );
			if ( !OS.isMacOSX() )
			{
				String folder = (String) resolveString( "$D(home)" );
				String folder2 = folder;
				// Both the older "Application Data" and the newer "AppData/Roaming" home layouts
				// are handed over, and folder is rebuilt from $D(home) before each new path
				// because it is appended to.
				folder += "/Application Data/Bellano/" + programVersionFolderOption;
				ss.deleteDirectoryOnExit( folder, true );
				folder2 += "/AppData/Roaming/Bellano/" + programVersionFolderOption;
				ss.deleteDirectoryOnExit( folder2, true );
				folder = (String) resolveString( "$D(home)" );
				folder += "/Local Settings/Application Data/Bellano";
				// The cache sits one level deeper under a folder whose name is not fixed; it is
				// found by searching, and nothing is removed here when no match exists.
				String localizedCacheFolderName = getLocalizedCacheFolderName(folder);
				if ( localizedCacheFolderName.length() > 0 )
				{
					folder += "/" + localizedCacheFolderName;
					folder += "/" + programVersionFolderOption;
					ss.deleteDirectoryOnExit( folder, true );
				}
				folder = (String) resolveString( "$D(home)" );
				folder += "/AppData/Local/Bellano";
				localizedCacheFolderName = getLocalizedCacheFolderName( folder );
				if (localizedCacheFolderName.length() > 0)
				{
					folder += "/" + localizedCacheFolderName;
					folder += "/" + programVersionFolderOption;
					ss.deleteDirectoryOnExit( folder, true );
				}
			}
			else
			{
				String folder = (String) resolveString( "$D(home)" );
				folder += "/Library/Preferences/Bellano/" + programVersionFolderOption;

				Process p = null;
				try
				{
					// chflags -R nouchg clears the user immutable flag on the whole tree so the
					// deletion is not blocked; a failure to start or wait is ignored and deletion
					// is still requested.
					p = Runtime.getRuntime().exec( new String[] { "/usr/bin/chflags", "-R", "nouchg", folder } );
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

				ss.deleteDirectoryOnExit( folder, true );
				folder = (String) resolveString( "$D(home)" );
				folder += "/Library/Caches/Bellano";
				String localizedCacheFolderName = getLocalizedCacheFolderName(folder);
				if ( localizedCacheFolderName.length() > 0 )
				{
					folder += "/" + localizedCacheFolderName;
					folder += "/" + programVersionFolderOption;

					Process p2 = null;
					try
					{
						p2 = Runtime.getRuntime().exec( new String[] { "/usr/bin/chflags", "-R", "nouchg", folder } );
					}
					catch ( IOException ioex ) {}

					if ( p2 != null )
					{
						try
						{
							p2.waitFor();
						}
						catch ( InterruptedException iex ) {}
					}				
					ss.deleteDirectoryOnExit( folder, true );
				}
				String file = (String) resolveString( "$D(home)" );
				file += "/Library/Preferences/com.bellano." + programVersionFolderOption + ".plist";
				// The preferences plist is removed as a single file, its name built from the same
				// derived folder name.
				ss.deleteFileOnExit( file );
			}
		}
		catch ( ServiceException sex ) {}
	}

	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService) getService( "productService" );
			// The uninstaller folder name places Option.dat; a service failure yields "", which
			// leaves a double slash directly under the install root.
			UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
			return ua.getInstallLocation();
		}	
		catch ( ServiceException e )
		{
			return "";
		}
	}

	private String getSelectedOption()
	{
		try
		{
			StringBuffer buffer = new StringBuffer();
			String Path = (String) resolveString( "$P(absoluteInstallLocation)" );
			Path += resolveString( "/" + getUninstallerFolderName() + "/Option.dat" );
			FileInputStream fis = new FileInputStream( Path );
			InputStreamReader isr = new InputStreamReader( fis );
			Reader in = new BufferedReader( isr );
			int ch;
			// The whole file is read in the platform default charset and returned as is, including
			// any trailing line break, which then takes part in the match in execute.
			while( (ch = in.read()) > -1 )
				buffer.append( (char) ch );
			in.close();
			return buffer.toString();
		}
		catch ( IOException ex )
		{
			return "";
		}
	}

	private boolean isComponentInstalled()
	{
		try
		{
			ProductService ps = (ProductService) getService( "productService" );
			// Both flags come from the product bean named by componentId; any ServiceException
			// makes the result false.
			Boolean Active = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "active" );
			if ( !Active.booleanValue() )
				return false;

			Boolean Installed = (Boolean) ps.getProductBeanProperty( "/product.xml", componentId, "installed" );
			if ( !Installed.booleanValue() )
				return false;
			
			return true;
		}
		catch ( ServiceException e )
		{
			return false;
		}
	}

	/**
	 * Returns the name of the first subfolder of folderPath that holds a directory named
	 * programVersionFolderOption, ignoring case: with Cache/ru/Suite Pro present, searching Cache
	 * returns "ru". It returns "" when folderPath does not exist or nothing matches.
	 */
	private String getLocalizedCacheFolderName( String folderPath )
	{
		File folder = new File( folderPath );
		if ( !folder.exists() )
			return "";

		File[] files = folder.listFiles();
		int filesNum = folder.listFiles().length;

		if ( filesNum > 0 )
		{
			for ( int i = 0; i < filesNum; i++ )
			{
				if ( files[i].isDirectory() )
				{
					File subFolder = new File( folderPath + "/" + files[i].getName() );
					File[] subFiles = subFolder.listFiles();
					int subFilesNum = subFiles == null ? 0 : subFiles.length;

					if ( subFilesNum > 0 )
					{
						for ( int j = 0; j < subFilesNum; j++ )
						{
							if ( subFiles[j].isDirectory() && subFiles[j].getName().compareToIgnoreCase( programVersionFolderOption ) == 0 )
								return files[i].getName();
						}
					}
				}
			}
			
		}

		return "";
	}

	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
		support.putRequiredService( "fileService" );
		support.putRequiredService( "systemUtilService" );

		try
		{
			support.putResourceBundles( "GR_Strings" );
			support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );

			GSServiceManager.putClasses( support );

			support.putClass( (osClass == null ? (osClass = loadClass( "com.bellano.util.OS" )) : osClass).getName() );
			
			// The mac file-utils service is added only when the build itself runs on macOS; a
			// failure there is logged and the rest of the build goes on.
			if ( OS.isMacOSX() )
			{
				try
				{
					GSServiceManager.getServiceManager().putService(
						(macFileUtilsServiceClass == null ? (macFileUtilsServiceClass = loadClass( 
							"com.bellano.ishield.services.GSMacFileUtilsService" )) : macFileUtilsServiceClass).getName(), support );
				}
				catch ( GSServiceException gssex )
				{
					logEvent( this, "err", gssex );
				}
			}
		}
		catch ( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}
	
	public void setProgramVersionFolder( String programVersionFolder )
	{
		this.programVersionFolder = programVersionFolder;
	}
	
	public String getProgramVersionFolder()
	{
		return programVersionFolder;
	}
	
	public void setComponentId( String componentId )
	{
		this.componentId = componentId;
	}
	
	public String getComponentId()
	{
		return componentId;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError; the static fields below cache each result
	 * so every class is looked up once.
	 */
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
	
	static Class osClass;
	static Class macFileUtilsServiceClass;
}
