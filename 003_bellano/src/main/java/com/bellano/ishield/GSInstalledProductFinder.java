/*
 * Builds a list of installed products by running two lookups that subclasses supply, one against
 * the installer's registry and one against the platform registry, and collects what they find
 * through addInstalledProduct. createInstalledProduct is the shared helper that turns a folder
 * into a product record: it reads ProductVersion.xml there and, when certain wizard beans are
 * present in the tree, adjusts the build number from the shipped library version file. Each search
 * method starts with a fresh list, so finds from an earlier search never carry over. The wizard
 * tree is kept in a static field, so setting it through any instance changes it for every finder
 * and for the static helper.
 */
package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.WizardServices;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class GSInstalledProductFinder implements PropertyAccessible
{
	/**
	 * Shared by every instance; createInstalledProduct skips all library build checks while it is
	 * null, and it stays null until some instance calls setWizardTree.
	 */
	private static WizardTree m_wizardTree;		// static so that createInstalledProduct can look up wizard beans
	protected WizardServices m_services;
	/**
	 * Holds only the finds of the latest search, because each search method replaces it before
	 * running.
	 */
	private ArrayList m_installedProducts = new ArrayList();
	
	/**
	 * Leaves the services unset and the shared tree as it was.
	 */
	protected GSInstalledProductFinder()
	{
	}

	protected GSInstalledProductFinder( WizardServices services, WizardTree wizardTree )
	{
		setServices( services );
		setWizardTree( wizardTree );
	}
	
	public WizardServices getServices()
	{
		return m_services;
	}

	/**
	 * Rejects null so that m_services is never cleared through this setter.
	 */
	public void setServices( WizardServices services )
	{
		if ( services == null )
			throw new IllegalArgumentException( "Invalid wizard services." );

		m_services = services;
	}

	public WizardTree getWizardTree()
	{
		return m_wizardTree;
	}

	/**
	 * Rejects null, and the new tree replaces the static one for all instances.
	 */
	public void setWizardTree( WizardTree wizardTree )
	{
		if ( wizardTree == null )
			throw new IllegalArgumentException( "Invalid wizard tree." );

		m_wizardTree = wizardTree;
	}
	
	/**
	 * The installer registry lookup runs first, and addInstalledProduct keeps the first record for
	 * a location, so an installer registry find wins over a platform find for the same folder.
	 * Returns null, not an empty array, when nothing is found.
	 */
	public GSInstalledProduct[] search()
	{
		m_installedProducts = new ArrayList();
		searchInstallerRegistry();
		searchPlatformRegistry();
		if ( m_installedProducts.size() > 0 )
			return (GSInstalledProduct[])m_installedProducts.toArray( new GSInstalledProduct[m_installedProducts.size()] );
		else
			return null;
	}

	/**
	 * Installer registry lookup only; like search, gives null when nothing is found.
	 */
	public GSInstalledProduct[] searchRealInstalled()
	{
		m_installedProducts = new ArrayList();
		searchInstallerRegistry();
		if ( m_installedProducts.size() > 0 )
			return (GSInstalledProduct[])m_installedProducts.toArray( new GSInstalledProduct[m_installedProducts.size()] );
		else
			return null;
	}

	/**
	 * Platform registry lookup only; gives null when nothing is found.
	 */
	public GSInstalledProduct[] searchOnlyRegistered()
	{
		m_installedProducts = new ArrayList();
		searchPlatformRegistry();
		if ( m_installedProducts.size() > 0 )
			return (GSInstalledProduct[])m_installedProducts.toArray( new GSInstalledProduct[m_installedProducts.size()] );
		else
			return null;
	}
	
	/**
	 * Linear scan over the list, dropping a product whose install location equals one already held
	 * and keeping the earlier record.
	 */
	protected void addInstalledProduct( GSInstalledProduct installedProduct )
	{
		// check if product location already installed, then do not add
		for ( Iterator i=m_installedProducts.iterator(); i.hasNext(); )
		{
			GSInstalledProduct ip = (GSInstalledProduct)i.next();
			if ( ip.getProductInstallLocation().equals( installedProduct.getProductInstallLocation() ) )
				return;
		}

		m_installedProducts.add( installedProduct );
	}
	
	protected abstract void searchInstallerRegistry();
	protected abstract void searchPlatformRegistry();
	
//---------------------------------------------------------------------------

	protected static GSInstalledProduct createInstalledProduct( File installLocation )
	{
		// test whether it is a product folder
		File xmlProductVersionFile = new File( installLocation, "ProductVersion.xml" );
		// Returns null unless the folder holds a ProductVersion.xml file whose root is
		// productversion and which has every required field. Any parse error, bad number or
		// ClassCastException from the bean casts below reaches the outer handler and also ends in
		// null.
		if ( xmlProductVersionFile.exists() && xmlProductVersionFile.isFile() )
		{
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser = new Parser();
			builder.setParser( parser );
			try
			{
				parser.parse( Resolver.createInputSource (xmlProductVersionFile ) );
				if ( builder.getDocument().getDocumentElement() == null )
					return null;
				// create a product version record and use it to create an installation record to return
				Element element = builder.getDocument().getDocumentElement();
				if ( !element.getNodeName().equals( "productversion" ) )
					return null;
				// Each value is null when its tag is missing or appears more than once anywhere
				// under the root.
				String codeName = getNodeValue( element, "codename" );
				String prefsPostFix = getNodeValue( element, "prefspostfix" );
				String versionString = getNodeValue( element, "versionstring" );
				String shortVersionString = getNodeValue( element, "shortversionstring" );
				String buildNumber = getNodeValue( element, "buildnumber" );
				String language = getNodeValue( element, "gslanguage" );
				String productType = getNodeValue( element, "gsprodtype" );
				String productPlatform = getNodeValue( element, "platform" );
				
				// ArchiCAD library build test
				WizardBean mywizard = null;
				// The build number is adjusted only when the static tree is set and holds a bean
				// with id hotfixlibrarywizardaction. That bean is cast to
				// HotfixLibraryWizardAction, and its library folder names are tried in order under
				// the install location.
				if ( m_wizardTree != null )
					mywizard = m_wizardTree.findWizardBean( "hotfixlibrarywizardaction" );
				if ( mywizard != null )
				{
					HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)(Object)mywizard;
					int acLibFolderNamesNum = 0;
					String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
					acLibFolderNamesNum = acLibFolderNames.length;
					boolean archiCADLibraryVersionFileFound = false;
					File archiCADLibraryVersionFile = null;

					// Stops at the first folder that has an ArchiCAD Library.version file, leaving
					// archiCADLibraryVersionFile pointing at it.
					for ( int i = 0; i < acLibFolderNamesNum; i++ )
					{
						String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
						archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
						if ( archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile() )
						{
							archiCADLibraryVersionFileFound = true;
							break;
						}
					}
					if ( archiCADLibraryVersionFileFound )
					{
						// Both stay 0 when the check panel bean is absent, and that turns off the
						// fallback to the minimum build below.
						int minBuildNumber = 0;
						int hotfixBuildNumber = 0;
						mywizard = m_wizardTree.findWizardBean( "gsinstalledproductcheckpanel" );
						if ( mywizard != null )
						{
							GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)(Object)mywizard;
							minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
							hotfixBuildNumber = gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber();
						}

						XmlDocumentBuilder builderLib = new XmlDocumentBuilder();
						Parser parserLib = new Parser();
						builderLib.setParser( parserLib );
						// Errors in the library file, including a build number that is not
						// numeric, are dropped here. buildNumber keeps whatever value it had when
						// the error happened, so the product record can still be built.
						try
						{
							parserLib.parse( Resolver.createInputSource ( archiCADLibraryVersionFile ) );
							if ( builderLib.getDocument().getDocumentElement() != null )
							{
								Element elementLib = builderLib.getDocument().getDocumentElement();
								if ( elementLib.getNodeName().equals( "productversion" ) )
								{
									// if the product build is newer than the hotfix build, 
									// fall back to the configured minimal build
									if ( minBuildNumber != 0 && hotfixBuildNumber != 0 )
									{
										if ( Integer.parseInt( buildNumber ) > hotfixBuildNumber )
											buildNumber = new Integer( minBuildNumber ).toString();
									}
									String libraryBuildNumber = getNodeValue( elementLib, "buildnumber" );
									// The library build replaces the product build when it is
									// equal or higher. Example: minimum 3000, hotfix 3500 and
									// product build 3600 give 3600 > 3500, so buildNumber becomes
									// "3000"; a library build of 3200 then satisfies 3200 >= 3000,
									// so the result is "3200".
									if ( Integer.parseInt( libraryBuildNumber ) >= Integer.parseInt( buildNumber ) )
										buildNumber = libraryBuildNumber;
								}
							}
						}
						catch ( Exception ex )
						{
						}
					}
					else if ( m_wizardTree.findWizardBean( "noshippedaclibversionfilewizardaction" ) != null )
					{
						boolean archiCADLibraryFolderFound = false;
						// Reached only when no version file was found. If any library folder
						// exists and the check panel is present, the product build is replaced
						// outright by the configured minimum build.
						for ( int i = 0; i < acLibFolderNamesNum; i++ )
						{
							String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
							File libraryLocationFile = new File( libraryLocation );
							if ( libraryLocationFile.exists() && libraryLocationFile.isDirectory() )
							{
								archiCADLibraryFolderFound = true;
								break;
							}
						}
						if ( archiCADLibraryFolderFound )
						{
							int minBuildNumber = 0;
							mywizard = m_wizardTree.findWizardBean( "gsinstalledproductcheckpanel" );
							if ( mywizard != null )
							{
								GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)(Object)mywizard;
								minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
								buildNumber = new Integer( minBuildNumber ).toString();
							}
						}
					}
				}
				
				// Every field except prefsPostFix must be non-empty, and buildNumber here may
				// already be the adjusted value.
				if ( codeName != null && codeName.length() > 0 &&
					 versionString != null && versionString.length() > 0 &&
					 shortVersionString != null && shortVersionString.length() > 0 &&
					 buildNumber != null && buildNumber.length() > 0 &&
					 language != null && language.length() > 0 &&
					 productType != null && productType.length() > 0 &&
					 productPlatform != null && productPlatform.length() > 0 )
				{
					// if prefsPostFix is null or not specified then default one as empty
					if ( prefsPostFix == null || prefsPostFix.length() == 0 )
						prefsPostFix = "";
					// an empty prefsPostFix is accepted only for short version "9"
					if ( prefsPostFix.length() == 0 && ( prefsPostFix.length() != 0 || shortVersionString.compareTo( "9" ) != 0 ) )
						return null;
					
					try
					{
						return new GSInstalledProduct( new GSProductVersion( codeName, prefsPostFix, versionString, shortVersionString,
																			 Integer.parseInt( buildNumber ), language, productType, productPlatform ),
													   installLocation );
					}
					catch ( NumberFormatException nfex )
					{
						// failed to parse buildNumber to be integer
						return null;
					}
				}
			}
			catch ( Exception ex )
			{
				// some parsing error, ignored
			}
			// either document or root element or some products data element has not been found or invalid
			return null;
		}
		else
			return null;
	}
	
	/**
	 * getElementsByTagName matches descendants at any depth, not only direct children; zero
	 * matches or several matches give null.
	 */
	private static final String getNodeValue( Element parent, String tagName ) throws DOMException
	{
		NodeList nodes = parent.getElementsByTagName( tagName );
		if ( nodes.getLength() == 1 )
			return getElementText( (Element)nodes.item( 0 ) );
		else
			return null;
	}

	/**
	 * Joins only the direct TEXT_NODE children, so CDATA sections, comments and text inside nested
	 * elements are left out; an element with no text gives an empty string.
	 */
	private static final String getElementText( Element element )
	{
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < childNodes.getLength(); i++ )
		{
			// append only text nodes
			if ( childNodes.item( i ).getNodeType() == Node.TEXT_NODE )
				text.append( childNodes.item( i ).getNodeValue() );
		}
		return text.toString();
	}
}
