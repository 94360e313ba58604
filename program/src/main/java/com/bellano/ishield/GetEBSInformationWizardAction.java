package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSWinRegistryUtilsService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Detects the installed EBS (the BIM Server of the BIMcloud layout: the Portal Server in the folder
 * "BIMcloud Manager" and the BIM Model Server in a folder "BIMcloud Server ..." of one installation)
 * and reports through bean properties whether its parts can be hotfixed; it never installs
 * anything itself. Every result starts as "", so "" means not found, and no getter returns null.
 * <p>
 * Installed: the first software object of the installer registry whose UID matches productCode
 * and whose location holds a part with a ProductVersion.xml (as the other products have it; the
 * product type gsprodtype of the Portal Server is the installed license). Registered: the
 * platform registry, HKLM "SOFTWARE\Bellano\BIMcloud" on Windows and
 * "/Library/Preferences/com.bellano.BIMcloud.plist" on Mac, whose values "Portal Server Path" and
 * "BIM Model Server Path" name the part folders the configurator registered. A part counts as
 * configured when it is registered at the folder it is installed in.
 */
public class GetEBSInformationWizardAction extends com.installshield.wizard.WizardAction
{
	private static final String PORTAL_SERVER_FOLDER = "BIMcloud Manager";
	private static final String BIM_MODEL_SERVER_FOLDER_PREFIX = "BIMcloud Server ";

	private String productCode = "";
	private String product = "";
	private String version = "";
	private String buildNumber = "";
	/**
	 * The countries the hotfix supports; "" accepts every country.
	 */
	private String countryFilter = "";
	private String installedLicense = "";
	private String sameBIMServerInstalledFound = "";
	private String hotfixablePortalServerFound = "";
	private String hotfixableBIMModelServerFound = "";
	private String hotfixedPortalServerFound = "";
	private String hotfixedBIMModelServerFound = "";
	private String badForCountryFilterFound = "";
	private String configuredStatusPortal = "";
	private String configuredStatusBIMModel = "";
	/**
	 * The locations are those of the installation (the folder holding the parts), the one hotfixed.
	 */
	private String installedOrRegisteredEBSLocation = "";
	private String installedOrRegisteredPortalServerLocation = "";
	private String installedPortalServerFolderPath = "";
	private String installedPortalServerCountry = "";
	private String installedPortalServerVersion = "";

	public void execute( WizardBeanEvent event )
	{
		String registeredPortalServerPath = getRegisteredValue("Portal Server Path");
		String registeredBIMModelServerPath = getRegisteredValue("BIM Model Server Path");

		String installedLocation = "";
		GSInstalledProduct portalServer = null;
		GSInstalledProduct bimModelServer = null;

		// Same wildcard layout as the BIM Server module masks: only productCode is fixed.
		String mask = productCode + "FFF" + "F" + "FFF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FF" + "FFFF" + "FF" + "F000";

		try
		{
			RegistryService regService = (RegistryService)getService( "registryService" );
			String UIDs[] = regService.getAllSoftwareObjectUIDs();

			for ( int i=0; i<UIDs.length && installedLocation.equals(""); i++ )
			{
				if ( !matchToMask(UIDs[i], mask) )
				{
					continue;
				}

				SoftwareObject softObj[] = regService.getSoftwareObjects(UIDs[i]);

				for ( int j=0; j<softObj.length && installedLocation.equals(""); j++ )
				{
					File location = new File(softObj[j].getInstallLocation());
					portalServer = readPart(new File(location, PORTAL_SERVER_FOLDER));
					bimModelServer = findBIMModelServer(location);

					if ( portalServer != null || bimModelServer != null )
					{
						installedLocation = location.getPath();
					}
				}
			}
		}
		catch ( ServiceException se )
		{
			logEvent( this, "err", se );
		}

		sameBIMServerInstalledFound = "";
		configuredStatusPortal = configuredStatus(portalServer, registeredPortalServerPath);
		configuredStatusBIMModel = configuredStatus(bimModelServer, registeredBIMModelServerPath);
		if ( !installedLocation.equals("") )
		{
			sameBIMServerInstalledFound = "found";
		}

		hotfixablePortalServerFound = hotfixStatus(portalServer, true);
		hotfixedPortalServerFound = hotfixStatus(portalServer, false);
		hotfixableBIMModelServerFound = hotfixStatus(bimModelServer, true);
		hotfixedBIMModelServerFound = hotfixStatus(bimModelServer, false);

		installedPortalServerFolderPath = installedLocation;
		installedPortalServerCountry = portalServer != null ? portalServer.getProductVersion().getLanguage() : "";
		installedPortalServerVersion = portalServer != null ? portalServer.getProductVersion().getShortVersionString() : "";
		installedLicense = portalServer != null ? portalServer.getProductVersion().getProductType() : "";

		// The country of the Portal Server decides, that of the BIM Model Server when only it is
		// installed.
		badForCountryFilterFound = isBadForCountryFilter(portalServer != null ? portalServer : bimModelServer) ? "found" : "";

		// The installed location wins; without an installation the registered one is reported.
		installedOrRegisteredPortalServerLocation = installedPortalServerFolderPath;
		if ( installedOrRegisteredPortalServerLocation.equals("") && !registeredPortalServerPath.equals("") )
		{
			installedOrRegisteredPortalServerLocation = new File(registeredPortalServerPath).getParent();
		}

		installedOrRegisteredEBSLocation = installedLocation;
		if ( installedOrRegisteredEBSLocation.equals("") )
		{
			installedOrRegisteredEBSLocation = installedOrRegisteredPortalServerLocation;
		}
		if ( installedOrRegisteredEBSLocation.equals("") && !registeredBIMModelServerPath.equals("") )
		{
			installedOrRegisteredEBSLocation = new File(registeredBIMModelServerPath).getParent();
		}

		//Debug output

		System.out.println("installedLocation:" + installedLocation);
		System.out.println("registeredPortalServerPath:" + registeredPortalServerPath);
		System.out.println("registeredBIMModelServerPath:" + registeredBIMModelServerPath);
		System.out.println("sameBIMServerInstalledFound:" + sameBIMServerInstalledFound);
		System.out.println("hotfixablePortalServerFound:" + hotfixablePortalServerFound);
		System.out.println("hotfixableBIMModelServerFound:" + hotfixableBIMModelServerFound);
		System.out.println("hotfixedPortalServerFound:" + hotfixedPortalServerFound);
		System.out.println("hotfixedBIMModelServerFound:" + hotfixedBIMModelServerFound);
		System.out.println("badForCountryFilterFound:" + badForCountryFilterFound);
		System.out.println("configuredStatusPortal:" + configuredStatusPortal);
		System.out.println("configuredStatusBIMModel:" + configuredStatusBIMModel);
	}

	/**
	 * The part installed in folder, from its ProductVersion.xml; null when the file is missing, a
	 * name or version is empty or the build number is not a number.
	 */
	private GSInstalledProduct readPart( File folder )
	{
		String xmlBody = "";

		try
		{
			xmlBody = new String(Files.readAllBytes(new File(folder, "ProductVersion.xml").toPath()), "UTF-8");
		}
		catch ( IOException ioex )
		{
			return null;
		}

		try
		{
			return new GSInstalledProduct(new GSProductVersion(getXmlValue(xmlBody, "codename"), getXmlValue(xmlBody, "prefspostfix"),
									getXmlValue(xmlBody, "versionstring"), getXmlValue(xmlBody, "shortversionstring"),
									Integer.parseInt(getXmlValue(xmlBody, "buildnumber")), 0, getXmlValue(xmlBody, "gslanguage"),
									getXmlValue(xmlBody, "gsprodtype"), getXmlValue(xmlBody, "platform")),
									folder);
		}
		catch ( IllegalArgumentException iaex )
		{
			return null;
		}
	}

	/**
	 * The text between the first opening and closing tag valueName, trimmed; "" without them.
	 */
	private String getXmlValue( String xmlBody, String valueName )
	{
		int begin = xmlBody.indexOf("<" + valueName + ">");
		int end = xmlBody.indexOf("</" + valueName + ">");

		if ( begin == -1 || end < begin )
		{
			return "";
		}

		return xmlBody.substring(begin + valueName.length() + 2, end).trim();
	}

	/**
	 * The first folder "BIMcloud Server ..." of the installation that holds a part, or null.
	 */
	private GSInstalledProduct findBIMModelServer( File location )
	{
		File folders[] = location.listFiles();

		for ( int i=0; folders != null && i<folders.length; i++ )
		{
			if ( folders[i].isDirectory() && folders[i].getName().startsWith(BIM_MODEL_SERVER_FOLDER_PREFIX) )
			{
				GSInstalledProduct part = readPart(folders[i]);

				if ( part != null )
				{
					return part;
				}
			}
		}

		return null;
	}

	/**
	 * "" when the part is not installed, "configured" when it is registered at the folder it is
	 * installed in, else "installedNotConfigured".
	 */
	private String configuredStatus( GSInstalledProduct part, String registeredPath )
	{
		if ( part == null )
		{
			return "";
		}

		if ( !registeredPath.equals("") && new File(registeredPath).equals(part.getProductInstallLocation()) )
		{
			return "configured";
		}

		return "installedNotConfigured";
	}

	/**
	 * "found" when the part is of this hotfix's version and country and its build is below the
	 * hotfix build (hotfixable) or not below it (hotfixed: this hotfix or a newer build is in place).
	 */
	private String hotfixStatus( GSInstalledProduct part, boolean hotfixable )
	{
		if ( part == null || !part.getProductVersion().getShortVersionString().equals(version) || isBadForCountryFilter(part) )
		{
			return "";
		}

		boolean older = part.getProductVersion().getBuildNumber() < Integer.parseInt(buildNumber);

		return older == hotfixable ? "found" : "";
	}

	/**
	 * True when the part is installed in a country the hotfix does not support; an empty filter
	 * accepts every country.
	 */
	private boolean isBadForCountryFilter( GSInstalledProduct part )
	{
		return part != null && !countryFilter.equals("") && countryFilter.indexOf(part.getProductVersion().getLanguage()) == -1;
	}

	/**
	 * A value of the platform registry; "" when it or the service is missing.
	 */
	private String getRegisteredValue( String valueName )
	{
		String value = null;

		if ( !OS.isMacOSX() )
		{
			// The presence of this bean selects the 64-bit registry view.
			int wow64Mode = getWizardTree().findWizardBean("wow64mode64keywizardaction") != null ? 2 : 1;

			try
			{
				GSWinRegistryUtilsService gswrs = (GSWinRegistryUtilsService)GSServiceManager.getServiceManager().getService(GSWinRegistryUtilsService.NAME, this);
				value = gswrs.getRegistryValue(3, wow64Mode, "SOFTWARE\\Bellano\\BIMcloud", valueName, false);
			}
			catch ( GSServiceException gssex )
			{
				logEvent( this, "err", gssex );
			}
		}
		else
		{
			String preferencesPath = "/Library/Preferences/com.bellano.BIMcloud.plist";

			if ( new File(preferencesPath).exists() )
			{
				try
				{
					GSMacPropertyListService mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
					GSMacPropertyList pList = mplService.openPropertyList(preferencesPath);
					value = pList.getProperty("/" + valueName);
				}
				catch ( GSServiceException gssex )
				{
					logEvent( this, "err", gssex );
				}
				catch ( IOException ioex )
				{
					logEvent( this, "err", ioex );
				}
			}
		}

		return value == null ? "" : value;
	}

	/**
	 * A UID matches when every character equals the mask character at that position or the mask
	 * has 'F' there.
	 */
	private boolean matchToMask( String UID, String Mask )
	{
		if ( UID.length() > Mask.length() )
		{
			return false;
		}

		for ( int i=0; i<UID.length(); i++ )
		{
			if ( (UID.charAt(i) != Mask.charAt(i)) && (Mask.charAt(i) != 'F') )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * The location as it is shown on this platform: HFS style on Mac OS X when the Mac file
	 * utilities service is there.
	 */
	private String toPlatformPath( String location )
	{
		if ( !OS.isMacOSX() || location.equals("") )
		{
			return location;
		}

		try
		{
			GSMacFileUtilsService mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);

			return mfService.toHfsStylePath(location);
		}
		catch ( GSServiceException gssex )
		{
			logEvent( this, "err", gssex );
		}

		return location;
	}

	/**
	 * The services used at run time must be registered here, at build time.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService("registryService");

		try
		{
			GSServiceManager.putClasses(support);

			try
			{
				if ( !OS.isMacOSX() )
				{
					GSServiceManager.getServiceManager().putService(GSWinRegistryUtilsService.NAME, support);
				}
				else
				{
					GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.NAME, support);
				}
			}
			catch ( GSServiceException gssex )
			{
				logEvent(this, "err", gssex);
			}
		}
		catch ( IOException ioex )
		{
			logEvent(this, "err", ioex);
		}
	}

	public void setProductCode( String productCode )
	{
		this.productCode = productCode;
	}

	public String getProductCode( )
	{
		return productCode;
	}

	public void setProduct( String product )
	{
		this.product = product;
	}

	public String getProduct( )
	{
		return product;
	}

	public void setVersion( String version )
	{
		this.version = version;
	}

	public String getVersion( )
	{
		return version;
	}

	public void setBuildNumber( String buildNumber )
	{
		this.buildNumber = buildNumber;
	}

	public String getBuildNumber( )
	{
		return buildNumber;
	}

	public void setCountryFilter( String countryFilter )
	{
		this.countryFilter = countryFilter;
	}

	public String getCountryFilter( )
	{
		return countryFilter;
	}

	public String getInstalledLicense( )
	{
		return installedLicense;
	}

	public String getSameBIMServerInstalledFound( )
	{
		return sameBIMServerInstalledFound;
	}

	public String getHotfixablePortalServerFound( )
	{
		return hotfixablePortalServerFound;
	}

	public String getHotfixableBIMModelServerFound( )
	{
		return hotfixableBIMModelServerFound;
	}

	public String getHotfixedPortalServerFound( )
	{
		return hotfixedPortalServerFound;
	}

	public String getHotfixedBIMModelServerFound( )
	{
		return hotfixedBIMModelServerFound;
	}

	public String getBadForCountryFilterFound( )
	{
		return badForCountryFilterFound;
	}

	public String getConfiguredStatusPortal( )
	{
		return configuredStatusPortal;
	}

	public String getConfiguredStatusBIMModel( )
	{
		return configuredStatusBIMModel;
	}

	public String getInstalledOrRegisteredEBSLocationPlatform( )
	{
		return toPlatformPath(installedOrRegisteredEBSLocation);
	}

	public String getInstalledOrRegisteredPortalServerLocation( )
	{
		return installedOrRegisteredPortalServerLocation;
	}

	public String getInstalledOrRegisteredPortalServerLocationPlatform( )
	{
		return toPlatformPath(installedOrRegisteredPortalServerLocation);
	}

	public String getInstalledPortalServerFolderPath( )
	{
		return installedPortalServerFolderPath;
	}

	public String getInstalledPortalServerCountry( )
	{
		return installedPortalServerCountry;
	}

	public String getInstalledPortalServerVersion( )
	{
		return installedPortalServerVersion;
	}
}
