/*
 * Collects previously installed products by running two subclass-supplied searches, an installer
 * registry search and a platform registry search, which report each hit through
 * addInstalledProduct. The shared list is rebuilt at the start of search, searchRealInstalled and
 * searchOnlyRegistered, so each call returns only what that call found, or null when nothing was
 * found. Subclasses turn a candidate folder into a product with createInstalledProduct, which
 * reads ProductVersion.xml there and may adjust its build number from a library version file,
 * using beans looked up in the wizard tree. The wizard tree is held in a static field, so setting
 * it on one finder affects every finder and the static factory.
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

/**
 *	An Installed Product Finder class to search previously installed products.
 */

public abstract class GSInstalledProductFinder implements PropertyAccessible {

	/**
	 * Static so the static createInstalledProduct can reach it; the tree set last by any instance
	 * is used everywhere, and it stays null until setWizardTree or the two-argument constructor
	 * runs.
	 */
	static private WizardTree m_wizardTree;
	
	// fields
	protected WizardServices m_services;
	/**
	 * Products found by the current search in the order reported, with at most one entry per
	 * install location.
	 */
	private ArrayList m_installedProducts = new ArrayList();

	// ------------------------------------------------------------------------------------
	protected GSInstalledProductFinder() {
	}

	/**
	 * Both setters reject null, so this throws IllegalArgumentException if either argument is
	 * missing.
	 */
	protected GSInstalledProductFinder(WizardServices services, WizardTree wizardTree) {
		setServices(services);
		setWizardTree(wizardTree);
	}

	public WizardServices getServices() {
		return m_services;
	}

	public void setServices(WizardServices services) {
		if (services == null) {
			throw new IllegalArgumentException("Invalid wizard services.");
		}
		
		m_services = services;
	}

	public WizardTree getWizardTree() {
		return m_wizardTree;
	}

	public void setWizardTree(WizardTree wizardTree) {
		if (wizardTree == null) {
			throw new IllegalArgumentException("Invalid wizard tree.");
		}
		
		m_wizardTree = wizardTree;
	}

	// ------------------------------------------------------------------------------------
	public GSInstalledProduct[] search() {
		
		// A fresh list per call keeps results of an earlier search out of this one.
		m_installedProducts = new ArrayList();
		
		// The installer registry runs first, so when both searches report the same install
		// location, addInstalledProduct keeps the installer registry entry.
		searchInstallerRegistry();
		searchPlatformRegistry();		

		// Callers get null, never an empty array, when nothing was found.
		if (m_installedProducts.size() > 0) {
			return (GSInstalledProduct[]) m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		}
        return null;
	}
	
	public GSInstalledProduct[] searchRealInstalled() {
		
		m_installedProducts = new ArrayList();
		
		searchInstallerRegistry();
		
		if (m_installedProducts.size() > 0) {
			return (GSInstalledProduct[]) m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		}
        return null;
	}
	
	public GSInstalledProduct[] searchOnlyRegistered() {
		
		m_installedProducts = new ArrayList();
		
		searchPlatformRegistry();
		
		if (m_installedProducts.size() > 0) {
			return (GSInstalledProduct[]) m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		}
        return null;
	}

	// ------------------------------------------------------------------------------------
	protected void addInstalledProduct(GSInstalledProduct installedProduct) {
		// Linear scan: the first product reported for a location wins, and later ones with an
		// equal location are dropped.
		Iterator i = m_installedProducts.iterator();

		while (i.hasNext()) {
			GSInstalledProduct ip = (GSInstalledProduct) i.next();
			if (ip.getProductInstallLocation().equals(installedProduct.getProductInstallLocation())) {
				return;
			}
		}

		m_installedProducts.add(installedProduct);
	}

	// ------------------------------------------------------------------------------------
	protected abstract void searchInstallerRegistry();
	protected abstract void searchPlatformRegistry();

	// ------------------------------------------------------------------------------------
	protected static GSInstalledProduct createInstalledProduct(File installLocation) {
		// Returns null unless the folder holds a ProductVersion.xml whose root is productversion
		// and whose required fields are all non-empty; any exception while parsing or building the
		// product also yields null.
		File xmlProductVersionFile;

		xmlProductVersionFile = new File(installLocation, "ProductVersion.xml");
		if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile()) {
			// load version information file
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser = new Parser();
			builder.setParser(parser);

			try {
				parser.parse(Resolver.createInputSource(xmlProductVersionFile));
				if (builder.getDocument().getDocumentElement() == null) {
					return null;
				}

				Element element = builder.getDocument().getDocumentElement();
				if (element.getNodeName().equals("productversion") == false) {
					return null;
				}

				// get data from xml document
				String codeName = getNodeValue(element, "codename");
				String prefsPostFix = getNodeValue(element, "prefspostfix");		
				String versionString = getNodeValue(element, "versionstring");
				String shortVersionString = getNodeValue(element, "shortversionstring");
				String buildNumber = getNodeValue(element, "buildnumber");
				String language = getNodeValue(element, "gslanguage");
				String productType = getNodeValue(element, "gsprodtype");
				WizardBean mywizard = null;
				// With no tree set yet, the library check is skipped and the build number from
				// ProductVersion.xml is used as is.
				if(m_wizardTree != null)
				{
					mywizard = m_wizardTree.findWizardBean("hotfixlibrarywizardaction");
				}
				if(mywizard != null)
				{
					HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)mywizard;
					int acLibFolderNamesNum = 0;
					String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
					acLibFolderNamesNum = acLibFolderNames.length;
					boolean archiCADLibraryVersionFileFound = false;
					File archiCADLibraryVersionFile = null;
					// Tries each library folder name under the install location in order and stops
					// at the first one holding the library version file, leaving
					// archiCADLibraryVersionFile pointing at it.
					for(int i = 0; i < acLibFolderNamesNum; i++)
					{
						String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
						archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
						if(archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
						{
							archiCADLibraryVersionFileFound = true;
							break;
						}
					}
					if(archiCADLibraryVersionFileFound)
					{
						// Both stay 0 when the check panel bean is absent, which turns off the
						// hotfix clamp below.
						int minBuildNumber = 0;
						int hotfixBuildNumber = 0;
						mywizard = m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
						if(mywizard != null)
						{
							GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
							minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
							hotfixBuildNumber = gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber();
						}
						XmlDocumentBuilder builderLib = new XmlDocumentBuilder();
						Parser parserLib = new Parser();
						builderLib.setParser(parserLib);

						try {
							// Any failure in this block, including a missing or non-numeric build
							// number in either file, is swallowed and leaves buildNumber as it
							// stood at that moment.
							parserLib.parse(Resolver.createInputSource(archiCADLibraryVersionFile));
							if (builderLib.getDocument().getDocumentElement() != null) {

								Element elementLib = builderLib.getDocument().getDocumentElement();
								if (elementLib.getNodeName().equals("productversion")) {
									// An installed build newer than the hotfix build is first
									// lowered to the minimum build, then replaced by the library
									// build if that is at least as high; e.g. build 5000, hotfix
									// 4800, minimum 4500 and library 4600 give 4600, while library
									// 4400 gives 4500.
									if(minBuildNumber != 0
											&& hotfixBuildNumber != 0
											&& Integer.parseInt(buildNumber) > hotfixBuildNumber)
									{
										buildNumber = new Integer(minBuildNumber).toString();
									}
									String libraryBuildNumber = getNodeValue(elementLib, "buildnumber");
									if(Integer.parseInt( libraryBuildNumber ) >= Integer.parseInt( buildNumber ) )
									{
										buildNumber = libraryBuildNumber;
									}
								}
							}
						} catch (Exception ex) {
							// version information file is not compatible
						}
					}
					else
					{	// no library version file: if a library folder exists, use the minimum build number
						// This branch needs a noshippedaclibversionfilewizardaction bean in the
						// tree; without it, or without the check panel bean, the build number from
						// ProductVersion.xml is kept.
						if(m_wizardTree.findWizardBean("noshippedaclibversionfilewizardaction") != null)
						{
							boolean archiCADLibraryFolderFound = false;
							for(int i = 0; i < acLibFolderNamesNum; i++)
							{
								String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
								File libraryLocationFile = new File(libraryLocation);
								if(libraryLocationFile.exists() && libraryLocationFile.isDirectory())
								{
									archiCADLibraryFolderFound = true;
									break;
								}
							}
							if(archiCADLibraryFolderFound)
							{
								int minBuildNumber = 0;
								mywizard = m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
								if(mywizard != null)
								{
									GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
									minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
									buildNumber = new Integer(minBuildNumber).toString();
								}
							}
						}
					}
				}

				// Every field except prefspostfix is required; a missing, duplicated or empty
				// element means the folder counts as no product.
				if (codeName == null || codeName.length() <= 0) {
					return null;
				}

				if (versionString == null || versionString.length() <= 0) {
					return null;
				}

				if (shortVersionString == null || shortVersionString.length() <= 0) {
					return null;
				}

				if (buildNumber == null || buildNumber.length() <= 0) {
					return null;
				}
				
				if (language == null || language.length() <= 0) {
					return null;
				}
				
				if (productType == null || productType.length() <= 0) {
					return null;
				}

				if (prefsPostFix == null || prefsPostFix.length() == 0) {
					// productversion.xml without prefspostfix is accepted only for version 9
					prefsPostFix = "";
				}
				// Reduces to: an empty postfix is rejected unless shortversionstring is exactly
				// "9"; a non-empty postfix always passes.
				if ((prefsPostFix.length() == 0) && ((prefsPostFix.length() != 0)
					|| (shortVersionString.compareTo("9") != 0))) {
					return null;
				}
				
				// buildNumber can still be non-numeric here; that is reported as no product
				// instead of being thrown.
				try {
					return new GSInstalledProduct(new GSProductVersion(codeName, prefsPostFix, versionString,
							shortVersionString, Integer.parseInt(buildNumber), language, productType), installLocation);
				} catch (NumberFormatException nfex) {
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
		}

		return null;		
	}

	/**
	 * getElementsByTagName matches at any depth below parent, and only exactly one match is
	 * accepted; zero or several give null.
	 */
	private final static String getNodeValue(Element parent, String tagName) throws DOMException {
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes.getLength() == 1) {
			return getElementText((Element) nodes.item(0));
		}

		return null;
	}

	/**
	 * Joins only direct text-node children, so CDATA sections, nested elements and comments add
	 * nothing; an element without text yields an empty string, which callers reject like a missing
	 * value.
	 */
	private final static String getElementText(Element element) {		
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();
	
		for(int i = 0; i < childNodes.getLength(); i++) {
			if(childNodes.item(i).getNodeType() == Node.TEXT_NODE) {
				text.append(childNodes.item(i).getNodeValue());
			}
		}
		
		return text.toString();
	}
}
