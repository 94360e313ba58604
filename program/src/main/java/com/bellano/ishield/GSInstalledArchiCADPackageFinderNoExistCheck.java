package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;

/**
 * The GSInstalledArchiCADPackageFinderNoExistCheck class represents a finder for the requested installed ArchiCAD language
 * package, based on product and release codes, that doesn't check the existence of the <code>installLocation</code> directory.
 */
public class GSInstalledArchiCADPackageFinderNoExistCheck extends GSInstalledProductFinder
{
	/**
	 * These codes build the UID mask for the installer registry search. The release number must
	 * equal the update part of a matching object's version.
	 */
	private String	m_productCode;
	private String	m_productPlatformCode;
	private String	m_productVersionMajorCode;
	private String	m_productVersionMinorCode;
	private String	m_productCountryCode;
	private String	m_productReleaseCode;
	private String	m_productReleaseNumber;
	private String	m_productSubTypeCode;

	/**
	 * These names are matched against the parts of Mac preference file names and Windows registry
	 * subkey names.
	 */
	private String	m_productName;
	private String	m_productPlatform;
	private String	m_productCountry;
	private String	m_productRelease;
	private String	m_productType;
	
	/**
	 * Constructs an <code>GSInstalledArchiCADPackageFinderNoExistCheck</code> object with the default values set.
	 */
	public GSInstalledArchiCADPackageFinderNoExistCheck()
	{	
	}

	/**
	 * Constructs an <code>GSInstalledArchiCADPackageFinderNoExistCheck</code> object with the specified values set.
	 *
	 * @param services  		The wizard service object (not stored).
	 * @param productCode 	The product code.
	 * @param productPlatformCode	Product code of the running platform.
	 * @param productVersionMajorCode The major version code.
	 * @param productVersionMinorCode The minor version code.
	 * @param productCountryCode	Product country code.
	 * @param productReleaseCode	Product release code.
	 * @param productReleaseNumber	Product release number.
	 * @param productSubTypeCode	Product subtype code.
	 * @param productName		The product name.
	 * @param productCountry	Product country.
	 * @param productRelease	Product release.
	 * @param productType		Product subtype.
	 * @param productPlatform	The product's designated platform.
	 */
	public GSInstalledArchiCADPackageFinderNoExistCheck(WizardServices services, String productCode, String productPlatformCode, 
			        String productVersionMajorCode, String productVersionMinorCode, String productCountryCode,
			        String productReleaseCode, String productReleaseNumber, String productSubTypeCode,
			        String productName, String productCountry, String productRelease, String productType,
					String productPlatform)
	{
		m_productCode = productCode;
		m_productPlatformCode = productPlatformCode;
		m_productVersionMajorCode = productVersionMajorCode;
		m_productVersionMinorCode = productVersionMinorCode;
		m_productCountryCode = productCountryCode;
		m_productReleaseCode = productReleaseCode;
		m_productReleaseNumber = productReleaseNumber;
		m_productSubTypeCode = productSubTypeCode;
		m_productName = productName;
		m_productCountry = productCountry;
		m_productRelease = productRelease;
		m_productType = productType;
		m_productPlatform = productPlatform;
	}

	/**
	 * Gets the product code.
	 * 
	 * @return the product code.
	 */
	public String getProductCode() 
	{
		return m_productCode;
	}

	/**
	 * Sets the product code.
	 * 
	 * @param productCode
	 */
	public void setProductCode( String productCode ) 
	{
		m_productCode = productCode;
	}

	/**
	 * Gets the code of the running platform.
	 * 
	 * @return the platform code.
	 */
	public String getProductPlatformCode() 
	{
		return m_productPlatformCode;
	}

	/**
	 * Sets the code of the running platform.
	 * 
	 * @param productPlatformCode
	 */
	public void setProductPlatformCode( String productPlatformCode ) 
	{
		m_productPlatformCode = productPlatformCode;
	}

	/**
	 * Gets the product major version code.
	 * 
	 * @return the major version code.
	 */
	public String getProductVersionMajorCode() 
	{
		return m_productVersionMajorCode;
	}

	/**
	 * Sets the product major version code.
	 * 
	 * @param productVersionMajorCode
	 */
	public void setProductVersionMajorCode( String productVersionMajorCode ) 
	{
		m_productVersionMajorCode = productVersionMajorCode;
	}

	/**
	 * Gets the product minor version code.
	 * 
	 * @return the minor version code.
	 */
	public String getProductVersionMinorCode() 
	{
		return m_productVersionMinorCode;
	}

	/**
	 * Sets the product minor version code.
	 * 
	 * @param productVersionMinorCode
	 */
	public void setProductVersionMinorCode( String productVersionMinorCode ) 
	{
		m_productVersionMinorCode = productVersionMinorCode;
	}

	/**
	 * Gets the product country code.
	 * 
	 * @return the country code.
	 */
	public String getProductCountryCode() 
	{
		return m_productCountryCode;
	}

	/**
	 * Sets the product country code.
	 * 
	 * @param productCountryCode
	 */
	public void setProductCountryCode( String productCountryCode ) 
	{
		m_productCountryCode = productCountryCode;
	}

	/**
	 * Gets the product release code.
	 * 
	 * @return the release code.
	 */
	public String getProductReleaseCode() 
	{
		return m_productReleaseCode;
	}

	/**
	 * Sets the product release code.
	 * 
	 * @param productReleaseCode
	 */
	public void setProductReleaseCode( String productReleaseCode ) 
	{
		m_productReleaseCode = productReleaseCode;
	}

	/**
	 * Gets the product release number.
	 * 
	 * @return the release number.
	 */
	public String getProductReleaseNumber() 
	{
		return m_productReleaseNumber;
	}

	/**
	 * Sets the product release number.
	 * 
	 * @param productReleaseNumber
	 */
	public void setProductReleaseNumber( String productReleaseNumber ) 
	{
		m_productReleaseNumber = productReleaseNumber;
	}

	/**
	 * Gets the product subtype code.
	 * 
	 * @return the subtype code.
	 */
	public String getProductSubTypeCode() 
	{
		return m_productSubTypeCode;
	}

	/**
	 * Sets the product subtype code.
	 * 
	 * @param productSubTypeCode
	 */
	public void setProductSubTypeCode( String productSubTypeCode ) 
	{
		m_productSubTypeCode = productSubTypeCode;
	}

	/**
	 * Gets the product name.
	 * 
	 * @return the name.
	 */
	public String getProductName() 
	{
		return m_productName;
	}

	/**
	 * Sets the product name.
	 * 
	 * @param productName
	 */
	public void setProductName( String productName ) 
	{
		m_productName = productName;
	}

	/**
	 * Gets the designated platform of the product.
	 *
	 * <p>"3264" searches both registry views, "WIN32" the 32-bit one, anything else the 64-bit one.</p>
	 * 
	 * @return the designated platform.
	 */
	public String getProductPlatform() 
	{
		return m_productPlatform;
	}

	/**
	 * Sets the designated platform of the product.
	 *
	 * <p>"3264" searches both registry views, "WIN32" the 32-bit one, anything else the 64-bit one.</p>
	 * 
	 * @param productPlatform
	 */
	public void setProductPlatform( String productPlatform ) 
	{
		m_productPlatform = productPlatform;
	}

	/**
	 * Gets the product country.
	 *
	 * <p>The value "GEN" matches any registered country.</p>
	 * 
	 * @return the designated country.
	 */
	public String getProductCountry() 
	{
		return m_productCountry;
	}

	/**
	 * Sets the product country.
	 *
	 * <p>The value "GEN" matches any registered country.</p>
	 * 
	 * @param productCountry
	 */
	public void setProductCountry( String productCountry ) 
	{
		m_productCountry = productCountry;
	}

	/**
	 * Gets the product release.
	 * 
	 * @return the product release.
	 */
	public String getProductRelease() 
	{
		return m_productRelease;
	}

	/**
	 * Sets the product release.
	 * 
	 * @param productRelease
	 */
	public void setProductRelease( String productRelease ) 
	{
		m_productRelease = productRelease;
	}

	/**
	 * Gets the product type.
	 * 
	 * @return the product type.
	 */
	public String getProductType() 
	{
		return m_productType;
	}

	/**
	 * Sets the product type.
	 * 
	 * @param productType
	 */
	public void setProductType( String productType ) 
	{
		m_productType = productType;
	}

	// GSInstalledProductFinder methods
	/**
	 * <p>Searches for installed product through the installer registry.</p>
	 */
	@SuppressWarnings("deprecation")
	protected void searchInstallerRegistry()
	{
		// The mask is the codes joined by runs of 'F', which isMatchingUID treats as wildcards, so
		// only the code positions are compared. Each code must have the exact width of its place
		// in the UID, since matching is by position. A null field appends the text "null".
		String mask = new StringBuffer().append( m_productCode ).append( "FFF" ).append( m_productPlatformCode ).append( "FFF" ).
				append( m_productVersionMajorCode ).append( "FF" ).append( m_productVersionMinorCode ).append( "FF" ).
				append( m_productCountryCode ).append( m_productSubTypeCode ).append( "FFFF" ).append( m_productReleaseCode ).append( "F000" ).toString();

		// A ServiceException ends the search quietly and keeps any products already added.
		try
		{
			RegistryService registryService = (RegistryService) m_services.getService( "registryService" );
			if( registryService != null )
			{
				String[] uids = registryService.getAllSoftwareObjectUIDs();
				for( int i = 0; i < uids.length; i++ )
				{
					if( isMatchingUID( mask, uids[i] ) )
					{
						SoftwareObject[] sos = registryService.getSoftwareObjects( uids[i] );
						for( int j = 0; j < sos.length; j++)
						{
							// The install location is used without checking that the directory
							// exists.
							File installLocation = new File( sos[j].getInstallLocation() );
							// m_productReleaseNumber must not be null, since it is the receiver of
							// equals.
							if( m_productReleaseNumber.equals( sos[j].getKey().getVersion().getUpdate() ) )
							{	
								GSInstalledProduct ip = createInstalledProductDummy( installLocation );
								if( ip != null)
								{
									addInstalledProduct( ip );
								}
							}
						}
					}
				}
			}
		}
		catch( com.installshield.wizard.service.ServiceException sex )
		{
			// lets go on
		}
	}

	/**
	 * <p>Searches for installed product through the operating system specific registries.</p>
	 */
	protected void searchPlatformRegistry()
	{
		if( OS.isMacOSX() )
		{
			searchPlatformRegistryImplMac();
		}
		else
		{
			searchPlatformRegistryImpl();
		}
	}

	private void searchPlatformRegistryImplMac()
	{
		// One leading zero is dropped so the code matches the unpadded numbers in the names: "05"
		// becomes "5" and "00" becomes "0", but "005" only becomes "05". Both version codes must
		// be non-null.
		String searchVersionMajor = m_productVersionMajorCode;
		if( searchVersionMajor.startsWith( "0" ) )
		{
			searchVersionMajor = searchVersionMajor.substring( 1 );
		}
		String searchVersionMinor = m_productVersionMinorCode;
		if( searchVersionMinor.startsWith( "0" ) )
		{
			searchVersionMinor = searchVersionMinor.substring( 1 );
		}

		// the preference file names use "AC" for ArchiCAD
		String productName = m_productName;
		// The comparison ignores case, so "ARCHICAD" also maps to "AC". The Windows search uses
		// m_productName unchanged.
		if( productName.compareToIgnoreCase( "ArchiCAD" ) == 0 )
		{
			productName = "AC";
		}
		
		String preferencesPath = System.getProperty( "user.home" );
		preferencesPath = new StringBuffer().append( preferencesPath ).append( "/Library/Preferences" ).toString();
		File preferencesFolder = new File( preferencesPath );
		// Without the folder there is nothing to search, and no product is added.
		if( ! preferencesFolder.exists() )
		{
			return;
		}
		File[] preferencesFiles = preferencesFolder.listFiles();
		String preferencesFileName;
		for( int i = 0; i < preferencesFiles.length; i++ ) 
		{
			preferencesFileName = preferencesFiles[i].getName();
			if( preferencesFileName.startsWith( "com.bellano." ) )
			{
				// 12 is the length of "com.bellano.", and 6 below is the length of ".plist".
				preferencesFileName = preferencesFileName.substring( 12 );
				if( preferencesFileName.endsWith( ".plist" ) )
				{
					preferencesFileName = preferencesFileName.substring( 0, preferencesFileName.length() - 6 );
					
					// expected name: <product> <major>.<minor>.<...> <country> <release> [<subtype>]
					int pos;

				    String registeredProduct = preferencesFileName;

				    // For "AC 12.0.3 INT R1 DEMO" the steps yield product "AC", major "12", minor
				    // "0", country "INT", release "R1" and subtype "DEMO". The third version part
				    // "3" is dropped. A name missing any part before the subtype is skipped.
				    pos = registeredProduct.indexOf( ' ' );
				    if( pos != -1 )
				    {
				    	String registeredVersionMajor = registeredProduct.substring( pos + 1 );
				    	registeredProduct = registeredProduct.substring( 0, pos );

				    	pos = registeredVersionMajor.indexOf( '.' );
				    	if( pos != -1 )
				    	{
				    		String registeredVersionMinor = registeredVersionMajor.substring( pos + 1 );
				    		registeredVersionMajor = registeredVersionMajor.substring( 0, pos );

					    	pos = registeredVersionMinor.indexOf( '.' );
					    	if( pos != -1 )
					    	{
					    		String registeredCountry = registeredVersionMinor.substring( pos + 1 );
					    		registeredVersionMinor = registeredVersionMinor.substring( 0, pos );

					    		pos = registeredCountry.indexOf( ' ' );
					    		if( pos != -1 )
					    		{
					    			registeredCountry = registeredCountry.substring( pos + 1 );
  
					    			pos = registeredCountry.indexOf( ' ' );
					    			if( pos != -1 )
					    			{
					    				String registeredRelease = registeredCountry.substring( pos + 1 );
					    				registeredCountry = registeredCountry.substring( 0, pos );

					    				String registeredSubType = "";
					    				// With a subtype part, everything after the release,
					    				// spaces included, becomes the subtype. Without one, the
					    				// subtype is "FULL".
					    				pos = registeredRelease.indexOf( ' ' );
					    				if( pos != -1 )
					    				{
					    					registeredSubType = registeredRelease.substring( pos + 1 );

					    					registeredRelease = registeredRelease.substring( 0, pos );
					    				}
					    				else
					    				{
					    					registeredSubType = "FULL";
					    				}


					    				// match product, version, country ("GEN" matches any), release and subtype
					    				if( ( registeredProduct.compareTo( productName ) == 0 ) &&
					    						( registeredVersionMajor.compareTo( searchVersionMajor ) == 0 ) && 
					    						( registeredVersionMinor.compareTo( searchVersionMinor ) == 0 ) && 
					    						( ( m_productCountry.compareTo( "GEN" ) == 0 ) || ( registeredCountry.compareTo( m_productCountry ) == 0 ) ) &&
					    						equalRelease( registeredRelease, m_productRelease ) && 
					    		                ( registeredSubType.compareTo( m_productType ) == 0 ) )
					    				{
					    					// The path comes from "/Last Started Path", and its
					    					// parent folder becomes the product location. If the
					    					// list can't be read the path is empty,
					    					// getParentFile() returns null, and the product is
					    					// added with a null location.
					    					File installLocation = new File ( getInstallationLocationFromPlistFile( preferencesFiles[i].getAbsolutePath() ) );
					    					GSInstalledProduct ip = createInstalledProductDummy( installLocation.getParentFile() );
					    					if( ip != null)
					    					{
					    						addInstalledProduct( ip );
					    					}
					    				}
					    			}
					    		}
					    	}
				    	}
				    }
				}
			}
		}
	}

	/**
	 * Searches the Windows registry under the product key for installed ArchiCAD language packages,
	 * in the 32-bit view, the 64-bit view or both, depending on the designated platform.
	 *
	 * @see GSWinRegistryUtilsService
	 */
	private void searchPlatformRegistryImpl()
	{
		String searchVersionMajor = m_productVersionMajorCode;
		if( searchVersionMajor.startsWith( "0" ) )
		{
			searchVersionMajor = searchVersionMajor.substring( 1 );
		}
		String searchVersionMinor = m_productVersionMinorCode;
		if( searchVersionMinor.startsWith( "0" ) )
		{
			searchVersionMinor = searchVersionMinor.substring( 1 );
		}
		// The product name goes into the key unchanged, e.g. "SOFTWARE\Graphisoft\ArchiCAD".
		String key = new StringBuffer().append( "SOFTWARE\\Bellano\\" ).append( m_productName ).toString();

		try
		{
			// If the registry service can't be obtained, the search ends without adding anything.
			GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService) GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, m_services );
			if( gswrs != null )
			{
				String[] subkeys;
				// wow64 mode 1 and 2 select the two registry views
				int wow64Mode = 1;
				int loopCount = 1;
				// m_productPlatform must not be null. "3264" runs the loop twice, with mode 1 and
				// then mode 2. "WIN32" runs it once with mode 1, and any other value runs it once
				// with mode 2.
				if( m_productPlatform.equalsIgnoreCase( "3264" ) )
				{
					// search both registry views
					loopCount = 2;
				}
				else if( m_productPlatform.equalsIgnoreCase( "WIN32" ) )
				{
					wow64Mode = 1;
				}
				else
				{
					wow64Mode = 2;
				}
				for( int j = 0; j < loopCount; j++)
				{
					if( loopCount == 2 )
					{
						if( j == 0 )
						{
							wow64Mode = 1;
						}
						else
						{
							wow64Mode = 2;
						}
					}
					subkeys = gswrs.getSubKeyNames( 0, wow64Mode, key );
					// A view with no subkeys is skipped, and with "3264" the other view is still
					// searched.
					if( ( subkeys != null) && ( subkeys.length > 0 ) )
					{
						int pos;
						for( int i = 0; i < subkeys.length; i++ )
						{
							// expected name: <product> <major>.<minor>.<...> <country> <release> [<subtype>]
							String registeredProduct = subkeys[i];
							// Subkey names are split the same way as the Mac preference file
							// names.
							pos = registeredProduct.indexOf( ' ' );
							if( pos != -1 )
							{
								String registeredVersionMajor = registeredProduct.substring( pos + 1 );
								registeredProduct = registeredProduct.substring( 0, pos );

								pos = registeredVersionMajor.indexOf( '.' );
								if( pos != -1 )
								{
									String registeredVersionMinor = registeredVersionMajor.substring( pos + 1 );
									registeredVersionMajor = registeredVersionMajor.substring( 0, pos );

									pos = registeredVersionMinor.indexOf( '.' );
									if( pos != -1 )
									{
										String registeredCountry = registeredVersionMinor.substring( pos + 1 );
										registeredVersionMinor = registeredVersionMinor.substring( 0, pos );
										pos = registeredCountry.indexOf( ' ' );
										if( pos != -1 )
										{
											registeredCountry = registeredCountry.substring( pos + 1 );
	
											pos = registeredCountry.indexOf( ' ' );
											if( pos != -1 )
											{
												String registeredRelease = registeredCountry.substring( pos + 1 );
												registeredCountry = registeredCountry.substring( 0, pos );

												String registeredSubType = "";
												pos = registeredRelease.indexOf( ' ' );
												if( pos != -1 )
												{
													registeredSubType = registeredRelease.substring( pos + 1 );
													registeredRelease = registeredRelease.substring( 0, pos );
												}
												else
												{
													registeredSubType = "FULL";
												}

												// find the first digit of the release
												pos = 0;
												int registeredReleaseLength = registeredRelease.length();
												while( pos < registeredReleaseLength )
												{
													if( Character.isDigit( registeredRelease.charAt( pos ) ) )
													{
														break;
													}
													++pos;
												}


												// match product, version, country ("GEN" matches any), release and subtype
												if( ( registeredProduct.compareTo( m_productName ) == 0 )  && 
														( registeredVersionMajor.compareTo( searchVersionMajor ) == 0 ) && 
														( registeredVersionMinor.compareTo( searchVersionMinor ) == 0 ) && 
														( ( m_productCountry.compareTo( "GEN" ) == 0 ) || ( registeredCountry.compareTo( m_productCountry ) == 0 ) ) &&
														equalRelease( registeredRelease, m_productRelease ) && 
														( registeredSubType.compareTo( m_productType ) == 0) )
												{
													// The location is the subkey's default value, and
													// its parent folder becomes the product location. An
													// empty value gives a null parent.
													File installLocation = new File( gswrs.getRegistryValue( 0, wow64Mode, new StringBuffer().append( key ).append( "\\" ).append( subkeys[i] ).toString(), "", false ) );
													GSInstalledProduct ip = createInstalledProductDummy( installLocation.getParentFile() );
													if( ip != null)
													{
														addInstalledProduct( ip );
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch( GSServiceException gssex )
		{
			// let me go on
		}
	}

	/**
	 * Compares releases ignoring case, treating a leading lowercase "v" as "R", so "v12" matches
	 * "R12" and "r12". release1 must be non-null. Unless the two are equal, neither may be empty,
	 * since the first character is taken.
	 */
	private boolean equalRelease(String release1, String release2)
	{
		if( release1.equalsIgnoreCase( release2 ) )
		{
			return true;
		}
		if( release1.substring( 0, 1 ).equals( "v" ) )
		{
			String release1Temp = new StringBuffer().append( "R" ).append( release1.substring( 1 ) ).toString();
			return release1Temp.equalsIgnoreCase( release2 );
		}
		if( release2.substring( 0, 1 ).equals( "v" ) )
		{
			String release2Temp = new StringBuffer().append( "R" ).append( release2.substring( 1 ) ).toString();
			return release2Temp.equalsIgnoreCase( release1 );
		}
		return false;
	}

	/**
	 * Returns "" when the service or the property list can't be had. Errors are logged, not
	 * thrown.
	 */
	private final String getInstallationLocationFromPlistFile( String propertyListFile )
	{
		GSMacPropertyListService mplService = null;
		try
		{
			 mplService = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, m_services );
		}
		catch(GSServiceException gssex)
		{
			m_services.logEvent( this, "err", gssex );
		}
		if( mplService != null )
		{
			GSMacPropertyList propertyList = null;
			try
			{
				 propertyList = mplService.openPropertyList( propertyListFile );
			}
			catch( IOException ioex )
			{
				m_services.logEvent( this, "err", ioex );
			}
			if( propertyList != null )
			{
				// The key is a path into the property list, not a plain name.
				return propertyList.getProperty( "/Last Started Path" );
			}
		}
		return "";
	}

	/**
	 * Only the location carries information. The version fields are blanks and 0.
	 */
	private GSInstalledProduct createInstalledProductDummy( File installLocation )
	{
		GSProductVersion productVersion = new GSProductVersion( " ", " ", " ", " ", 0, 0, " ", " ", " " );
		return new GSInstalledProduct( productVersion, installLocation );
	}
	
	/**
	 * Validates a given UID with a given mask.
	 *
	 * <p>Every character of the UID must equal the character at the same position of the
	 * <code>mask</code>, except where the mask has 'F', which matches any character.</p>
	 *
	 * @param mask specifies the mask to compare against
	 * @param uid  the UID to compare to the given mask
	 * @return     <code>true</code> if the specified UID matches the filter
	 */
	private static final boolean isMatchingUID ( String mask, String uid )
	{
		// Only the UID's length is walked, so a UID shorter than the mask matches on its prefix
		// alone. A UID longer than the mask does not match.
		if( uid.length() > mask.length() )
			return false;
		for( int i = 0; i < uid.length(); ++i )
		{
			if( uid.charAt( i ) != mask.charAt( i ) )
			{
				if( mask.charAt( i ) != 'F' )
				{
					return false;
				}
			}
		}
		return true;
	}

}
