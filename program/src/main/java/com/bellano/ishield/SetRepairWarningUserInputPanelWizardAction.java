package com.bellano.ishield;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Builds the repair warning from two sources: BELLANO preference or cache folders under the
 * home folder, and the last updater name in Updater.dat. The panel is only activated when there is
 * warning text.
 */
public class SetRepairWarningUserInputPanelWizardAction extends WizardAction
{
	/**
	 * Each entry is "componentId;.../programVersion". The id is the text before the first ';' and
	 * the version is the text after the last '/'. For example, "c1;x/y/v2" gives "c1" and "v2".
	 */
	private String[] componentIdFolderPaths = new String[0];

	public void execute( WizardBeanEvent event )
	{
		// Log code area
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if (wizardBean != null)
			gsLogAll = (GSLogAll)(wizardBean);
		if (gsLogAll != null)
			gsLogAll.log("SetRepairWarningUserInputPanelWizardAction" );

		// Main code area
		boolean	preferencesCachesFound = false;
		String	text = "";

		//--- Find preferences and caches

		// Open panel
		WizardBean mywizard = getWizardTree().findWizardBean( "repairwarninguserinputpanel" );
		UserInputPanelBellano userInputPanelBellano = (UserInputPanelBellano)(mywizard);

		// Select name of user option (for example: Metric)
		String	SelectedOption = "";
		int		componentIdFolderPathsNum = componentIdFolderPaths.length;
		if (componentIdFolderPathsNum > 0)
			SelectedOption = getSelectedOption( componentIdFolderPaths[0] );

		// Search every folder
		for (int i = 0; i < componentIdFolderPathsNum; i++)
		{
			// Extract identifier
			int pos = componentIdFolderPaths[i].indexOf( ';' );
			String	componentId = componentIdFolderPaths[i].substring( 0, pos );

			// Extract program version
			String	programVersion = componentIdFolderPaths[i].substring( componentIdFolderPaths[i].lastIndexOf( "/" ) + 1 );

			// Search if this component has been installed or not
			if (isComponentInstalled( componentId ))
			{
				// Get home folder
				String	folder = resolveString( "$D(home)" );

				// Search folder to find in the first time:
				//	$D(home)\Folder\GRAPHISOFT\programVersion\\

				// Get array of folders which contain "BELLANO" folders
				String[] foldersContainBellano = getFoldersContainBellano( folder );
				// The search goes from shallow to deep: home\X\GRAPHISOFT\version, then
				// home\X\Y\GRAPHISOFT\version, then a localized cache folder.
				if (foldersContainBellano != null)
				{
					int j = 0;
					for (; j < foldersContainBellano.length; j++)
					{
						// Paths are joined with backslashes, so this only matches a Windows-style
						// layout.
						File	programVersionFolder = new File( foldersContainBellano[j]+"\\GRAPHISOFT\\"+programVersion );
						if (programVersionFolder.exists())
						{
							preferencesCachesFound = true;

							if (gsLogAll != null)
								gsLogAll.log("SetRepairWarningUserInputPanelWizardAction: found folder: "+foldersContainBellano[j]+"\\GRAPHISOFT\\"+programVersion );

							break;
						}
					}
					// j below the length means the inner loop stopped on a hit. This break leaves
					// the loop over all components, so the first folder found ends the whole
					// search.
					if (j < foldersContainBellano.length)
						break;
				}

				// Search folder to find in the second time:
				//	$D(home)\Folder\Folder\GRAPHISOFT\programVersion\\

				// Get array of folders which contain folder which contain "BELLANO" folders
				String[] foldersContainfoldersContainBellano = getFoldersContainFoldersContainBellano( folder );
				if (foldersContainfoldersContainBellano != null)
				{
					int j = 0;
					for (; j < foldersContainfoldersContainBellano.length; j++)
					{
						File	programVersionFolder = new File( foldersContainfoldersContainBellano[j]+"\\GRAPHISOFT\\"+programVersion );
						if (programVersionFolder.exists())
						{
							preferencesCachesFound = true;

							if (gsLogAll != null)
								gsLogAll.log("SetRepairWarningUserInputPanelWizardAction: found folder: "+foldersContainfoldersContainBellano[j]+"\\GRAPHISOFT\\"+programVersion );

							break;
						}
					}

					if (j < foldersContainfoldersContainBellano.length)
						break;

					// Search for the program version under a localized cache folder
					for (j = 0; j < foldersContainfoldersContainBellano.length; j++)
					{
						// A non-empty name means some subfolder of ...\GRAPHISOFT holds a
						// directory named after the program version.
						String localized_cache_folder = getLocalizedCacheFolderName( foldersContainfoldersContainBellano[j]+"\\GRAPHISOFT", programVersion );
						if (localized_cache_folder.length() > 0)
						{
							preferencesCachesFound = true;

							if (gsLogAll != null)
								gsLogAll.log("SetRepairWarningUserInputPanelWizardAction: localized cache folder name: "+localized_cache_folder );

							break;
						}
					}

					if (j < foldersContainfoldersContainBellano.length)
						break;
				}
			}
		}

		// Generate warning according to the above results
		if (preferencesCachesFound)
		{
			text = resolveString( "$L(GR_Strings, RepairWarningUserInputPanel.description)" );
			text += "\n\n";
			text += resolveString( "$L(GR_Strings, RepairWarningUserInputPanel.delete.text)" );
		}

		//--- Find Updater.dat file in the uninstaller folder

		// Get current install location of the product
		String installLocation = resolveString( "$P(absoluteInstallLocation)" );
		if (installLocation == null)
			System.out.println("InstallLocation is null");
		else
			System.out.println("InstallLocation: " + installLocation);

		// Build path of Updater.dat in the uninstaller folder
		String updaterDatFilePath = installLocation + resolveString( "/" + getUninstallerFolderName() + "/Updater.dat" );

		// Search file
		File	updaterDatFile = new File( updaterDatFilePath );
		if (updaterDatFile.exists())
		{
			if (gsLogAll != null)
				gsLogAll.log("SetRepairWarningUserInputPanelWizardAction: updater.dat exists: "+updaterDatFilePath );

			// Read last updater name
			String lastUpdaterName = getLastUpdaterName( updaterDatFilePath );
			if (lastUpdaterName.length() > 0)
			{
				if (gsLogAll != null)
					gsLogAll.log("SetRepairWarningUserInputPanelWizardAction: last updater name: "+lastUpdaterName );

				// The description is added only if the folder warning did not already add it, so
				// it appears once.
				if (text.length() == 0)
					text = resolveString( "$L(GR_Strings, RepairWarningUserInputPanel.description)" );
				text += "\n\n";

				String	temp = resolveString( "$L(GR_Strings, RepairWarningUserInputPanel.update.text)" );
				// Both placeholders receive the same updater name.
				temp = temp.replace( "{0}", lastUpdaterName );
				temp = temp.replace( "{1}", lastUpdaterName );
				text += temp;

				// Activate deletion of the Updater.dat file
				mywizard = getWizardTree().findWizardBean( "deleteupdaterdatfilewizardaction" );
				DeleteFileWizardAction deleteFileWizardAction = (DeleteFileWizardAction)(mywizard);
				// When the update warning is shown, Updater.dat is also scheduled for deletion.
				deleteFileWizardAction.setActive( true );
			}
		}

		if (text.length() > 0)
		{
			userInputPanelBellano.setActive( true );
			int	fieldNum = userInputPanelBellano.getFields().length;
			UserInputField[] userInputField = new UserInputField[fieldNum];
			userInputField = userInputPanelBellano.getFields();
			// The whole warning goes into the panel's first field.
			userInputField[0].setValue( text );
		}
	}

	/**
	 * Returns the direct subfolders of folderPath that contain a BELLANO folder, as
	 * "folderPath\name". The result is empty when folderPath does not exist or has no entries.
	 */
	private String[] getFoldersContainBellano( String	folderPath )
	{
		String[] folders = new String[0];

		File	folder = new File( folderPath );
		if (!folder.exists())
			return folders;

		File[] files = folder.listFiles();
		int	filesNum = folder.listFiles().length;
		if (filesNum == 0)
			return folders;

		for (int i = 0; i < filesNum; i++)
			if (files[i].isDirectory())
			{
				String	path = folderPath + "\\" + files[i].getName()+"\\GRAPHISOFT";
				File	folderToCheck = new File( path );
				if (folderToCheck.exists())
				{
					String[] temp = new String[folders.length + 1];
					System.arraycopy( folders, 0, temp, 0, folders.length );
					temp[folders.length] = folderPath + "\\" + files[i].getName();
					folders = temp;
				}
			}

		return folders;
	}

	/**
	 * Same as getFoldersContainBellano, one level deeper: returns the absolute paths of
	 * grandchild folders that contain BELLANO. Null listings are skipped.
	 */
	private String[] getFoldersContainFoldersContainBellano( String	folderPath )
	{
		String[] folders = new String[0];

		File	folder = new File( folderPath );
		if (!folder.exists())
			return folders;

		File[] files = folder.listFiles();
		if (files != null)
		{
			int	filesNum = folder.listFiles().length;
			if (filesNum == 0)
				return folders;

			for (int i = 0; i < filesNum; i++)
				if (files[i].isDirectory())
				{
					File[] subFiles = files[i].listFiles();
					if (subFiles != null)
					{
						int subFilesNum = files[i].listFiles().length;
						if (subFilesNum != 0)
						{
							for (int j = 0; j < subFilesNum; j++)
								if (subFiles[j].isDirectory())
								{
									String	path = subFiles[j].getAbsolutePath() + "\\GRAPHISOFT";
									File	folderToCheck = new File( path );
									if (folderToCheck.exists())
									{
										String[] temp = new String[folders.length + 1];
										System.arraycopy( folders, 0, temp, 0, folders.length );
										temp[folders.length] = subFiles[j].getAbsolutePath();
										folders = temp;
									}
								}
						}
					}
				}
		}
		return folders;
	}

	/**
	 * Returns the name of the first subfolder of folderPath that holds a directory whose name
	 * equals programVersion, ignoring case. Returns "" when none is found.
	 */
	private String getLocalizedCacheFolderName( String folderPath, String programVersion )
	{
		File	folder = new File( folderPath );
		if (!folder.exists())
			return "";

		File[] files = folder.listFiles();
		int	filesNum = folder.listFiles().length;
		if (filesNum > 0)
			for (int j = 0; j < filesNum; j++)
				if (files[j].isDirectory())
				{
					File subFolder = new File( folderPath+"/"+files[j].getName() );
					File[] subFiles = subFolder.listFiles();
					int subFilesNum = (subFiles != null) ? subFiles.length : 0;
					if (subFilesNum > 0)
					{
						for (int k = 0; k < subFilesNum; k++)
							if (subFiles[k].isDirectory())
								if (subFiles[k].getName().compareToIgnoreCase( programVersion ) == 0)
									return files[j].getName();
					}
				}
		return "";
	}

	/**
	 * Joins the setup type ids as " id1/id2/...", for example " Metric/Imperial". If FolderPath
	 * ends with that string, returns " " plus the selected id. Returns "" when there are fewer
	 * than two setup types or no match.
	 */
	private String getSelectedOption( String FolderPath )
	{
		// Open setup type panel
		WizardBean mywizard = getWizardTree().findWizardBean( "options" );
		SetupTypePanelBellano SetupPanelBellano = (SetupTypePanelBellano)(mywizard);
		if (SetupPanelBellano.getSetupTypes().length <= 1)
			return "";
		
		// String result
		String options = "";

		// Collect all type identifiers to compare
		SetupTypeBellano[] setupTypeBellano = SetupPanelBellano.getSetupTypes();
		for (int i = 0; i < setupTypeBellano.length; i++)
			if (i == 0)
				options += (" "+setupTypeBellano[i].getId());
			else
				options += ("/"+setupTypeBellano[i].getId());

		// Check if folder path ends with the collected type identifiers
		String	SelectedOption = "";
		if (FolderPath.endsWith( options ))
			SelectedOption = (" "+SetupPanelBellano.getSelectedSetupTypeId());

		return SelectedOption;
	}

	/**
	 * Returns true only when the component's "active" and "installed" properties are both true. A
	 * ServiceException counts as not installed.
	 */
	private boolean isComponentInstalled( String componentId )
	{
		try
		{
			// Open product.xml
			ProductService ps = (ProductService)getService( "productService" );

			// Check is active or not, if it is not active, the "installed" property has no meaning
			Boolean Active = (Boolean)ps.getProductBeanProperty( "/product.xml", componentId, "active" );
			if (!Active)
				return false;

			// If it is active, then check if property is installed or not
			Boolean Installed = (Boolean)ps.getProductBeanProperty( "/product.xml", componentId, "installed" );
			if (!Installed)
				return false;

			// It is active and installed
			return true;
		}
		catch (ServiceException e)
		{
			return false;
		}
	}

	/**
	 * Returns "" when the product service fails.
	 */
	private String getUninstallerFolderName()
	{
		try
		{
			// Open product.xml
			ProductService service = (ProductService)getService( "productService" );

			// Get uninstaller archive in product.xml of product
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty( "/product.xml", "uninstallerArchive");

			// Find out the install location
			return (ua.getInstallLocation());
		}
		catch (ServiceException e)
		{
		}
		return "";
	}

	/**
	 * Reads the whole file with the platform default charset. Returns the text from the last '<',
	 * with a leading '<' and trailing '>' removed. For example, "<A><B>" gives "B". Without '<',
	 * the whole content is kept apart from a trailing '>'. Returns "" for an empty file or an
	 * IOException.
	 */
	private String getLastUpdaterName( String updaterDatFilePath )
	{
		String lastUpdaterName = "";
		Reader in = null;
		try
		{
			// Create buffer and reader
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis = new FileInputStream( updaterDatFilePath );
			InputStreamReader isr = new InputStreamReader( fis );
			in = new BufferedReader( isr );

			// Read character by character to the buffer
			int ch;
			while ((ch = in.read()) > -1)
				buffer.append( (char)ch );
			in.close();

			// Copy buffer content to the string
			lastUpdaterName = buffer.toString();
		}
		catch (IOException ex)
		{
			return "";
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// Take the text from the last '<' and strip the angle brackets
		if (lastUpdaterName.length() > 0)
		{
			int index = lastUpdaterName.lastIndexOf( '<' );
			if (index != -1)
				lastUpdaterName = lastUpdaterName.substring( index );
			if (lastUpdaterName.startsWith( "<" ))
				lastUpdaterName = lastUpdaterName.substring( 1 );
			if (lastUpdaterName.endsWith( ">" ))
				lastUpdaterName = lastUpdaterName.substring( 0, lastUpdaterName.length() - 1 );
			return lastUpdaterName;
		}
		return "";
	}

	/**
	 * Registers productService so that getService("productService") is available when the action
	 * runs.
	 */
	public void build( WizardBuilderSupport support )
	{
		// Register service
		support.putRequiredService( "productService" );
	}

	public String[] getComponentIdFolderPaths() { return componentIdFolderPaths; }
	public void setComponentIdFolderPaths( String[] componentIdFolderPaths ) { this.componentIdFolderPaths = componentIdFolderPaths; }

}
