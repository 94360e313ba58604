/*
 * Searches the installer registry for an installed BIM Server that this hotfix can target, and
 * reports the result on a wizard panel. execute calls searchInstalledBIMServer, which builds a UID
 * mask from the product code properties and passes each registry UID to CheckMask. CheckMask
 * checks the files on disk and the installed product's version, then sets foundInstallLocation and
 * foundStatus together. execute then reads foundStatus to choose the text of the
 * "bimserverstatuspanel" panel, or to hide it. The bean properties must be set before execute
 * runs, and build registers the service classes that the Mac path conversion uses.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;

public class GSInstalledBIMServerFinderAction extends WizardAction {
	
	// Not found.
	
	public final static int FOUNDSTATUS_NOTFOUND = 1;
	
	// Found, Hotfixable.
	
	public final static int FOUNDSTATUS_HOTFIXABLEFOUND = 2;
	
	// Found, Hotfixed.
	
	public final static int FOUNDSTATUS_HOTFIXEDFOUND = 3;
	
	// Found, newer than this Hotfix.
	
	public final static int FOUNDSTATUS_NEWERTHANHOTFIXFOUND = 4;
	
	/**
	 * These eight codes fill the non-wildcard slots of the UID mask built in
	 * searchInstalledBIMServer. An empty code does not keep its slot: it shortens the mask and
	 * shifts every later slot left.
	 */
	private String productCode = "";
	private String productPlatformCode = "";
	private String productVersionMajorCode = "";
	private String productVersionMinorCode = "";
	private String productCountryCode = "";
	private String productReleaseCode = "";
	private String productReleaseNumber = "";
	private String productSubTypeCode = "";
	
	private String productName = "";
	/**
	 * Compared with the installed product's language in CheckMask, except that the value "GEN"
	 * accepts any language.
	 */
	private String productCountry = "";
	private String productRelease = "";
	/**
	 * productType and productPlatform must equal the installed product's type and platform
	 * exactly.
	 */
	private String productType = "";
	private String productPlatform = "";
	/**
	 * Both build numbers go through Integer.parseInt in CheckMask, so they must hold decimal
	 * integers before any matching UID is checked. The empty defaults would throw
	 * NumberFormatException.
	 */
	private String minimumBuildNumber = "";
	private String buildNumber = "";
	
	/**
	 * Holds the registry install location of the match, not its TeamworkServer subfolder. An empty
	 * value means no match.
	 */
	private String foundInstallLocation = "";
	
	/**
	 * Stays 0 until execute runs. After that it is always one of the four FOUNDSTATUS values.
	 */
	private int foundStatus = 0;
	
//	---------------------------------------------------------------------------------------------------------------------
	
	public void execute( WizardBeanEvent wizardBeanEvent ) {
		// Cleared so a location from an earlier run is not taken for a new match. foundStatus
		// needs no reset, because either CheckMask or the check below overwrites it.
		foundInstallLocation = "";
		searchInstalledBIMServer();
		
		// A registry ServiceException also ends up here, because the search swallows it and leaves
		// the location empty.
		if( foundInstallLocation.length() == 0 ) {
			System.out.println( "BIM Server not found." );
			foundStatus = FOUNDSTATUS_NOTFOUND;
		}
		
		// If the panel is not in the wizard tree, the status is still recorded and can be read
		// through getFoundStatus.
		WizardBean wizBeanPanelNextToAlter = getWizardTree().findWizardBean("bimserverstatuspanel");
		if( wizBeanPanelNextToAlter == null )
			return;
		WelcomePanel bimServerStatusPanel = (WelcomePanel)wizBeanPanelNextToAlter;
		
		// The localized product name and the display form of the location fill the two
		// placeholders of each message.
		String BIMServerLocalizedName = LocalizedStringResolver.resolve( "GR_Strings", "Product.BIMServer.localizedName" );
		if( foundStatus == FOUNDSTATUS_HOTFIXABLEFOUND ) {
			bimServerStatusPanel.setText( LocalizedStringResolver.resolve( "GR_Strings", "GSStatusUserInputPanel.statusTextHotfixable", new String[]{ BIMServerLocalizedName, getFoundInstallLocation() } ) );
			bimServerStatusPanel.setActive( true );
		} else if( foundStatus == FOUNDSTATUS_HOTFIXEDFOUND ) {
			bimServerStatusPanel.setText( LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed", new String[]{ BIMServerLocalizedName, getFoundInstallLocation() } ) );
			bimServerStatusPanel.setActive( true );
		} else if( foundStatus == FOUNDSTATUS_NEWERTHANHOTFIXFOUND ) {
			bimServerStatusPanel.setText( LocalizedStringResolver.resolve( "GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewer", new String[]{ BIMServerLocalizedName, getFoundInstallLocation() } ) );
			bimServerStatusPanel.setActive( true );
		} else if( foundStatus == FOUNDSTATUS_NOTFOUND ) {
			// Nothing was found, so the status panel is switched off rather than shown without
			// text.
			bimServerStatusPanel.setActive( false );
		}
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	private String getFoundInstallLocationImpl() {
		return foundInstallLocation;
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	private String getFoundInstallLocationImplMac() {
		// Falls back to the unconverted location when the service lookup throws or yields null, so
		// a string is always returned.
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, this );
		} catch( GSServiceException gssex ) {
			logEvent( this, "err", gssex );
		}
		
		if( mfService != null ) {
			return mfService.toHfsStylePath( foundInstallLocation );
		} else {
			return getFoundInstallLocationImpl();
		}
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	public String getFoundInstallLocation() {
		// On Mac OS X the location is returned as an HFS-style path for display. Other platforms
		// get it unchanged.
		if( OS.isMacOSX() ) {
			return getFoundInstallLocationImplMac();
		} else {
			return getFoundInstallLocationImpl();
		}
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	public String getFoundInstallLocationReal() {
		// Always the unconverted path, for callers that need a file system path rather than the
		// display form.
		return foundInstallLocation;
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	private void searchInstalledBIMServer() {
		try {
			RegistryService registryService = (RegistryService)getService( "registryService" );
			if( registryService != null ) {
				String[] uids = registryService.getAllSoftwareObjectUIDs();
				
				for( int i = 0; i < uids.length; ++i ) {
					// Example: with code "AB", platform "W", major "12", minor "0", country "US",
					// subtype "X" and release "R", the mask is "ABFFFWFFF12FF0FFUSXFFFFRF000".
					// Every F, including an F inside a code, is a wildcard, and the trailing "000"
					// must match literally.
					String mask = productCode +
						"FFF" +
						productPlatformCode +
						"FFF" +
						productVersionMajorCode +
						"FF" +
						productVersionMinorCode +
						"FF" +
						productCountryCode +
						productSubTypeCode +
						"FFFF" +
						productReleaseCode +
						"F000";
					
					// CheckMask sets foundInstallLocation on a match, and that is what stops this
					// loop at the first matching UID.
					CheckMask( mask, uids[i], registryService );
					
					if( foundInstallLocation.length() > 0 )
						break;
				}
			}
		} catch( ServiceException sex ) {

		}
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	private void CheckMask( String mask, String uid, RegistryService registryService ) {
		// Only UIDs that pass the mask are looked up. The software objects under the UID are tried
		// in order, and the first one that passes every check wins.
		if( isMatchingUID( mask, uid ) ) {
			try {
				SoftwareObject[] sos = registryService.getSoftwareObjects( uid );
				for( int j = 0 ; j < sos.length ; ++j ) {
					// The configurator must exist under the TeamworkServer subfolder of the
					// install location. On Mac OS X it is an application bundle, on other systems
					// an executable.
					File installLocation = new File( sos[j].getInstallLocation() + File.separator + "TeamworkServer" );
					if( OS.isMacOSX() ) {
						installLocation = new File( installLocation, "BIM Server Configurator.app" );
					} else {
						installLocation = new File( installLocation, "BIM Server Configurator.exe" );
					}
					if( !installLocation.exists() )
						continue;
					
					// The configured release number must equal the update part of the registry
					// version, compared as strings.
					if( !productReleaseNumber.equals( sos[j].getKey().getVersion().getUpdate() ) )
						continue;
					
					// Version details are read from the TeamworkServer folder. A null result skips
					// this object.
					GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct( installLocation.getParentFile() );

					if( ip == null )
						continue;
					
					if( !ip.getProductVersion().getShortVersionString().equals( productVersionMajorCode ) )
						continue;
					if( !ip.getProductVersion().getProductType().equals( productType ) )
						continue;
					
					if( !ip.getProductVersion().getPlatform().equals( productPlatform ) )
						continue;
					
					if( !productCountry.equals( "GEN" ) )
						if( !ip.getProductVersion().getLanguage().equals( productCountry ) )
							continue;
					
					// Example: with minimum 1000 and hotfix build 1200, build 900 is skipped, 1100
					// is hotfixable, 1200 is hotfixed and 1300 is newer. The three branches below
					// cover every build that passes this check.
					if( !(ip.getProductVersion().getBuildNumber() >= Integer.parseInt( minimumBuildNumber ) ) )
						continue;
					
					
					if( ip.getProductVersion().getBuildNumber() < Integer.parseInt( buildNumber ) ) {
						System.out.println( "Hotfixable BIM Server found." );
						foundStatus = FOUNDSTATUS_HOTFIXABLEFOUND;
					} else if( ip.getProductVersion().getBuildNumber() == Integer.parseInt( buildNumber ) ) {
						System.out.println( "Hotfixed BIM Server found." );
						foundStatus = FOUNDSTATUS_HOTFIXEDFOUND;
					} else if( ip.getProductVersion().getBuildNumber() > Integer.parseInt( buildNumber ) ) {
						System.out.println( "Found newer BIM Server than this Hotfix." );
						foundStatus = FOUNDSTATUS_NEWERTHANHOTFIXFOUND;
					}
					
					// The stored path is the registry location. The return stops the search here,
					// so later objects under this UID are not examined.
					foundInstallLocation = sos[j].getInstallLocation();
					
					return;
				}
			} catch( ServiceException sex ) {

			}
		}
	}
	
//	---------------------------------------------------------------------------------------------------------------------
	
	// An 'F' in the mask matches any character of the UID.
	private static final boolean isMatchingUID( String mask, String uid ) {
		// Example with mask "AFC": UID "ABC" matches, "AB" matches as a prefix, "ABD" fails at the
		// third character and "ABCD" fails on length.
		if( uid.length() > mask.length() )
			return false;
		for( int i = 0; i < uid.length(); ++i ) {
			// The loop runs over the length of uid; a longer UID does not match. Extra mask
			// characters are ignored. A literal 'F' in a UID position always matches.
			if( (uid.charAt( i ) != mask.charAt( i )) && (mask.charAt( i ) != 'F') )
				return false;
		}
		return true;
	}
	
//	---------------------------------------------------------------------------------------------------------------------
		
	public void build( WizardBuilderSupport builder ) {
    	// The base build runs first, then the service classes are added to the builder.
    	super.build(builder);
    	
    	try {
    		// If putClasses throws IOException, the Mac service request below is skipped and the
    		// error is only logged.
    		GSServiceManager.putClasses( builder );
    		
    		if( OS.isMacOSX() ) {
	    		try {
					// Requests the Mac file service through the builder.
					// getFoundInstallLocationImplMac looks up the same service at run time without
					// the builder, and a failure here is only logged.
					GSServiceManager.getServiceManager().getService( GSMacFileUtilsService.NAME, this, builder);
				} catch( GSServiceException gssex ) {
					logEvent( this, "err", gssex );
				}
    		}
    	} catch( IOException ioex ) {
    		logEvent( this, "err", ioex );
    	}
    }
	
//	---------------------------------------------------------------------------------------------------------------------
	
	public void setProductCode( String productCode ) {
		this.productCode = productCode;
	}
	
	public String getProductCode() {
		return productCode;
	}
	
	public void setProductPlatformCode( String productPlatformCode ) {
		this.productPlatformCode = productPlatformCode;
	}
	
	public String getProductPlatformCode() {
		return productPlatformCode;
	}
	
	public void setProductVersionMajorCode( String productVersionMajorCode ) {
		this.productVersionMajorCode = productVersionMajorCode;
	}
	
	public String getProductVersionMajorCode() {
		return productVersionMajorCode;
	}
	
	public void setProductVersionMinorCode( String productVersionMinorCode ) {
		this.productVersionMinorCode = productVersionMinorCode;
	}
	
	public String getProductVersionMinorCode() {
		return productVersionMinorCode;
	}
	
	public void setProductCountryCode( String productCountryCode ) {
		this.productCountryCode = productCountryCode;
	}
	
	public String getProductCountryCode() {
		return productCountryCode;
	}
	
	public void setProductReleaseCode( String productReleaseCode ) {
		this.productReleaseCode = productReleaseCode;
	}
	
	public String getProductReleaseCode() {
		return productReleaseCode;
	}
	
	public void setProductReleaseNumber( String productReleaseNumber ) {
		this.productReleaseNumber = productReleaseNumber;
	}
	
	public String getProductReleaseNumber() {
		return productReleaseNumber;
	}
	
	public void setProductSubTypeCode( String productSubTypeCode ) {
		this.productSubTypeCode = productSubTypeCode;
	}
	
	public String getProductSubTypeCode() {
		return productSubTypeCode;
	}
	
	public void setProductName( String productName ) {
		this.productName = productName;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public void setProductCountry( String productCountry ) {
		this.productCountry = productCountry;
	}
	
	public String getProductCountry() {
		return productCountry;
	}
	
	public void setProductRelease( String productRelease ) {
		this.productRelease = productRelease;
	}
	
	public String getProductRelease() {
		return productRelease;
	}
	
	public void setProductType( String productType ) {
		this.productType = productType;
	}
	
	public String getProductType() {
		return productType;
	}
	
	public void setProductPlatform( String productPlatform ) {
		this.productPlatform = productPlatform;
	}
	
	public String getProductPlatform() {
		return productPlatform;
	}
	
	public void setMinimumBuildNumber( String minimumBuildNumber ) {
		this.minimumBuildNumber = minimumBuildNumber;
	}
	
	public String getMinimumBuildNumber() {
		return minimumBuildNumber;
	}
	
	public void setBuildNumber( String buildNumber ) {
		this.buildNumber = buildNumber;
	}
	
	public String getBuildNumber() {
		return buildNumber;
	}
	
	/**
	 * A value set here is replaced by the next execute, which always assigns foundStatus.
	 */
	public void setFoundStatus( int foundStatus ) {
		this.foundStatus = foundStatus;
	}
	
	public int getFoundStatus() {
		return foundStatus;
	}
										
}
