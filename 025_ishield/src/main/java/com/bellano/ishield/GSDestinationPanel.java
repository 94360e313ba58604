/*
 * Runs the wizard step where the user picks the install folder. queryEnter fills m_destination
 * from the product's absoluteInstallLocation if it is empty. queryExit checks the edited text and
 * turns Mac OS X HFS paths (those with ':') into Unix form through the Mac file utils service. It
 * then rejects blank paths, paths with '!', bad file names and folders that cannot be written.
 * exited stores the accepted path as the product's installLocation, and execute creates the
 * resolved folder if the wizard's createDirectoryResponse value is "yes". build registers the
 * services, bundles and classes the built installer needs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.StringUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSDestinationPanel extends WizardPanel
{
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Constants
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String BROWSE_CAPTION_PROPERTY			= "browseCaption";
	/**
	 * Property names passed to propertyChanged by the two caption setters, so listeners can tell
	 * which caption changed.
	 */
	public static final String DESTINATION_CAPTION_PROPERTY		= "destinationCaption";

	/**
	 * execute reads this wizard-services key, and only the exact value in RESPONSEVALUE_YES makes
	 * it create a missing destination.
	 */
	private static final String RESPONSEKEY_CREATEDIR = "createDirectoryResponse";
	private static final String RESPONSEVALUE_YES = "yes";
	private static final String RESPONSEVALUE_NO = "no";

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Variables
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private String m_destination			= "";
	/**
	 * m_editedDestination holds the raw text that queryExit checks. m_destination holds the
	 * accepted path, which is converted from HFS form on Mac OS X when needed and written to the
	 * product on exit.
	 */
	private String m_editedDestination		= "";
	private String m_destinationCaption		= "";
	private String m_browseCaption			= "";
	private boolean m_checkEmptyDestinationDirectory = true;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Constructor
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public GSDestinationPanel()
	{
		// The outer $L key is localized with $P(displayName) filled in, so the description names
		// the product being installed.
		setDescription( "$L(com.installshield.product.i18n.ProductResources,DestinationPanel.description,"
						+ "$P(displayName))" );
						
		setDestinationCaption( "$L(com.installshield.wizardx.i18n.WizardXResources,DirectoryInputComponent.DirectoryName)" );

		setBrowseCaption( "$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)" );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Property: String destination
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String getDestination()
	{
		return m_destination;
	}

	public void setDestination( String destination )
	{
		m_destination = destination;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Property: String edited destination
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String getEditedDestination()
	{
		return m_editedDestination;
	}

	public void setEditedDestination(String destination)
	{
		m_editedDestination = destination;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Property: String destinationCaption
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String getDestinationCaption()
	{
		return m_destinationCaption;
	}

	public void setDestinationCaption( String destinationCaption )
	{
		m_destinationCaption = destinationCaption;

		propertyChanged( DESTINATION_CAPTION_PROPERTY );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Property: String browseCaption
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String getBrowseCaption()
	{
		return m_browseCaption;
	}

	public void setBrowseCaption( String browseCaption )
	{
		// Only the plain browse key is swapped for its mnemonic version. Any other value, null
		// included, is stored unchanged.
		if( browseCaption != null && browseCaption.equals( "$L(com.installshield.wizard.i18n.WizardResources,browse)" ) )
			browseCaption = "$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)";

		m_browseCaption = browseCaption;
		
		propertyChanged( BROWSE_CAPTION_PROPERTY );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Property: boolean checkEmptyDestinationDirectory
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean getCheckEmptyDestinationDirectory()
	{
		return m_checkEmptyDestinationDirectory;
	}

	public void setCheckEmptyDestinationDirectory( boolean check)
	{
		m_checkEmptyDestinationDirectory = check;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Options Template Entries
	//////////////////////////////////////////////////////////////////////////////////////////////////
    public OptionsTemplateEntry[] getOptionsTemplateEntries( int valueType )
    {
		// Builds one option entry for -P installLocation. Value type 1 gets the options-file
		// template value; any other type gets the current location in quotes, e.g. /opt/app gives
		// -P installLocation="/opt/app".
		String title = LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources",
						"DestinationPanel.ote1Title",
						new String[] { resolveString( "$P(displayName)" ) } );

		String documentation = LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources",
								"DestinationPanel.ote1Doc" );

		String option = "-P installLocation=";

		// Value type 1 is the options file template
		if( valueType == 1 )
			option += getOptionsFileTemplateValueStr();
		else
			option += "\"" + getProductInstallLocation() + "\"";

		return new OptionsTemplateEntry[] { new OptionsTemplateEntry( title, documentation, option ) };
    }
    
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Wizard Builder Support
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void build( WizardBuilderSupport support )
	{
		// The base panel registers its own resources first. The two services named next are then
		// looked up by getService in execute, validateDestination and the install-location
		// helpers.
		super.build( support );

		support.putRequiredService( "fileService" );
		support.putRequiredService( "productService" );

		try
		{
			// Resources
			support.putResourceBundles( "GR_Strings" );
			support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
			
			// Classes
			GSServiceManager.putClasses( support );
			// osClass is loaded by name on first use and cached in the static field, and only its
			// name is handed to putClass.
			support.putClass( ( osClass == null ?
							 ( osClass = classForName( "com.bellano.util.OS" ) ) :
							 osClass ).getName() );
							 
			
			// Services
			if( OS.isMacOSX() == true )
				try
				{
					// The Mac file utils service is registered only when building on Mac OS X. If
					// that fails, the error is logged and the build goes on without the service.
					GSServiceManager.getServiceManager().putService( ( gsMacFileUtilsServiceClass == null ?
										( gsMacFileUtilsServiceClass = classForName( "com.bellano.ishield.services.GSMacFileUtilsService" ) ) :
										gsMacFileUtilsServiceClass ).getName(), this, support );
				}
				catch( GSServiceException gssex )
				{
					logEvent( this, "err", gssex );
				}
		}
		catch( IOException ioex )
		{
			// An IOException from bundle or class registration skips the later steps in this try,
			// including the Mac service, and is only logged.
			logEvent( this, "err", ioex );
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Wizard Panel Implementation
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void execute( WizardBeanEvent event )
	{
		try
		{
			// Check if the destination path exists.
			FileService fileService = (FileService)getService( "fileService" );

			// Get product installation location.
			ProductService productService = (ProductService)getService( "productService" );
			// The stored location can hold $P or $L references, so it is resolved before the
			// existence check.
			String destination = (String)productService.getProductBeanProperty( "/product.xml", null, "absoluteInstallLocation" );
			
			if( destination != null )
			{
				destination = resolveString( destination );
			}
			
			// A null, blank or already existing path is left alone, so only a missing folder can
			// be created.
			if (destination != null && destination.trim().length() > 0 && !fileService.fileExists( destination ) )
			{
				// If the response key is absent or holds anything but "yes", the missing folder is
				// not created here.
				if( getWizard().getServices().getValue( RESPONSEKEY_CREATEDIR ) != null &&
					RESPONSEVALUE_YES.equals( getWizard().getServices().getValue( RESPONSEKEY_CREATEDIR ) ) )
				{
					fileService.createDirectory( destination );
				}
			}
		}
		catch( ServiceException sex )
		{
			// A service failure is logged rather than rethrown, so the wizard carries on.
			logEvent( this, "err", sex );
		}
	}

	public boolean queryEnter( WizardBeanEvent event )
	{
		// The product location is read only when nothing is set yet, so coming back to this panel
		// keeps an earlier choice.
		if( ( m_destination == null ) || ( m_destination.length() == 0 ) )
			setDestination( getProductInstallLocation() );

		return true;
	}

	public boolean queryExit( WizardBeanEvent event )
	{
		// A false result from validation keeps the wizard on this panel. Messages are shown inside
		// validateDestination.
		return validateDestination();
	}

	public boolean entered( WizardBeanEvent event )
	{
		return true;
	}

	public void exited( WizardBeanEvent event )
	{
		// Runs only after queryExit has accepted the path, so the value written is the checked
		// m_destination.
		setProductInstallLocation();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	Private Methods
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private String getProductInstallLocation()
	{
		try
		{
			// Returns the raw absoluteInstallLocation with its references not expanded. If the
			// service call fails, it falls back to the current m_destination.
			return (String)( (ProductService)getService( "productService" ) ).getProductBeanProperty(
						"/product.xml", null, "absoluteInstallLocation" );
		}
		catch( ServiceException sex )
		{
			logEvent( this, "err", sex );
		}

		return getDestination();
	}

	private void setProductInstallLocation()
	{
		// Writes installLocation (not absoluteInstallLocation), with m_destination's $ references
		// expanded first.
		try
		{
			( (ProductService)getService( "productService" ) ).setProductBeanProperty(
				"/product.xml", null, "installLocation", resolveString( m_destination ) );
		}
		catch( ServiceException sex )
		{
			logEvent( this, "err", sex );
		}
	}

	/**
	 * Returns the path unconverted when the Mac file utils service cannot be obtained.
	 */
	private String toHfsStylePath( String path )
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			// Looks the service up by class name and caches the Class on first use. If the lookup
			// fails, the path is returned as given.
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( ( gsMacFileUtilsServiceClass == null ?
										( gsMacFileUtilsServiceClass = classForName( "com.bellano.ishield.services.GSMacFileUtilsService" ) ) :
										gsMacFileUtilsServiceClass ).getName(), this );
		}
		catch( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}

		if( mfService != null )
			return mfService.toHfsStylePath( path );

		return path;
	}

	private String toUnxStylePath( String path )
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( ( gsMacFileUtilsServiceClass == null ?
										( gsMacFileUtilsServiceClass = classForName( "com.bellano.ishield.services.GSMacFileUtilsService" ) ) :
										gsMacFileUtilsServiceClass ).getName(), this );
		}
		catch( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}

		if( mfService != null )
			return ( (GSMacFileUtilsService)mfService ).toUnxStylePath( path );

		return null;
	}

	private boolean validateDestination()
	{
		// Text is treated as an HFS path only on Mac OS X and only if it has a ':'. For
		// "Disk:Apps:Tool", the volume taken from it must match a listed volume, case ignored.
		if( OS.isMacOSX() == true && m_editedDestination.indexOf( ':' ) != -1 )
		{
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, this );
			}
			catch( GSServiceException gssex )
			{
				logEvent( this, "err", gssex );
			}

			// If the service cannot be obtained, m_destination is not updated here, and the checks
			// below run on its previous value.
			if( mfService != null )
			{
				String volume = mfService.getVolumeFromHfsPath( m_editedDestination );
				
				String[] volumes = mfService.listVolumes();
				boolean found = false;
				
				// A null or empty volume list leaves found false, so the path is rejected as
				// naming an unknown volume.
				if( volumes != null && volumes.length > 0 )
				{
					for( int i = 0; i < volumes.length; i++ )
						if( volumes[ i ].equalsIgnoreCase( volume ) == true )
						{
							found = true;
							break;
						}
				}
				
				if( found == false )
				{
					try
					{
						getWizard().getServices().displayUserMessage(
							LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory" ),
							LocalizedStringResolver.resolve( "GR_Strings", "GSDestinationPanel.invalidVolume" ),
							4 );
		
						return false;
					}
					catch( ServiceException sex )
					{
						// If the message itself cannot be shown, an Error is thrown instead of
						// quietly leaving the panel blocked with no message.
						throw new Error( "Failed to show error message." );
					}
				}
		
				// Only a path whose volume exists gets here. Its Unix form becomes the destination
				// that the later checks and exited use.
				m_destination = mfService.toUnxStylePath( m_editedDestination );
			}
		}
		else
			m_destination = m_editedDestination;

		// Whitespace-only input is rejected before any file-system check runs.
		if( StringUtils.isWhitespace( m_destination ) )
		{
			showLocalizedErrorMessage(	"com.installshield.product.i18n.ProductResources",
										"DestinationPanel.destinationDirectory",
										"DestinationPanel.specifyDirectory" );

			return false;
		}
		
		// Any '!' in the path is rejected with its own message before the file service is asked.
		if( m_destination.indexOf( '!' ) != -1 )
		{
			String title = LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources",
							"DestinationPanel.destinationDirectory" );
			
			String message = LocalizedStringResolver.resolve( "GR_Strings", "GSDestinationPanel.invalidCharacter" );
			
			showErrorMessage( title, message );

			return false;
		}

		try
		{
			FileService fileService = (FileService)getService( "fileService" );

			// An invalid name makes this throw a ServiceException. The catch below shows that
			// exception's message as the error text.
			fileService.validateFileName( m_destination );

			// Success returns at once. Otherwise the notWritable message is shown with the path
			// filled in as its argument.
			if( isDirectoryWritable( fileService, m_destination ) == true )
				return true;

			showLocalizedErrorMessage(	"com.installshield.product.i18n.ProductResources",
										"DestinationPanel.destinationDirectory",
										"notWritable",
										new String[] { m_destination } );
		}
		catch( ServiceException sex )
		{
			showErrorMessage( LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources",
								"DestinationPanel.destinationDirectory" ), sex.getMessage() );
		}

		// Reached after one of the two error messages above has been shown.
		return false;
	}

	/**
	 * An existing directory must be writable. Missing directories are created and removed again to
	 * prove access. Example: /a exists, /a/b/c does not. /a/b then /a/b/c are created, then /a/b/c
	 * and /a/b are deleted, also after a failure.
	 */
	private boolean isDirectoryWritable( FileService fileService, String directory )
	{
		try
		{
			// An existing folder that cannot be written is turned into an IOException, which is
			// logged as a warning and gives false.
			if( fileService.fileExists( directory ) && !fileService.isDirectoryWritable( directory ) )
				throw new IOException("Directory exists and its read-only");

			//Write access is verified by creating the missing directories and deleting them again afterwards.
			ArrayList create = new ArrayList();
			ArrayList delete = new ArrayList();

			//Collect the missing directories up to the first existing ancestor.
			String dir = directory;

			// Walks upward until an existing ancestor is found, or until getParent gives null
			// above the root. Each missing level is collected deepest first.
			while(dir != null && !fileService.fileExists( dir ) )
			{
				create.add(dir);
				dir = fileService.getParent(dir);
			}

			// Reversed so each parent is created before its child.
			Collections.reverse(create);

			try
			{
				for(Iterator i = create.iterator(); i.hasNext(); )
				{
					dir = (String) i.next();
					fileService.createDirectory(dir);
					// Only folders that were really created are queued, so the cleanup never
					// deletes a folder that existed before.
					delete.add(dir);
				}
			}
			finally
			{
				// Reversed so children are removed before their parents. A create failure still
				// reaches this cleanup before the exception leaves the method.
				Collections.reverse(delete);

				for(Iterator i = delete.iterator(); i.hasNext(); )
				{
					fileService.deleteDirectory( (String) i.next() );
				}
			}

			// A ServiceException from createDirectory or deleteDirectory skips this return and
			// ends in the catch blocks, which give false.
			return true;
		}
		catch( ServiceException sex )
		{
			logEvent( this, "wrn", sex.getMessage() );
		}
		catch( IOException ioex )
		{
			logEvent( this, "wrn", ioex.getMessage() );
		}

		return false;
	}

	/**
	 * Takes texts that are already resolved, unlike the localized variants below, which resolve
	 * keys from a bundle. All three throw an Error if the message cannot be shown.
	 */
	private void showErrorMessage( String title, String message )
	{
		try
		{
			getWizard().getServices().displayUserMessage( title, message, 4 );
		}
		catch( ServiceException sex )
		{
			throw new Error("Failed to show error message.");
		}
	}

	private void showLocalizedErrorMessage(String bundle, String title, String message)
	{
		try
		{
			getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve( bundle, title ),
								LocalizedStringResolver.resolve( bundle, message ),
								4 );
		}
		catch( ServiceException sex )
		{
			throw new Error( "Failed to show error message." );
		}
	}


	/**
	 * Same as the three-argument variant, but fills the message key with arguments, as the
	 * notWritable error does with the path.
	 */
	private void showLocalizedErrorMessage( String bundle, String title, String message, String[] messageArguments )
	{
		try
		{
			getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve( bundle, title ),
								LocalizedStringResolver.resolve( bundle, message, messageArguments ),
								4 );
		}
		catch( com.installshield.wizard.service.ServiceException sex )
		{
			throw new Error( "Failed to show error message." );
		}
	}

	/**
	 * Returns the expanded absoluteInstallLocation, which on Mac OS X is turned into HFS form
	 * through the service.
	 */
	public String getPlatformSpecificDestination()
	{
		if( OS.isMacOSX() == true )
		{
			// On Mac OS X the HFS form is returned. This is unconverted if the service cannot be
			// obtained.
			String HfsStyleAbsoluteInstallLocation = toHfsStylePath( resolveString( "$P(absoluteInstallLocation)") );
			return HfsStyleAbsoluteInstallLocation;
		}
		else
			return resolveString( "$P(absoluteInstallLocation)" );

	}

	/**
	 * Cached Class objects, filled on first use by the ternary expressions above.
	 */
	static Class osClass;
	static Class gsMacFileUtilsServiceClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup can be
	 * used inline inside expressions.
	 */
	static Class classForName( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch( ClassNotFoundException cnfex )
		{
			throw new NoClassDefFoundError( cnfex.getMessage() );
		}
	}
}
