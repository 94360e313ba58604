package com.bellano.ishield;

import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.StringUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Start Menu destination modification panel.
 */
public class StartMenuDestinationBellano extends WizardPanel {

	/** Destination path caption text. */
	private String destinationCaption = "";

	/** Start menu destination path.*/
	private String startMenuDestination = "";

	/** Destination modified. */
	private boolean destinationSet = false;
	
	/** Registry hive.*/
	private int registryHive = 1;
	
	/** List caption. */
	private String listCaption;


	/**
	 * Standard constructor.
	 */
	public StartMenuDestinationBellano(){
		setDescription("$L(com.installshield.product.i18n.ProductResources,DestinationPanel.description,$P(displayName))");
		setDestinationCaption("$L(com.installshield.wizardx.i18n.WizardXResources,DirectoryInputComponent.DirectoryName)");
		listCaption = "";
		setListCaption("Start Menu");
	}

	
	/**
	 * Called by the builder to prepare this JavaBean for use.
	 */
	public void build(WizardBuilderSupport support) {
	
    	super.build(support);
	
		try {
			// Both classes are registered so the builder packages the panel and its Swing
			// implementation together.
			support.putClass(getOwnClass().getName());
			support.putClass(getSwingImplClass().getName());
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");

			support.putRequiredService("productService");
			support.putRequiredService("fileService");

			try {
				GSServiceManager.putClasses(support);

				// The registry service is only packaged for non-Mac builds; a failure here is
				// logged and the build continues.
				if ( !OS.isMacOSX() ) {
					try {
						GSServiceManager.getServiceManager().putService( GSWinRegistryUtilsService.NAME, support );
					}
					catch ( GSServiceException gssex ) {
						logEvent( this, "err", gssex );
					}
				}
			}
			catch (IOException ioex) {
				logEvent( this, "err", ioex );
			}
		}
		catch (IOException ioexception) {
			logEvent(this, "err", ioexception);
		}
	} // build( WizardBuilderSupport support )

	/**
	 *	Loads the named class, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Returns the programs directory
	 * @return Path of the programs directory or <code>null</code> if an error occours.
	 */
	public String getProgramsDir()
	{
		// 1: 32-bit registry view, 2: 64-bit registry view
		int wow64Mode = 1;

		// The 64-bit registry view is used only when a bean with id "wow64mode64keywizardaction"
		// exists in the wizard tree. Otherwise the 32-bit view is read.
		if ( getWizardTree().findWizardBean( "wow64mode64keywizardaction" ) != null )
			wow64Mode = 2;

		try {
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, this );

			String programsDir;

			// hive 0: current user, hive 3: all users
			if (registryHive == 0) {
				// Current-user installs read the "Programs" value. Every other hive setting reads
				// "Common Programs".
				programsDir = gswrs.getRegistryValue(0, wow64Mode, resolveString(regKey), resolveString(regValueNameCurrent), true);
			} else {
				programsDir = gswrs.getRegistryValue(3, wow64Mode, resolveString(regKey), resolveString(regValueNameAll), true);
			}

			return programsDir;
		} catch ( Exception exception) {
			// Any failure, including a missing service, is logged and the method falls through to
			// return null.
			logEvent( this, "err", exception.getMessage() );
		}

		return null;
		}

	/**
	 * Returns the content of the Programs directory
	 * @return List of files in the directory or null if an error occours.
	 */
	public String[] getProgramsDirContent()
	{
		try {
			String programsDir = getProgramsDir();
			FileService fileService = (FileService)getService( "fileService" );

			// If the programs directory could not be read, or the listing fails, the exception is
			// caught and null is returned. The panel then shows no list.
			return fileService.getDirectoryList( programsDir, 1 );
		} catch ( Exception exception) {
			logEvent( this, "err", exception.getMessage() );

			return null;
		}
	}

	/**
	 * Called by the framework whenever the user clicks Next to exit the panel
	 * or the user right clicks if shift is pressed.
	 */
	public boolean queryExit(WizardBeanEvent event) {
		return validateDestination();
	}

	/**
	 * Shows an error message with the specified details.
	 */
	private void showErrorMsg(String title, String message) {
		try {
			// A display failure is rethrown as an unchecked Error, so it is never silently
			// ignored.
			getWizard().getServices().displayUserMessage(title, message, 4);
		}
		catch (Exception e) {
			throw new Error();
		}
	}

	/**
	 * Shows a localized error message with the specified details.
	 */
	private void showLocalizedErrorMsg(String resourceBundle, String titleKey, String messageKey) {
		try {
			String title = LocalizedStringResolver.resolve(resourceBundle, titleKey);
			String message = LocalizedStringResolver.resolve(resourceBundle, messageKey);
			getWizard().getServices().displayUserMessage( title, message, 4);
		}
		catch (Exception e) {
			throw new Error();
		}
	}

	/**
	 * Shows a localized error message with the specified details.
	 */
	private void showLocalizedErrorMsg(String resourceBundle, String titleKey, String messageKey, String[] arguments) {
		try {
			String title = LocalizedStringResolver.resolve(resourceBundle, titleKey);
			String message = LocalizedStringResolver.resolve(resourceBundle, messageKey, arguments);
			getWizard().getServices().displayUserMessage( title, message, 4);
		}
		catch (Exception e) {
			throw new Error();
		}
	}

	/**
	 * Returns whether the specified directory can be written, by creating and
	 * then removing any directories of the path that are missing.
	 */
	private boolean isDirectoryWritable(FileService fileservice, String directory)
	{
		try
		{
			// An existing read-only directory fails at once through the catch below.
			if ( fileservice.fileExists( directory ) )
				if (!fileservice.isDirectoryWritable(directory) )
					throw new IOException("Directory exists and its read-only");

			Stack directoriesToCreate = new Stack();
			// Walk up from the target, pushing each missing level until an existing ancestor or a
			// null parent is reached. For example, for C:\P\A\B where only C:\P exists, C:\P\A\B
			// and then C:\P\A are pushed.
			for ( String createDirectory = directory; ( createDirectory != null ) && ( !fileservice.fileExists( createDirectory ) ); createDirectory = fileservice.getParent( createDirectory ) )
				directoriesToCreate.push(createDirectory);

			Vector createdDirectories = new Vector();
			try
			{
				while ( !directoriesToCreate.isEmpty() )
				{
					// The stack pops the outermost missing level first, so each parent exists
					// before its child is created: C:\P\A, then C:\P\A\B.
					String createdDirectory = (String)directoriesToCreate.pop();
					fileservice.createDirectory( createdDirectory );
					createdDirectories.addElement( createdDirectory );
				}
			}
			finally
			{
				// Removal runs in reverse creation order, deepest first, so each directory is
				// empty when deleted. The check leaves nothing behind, also when it fails.
				for ( int nDirectories = createdDirectories.size() - 1; nDirectories >= 0; --nDirectories )
					fileservice.deleteDirectory( (String) createdDirectories.elementAt(nDirectories) );
			}

			return true;
		}
		catch (Exception exception)
		{
			// Any failure is logged as a warning and reported as not writable.
			logEvent(this, "wrn", exception.getMessage());
		}

		return false;
	}
                                          
	/**
	 * Validates the destination path and display error message if the destination is invalid.
	 *
	 * Don't permit the followings:
	 *    * Empty pathnames
	 *    * Pathnames the file service reports as invalid
	 *    * Pathnames that reside on directories that are not writable
	 *
	 * @return TRUE if the destination is valid, FALSE otherwise.
	 */
	private boolean validateDestination()
	{
		// Empty or whitespace-only input is rejected before the file service is used.
		if ( StringUtils.isWhitespace( startMenuDestination ) ) {
			showLocalizedErrorMsg( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "DestinationPanel.specifyDirectory" );

			return false;
		}

		try
		{
			String programsDir = getProgramsDir();
			// Without a programs directory there is no full path to check.
			if ( programsDir == null )
				return true;
			FileService fileservice = (FileService)getService( "fileService" );
			// An invalid name throws ServiceException, which is handled by the catch below.
			fileservice.validateFileName( programsDir + "\\" + startMenuDestination );
			// The full path is the registry programs directory plus a backslash plus the entered
			// name.
			if ( !isDirectoryWritable( fileservice, programsDir + "\\" + startMenuDestination ) )
			{
				// The directory is not writable.
				showLocalizedErrorMsg( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[] { programsDir + "\\" + startMenuDestination } );

				return false;
			}
		}
		catch (ServiceException serviceexception)
		{
			// The file name was invalid.
			showErrorMsg( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory" ), serviceexception.getMessage() );

			return false;
		}

		return true;
	}
	
    /**
     * Returns the text that describes the product directory option.
     */
	public String getDestinationCaption() {
		return destinationCaption;
	}

    /**
     * Sets the text that describes the product directory option.
     */
	public void setDestinationCaption(String caption) {
		destinationCaption = caption;
		propertyChanged("destinationCaption");
	}

    /**
     * Returns the name of the browsed directory.
     */
	public String getStartMenuDestination() {
		return startMenuDestination;
	}

	/**
	 * Sets the name of the selected start menu item
	 */
	public void setStartMenuDestination(String destination) {
		startMenuDestination = destination;
	}
	
	public int getRegistryHive() {
		// Internal hive 0 maps back to CURRENT and everything else to ALL. The default field value
		// of 1 therefore reads as ALL.
		if (registryHive == 0)
			return CURRENT;
		else
			return ALL;
	}
	
	public void setRegistryHive(int registryHive) {
		// Any value other than CURRENT, including unknown ones, selects the all-users hive 3.
		if (registryHive == CURRENT) 
			this.registryHive = 0;
		else
			this.registryHive = 3;
	}
	
    /**
     * Returns the text that describes the Start Menu directory option.
     */
	public String getListCaption() {
		return listCaption;
	}
	
    /**
     * Set the text that describes the Start Menu directory option.
     */
	public void setListCaption(String name) {
		listCaption = name;
		propertyChanged("listCaption");
	}
	
	public OptionsTemplateEntry[] getOptionsTemplateEntries
		( int templateType ) {
		String description = 
			resolveString( "$P(displayName) Start Menu Destination");
			
		String example = 
			resolveString( "For example: <indent>" +
				"-W " + getBeanId() + ".startMenuDestination=\"" + 
				"$P(displayName)" + "\"" +
				"</indent>"	);
			
		String record = "-W " + getBeanId() + ".startMenuDestination=";
		
		// Template type 1 writes the generic template value. Other types record the current
		// destination in quotes.
		if ( templateType == 1 ) 
			record += getOptionsFileTemplateValueStr();
		else 
			record += "\"" + getStartMenuDestination() + "\"";
		
		OptionsTemplateEntry[] entries = { 
			new OptionsTemplateEntry(description, example, record)
			};

		return entries;
	}

	static String		regKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	static String		regValueNameCurrent = "Programs";
	static String		regValueNameAll = "Common Programs";

	static Class ownClass;
	static Class swingImplClass;

	Class getOwnClass()
	{
		// The class is loaded on first use and cached in the static field.
		return ( ownClass == null ? ( ownClass = loadClass( "com.bellano.ishield.StartMenuDestinationBellano" ) ) : ownClass );
	}

	Class getSwingImplClass()
	{
		return ( swingImplClass == null ? ( swingImplClass = loadClass( "com.bellano.ishield.StartMenuDestinationBellanoSwingImpl" ) ) : swingImplClass );
	}


    /**
     * These public values differ from the internal hive numbers 0 and 3 stored in registryHive.
     */
    public static final int CURRENT = 1;
    public static final int ALL = 2;
}
