package com.bellano.ishield;

import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the outcome of an automatic hot fix run to AutoUpdate.log in the current working folder.
 * The header from the StartAutoHotfixLog bean comes first, then one outcome message, then a footer
 * with hot fix name, date and time.
 */
public class StopAutoHotfixLog extends WizardAction{
	
	//The name of the hot fix
	private String hotfixName = "";

	// The id of GSInstalledProductCheckPanel bean
	private String GSInstalledProductCheckPanelId = "";

	// The id of GSInstalledArchiCADPackageFinderAction bean
	private String BellanoInstalledArchiCADPackageFinderActionId = "";

	public void execute( WizardBeanEvent event )
	{

		/**
		 * Retrieve a reference to the StartAutoHotfixLog action wizard bean.
		 *
		 * We need this bean to get the header message displayed on the top of the log.
		 */
		WizardBean wizardBean = this.getWizardTree ().findWizardBean ("startautohotfixlog");
        // The bean with id "startautohotfixlog" must exist in the tree, because its message is
        // read unguarded when the header is prepended.
        StartAutoHotfixLog startAutoHotfixLog=(StartAutoHotfixLog)wizardBean;

		/**
		 * Retrieve a reference to the GSInstalledProductCheckPanel bean.
		 *
		 * We need this bean to get information about the found installed product versions and their orders.
		 */
        wizardBean = this.getWizardTree ().findWizardBean (this.GSInstalledProductCheckPanelId);
        if(wizardBean==null)
        {
            // If either bean id is unset or unmatched, the action ends here and nothing at all is
            // written to the log.
            return;
        }
        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;

		/**
		 * Retrieve a reference to the GSInstalledArchiCADPackageFinderAction bean.
		 *
		 * We need this bean the find out if the product specification was properly given.
		 * If it was, the "product" property will contain a pointer to an installed product object.
		 */
		wizardBean = this.getWizardTree ().findWizardBean (this.BellanoInstalledArchiCADPackageFinderActionId);
        if(wizardBean==null)
        {
            return;
        }
        GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction)wizardBean;
        GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		String message = "";

		/**
		 * If the HotfixLibraryWizardAction bean has been instantiated we are dealing with a Shared Data update/hot fix.
		 */
		wizardBean = this.getWizardTree ().findWizardBean ("hotfixlibrarywizardaction");
		if( wizardBean != null )
		{
			/**
			 * The following will check whether or not we have found an installed product at all.
			 */
			if( product != null )
			{
				/**
				 * An installed product object was found, we have to check if it is a shared data product.
				 */

				/**
				 * Get the ArchiCAD Library.version file location(s).
				 * We use the actual found installed product to calculate it.
				 * It will boil down to one question, where is the ArchiCAD Library.version ?
				 */
				boolean archiCADLibraryVersionFileFound = false;

				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
				int acLibFolderNamesNum = 0;
				String[] acLibFolderNames = (String[])null;
				acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
				// getAcLibFolderNames must not return null. An empty array means no library is
				// found and the missing-library branches run.
				acLibFolderNamesNum = acLibFolderNames.length;
				for( int i = 0; i < acLibFolderNamesNum; i++)
				{
					// Each candidate folder is the install location joined with a folder name. An
					// install location "/opt/ac" with folder "Lib" gives "/opt/ac/Lib". The first
					// folder holding the version file wins.
					String libraryLocation = product.getProductInstallLocation().getAbsolutePath()+
											 File.separator +
											 acLibFolderNames[i];
					File archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
					if( archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile() )
					{
						archiCADLibraryVersionFileFound = true;
						break;
					}
				}

				if( archiCADLibraryVersionFileFound )
				{
					/**
					 * We have a shared data product.
					 *
					 * And we have to check if it has already been updated.
					 */
					GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
					GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
					GSProductVersion verFound = product.getProductVersion();
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					int cmpResultMinimum = comparator.compare( verFound, verMinimum );
					int cmpResultHotfix = comparator.compare( verFound, verHotfix );
					// Order matters: below the minimum is reported first, then an exact hotfix
					// match, then a newer one. A version at or above the minimum but older than
					// the hotfix matches none, so message stays empty and only the header and
					// footer are logged.
					if( cmpResultMinimum < 0 )
					{
						//The hot fix could not be installed. ( Minimum version not found. )
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFoundLibrary.message",
														 new String[]{this.resolveString("$P(displayName)"),
																	  gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString()} );
					}
					else if( cmpResultHotfix == 0 )
					{
						// These arguments are the minimum version and the panel's product
						// location, not the version or path of the product found here.
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message",
															 new String[]{gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
															 			  gsInstalledProductCheckPanel.getProductLocation()} );
					}
					else if( cmpResultHotfix > 0 )
					{
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewerLibrary.message",
															 new String[]{gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																		  gsInstalledProductCheckPanel.getProductLocation()} );
					}
				}
				else
				{
					//
					// We don't have the main shared data file.
					//
					WizardBean noShippedACLibVersionFileWizardAction = this.getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
					// Without the "noshippedaclibversionfilewizardaction" bean, a missing version
					// file alone is reported as a missing library.
					if(noShippedACLibVersionFileWizardAction==null)
					{
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message",
															 new String[]{gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																		  product.getProductInstallLocation().getAbsolutePath()} );
					}
					else
					{
						//
						// We are dealing with a pre-hotfix format library
						// ( Where the AC Library Version file wasn't shipped in the libraries at all. )
						//
						boolean archiCADLibraryFolderFound = false;

						for( int i = 0; i < acLibFolderNamesNum; i++)
						{
							String libraryLocation = product.getProductInstallLocation().getAbsolutePath()+
													 File.separator +
													 acLibFolderNames[i];
							File libraryLocationFile = new File( libraryLocation );
							if( libraryLocationFile.exists() && libraryLocationFile.isDirectory() )
							{
								archiCADLibraryFolderFound = true;
								break;
							}
						}

						// An existing library folder in this older layout is accepted without a
						// version check, so message stays empty.
						if( !archiCADLibraryFolderFound )
						{
							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message",
																 new String[]{gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																			  product.getProductInstallLocation().getAbsolutePath()} );

						}
					}
				}
			}
			else
			{
				//
				// In case the hotfixlibrarywizardaction was instantiated, then we are by assumption
				// dealing with a shared data update. We have already checked if a shared data product was
				// found. It wasn't.
				//
				message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFoundLibrary.message",
						 							 new String[]{this.resolveString("$P(displayName)"),
						  										  gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString()} );
			}
		}
		else
		{
			// Without the library action the run is treated as a product hot fix, and the same
			// version checks apply with product messages.
			if( product == null )
			{
				message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message",
													 new String[]{this.resolveString("$P(displayName)"),
																  gsInstalledProductCheckPanel.getSearchProduct()} );
			}
			else
			{
				//
				// Check to see if the product was updated to a new version at all.
				//
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
				GSProductVersion verFound = product.getProductVersion();
				GSProductVersionComparator comparator = new GSProductVersionComparator();
				int cmpResultMinimum = comparator.compare( verFound, verMinimum );
				int cmpResultHotfix = comparator.compare( verFound, verHotfix );
				if( cmpResultMinimum < 0 )
				{
					//The hot fix could not be installed. ( Minimum version not found. )
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message",
														 new String[]{this.resolveString("$P(displayName)"),
																	  gsInstalledProductCheckPanel.getSearchProduct()} );
				}
				else if( cmpResultHotfix == 0 )
				{
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdated.message",
														 new String[]{gsInstalledProductCheckPanel.getSearchProduct(),
														 			  gsInstalledProductCheckPanel.getProductLocation()} );
				}
				else if( cmpResultHotfix > 0 )
				{
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewer.message",
														 new String[]{gsInstalledProductCheckPanel.getSearchProduct(),
																	  gsInstalledProductCheckPanel.getProductLocation()} );
				}
			}
		}


		/**
		 * 'Formating' the log message.
		 */


		/**
		 * Retrieve the current date and time for timestamping.
		 */
		Date date = new Date();

		/**
		 * Create the SimpleDateFormat objects they will convert the date and time into a string using the preset format.
		 */
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Month comes before day, and time is 24-hour. Both use the default locale and time zone.
		String formatteddate = simpleDateFormat.format(date);

		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
		String formattedtime = simpleTimeFormat.format(date);

	    /**
	     * Let's calculate the absolute path of the log file.
	     * It will be located in the current working folder.
	     */
		File dummyFile = new File( "dummy" );
		// The working folder is taken from the absolute path of a relative "dummy" file; the file
		// itself is never created. "/home/u/dummy" gives "/home/u", and the log becomes
		// "/home/u/AutoUpdate.log".
		String logFile = dummyFile.getAbsolutePath();
		// The backslash is tried first for Windows paths, with the forward slash as a fallback.
		int pos = logFile.lastIndexOf( '\\' );
		if( pos == -1 )
		{
			pos = logFile.lastIndexOf( '/' );
		}
		if( pos == -1 )
		{
			// A path without any separator gives no folder, and the action ends without logging.
			return;
		}
		logFile = logFile.substring(0,pos);
		// The forward slash is joined even on Windows, where java.io.File accepts it.
		logFile = logFile+"/"+"AutoUpdate.log";

		/**
		 * Instantiate the GSLogFile helper class using the calculated absolute path.
		 */
		GSLogFile gsLogFile = GSLogFileFactory.getLogFile( new File( this.resolveString( logFile ) ) );

		/**
		 * Prepend the main header message.
		 */
		message = startAutoHotfixLog.getMessage()+"\n"+message;

		/**
		 * Log the message line by line.
		 */
		String onemessage = "";
		// Each newline-separated part is logged as its own line, so "A\nB" logs "A" then "B". A
		// trailing newline logs one extra empty line.
		pos = message.indexOf( '\n' );
		if( pos == -1 )
		{
			gsLogFile.log(message);
		}
		else
		{
			while( pos != -1 )
			{
				onemessage = message.substring( 0, pos );
				gsLogFile.log(onemessage);
				message = message.substring( pos + 1 );
				pos = message.indexOf( '\n' );
			}
			gsLogFile.log(message);
		}
		

		/**
		 * Generate an empty line.
		 */
		gsLogFile.log("");

		/**
		 * Log the main footer message.
		 */
        message = this.resolveString("$L(GR_Strings, HotfixLogEnd.message, "+this.hotfixName+", "+formatteddate+", "+formattedtime+")");
		gsLogFile.log(message);

		/**
		 * Log the footer finisher dashed line.
		 */
		gsLogFile.log("--------------------------------------------------------------------------------");
	}

    /**
     * Registers the log helper classes with the builder so they are available to this action when
     * the installer runs.
     */
    public void build( WizardBuilderSupport support )
    {
        super.build( support );
        try
        {
		support.putClass( ( gsLogFileFactoryClass == null ? (gsLogFileFactoryClass = classForName("com.bellano.ishield.GSLogFileFactory")) : gsLogFileFactoryClass ).getName() );
		support.putClass( ( gsLogFileClass == null ? (gsLogFileClass = classForName("com.bellano.ishield.GSLogFile")) : gsLogFileClass ).getName() );
		support.putClass( ( hotFixFilesLoggerFormatterClass == null ? (hotFixFilesLoggerFormatterClass = classForName("com.bellano.ishield.HotFixFilesLoggerFormatter")) : hotFixFilesLoggerFormatterClass ).getName() );
        }
        catch ( IOException ioex )
        {
            // A failing putClass is logged as an error and the build continues without that class.
            logEvent( this, "err", ioex );
        }
    }

	/**
	* Sets the hotfixName property
	* @param hotfixName String
	*/
	public void setHotfixName( String hotfixName )
	{
	this.hotfixName = hotfixName;
	}

	/**
	* Access method for the hotfixName property.
	* @return String
	*/
	public String getHotfixName()
	{
	return this.hotfixName;
	}

	/**
	* Sets the GSInstalledProductCheckPanelId property
	* @param GSInstalledProductCheckPanelId String
	*/
	public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId )
	{
	this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	/**
	* Access method for the GSInstalledProductCheckPanelId property.
	* @return String
	*/
	public String getGSInstalledProductCheckPanelId()
	{
	return this.GSInstalledProductCheckPanelId;
	}

	/**
	* Sets the BellanoInstalledArchiCADPackageFinderActionId property
	* @param BellanoInstalledArchiCADPackageFinderActionId String
	*/
	public void setBellanoInstalledArchiCADPackageFinderActionId( String BellanoInstalledArchiCADPackageFinderActionId )
	{
	this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	/**
	* Access method for the BellanoInstalledArchiCADPackageFinderActionId property.
	* @return String
	*/
	public String getBellanoInstalledArchiCADPackageFinderActionId()
	{
	return this.BellanoInstalledArchiCADPackageFinderActionId;
	}

	//
	// Access to classes
	//
    static Class gsLogFileFactoryClass;
    static Class gsLogFileClass;
    static Class hotFixFilesLoggerFormatterClass;

    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch ( java.lang.ClassNotFoundException cnfex )
        {
            // A missing class becomes an Error, which the IOException handler in build does not
            // catch.
            throw new java.lang.NoClassDefFoundError( cnfex.getMessage() );
        }
    }
}
