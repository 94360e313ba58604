/*
 * Detects installed copies of a product and describes each one as a GSInstalledProduct built from
 * version XML files in its install folder. Subclasses implement searchInstallerRegistry and
 * searchPlatformRegistry; the protected helpers addInstalledProduct and the static
 * createInstalledProduct are available to them. Each public search method resets the result list,
 * runs one or both hooks and returns whatever was added. createInstalledProduct looks up wizard
 * beans by name in the static WizardTree, so the tree must be set before it can apply the
 * panel-driven build number rules or take the VBE path.
 */
package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.WizardServices;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class GSInstalledProductFinder implements PropertyAccessible
{
	/**
	 * Static, so every finder instance and the static createInstalledProduct share whichever tree
	 * was set last; a setter call on one instance changes it for all of them.
	 */
	private static WizardTree m_wizardTree;
	
	protected WizardServices m_services;

	/**
	 * Replaced with a new empty list at the start of each search method, so results never carry
	 * over from one search call to the next.
	 */
	private ArrayList m_installedProducts;

	/**
	 * Leaves m_services null and does not touch the shared wizard tree, so the setters must be
	 * called before the search hooks rely on them.
	 */
	protected GSInstalledProductFinder()
	{
		m_installedProducts = new ArrayList();
	}

	protected GSInstalledProductFinder(WizardServices services, WizardTree wizardTree)
	{
		m_installedProducts = new ArrayList();
		setServices(services);
		setWizardTree(wizardTree);
	}

	public WizardServices getServices()
	{
		return m_services;
	}

	public void setServices(WizardServices services)
	{
		if (services == null)
		{
			throw new IllegalArgumentException("Invalid wizard services.");
		}
		m_services = services;
	}

	public WizardTree getWizardTree()
	{
		return m_wizardTree;
	}

	public void setWizardTree(WizardTree wizardTree)
	{
		if (wizardTree == null)
		{
			throw new IllegalArgumentException("Invalid wizard tree.");
		}
		m_wizardTree = wizardTree;
	}

	/**
	 * Runs the installer registry hook before the platform registry hook. Because
	 * addInstalledProduct keeps the first entry for a location, installer registry results win
	 * when both report the same folder. Returns null, not an empty array, when nothing was found.
	 */
	public GSInstalledProduct[] search()
	{
		m_installedProducts = new ArrayList();
		this.searchInstallerRegistry();
		this.searchPlatformRegistry();
		if (m_installedProducts.size() > 0)
			return (GSInstalledProduct[]) m_installedProducts
					.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		else
			return null;
	}

	/**
	 * Same as search but runs only the installer registry hook; null when nothing was added.
	 */
	public GSInstalledProduct[] searchRealInstalled()
	{
		m_installedProducts = new ArrayList();
		this.searchInstallerRegistry();
		if (m_installedProducts.size() > 0)
			return (GSInstalledProduct[]) m_installedProducts
					.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		else
			return null;
	}

	/**
	 * Same as search but runs only the platform registry hook; null when nothing was added.
	 */
	public GSInstalledProduct[] searchOnlyRegistered()
	{
		m_installedProducts = new ArrayList();
		this.searchPlatformRegistry();
		if (m_installedProducts.size() > 0)
			return (GSInstalledProduct[]) m_installedProducts
					.toArray(new GSInstalledProduct[m_installedProducts.size()]);
		else
			return null;
	}

	/**
	 * Drops the new product when an already collected one has an equal install location, so the
	 * first add for a folder is kept. The linear scan makes adding n products cost on the order of
	 * n squared comparisons.
	 */
	protected void addInstalledProduct(GSInstalledProduct installedProduct)
	{
		Iterator i = m_installedProducts.iterator();
		while (i.hasNext())
		{
			GSInstalledProduct ip = (GSInstalledProduct) i.next();
			if (ip.getProductInstallLocation().equals(installedProduct.getProductInstallLocation()))
				return;
		}
		m_installedProducts.add(installedProduct);
	}

	protected abstract void searchInstallerRegistry();

	protected abstract void searchPlatformRegistry();

	/**
	 * Returns null whenever the version file is missing, unreadable, has the wrong root element,
	 * lacks a required field or has a non-numeric build number. Which file is read depends on the
	 * code name of the minimum product version held by the check panel bean.
	 */
	protected static GSInstalledProduct createInstalledProduct(File installLocation)
	{
		String searchCodeName = "";
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = null;
		WizardBean mywizard= null;

		if (m_wizardTree !=null)
			mywizard=m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");

		if(mywizard!=null )
		{
			gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) mywizard;
			searchCodeName = gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName();
		}


		// searchCodeName can only be "VBE" when the check panel bean was found above; without a
		// tree or panel it stays empty and this branch runs. If ProductVersion.xml is absent here,
		// control falls through to the final return null.
		if (!searchCodeName.equals("VBE"))
		{
			File xmlProductVersionFile = new File(installLocation, "ProductVersion.xml");
			
			if ( xmlProductVersionFile.exists() && xmlProductVersionFile.isFile() )
			{
				XmlDocumentBuilder builder = new XmlDocumentBuilder();
				Parser parser = new Parser();
				builder.setParser(parser);

				try
				{
					parser.parse(Resolver.createInputSource(xmlProductVersionFile));
					if (builder.getDocument().getDocumentElement() == null)
					{
						return null;
					}
					Element element = (Element) builder.getDocument().getDocumentElement();
					if (!element.getNodeName().equals("productversion"))
						return null;

					String codeName = getNodeValue(element, "codename");
					String prefsPostFix = getNodeValue(element, "prefspostfix");
					String versionString = getNodeValue(element, "versionstring");
					String shortVersionString = getNodeValue(element, "shortversionstring");
					String buildNumber = getNodeValue(element, "buildnumber");
					String language = getNodeValue(element, "gslanguage");
					String productType = getNodeValue(element, "gsprodtype");
					// The hotfix action bean supplies the library folder names. Only when it
					// exists may the build number be adjusted from a library version file or from
					// the panel's minimum version.
					mywizard=null;
					if (m_wizardTree !=null)
						mywizard=m_wizardTree.findWizardBean("hotfixlibrarywizardaction");
					if(mywizard!=null )
					{
						HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) mywizard;
						int acLibFolderNamesNum = 0;
						String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
						acLibFolderNamesNum = acLibFolderNames.length;


						boolean archiCADLibraryVersionFileFound = false;
						File archiCADLibraryVersionFile = null;
						// Stops at the first listed library folder that holds the version file, so
						// folder order in getAcLibFolderNames decides which file is read.
						for (int i = 0; i < acLibFolderNamesNum; i++)
						{
							String libraryLocation = new StringBuffer().append(installLocation).append(
									File.separator).append(acLibFolderNames[i]).toString();
							archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
							if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
							{
								archiCADLibraryVersionFileFound = true;
								break;
							}
						}
						if (archiCADLibraryVersionFileFound)
						{
							int minBuildNumber = 0;
							int hotfixBuildNumber = 0;

							mywizard=m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
							if (mywizard != null)
							{
								gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) mywizard;
								minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion()
										.getBuildNumber();
								hotfixBuildNumber = gsInstalledProductCheckPanel.getHotfixProductVersion()
										.getBuildNumber();
							}

							XmlDocumentBuilder builderLib = new XmlDocumentBuilder();
							Parser parserLib = new Parser();
							builderLib.setParser(parserLib);

							try
							{
								parserLib.parse(Resolver.createInputSource(archiCADLibraryVersionFile));
								if (builderLib.getDocument().getDocumentElement() != null)
								{
									Element elementLib = (Element) builderLib.getDocument().getDocumentElement();
									if (elementLib.getNodeName().equals("productversion"))
									{
										// The installed build is clamped to the minimum build when
										// it is above the hotfix build. The library build then
										// replaces it if it is at least as large. Example: product
										// 3000, hotfix 2900, minimum 2500, library 2600 gives 2500
										// and then 2600.
										if ((minBuildNumber != 0) && (hotfixBuildNumber != 0)
												&& (Integer.parseInt(buildNumber) > hotfixBuildNumber))
										{
											buildNumber = (new Integer(minBuildNumber)).toString();
										}

										String libraryBuildNumber = getNodeValue(elementLib, "buildnumber");
										if (Integer.parseInt(libraryBuildNumber) >= Integer.parseInt(buildNumber))
											buildNumber = libraryBuildNumber;
									}
								}
							}
							catch (Exception ex)
							{
								// nothing to do
							}
						}
						else
						{
							// Used when no library version file exists: if this marker bean is
							// present and any library folder exists, the build number is forced to
							// the panel's minimum build.
							if (m_wizardTree.findWizardBean("noshippedaclibversionfilewizardaction") != null)
							{
								boolean archiCADLibraryFolderFound = false;
								for (int i = 0; i < acLibFolderNamesNum; i++)
								{
									String libraryLocation = new StringBuffer().append(installLocation).append(
											File.separator).append(acLibFolderNames[i]).toString();
									File libraryLocationFile = new File(libraryLocation);
									if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
									{
										archiCADLibraryFolderFound = true;
										break;
									}
								}
								if (archiCADLibraryFolderFound)
								{
									int minBuildNumber = 0;

									mywizard=m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
									if (mywizard != null)
									{
										gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) mywizard;
										minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion()
												.getBuildNumber();
										buildNumber = (new Integer(minBuildNumber)).toString();
									}
								}
							}
						}
					}

					// All fields except prefspostfix must be present and non-empty. getNodeValue
					// yields null for a missing or duplicated tag and an empty string for a tag
					// with no text, and both cases end here.
					if ((codeName == null) || (codeName.length() <= 0) || (versionString == null)
							|| (versionString.length() <= 0) || (shortVersionString == null)
							|| (shortVersionString.length() <= 0) || (buildNumber == null)
							|| (buildNumber.length() <= 0) || (language == null) || (language.length() <= 0)
							|| (productType == null) || (productType.length() <= 0))
					{
						return null;
					}
					if ((prefsPostFix == null) || (prefsPostFix.length() == 0))
						prefsPostFix = "";
					// An empty prefs postfix is accepted only when the short version string is
					// exactly "9". For example, short version "10" with no postfix returns null,
					// while "9" with no postfix builds a product with postfix "".
					if ((prefsPostFix.length() == 0)
							&& (!((prefsPostFix.length() == 0) && (shortVersionString.compareTo("9") == 0))))
						return null;
					try
					{
						return new GSInstalledProduct(new GSProductVersion(codeName, prefsPostFix, versionString,
								shortVersionString, Integer.parseInt(buildNumber), language, productType),
								installLocation);
					}
					catch (NumberFormatException nfex)
					{
						return null;
					}
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}
		else if (searchCodeName.equals("VBE")) // ArchiCAD VBE
		{
			// In the VBE path, a VBEVersion.xml file, when present, is handled with the same
			// required-field and postfix rules as ProductVersion.xml, but without any build number
			// adjustment.
			File xmlVBEVersionFile = new File(installLocation, "VBEVersion.xml");
			
			if ( xmlVBEVersionFile.exists() && xmlVBEVersionFile.isFile() )
			{
			XmlDocumentBuilder builder = new XmlDocumentBuilder();
			Parser parser = new Parser();
			builder.setParser(parser);
			try
			{
				parser.parse(Resolver.createInputSource(xmlVBEVersionFile));
				if (builder.getDocument().getDocumentElement() == null)
				{
					return null;
				}
				Element element = (Element) builder.getDocument().getDocumentElement();
				if (!element.getNodeName().equals("productversion"))
					return null;
				String codeName = getNodeValue(element, "codename");
				String prefsPostFix = getNodeValue(element, "prefspostfix");
				String versionString = getNodeValue(element, "versionstring");
				String shortVersionString = getNodeValue(element, "shortversionstring");
				String buildNumber = getNodeValue(element, "buildnumber");
				String language = getNodeValue(element, "gslanguage");
				String productType = getNodeValue(element, "gsprodtype");
				if ((codeName == null) || (codeName.length() <= 0) || (versionString == null)
						|| (versionString.length() <= 0) || (shortVersionString == null)
						|| (shortVersionString.length() <= 0) || (buildNumber == null)
						|| (buildNumber.length() <= 0) || (language == null) || (language.length() <= 0)
						|| (productType == null) || (productType.length() <= 0))
				{
					return null;
				}
				if ((prefsPostFix == null) || (prefsPostFix.length() == 0))
					prefsPostFix = "";
				if ((prefsPostFix.length() == 0)
						&& (!((prefsPostFix.length() == 0) && (shortVersionString.compareTo("9") == 0))))
					return null;
				try
				{
					return new GSInstalledProduct(new GSProductVersion(codeName, prefsPostFix, versionString,
							shortVersionString, Integer.parseInt(buildNumber), language, productType),
							installLocation);
				}
				catch (NumberFormatException nfex)
				{
					return null;
				}
			}
			catch (Exception ex)
			{
				return null;
			}
			}
			// Reached only when VBEVersion.xml is absent. The product is synthesized from fixed
			// values, the language read from Strings.txt and the panel's minimum build number. The
			// panel is non-null here because the VBE code name came from it.
			String codeName = "VBE";
			// With a language of GER this yields the postfix "1.0.0 GER R1"; it is never empty, so
			// the postfix check below always passes.
			String prefsPostFix = new StringBuffer().append("1.0.0 ").append(getLanguage(installLocation))
					.append(" R1").toString();
			String versionString = "1.0.0";
			String shortVersionString = "1";
			String buildNumber = getBuildNumber(gsInstalledProductCheckPanel);
			String language = getLanguage(installLocation);
			String productType = "FULL";
			if ((codeName != null) && (codeName.length() > 0) && (versionString != null)
					&& (versionString.length() > 0) && (shortVersionString != null)
					&& (shortVersionString.length() > 0) && (buildNumber != null) && (buildNumber.length() > 0)
					&& (language != null) && (language.length() > 0) && (productType != null)
					&& (productType.length() > 0))
			{
				if ((prefsPostFix == null) || (prefsPostFix.length() == 0))
					prefsPostFix = "";
				if ((prefsPostFix.length() != 0)
						|| ((prefsPostFix.length() == 0) && (shortVersionString.compareTo("9") == 0)))
				{
					try
					{
						return new GSInstalledProduct(new GSProductVersion(codeName, prefsPostFix,
								versionString, shortVersionString, Integer.parseInt(buildNumber), language,
								productType), installLocation);
					}
					catch (NumberFormatException nfex)
					{
						return null;
					}
				}
			}
		}
		return null;
	}

    /**
     * Falls back to "INT" whenever the file is missing, cannot be read, has no LANG entry or holds
     * a code not listed below.
     */
    protected static String getLanguage(File installLocation)
    {
	    String Path=installLocation.getAbsolutePath();
    	// Appends a forward-slash relative path to the absolute install path to locate
    	// Strings/Strings.txt.
    	Path=Path + "/Strings/Strings.txt";

    	if (new File(Path).exists()) // Strings.txt exists
    	{
    		try
    		{
    			String temp = "";
    			StringBuffer buffer = new StringBuffer();

    			// Reads the whole file one character at a time with the platform default charset;
    			// the finally block closes the reader even when a read fails.
    			FileInputStream fis = new FileInputStream(Path);
    			InputStreamReader isr = new InputStreamReader(fis);
    			Reader in = new BufferedReader(isr);
    			try
    			{
    				int ch;
    				while ((ch = in.read()) > -1)
    				{
    					buffer.append((char)ch);
    				}
    			}
    			finally
    			{
    				in.close();
    			}
    			temp=buffer.toString();
    			// The value is taken from just after LANG=" up to the next quote followed by CR
    			// LF. A file with LF-only line endings therefore finds no end marker and yields
    			// "INT".
    			int pos=temp.indexOf("LANG=\"");
    			if (pos==-1)
    				return "INT";
    			pos+=6;
    			int pos2=temp.indexOf("\"\r\n",pos);
    			if (pos2==-1)
    				return "INT";
    			String languageCode=temp.substring(pos,pos2);
    			// Each numeric code maps to a three-letter language tag; 10000 maps explicitly to
    			// "INT", the same value as the fallback.
    			if (languageCode.equals("13000"))
    			    return "CHI";
    		    if (languageCode.equals("14000"))
    			    return "CZE";
    		    if (languageCode.equals("15000"))
    			    return "FIN";
    		    if (languageCode.equals("16000"))
    			    return "FRA";
    		    if (languageCode.equals("12000"))
    			    return "GER";
    		    if (languageCode.equals("17000"))
    			    return "GRE";
    		    if (languageCode.equals("18000"))
    			    return "HUN";
    		    if (languageCode.equals("10000"))
    			    return "INT";
    		    if (languageCode.equals("19000"))
    			    return "ITA";
    		    if (languageCode.equals("11000"))
    			    return "JPN";
    		    if (languageCode.equals("21000"))
    			    return "KOR";
    		    if (languageCode.equals("22000"))
    			    return "POL";
    		    if (languageCode.equals("23000"))
    			    return "POR";
    		    if (languageCode.equals("24000"))
    			    return "RUS";
    		    if (languageCode.equals("25000"))
    			    return "SPA";
    		    if (languageCode.equals("26000"))
    			    return "TAI";
    		    if (languageCode.equals("27000"))
    			    return "TUR";

    			return "INT";

    		}
    		catch (IOException ex)
    		{
    			return "INT";
    		}
    	}
    	return "INT";
    }

    /**
     * Returns the panel's minimum product build number as a decimal string; the panel must be
     * non-null.
     */
    protected static String getBuildNumber(GSInstalledProductCheckPanel gsInstalledProductCheckPanel)
    {
    	return (new Integer(gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber())).toString();
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. Exactly one match
     * is required: zero matches or duplicate tags both give null, which the callers treat as a
     * missing field.
     */
    private static final String getNodeValue(Element parent, String tagName) throws DOMException
	{
		NodeList nodes = parent.getElementsByTagName(tagName);

		if (nodes.getLength() == 1)
		{
			return getElementText((Element) nodes.item(0));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Concatenates only the direct text-node children, so nested elements and non-text children
	 * such as comments contribute nothing. An element with no text yields an empty string, not
	 * null.
	 */
	private static final String getElementText(Element element)
	{

		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < childNodes.getLength(); i++)
		{

			if (childNodes.item(i).getNodeType() == childNodes.item(i).TEXT_NODE)
			{
				text.append(childNodes.item(i).getNodeValue());
			}
		}

		return text.toString();

	}
}
