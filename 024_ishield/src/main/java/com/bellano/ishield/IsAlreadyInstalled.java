package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.IOException;

public class IsAlreadyInstalled extends WizardAction
{

    // One of notinstalled, installed, installedolder or installednewer.
    private String installedStatus = "notinstalled";
    
	public void execute( WizardBeanEvent event )
	{		
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if ( wizardBean != null )
		{
			gsLogAll = ( GSLogAll ) wizardBean;
		}

		if ( gsLogAll != null )
		{
			gsLogAll.log( "IsAlreadyInstalled" );
		}

		try
    	{
			// We get the product uid so that we know what to look for
			String productID = GetProductID();      		 	// The bean id of the product

			// The registry is searched by this UID, read from the product bean's key property.
			String stringProductUID = resolveString( "$P(" + productID + ".key.UID)" );
			 
			// We search for the uid we read in the registry
    		RegistryService regService = ( RegistryService ) getService( "registryService" );

    		SoftwareObject softObj[] = regService.getSoftwareObjects( stringProductUID );
    		
    		// With no registry entries for the UID the status is not touched. It is not reset per
    		// run, so a value from an earlier execute stays.
    		if ( softObj.length > 0 )
    		{
                String releaseNumber = resolveString( "$P(" + productID + ".key.version.update)" );
                int installedReleaseNumberPartNumber;
                String installedReleaseNumberPartLetter;
                int releaseNumberPartNumber = getReleaseNumberPartNumber( releaseNumber );
                String releaseNumberPartLetter = getReleaseNumberPartLetter( releaseNumber );

                // Search for highest release number
                int indexhighest = -1;
                String highestinstalledReleaseNumber = "";
                int highestinstalledReleaseNumberPartNumber = 0;
                // A space means no letter, matching getReleaseNumberPartLetter.
                String highestinstalledReleaseNumberPartLetter = " ";

    			wizardBean = getWizardTree().findWizardBean( "repairorfreshinstall" );
    			if ( wizardBean != null )
    			{
    				// Throws ClassCastException if the bean with this id is another type.
    				SetupTypePanelBellano setupTypePanelBellano = ( SetupTypePanelBellano ) wizardBean;
    				
    				// We fill the repair options
    				SetupTypeBellano[] setupTypes = setupTypePanelBellano.getSetupTypes();
    				
                    // Hide all repair choices
    				for (int i = 1; i < setupTypes.length; i++)
    				{
    					setupTypes[ i ].setVisible( false );
    				}
    				
    				// Add the repair choices
    				int i = 0;
    				int j = 1;
    				String installLocationInstances = "";
    				for ( i = 0; i < softObj.length; i++ )
    				{
    					// Matches by exact string, so "019" and "19" do not match here even though
    					// they compare as equal later.
    					if ( releaseNumber.compareTo( softObj[ i ].getKey().getVersion().getUpdate() ) == 0 )
    					{
                            // TODO
                            // There can be more than one install with same release number (only with another maintenance version)
    						String installLocation = softObj[ i ].getInstallLocation();
    						if ( installLocationInstances.equals( "" ) )
    						{
    							installLocationInstances = installLocation;
    						}
    						else
    						{
    							// Locations are joined before the Mac conversion below, so this
    							// list keeps the registry paths.
    							installLocationInstances = installLocationInstances + "|" + installLocation;
    						}
    						// On Mac the location shown in the option uses the HFS style path
    						if ( OS.isMacOSX() )
    						{
    							// Returns null when the Mac service is unavailable. The registry
    							// path is then kept for the description.
    							String hfsStyleLocation = toHfsStylePath( installLocation );
    							if ( hfsStyleLocation != null )
    							{
    								installLocation = hfsStyleLocation;
    							}
    						}
    						
    						setupTypes[ j ].setVisible( true );
    						
    						// We check if it is a full or update release and fill the description
    						String type = setupTypes[ j ].getDisplayName();
    						if ( type.equals( "$L(GR_Strings, FreshRepairPanel.RepairUpdate.displayName)" ) )
    						{
    							// It is repair update
    							setupTypes[ j ].setDescription( "$L(GR_Strings, FreshRepairPanel.RepairUpdate.description, " + installLocation  + ")" );
    						}
    						else
    						{
    							// It is repair full
    							setupTypes[ j ].setDescription( "$L(GR_Strings, FreshRepairPanel.Repair.description, " + installLocation + ")" );
    						}
    						
    						j++;
    						// Setup types 1 to 5 hold the repair choices, so at most five are
    						// filled.
    						if ( j == 6 )
    						{
    							// We do not want more than 5 installs
    							break;
    						}
    					}
    				}

                    if ( softObj.length == 5 && j > 1 )
                    {
                        // We do not want the 1st option since we have cardinality limit 5, unless
                        // no repair option is shown
						setupTypes[ 0 ].setVisible( false );
                    }

    				// Keep only the filled choices
   					SetupTypeBellano[] setupTypesNew = new SetupTypeBellano[ j ];
					for ( int k = 0; k < j; k++ )
					{
						setupTypesNew[ k ] = setupTypes[ k ];
					}
					setupTypePanelBellano.setSetupTypes( setupTypesNew );
    				
    				// We put all the install locations of the same release (with different maintenance) to the code,
    				// so I can use it later to get the highest maintenance version number.
    				String[] splitInstallLocationInstances = installLocationInstances.split( "\\|" );

    				// We also pass the install locations to the save/restore installed status action.
    				wizardBean = getWizardTree().findWizardBean( "saverestoreinstalledstatuswizardaction" );
    				if ( wizardBean != null )
    				{
    	    			// Throws ClassCastException at run time if the bean with this id is
    	    			// another type.
    	    			SaveRestoreInstalledStatusWizardAction saveRestoreInstalledStatusWizardAction = ( SaveRestoreInstalledStatusWizardAction ) ( Object ) wizardBean;
    	    			saveRestoreInstalledStatusWizardAction.setInstallLocationInstances( splitInstallLocationInstances );
    				}
    			}

                // Check the UID's only from the point of view of the registry
                // searching for highest installed release numbers
                for ( int i = 0; i < softObj.length; i++)
                {
                    //	Release number from the registry
                    String installedReleaseNumber = softObj[ i ].getKey().getVersion().getUpdate();
                    //	Split the number
                    installedReleaseNumberPartNumber = getReleaseNumberPartNumber( installedReleaseNumber );
                    installedReleaseNumberPartLetter = getReleaseNumberPartLetter( installedReleaseNumber );

                    // In first run we set the highest.
                    if ( highestinstalledReleaseNumber.compareTo( "" ) == 0 )
                    {
                    	highestinstalledReleaseNumber = installedReleaseNumber;
                    	highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber( highestinstalledReleaseNumber );
                    	highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter( highestinstalledReleaseNumber );
                        indexhighest = i;
                    }
                    else
                    {
                        // Check if current number is higher
                        if ( ( installedReleaseNumberPartNumber > highestinstalledReleaseNumberPartNumber )
                            ||
                            ( ( installedReleaseNumberPartNumber == highestinstalledReleaseNumberPartNumber ) &&
                              ( installedReleaseNumberPartLetter.compareTo( highestinstalledReleaseNumberPartLetter ) > 0 )
                            )
                        )
                        {
                        	highestinstalledReleaseNumber = installedReleaseNumber;
                        	highestinstalledReleaseNumberPartNumber = getReleaseNumberPartNumber( highestinstalledReleaseNumber );
                        	highestinstalledReleaseNumberPartLetter = getReleaseNumberPartLetter( highestinstalledReleaseNumber );
                            indexhighest = i;
                        }
                    }

                    //  We check if we have certain release number installed
    				if ( releaseNumber.compareTo( installedReleaseNumber ) == 0 )
    				{
                        // Installed
                        setInstalledStatus( "installed" );
                        // We set the install location
                        SetInstallLocation( softObj[ i ].getInstallLocation() );
                		if ( gsLogAll != null )
                		{
                			gsLogAll.log( "IsAlreadyInstalled: installed: " + softObj[ i ].getInstallLocation() );
                		}
                		return;
                    }
                }

                // Compare the release we are installing with the highest release installed:
                // > 0 if ours is newer, 0 if equal, < 0 if ours is older.
                String installedReleaseNumber = softObj[ indexhighest ].getKey().getVersion().getUpdate();
                installedReleaseNumberPartNumber = getReleaseNumberPartNumber( installedReleaseNumber );
                installedReleaseNumberPartLetter = getReleaseNumberPartLetter( installedReleaseNumber );

                // Exact string matches already returned in the loop above, so the strings differ
                // here and the numeric and letter parts decide. For example "9" against installed
                // "10" gives -1 (ours older), although "9".compareTo("10") is positive. "019"
                // against "19" gives 0.
                int compare = releaseNumber.compareTo( installedReleaseNumber );
                if ( compare != 0 )
                {
                    if ( releaseNumberPartNumber > installedReleaseNumberPartNumber )
                    {
                        compare = 1;
                    }
                    else
                    {
                        if ( releaseNumberPartNumber == installedReleaseNumberPartNumber )
                        {
                            if ( releaseNumberPartLetter.compareTo( installedReleaseNumberPartLetter ) > 0 )
                            {
                                compare = 1;
                            }
                            else
                            {
                                if ( releaseNumberPartLetter.compareTo( installedReleaseNumberPartLetter ) == 0 )
                                {
                                    compare = 0;
                                }
                                else
                                {
                                    compare = -1;
                                }
                            }
                        }
                        else
                        {
                            compare = -1;
                        }
                    }
                }

                // We check if what we are installing we have already installed
                if ( compare == 0 )
                {
                	setInstalledStatus( "installed" );
                    if ( gsLogAll != null )
                    {
                        gsLogAll.log( "IsAlreadyInstalled: installed: " + softObj[ indexhighest ].getInstallLocation() );
                    }
                    return;
                }

                //	We check if the installed release is older
                if ( compare > 0 )
                {
                    // We have installed older
                    setInstalledStatus( "installedolder" );

                    // Delete the older
    				wizardBean = getWizardTree().findWizardBean( "setdeleteaddremovewizardaction" );
    				if ( wizardBean != null )
    				{
    	    			SetDeleteAddRemoveWizardAction setDeleteAddRemoveWizardAction = ( SetDeleteAddRemoveWizardAction ) ( Object ) wizardBean;
    	    			// Pass the key to add/remove programs.
    	    			setDeleteAddRemoveWizardAction.setKey( stringProductUID + "-" + softObj[ indexhighest ].getKey().getVersion().getMaintenance() + softObj[ indexhighest ].getKey().getVersion().getUpdate() );
    				}

                    if ( gsLogAll != null )
                    {
                        gsLogAll.log( "IsAlreadyInstalled: installed older: " + softObj[ indexhighest ].getInstallLocation() );
                    }
                    return;
                }
                else
				{
                    // We have installed newer
					setInstalledStatus( "installednewer" );
                    // Only the newer case points the install location at the installed copy. The
                    // older case leaves it unchanged.
                    SetInstallLocation( softObj[ indexhighest ].getInstallLocation() );
                    if ( gsLogAll != null )
                    {
                        gsLogAll.log( "IsAlreadyInstalled: installed newer: " + softObj[ indexhighest ].getInstallLocation() );
                    }
                    return;
				}
    		}
    	}
    	catch ( ServiceException se )
    	{}
	}

    /**
     * Takes the numeric part of a release number, dropping one trailing capital letter: "19A"
     * gives 19 and "19" gives 19. An empty string throws StringIndexOutOfBoundsException. Text
     * that is not digits after that throws NumberFormatException, which the ServiceException
     * handler in execute does not catch.
     */
    private int getReleaseNumberPartNumber( String releaseNumber )
    {
        // Remove the last letter
        char lastLetter = releaseNumber.charAt( releaseNumber.length() - 1 );
        if ( ( lastLetter >= 'A' ) && ( lastLetter <= 'Z' ) )
        {
            releaseNumber = releaseNumber.substring( 0, releaseNumber.length() - 1 );
        }

        return Integer.parseInt( releaseNumber );
    }
    
    /**
     * Returns the trailing capital letter, or a single space when there is none. A space sorts
     * below 'A', so "19" counts as lower than "19A".
     */
    private String getReleaseNumberPartLetter( String releaseNumber )
    {
        char lastLetter = releaseNumber.charAt( releaseNumber.length() - 1 );
        if ( ( lastLetter >= 'A' ) && ( lastLetter <= 'Z' ) )
        {
            return String.valueOf( lastLetter );
        }

        return " ";
    }
    
	// This is a recursive function to read the installed children
	// It does not log but can be used later to log what is installed
	private void ReadInstalledChildren( SoftwareObjectKey softobjkey, RegistryService regService )
	{
		// Every item has a UID and an instance number
		getWizard().getUI().displayUserMessage( "", softobjkey.getUID() + " " + softobjkey.getInstance(), 3 );
		try
		{
			SoftwareObjectKey softObjKeys[] = regService.getSoftwareObjectKeysWithParent( softobjkey );
			for ( int i = 0; i < softObjKeys.length; i++)
			{
                // If it has itself as a parent, we have to avoid recursion, since we then have infinite loop
                if ( softObjKeys[ i ].getUID().compareTo( softobjkey.getUID() ) != 0 )
                {
                    String beanId = getBeanId( softObjKeys[ i ].getUID() );
                    getWizard().getUI().displayUserMessage( "", softObjKeys[ i ].getUID() + " " + softObjKeys[ i ].getInstance() + " " + beanId, 3 );
                    ReadInstalledChildren( softObjKeys[ i ], regService );
                }
			}
		}
		catch ( ServiceException se )
		{
		}
	}
	
	// Displays the direct installed children of a software object
	private void DisplayItsChildren( SoftwareObject softobj, RegistryService regService )
	{
		try
        {	
        	ProductService ps = ( ProductService ) getService( "productService" );
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
        	// The id/UID string must be filled before getBeanId is used below. If the product
        	// service fails, nothing is displayed.
        	ReadChildren( ps, t, root );
        }
        catch ( ServiceException e )
        {
        	return;
        }
        
		// Every item has a UID and an instance number
		getWizard().getUI().displayUserMessage( "", softobj.getKey().getUID() + " " + softobj.getKey().getInstance(), 3 );
		try
		{
			SoftwareObjectKey softObjKeys[] = regService.getSoftwareObjectKeysWithParent( softobj.getKey() );
			for ( int i = 0; i < softObjKeys.length; i++)
			{
        		String beanId = getBeanId( softObjKeys[ i ].getUID() );
				getWizard().getUI().displayUserMessage( "", softObjKeys[ i ].getUID() + " " + softObjKeys[ i ].getInstance() + " " + beanId, 3 );
			}
		}
		catch ( ServiceException se )
		{
		}
	}

	// Get the installshield bean id that follows the 32 character uid and its separator
	private String getBeanId( String beanUID )
	{
		int pos = 0;
		String stringBeanId = "";
		pos = stringIdsUids.indexOf( beanUID + "|" );
		if ( pos != -1 )
		{
			// The offset 33 skips the UID and its "|". In "UID|beanId|" the bean id runs from
			// there to the next "|".
			int pos2= stringIdsUids.indexOf( "|", pos + 33 );
			stringBeanId = stringIdsUids.substring( pos + 33, pos2 );
		}
		else
		{
			return "";
		}
		
		return stringBeanId;
	}

	/**
	 * Holds alternating UID and bean id entries, each followed by "|". It is filled depth first by
	 * ReadChildren and never cleared, so each call appends again. indexOf then returns the first
	 * copy.
	 */
	private String stringIdsUids = "";
    // Get all the ids and uids of all beans
    private void ReadChildren( ProductService ps, ProductTree t, ProductBean root )
    {
        int c = t.getChildCount( root );
        for ( int i = 0; i < c; i++ )
        {
            ProductBean b = t.getChild( root, i );
            // We only care for features and components
            if ( ( b instanceof ProductFeature ) || ( b instanceof ProductComponent ) )
            {
            	// We add all the ids and uids into a string    		
            	String beanId = b.getBeanId();
            	String beanUID = resolveString( "$P(" + beanId + ".key.UID)" );
                stringIdsUids = stringIdsUids + beanUID + "|";
                stringIdsUids = stringIdsUids + beanId + "|";
            }
            ReadChildren( ps, t, b );
        }
	}
    
    // Get the installshield product bean id
    private String GetProductID()
    {
		 try
		 {
		 	ProductService ps = ( ProductService ) getService( "productService" );
		     ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
		     ProductBean root = t.getRoot();
		     // Throws ClassCastException if the tree root is not a Product.
		     Product product = ( Product ) root;
		     String productID = product.getBeanId();
		     return productID;
		 }
		 catch ( ServiceException e )
		 {
			 // An empty id makes the property lookups in execute resolve against "$P(.key...".
			 return "";
		 }
    }
    
	// Set the installshield install location
	private void SetInstallLocation( String installLocation )
	{
		try
		{
			ProductService ps = ( ProductService ) getService( "productService" );
		    ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
		    ProductBean root = t.getRoot();
		    Product product = ( Product ) root;
		    String productID = product.getBeanId();
	   		ps.setProductBeanProperty( "/product.xml", productID, "installLocation", installLocation );
		}
		catch ( ServiceException e )
		{
		}
	}

	// Convert the path given by the registry to the HFS style path
	private String toHfsStylePath( String path )
	{
		GSMacFileUtilsService mfService = null;
		try
		{
			mfService = ( GSMacFileUtilsService )GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, this );
		}
		catch ( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}
		
		// Without the service the path is not converted and null is returned.
		if ( mfService != null )
		{
			return mfService.toHfsStylePath( path );
		}
		
		return null;
	}

	public void build( WizardBuilderSupport support )
    {
		support.putRequiredService( "registryService" );
		support.putRequiredService( "productService" );
        try
        {
            support.putClass( "com.bellano.ishield.IsAlreadyInstalled" );
        }
		catch ( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}

		try
		{
            // The Mac property list and file utility services are added only when this check is
            // true during build.
            if ( com.bellano.util.OS.isMacOSX() )
            {
            	try
            	{
    		        GSServiceManager.getServiceManager().putService( GSMacPropertyListService.NAME, support );
    		        GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), support );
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

    /**
     * @param installedStatus the installedStatus to set
     */
    public void setInstalledStatus( String installedStatus )
    {
        this.installedStatus = installedStatus;
    }

    /**
     * @return the installedStatus
     */
    public String getInstalledStatus() 
    {
        return installedStatus;
    }
}
