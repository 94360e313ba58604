/*
 * Finds installed copies of a server-manager application that match one product, described both by
 * short code strings and by display strings, and hands each match to the inherited
 * addInstalledProduct. searchInstallerRegistry lists the UIDs in the installer's registry service
 * and keeps the software objects whose UID fits a wildcard mask built from the code fields and
 * whose install folder holds the application. searchPlatformRegistry instead parses version,
 * country, release and sub-type out of Mac preference file names or Windows registry subkey names,
 * and compares them with the display fields. Each candidate folder goes through
 * createInstalledProduct and is added only when GSProductVersionComparator judges it the same
 * product as the hotfix version held by the wizard's installed-product check panel, under the
 * country filter when that wizard bean exists. The fields are read when a search runs, so the long
 * constructor or the setters must fill them before either search is called.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;

/**
 * Keeps two descriptions of the target product: the code fields feed the installer UID mask, and
 * the display fields feed the name parsing in the platform searches.
 */
public class GSInstalledBIMServerManagerPackageFinder extends GSInstalledProductFinder
{
	/**
	 * Product code placed first in the installer UID mask; a null value is appended by
	 * StringBuffer as the four letters "null", which then have to appear literally in a UID.
	 */
	private String m_productCode;
	/**
	 * Platform code, placed in the UID mask between two runs of three 'F' wildcards.
	 */
	private String m_productPlatformCode;
	/**
	 * Major version code, used verbatim in the UID mask and, with one leading zero removed, as the
	 * major version the platform searches look for: "05" becomes "5", but "005" only becomes "05".
	 */
	private String m_productVersionMajorCode;
	/**
	 * Minor version code, used in the same two ways as the major code, including the
	 * one-leading-zero strip in the platform searches.
	 */
	private String m_productVersionMinorCode;
	/**
	 * Country code for the UID mask; unlike the country display field, it has no value that
	 * matches every country.
	 */
	private String m_productCountryCode;
	/**
	 * Release code, placed near the end of the UID mask, just before the final "F000".
	 */
	private String m_productReleaseCode;
	/**
	 * Compared with equals against the update part of each matching software object's version key
	 * in CheckMask, so it must be non-null once any UID fits the mask.
	 */
	private String m_productReleaseNumber;
	/**
	 * Sub-type code, appended right after the country code with no wildcard filler between the
	 * two.
	 */
	private String m_productSubTypeCode;
  
	private String m_productName;
	/**
	 * Name prefixes that the platform searches try in array order. Starting as an empty array
	 * means a finder built with the no-argument constructor runs zero loop passes over names until
	 * the array is set.
	 */
	private String[] m_localizedProductNames = new String[0];
	/**
	 * Chooses the Windows registry view: "WIN32" in any letter case gives view 1 and any other
	 * value gives view 2. The Windows search calls equalsIgnoreCase on it, so it must be non-null
	 * there, while the Mac search never reads it.
	 */
	private String m_productPlatform;
	/**
	 * Country to match in the platform searches: the exact value "GEN" accepts any registered
	 * country, and any other value must equal the registered country, case-sensitive.
	 */
	private String m_productCountry;
	/**
	 * Release to match through equalRelease, which ignores letter case and treats a leading
	 * lowercase 'v' on one side as 'R'.
	 */
	private String m_productRelease;
	/**
	 * Sub-type to match; a registered name that ends after its release counts as sub-type "FULL",
	 * so "FULL" here is the value that finds such names.
	 */
	private String m_productType;

	/**
	 * Leaves every code and display field null and the name array empty. Before a platform search
	 * the version codes, country, release and type must be set, because the search calls string
	 * methods on them.
	 */
	public GSInstalledBIMServerManagerPackageFinder() {}

	/**
	 * Stores each argument in its field as passed; the localized name array is kept by reference,
	 * not copied.
	 */
	public GSInstalledBIMServerManagerPackageFinder( WizardServices services, String productCode, String productPlatformCode, String productVersionMajorCode, String productVersionMinorCode, String productCountryCode, String productReleaseCode, String productReleaseNumber, String productSubTypeCode, String productName, String[] localizedProductNames, String productCountry, String productRelease, String productType, String productPlatform )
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
		m_localizedProductNames = localizedProductNames;
		m_productCountry = productCountry;
		m_productRelease = productRelease;
		m_productType = productType;
		
		m_productPlatform = productPlatform;
	}

	public String getProductCode()
	{
		return m_productCode;
	}

	public void setProductCode( String productCode )
	{
		m_productCode = productCode;
	}

	public String getProductPlatformCode()
	{
		return m_productPlatformCode;
	}

	public void setProductPlatformCode( String productPlatformCode )
	{
		m_productPlatformCode = productPlatformCode;
	}

	public String getProductVersionMajorCode()
	{
		return m_productVersionMajorCode;
	}

	/**
	 * Only the stored string changes here; the leading-zero strip happens later, each time a
	 * platform search runs.
	 */
	public void setProductVersionMajorCode( String productVersionMajorCode )
	{
		m_productVersionMajorCode = productVersionMajorCode;
	}

	public String getProductVersionMinorCode()
	{
		return m_productVersionMinorCode;
	}

	public void setProductVersionMinorCode( String productVersionMinorCode )
	{
		m_productVersionMinorCode = productVersionMinorCode;
	}

	public String getProductCountryCode()
	{
		return m_productCountryCode;
	}

	public void setProductCountryCode( String productCountryCode )
	{
		m_productCountryCode = productCountryCode;
	}

	public String getProductReleaseCode()
	{
		return m_productReleaseCode;
	}

	public void setProductReleaseCode( String productReleaseCode )
	{
		m_productReleaseCode = productReleaseCode;
	}

	public String getProductReleaseNumber()
	{
		return m_productReleaseNumber;
	}

	public void setProductReleaseNumber( String productReleaseNumber )
	{
		m_productReleaseNumber = productReleaseNumber;
	}

	public String getProductSubTypeCode()
	{
		return m_productSubTypeCode;
	}

	public void setProductSubTypeCode( String productSubTypeCode )
	{
		m_productSubTypeCode = productSubTypeCode;
	}
	
	public String getProductName()
	{
		return m_productName;
	}

	public void setProductName( String productName )
	{
		m_productName = productName;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements change the names
	 * the next platform search tries.
	 */
	public String[] getLocalizedProductNames()
	{
		return m_localizedProductNames;
	}

	/**
	 * Accepts the array by reference; its order sets the priority of prefix matches in the Mac
	 * search.
	 */
	public void setLocalizedProductNames( String[] localizedProductNames )
	{
		m_localizedProductNames = localizedProductNames;
	}

	public String getProductPlatform()
	{
		return m_productPlatform;
	}

	public void setProductPlatform( String productPlatform )
	{
		m_productPlatform = productPlatform;
	}

	public String getProductCountry()
	{
		return m_productCountry;
	}

	/**
	 * Set this to "GEN" to let the platform searches accept any registered country.
	 */
	public void setProductCountry( String productCountry )
	{
		m_productCountry = productCountry;
	}

	public String getProductRelease()
	{
		return m_productRelease;
	}

	/**
	 * Values starting with lowercase 'v' still match names that spell the same release with 'R',
	 * through equalRelease.
	 */
	public void setProductRelease( String productRelease )
	{
		m_productRelease = productRelease;
	}

	public String getProductType()
	{
		return m_productType;
	}

	/**
	 * Compared case-sensitively with the parsed sub-type, which defaults to "FULL" when the name
	 * gives none.
	 */
	public void setProductType( String productType )
	{
		m_productType = productType;
	}

        /**
         * Looks up the installer registry service through the inherited m_services, lists every
         * software object UID and passes each one, together with the product mask, to CheckMask. A
         * null service means nothing is searched. A ServiceException from the lookup or the
         * listing ends the search quietly, keeping whatever products were already added.
         */
        protected void searchInstallerRegistry()
        {
                try
                {
                        RegistryService registryService = (RegistryService)m_services.getService( "registryService" );

                        if( registryService != null )
                        {
                                String[] uids = registryService.getAllSoftwareObjectUIDs();

                                for( int i = 0; i < uids.length; i++ )
                                {
                                        // Worked example: codes "AB", "W", "05", "00", "CC", "S"
                                        // and "R1" give the mask "ABFFFWFFF05FF00FFCCSFFFFR1F000".
                                        // isMatchingUID treats every 'F' in the mask as a
                                        // wildcard, including any 'F' that comes from a code value
                                        // itself.
                                        String mask = new StringBuffer().append( m_productCode ).append( "FFF" ).append( m_productPlatformCode ).append( "FFF" ).append( m_productVersionMajorCode ).append( "FF" ).append( m_productVersionMinorCode ).append( "FF" ).append( m_productCountryCode ).append( m_productSubTypeCode ).append( "FFFF" ).append( m_productReleaseCode ).append( "F000" ).toString();
                                        CheckMask( mask, uids[i], registryService );
                                }
                        }
                }
                catch( ServiceException sex ) {}
        }

        /**
         * For a UID that fits the mask, checks each software object registered under it. The
         * application must exist inside the object's install location and the object's version
         * update must equal m_productReleaseNumber. The install folder is then turned into a
         * GSInstalledProduct and added when the comparator accepts it. A ServiceException while
         * fetching the objects is swallowed, and the rest of this UID is skipped.
         */
        private void CheckMask( String mask, String uid, RegistryService registryService )
        {
                if( isMatchingUID( mask, uid ) )
                {
                        try {
                                SoftwareObject[] sos = registryService.getSoftwareObjects( uid );
                                for( int j = 0; j < sos.length; j++ )
                                {
                                        // The recorded install location is taken as the folder;
                                        // the application name is appended to it below.
                                        File installLocation = new File( sos[j].getInstallLocation() );
                                        // The running platform decides the name looked for: the
                                        // ".app" bundle on Mac, the ".exe" file on every other OS.
                                        if( OS.isMacOSX() )
                                                installLocation = new File( installLocation, "BIM Server Manager.app" );
                                        else
                                                installLocation = new File( installLocation, "BIM Server Manager.exe" );

                                        // The existence test runs first, so the version key is
                                        // read only for objects whose application is present.
                                        if( installLocation.exists() && m_productReleaseNumber.equals( sos[j].getKey().getVersion().getUpdate() ) ) {

                                                // Hands over the folder that holds the application,
                                                // not the application path itself.
                                                GSInstalledProduct ip = createInstalledProduct( installLocation.getParentFile() );
                                                if( ip != null ) {
                                                        WizardBean wizardBean;
                                                        // The bean is cast without a check, and the prints
                                                        // and comparison below dereference it, so the wizard
                                                        // tree must hold a GSInstalledProductCheckPanel
                                                        // under this ID.
                                                        wizardBean = getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
                                                        GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;
                                                        GSProductVersionComparator comparator = new GSProductVersionComparator();

																									// Writes diagnostics to standard output, field by
																									// field: first the found product's version, then the
																									// panel's hotfix version. No state changes here.
																									System.out.println( "BIM Server Manager installation information" );
																									System.out.println( ( new Integer( ip.getProductVersion().getBuildNumber() ) ).toString() );
																									System.out.println( ip.getProductVersion().getCodeName() );
																									System.out.println( ip.getProductVersion().getLanguage() );
																									System.out.println( ip.getProductVersion().getPlatform() );
																									System.out.println( ip.getProductVersion().getPrefsPostFix() );
																									System.out.println( ip.getProductVersion().getProductType() );
																									System.out.println( ip.getProductVersion().getShortVersionString() );
																									System.out.println( ip.getProductVersion().getVersionString() );
														
																									System.out.println( ( new Integer( gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber() ) ).toString() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getCodeName() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getLanguage() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getPlatform() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getPrefsPostFix() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getProductType() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getShortVersionString() );
																									System.out.println( gsInstalledProductCheckPanel.getHotfixProductVersion().getVersionString() );

                                                        // Stays empty when the wizard tree has no country
                                                        // filter action; otherwise it takes that action's
                                                        // current filter.
                                                        String countryFilter = "";
                                                        WizardBean wb;

                                                        if( ( wb = getWizardTree().findWizardBean( "countryfilterwizardaction" ) ) != null )
                                                        {
                                                                CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction)wb;
                                                                countryFilter = countryFilterWizardAction.getCountryFilter();
                                                        }

                                                        // Only a product judged the same as the hotfix
                                                        // version under the filter is added; the others are
                                                        // dropped without any message.
                                                        if( comparator.isSameProduct( ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), countryFilter ) )
                                                                addInstalledProduct( ip );
                                                }
                                        }
                                }
                        }
                        catch( ServiceException sex ) {}
                }
        }		

	/**
	 * Dispatches on the running OS: Mac scans the user's preference files, and every other OS
	 * reads the Windows registry through the platform registry service.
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

       /**
        * Scans ~/Library/Preferences for com.bellano.<localized name>...plist files whose names
        * encode a matching version, and adds the install found at the path stored in each plist.
        */
       private void searchPlatformRegistryImplMac()
       {
               // Strips one leading zero so the code compares with the unpadded number in file
               // names: "05" gives "5", "10" stays "10", "00" gives "0" and "0" gives the empty
               // string.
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

               // Builds the path of the Preferences folder inside the user's home directory; if
               // that folder is missing, the search ends with nothing added.
               String preferencesPath = System.getProperty( "user.home" );
               preferencesPath = new StringBuffer().append( preferencesPath ).append( "/Library/Preferences" ).toString();

               File preferencesFolder = new File( preferencesPath );
               if( !preferencesFolder.exists() )
                       return;

               // Files are visited in the order listFiles returns them, which is also the order in
               // which matches are added.
               File[] preferencesFiles = preferencesFolder.listFiles();
               for( int i = 0; i < preferencesFiles.length; i++ )
               {
                       String preferencesFileName = preferencesFiles[i].getName();
                       if( preferencesFileName.startsWith( "com.bellano." ) )
                       {
                               // Drops the 12-character "com.bellano." prefix; files without it
                               // are ignored.
                               preferencesFileName = preferencesFileName.substring( 12 );
                               if( preferencesFileName.endsWith( ".plist" ) )
                               {
                                       // Cuts the 6-character ".plist" suffix, leaving the product
                                       // name followed by the version text.
                                       preferencesFileName = preferencesFileName.substring( 0, preferencesFileName.length() - 6 );
                                       int j;

                                       // Takes the first localized name that prefixes the rest,
                                       // case-sensitive, so array order matters. An earlier "Name"
                                       // also prefixes "Name Pro 5.0.1 CC R1" and leaves " Pro
                                       // 5.0.1 CC R1", whose major part then parses as "Pro 5" and
                                       // never matches.
                                       for( j = 0; j < m_localizedProductNames.length; j++ )
                                       {
                                               if( preferencesFileName.startsWith( m_localizedProductNames[j] ) )
                                                       break;
                                       }
                                       // j reaches the array length only when no name matched, and
                                       // such files are skipped.
                                       if( j != m_localizedProductNames.length )
                                       {
                                               // Removes the matched name, so the text left starts
                                               // at the separator before the version.
                                               preferencesFileName = preferencesFileName.substring( m_localizedProductNames[j].length() );

                                               String registeredProduct = m_productName;
                                               String registeredVersionMajor = "";
                                               String registeredVersionMinor = "";
                                               String registeredCountry = "";
                                               String registeredRelease = "";
                                               String registeredSubType = "";

                                               // Worked example: with the localized name "Name",
                                               // the file "com.bellano.Name 5.0.1 CC R1
                                               // ST.plist" leaves " 5.0.1 CC R1 ST" here. That
                                               // splits into major "5", minor "0", country "CC",
                                               // release "R1" and subtype "ST". Everything before
                                               // the first space is skipped, and the "1" between
                                               // the second '.' and the next space is dropped. A
                                               // name missing any separator up to the release is
                                               // never tested, and a missing subtype becomes
                                               // "FULL".
                                               int pos = preferencesFileName.indexOf( ' ' );
                                               if( pos != -1 )
                                               {
                                                       registeredVersionMajor = preferencesFileName.substring( pos + 1 );
                                                       pos = registeredVersionMajor.indexOf( '.' );
                                                       if( pos != -1 )
                                                       {
                                                               registeredVersionMinor = registeredVersionMajor.substring( pos + 1 );
                                                               registeredVersionMajor = registeredVersionMajor.substring( 0, pos );
                                                               pos = registeredVersionMinor.indexOf( '.' );
                                                               if( pos != -1 )
                                                               {
                                                                       registeredCountry = registeredVersionMinor.substring( pos + 1 );
                                                                       registeredVersionMinor = registeredVersionMinor.substring( 0, pos );
                                                                       pos = registeredCountry.indexOf( ' ' );
                                                                       if( pos != -1 )
                                                                       {
                                                                               registeredCountry = registeredCountry.substring( pos + 1 );
                                                                               pos = registeredCountry.indexOf( ' ' );
                                                                               if( pos != -1 )
                                                                               {
                                                                                       registeredRelease = registeredCountry.substring( pos + 1 );
                                                                                       registeredCountry = registeredCountry.substring( 0, pos );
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


															// Prints each parsed value beside the value it is
															// compared with; only diagnostics, and printed
															// whether or not the comparison below succeeds.
															System.out.println( new StringBuffer().append( registeredVersionMajor ).append( " " ).append( searchVersionMajor ).toString() );
															System.out.println( new StringBuffer().append( registeredVersionMinor ).append( " " ).append( searchVersionMinor ).toString() );
															System.out.println( new StringBuffer().append( m_productCountry ).append( " " ).append( registeredCountry ).toString() );
															System.out.println( new StringBuffer().append( registeredRelease ).append( " " ).append( m_productRelease ).toString() );
                                                                                       

                                                                                       // checking
                                                                                       if( registeredVersionMajor.compareTo( searchVersionMajor ) == 0 &&
                                                                                               registeredVersionMinor.compareTo( searchVersionMinor ) == 0 &&
                                                                                               (m_productCountry.compareTo( "GEN" ) == 0 || registeredCountry.compareTo( m_productCountry ) == 0) && equalRelease( registeredRelease, m_productRelease ) &&
                                                                                               registeredSubType.compareTo( m_productType ) == 0 )
                                                                                       {
                                                                                               // Reads the install path stored in this same plist
                                                                                               // file through getInstallationLocationFromPlistFile.
                                                                                               File installLocation = new File( getInstallationLocationFromPlistFile( preferencesFiles[i].getAbsolutePath() ) );

                                                                                               // Only existence is tested here, so a directory such
                                                                                               // as an application bundle is accepted; the Windows
                                                                                               // search also demands a regular file.
                                                                                               if( installLocation.exists() )
                                                                                               {
                                                                                                       System.out.println();
                                                                                                    /* installations inside a TeamworkServer folder are skipped */
                                                                                                    if (installLocation.getParentFile().getAbsolutePath().toUpperCase().endsWith( "\\TEAMWORKSERVER" ) ||
                                                                                                        installLocation.getParentFile().getAbsolutePath().toUpperCase().endsWith( "/TEAMWORKSERVER" )
                                                                                                        )
                                                                                                      continue;

                                                                                                       // Uses the folder that contains the stored path,
                                                                                                       // after the skip above has ruled out the excluded
                                                                                                       // parent folder.
                                                                                                       GSInstalledProduct ip = createInstalledProduct( installLocation.getParentFile() );
                                                                                                       if( ip != null ) {
                                                                                                               WizardBean wizardBean;
                                                                                                               wizardBean = getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
                                                                                                               GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;
                                                                                                               GSProductVersionComparator comparator = new GSProductVersionComparator();

                                                                                                               String countryFilter = "";
                                                                                                               WizardBean wb;

                                                                                                               if( ( wb = getWizardTree().findWizardBean( "countryfilterwizardaction" ) ) != null )
                                                                                                               {
                                                                                                                       CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction)wb;
                                                                                                                       countryFilter = countryFilterWizardAction.getCountryFilter();
                                                                                                               }

                                                                                                               if( comparator.isSameProduct( ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), countryFilter ) )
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
       }

       /**
        * For each localized name, opens the vendor key for that name in the registry view chosen
        * from m_productPlatform and parses each subkey name into version, country, release and
        * sub-type. For each subkey whose parts match the display fields, it reads the installed
        * file path from that subkey and adds the product when it passes the same hotfix comparison
        * as the other searches. A GSServiceException anywhere in one name's pass abandons that
        * name and moves on to the next one.
        */
       private void searchPlatformRegistryImpl()
       {
               // Same one-leading-zero strip as the Mac search, so "05" is compared as "5".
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

               for( int localizedProductNameIndex = 0; localizedProductNameIndex < m_localizedProductNames.length; localizedProductNameIndex++ )
               {
                       // Key path under the vendor folder; the doubled backslashes are Java
                       // escapes for single backslashes in the registry path.
                       String key = new StringBuffer().append( "SOFTWARE\\Bellano\\" ).append( m_localizedProductNames[localizedProductNameIndex] ).toString();
                       try
                       {
                               // Looked up once for each localized name; a null service skips that
                               // name without an exception.
                               GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService( GSWinRegistryUtilsService.NAME, m_services );

                               if( gswrs != null )
                               {
                                       // Passed unchanged as the root key to every registry call
                                       // below.
                                       int rootkey = 0;
                                       // registry view: 1 for WIN32 products, 2 otherwise
                                       int wow64Mode = 1;
                                       // With loopCount fixed at 1 the loop body runs once, with
                                       // the view chosen from m_productPlatform; the j-based
                                       // choice inside the loop takes effect only when loopCount
                                       // is 2, trying view 1 and then view 2.
                                       int loopCount = 1;

                                   wow64Mode = m_productPlatform.equalsIgnoreCase( "WIN32" ) ? 1 : 2;

                                       for( int j = 0; j < loopCount; j++ )
                                       {
                                               if( loopCount == 2 )
                                               {
                                                       if( j == 0 )
                                                               wow64Mode = 1;
                                                       else
                                                               wow64Mode = 2;
                                               }

                                               String[] subkeys = gswrs.getSubKeyNames( rootkey, wow64Mode, key );

                                               // A null or empty subkey list leaves nothing to
                                               // parse for this name and view.
                                               if( subkeys != null && subkeys.length > 0 )
                                               {
                                                       for( int i = 0; i < subkeys.length; i++ )
                                                       {
                                                               String registeredProduct = m_productName;
                                                               String registeredVersionMajor = "";
                                                               String registeredVersionMinor = "";
                                                               String registeredCountry = "";
                                                               String registeredRelease = "";
                                                               String registeredSubType = "";
                                                               int pos = 0;

                                                               // Worked example: pos is 0, so the first character
                                                               // is always dropped. "A12.3.4 CC R2" becomes "12.3.4
                                                               // CC R2", which gives major "12" and minor "3", and
                                                               // leaves "4 CC R2". The "4" before the first space
                                                               // is discarded, then country "CC" and release "R2"
                                                               // are split off, and the sub-type defaults to
                                                               // "FULL".
                                                               registeredVersionMajor = subkeys[i].substring( pos + 1 );
                                                               pos = registeredVersionMajor.indexOf( '.' );
                                                               if( pos != -1 )
                                                               {
                                                                       registeredVersionMinor = registeredVersionMajor.substring( pos + 1 );
                                                                       registeredVersionMajor = registeredVersionMajor.substring( 0, pos );
                                                                       pos = registeredVersionMinor.indexOf( '.' );
                                                                       if( pos != -1 )
                                                                       {
                                                                               registeredCountry = registeredVersionMinor.substring( pos + 1 );
                                                                               registeredVersionMinor = registeredVersionMinor.substring( 0, pos );
                                                                               // Whatever lies between the second '.' and the next
                                                                               // space is discarded, as the worked example above
                                                                               // shows.
                                                                               pos = registeredCountry.indexOf( ' ' );
                                                                               if( pos != -1 )
                                                                               {
                                                                                       registeredCountry = registeredCountry.substring( pos + 1 );
                                                                                       pos = registeredCountry.indexOf( ' ' );
                                                                                       if( pos != -1 )
                                                                                       {
                                                                                               registeredRelease = registeredCountry.substring( pos + 1 );
                                                                                               registeredCountry = registeredCountry.substring( 0, pos );
                                                                                               pos = registeredRelease.indexOf( ' ' );
                                                                                               if( pos != -1 )
                                                                                               {
                                                                                                       registeredSubType = registeredRelease.substring( pos + 1 );
                                                                                                       registeredRelease = registeredRelease.substring( 0, pos );
                                                                                               }
                                                                                               else
                                                                                               {
                                                                                                       // A name that ends after its release counts as
                                                                                                       // sub-type "FULL".
                                                                                                       registeredSubType = "FULL";
                                                                                               }

                                                                                               pos = 0;
                                                                                               int registeredReleaseLength = registeredRelease.length();

                                                                                               for( ; pos < registeredReleaseLength && !Character.isDigit( registeredRelease.charAt( pos ) ); pos++ )
                                                                                               {
                                                                                               }

                                                                                               // check
                                                                                               if( registeredVersionMajor.compareTo( searchVersionMajor ) == 0 &&
                                                                                                       registeredVersionMinor.compareTo( searchVersionMinor ) == 0 &&
                                                                                                       (m_productCountry.compareTo( "GEN" ) == 0 || registeredCountry.compareTo( m_productCountry ) == 0) && equalRelease( registeredRelease, m_productRelease ) &&
                                                                                                       registeredSubType.compareTo( m_productType ) == 0 )
                                                                                               {
                                                                                                       // Reads the value stored under key\subkey, with the
                                                                                                       // value name and flag as shown, and treats it as the
                                                                                                       // path of the installed program file.
                                                                                                       File installLocation = new File( gswrs.getRegistryValue( rootkey, wow64Mode, new StringBuffer().append( key ).append( "\\" ).append( subkeys[i] ).toString(), "", false ) );
                                                                                                       // Requires an existing regular file, so its parent
                                                                                                       // below is the folder that holds the program.
                                                                                                       if( installLocation.exists() && installLocation.isFile()  )
                                                                                                       {
                                                                                                           /* installations inside a TeamworkServer folder are skipped */
                                                                                                          if (installLocation.getParentFile().getAbsolutePath().toUpperCase().endsWith( "\\TEAMWORKSERVER" ) ||
                                                                                                              installLocation.getParentFile().getAbsolutePath().toUpperCase().endsWith( "/TEAMWORKSERVER" )
                                                                                                              )
                                                                                                             continue;


                                                                                                           // Builds the product from that folder; a null result
                                                                                                           // skips this subkey.
                                                                                                           GSInstalledProduct ip = createInstalledProduct( installLocation.getParentFile() );
                                                                                                           if( ip != null )
                                                                                                           {
                                                                                                               WizardBean wizardBean;
                                                                                                               wizardBean = getWizardTree().findWizardBean( "gsinstalledproductcheckpanel" );
                                                                                                               // Unchecked cast again: the wizard tree must hold a
                                                                                                               // GSInstalledProductCheckPanel under this ID, or the
                                                                                                               // comparison below fails.
                                                                                                               GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;
                                                                                                               GSProductVersionComparator comparator = new GSProductVersionComparator();

                                                                                                               String countryFilter = "";
                                                                                                               WizardBean wb;

                                                                                                               if( ( wb = getWizardTree().findWizardBean( "countryfilterwizardaction" ) ) != null )
                                                                                                               {
                                                                                                                       CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction)wb;
                                                                                                                       countryFilter = countryFilterWizardAction.getCountryFilter();
                                                                                                               }

                                                                                                               // Adds the product and logs the registry key it came
                                                                                                               // from only when the comparator accepts it under the
                                                                                                               // current country filter.
                                                                                                               if( comparator.isSameProduct( ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), countryFilter ) )
                                                                                                               {
                                                                                                                       addInstalledProduct( ip );
                                                                                                                       System.out.println( new StringBuffer().append( "found BIM Server Manager in registy:" ).append(key).append( "\\" ).append( subkeys[i]).toString());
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
                       }
                       catch( GSServiceException gssex )
                       {
                       }
               }
       }


	/**
	 * Compares two release strings, ignoring case, and also lets a leading lowercase 'v' on one
	 * side stand for 'R'. "v3" with "R3" and "R3" with "v3" both match, but "V3" with "R3" does
	 * not, because only lowercase 'v' is rewritten. If the strings differ ignoring case, release1
	 * must be non-empty, since substring(0, 1) throws on an empty string.
	 */
	private boolean equalRelease( String release1, String release2 )
	{
		if( release1.equalsIgnoreCase( release2 ) )
			return true;

		StringBuffer release1Temp;

		// When release1 starts with 'v', the rewritten compare is final, and release2's first
		// letter is never checked.
		if( release1.substring( 0, 1 ).equals( "v" ) )
		{
			release1Temp = new StringBuffer();
			release1Temp.append( "R" ).append( release1.substring( 1 ) );
			return release1Temp.toString().equalsIgnoreCase( release2 );
		}

		StringBuffer release2Temp;
		// Reached only when release1 does not start with 'v'; release2 must then be non-empty.
		if( release2.substring( 0, 1 ).equals( "v" ) )
		{
			release2Temp = new StringBuffer();
			release2Temp.append( "R" ).append( release2.substring( 1 ) );
			return release2Temp.toString().equalsIgnoreCase( release1 );
		}

		return false;
	}

        /**
         * Opens the given plist through the Mac property list service and returns the property
         * stored under the path shown, converted to Unix style when it contains a colon. A failed
         * service lookup or an IOException is logged, and the method then returns the empty
         * string.
         */
        private final String getInstallationLocationFromPlistFile( final String propertyListFile )
        {
                GSMacPropertyListService mplService = null;

                try
                {
                        mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, m_services );
                }
                catch( GSServiceException gssex )
                {
                        // Logs the failure; mplService stays null, so the method falls through to
                        // the final return.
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
                                // Logs the read failure; propertyList stays null, so the empty
                                // string is returned.
                                m_services.logEvent( this, "err", ioex );
                        }

	                    if( propertyList != null )
        	            {
                	            // The result must be non-null, because indexOf is called on it
                	            // right below.
                	            String result = propertyList.getProperty( "/null" );
																					
																					System.out.println( new StringBuffer().append( "property read from plist file:" ).append(result).toString());

	                            // Only a value containing a colon is converted; any other value is
	                            // returned exactly as read.
	                            if( result.indexOf( ':' ) != -1 )
        	                    {
                	                    try
                        	            {
                                	            GSMacFileUtilsService mfs = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, m_services );
                                        	    // Replaces the value with the service's Unix-style
                                        	    // form of the same path before it is returned.
                                        	    result = mfs.toUnxStylePath( result );
																																					System.out.println( new StringBuffer().append( "converted:" ).append(result).toString());
	                                            }
        	                            catch( GSServiceException gssex )
                	                    {
                        	                    // If the file utilities service cannot be obtained,
                        	                    // the failure is logged and the unconverted value is
                        	                    // returned.
                        	                    m_services.logEvent( this, "err", gssex );
                                	    }
	                            }

        	                    return result;
	                    }
			}

			// Returned whenever either the service or the property list could not be obtained.
			return "";
        }


	/**
	 * Matches a UID against the mask character by character, where an 'F' in the mask accepts any
	 * character. Only the UID's length is walked, so a shorter UID matching the start of the mask
	 * passes, and an empty UID matches any mask. Example: with mask "12F4", "1294" and "129"
	 * match, "1394" fails at the second character, and "12945" is rejected as longer than the
	 * mask.
	 */
	private static final boolean isMatchingUID( String mask, String uid )
	{
		if ( uid.length() > mask.length() )
			return false;
		for ( int i = 0; i < uid.length(); i++ )
			if ( ( uid.charAt( i ) != mask.charAt( i ) ) && ( mask.charAt( i ) != 'F' ) )
				return false;
		return true;
	}
}
