/*
 * Locates installed copies of a product and describes each one as a GSInstalledProduct built from
 * version files in its install folder. The three search methods reset the shared result list, run
 * one or both abstract registry scans supplied by subclasses, and return the collected products as
 * an array, or null when none were added. Subclasses turn each folder they find into a product
 * with createInstalledProduct. That method reads ProductVersion.xml, or VBEVersion.xml for the
 * "VBE" code name, and may replace the build number using a library version file, the check
 * panel's minimum version, or a reference file's version. The wizard tree, the static services and
 * the service manager are static, so a setter called on any instance changes them for all
 * instances and for the static helpers.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.qjml.PropertyAccessible;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class GSInstalledProductFinder implements PropertyAccessible
{
	/**
	 * Static so the static createInstalledProduct can look up wizard beans; while it is null every
	 * bean lookup is skipped, the search code name stays empty and no build number override
	 * applies.
	 */
	private static WizardTree				m_wizardTree;
	/**
	 * Per-instance services set by the two-argument constructor; the static helpers never read
	 * this field and use m_stServices instead.
	 */
	protected WizardServices 				m_services;
	/**
	 * Read by the Windows reference-file lookup to get "win32Service" and passed to the service
	 * manager on Mac; it must be set through setStServices before a search reaches those lookups.
	 */
	private static WizardServices 			m_stServices;
	/**
	 * Supplies the Mac property list service used to read a bundle's Info.plist.
	 */
	private static GSServiceManager 		m_stGSServiceManager;

	/**
	 * Replaced with a new list by each search method, so results never carry over between
	 * searches.
	 */
	private ArrayList<GSInstalledProduct> 	m_installedProducts = new ArrayList<GSInstalledProduct>();

	/**
	 * Leaves the instance services unset; the wizard tree keeps whatever value an earlier instance
	 * stored, since that field is static.
	 */
	protected GSInstalledProductFinder()
	{
	}	

	/**
	 * Both setters throw IllegalArgumentException on null, so this constructor rejects a null
	 * argument; the tree replaces any tree stored by another instance.
	 */
	protected GSInstalledProductFinder(WizardServices services, WizardTree wizardTree)
	{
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

	public WizardServices getStServices()
	{
		return m_stServices;
	}

	/**
	 * An instance method that writes a static field: the value is seen by every instance and by
	 * the static reference-file lookups.
	 */
	public void setStServices(WizardServices services)
	{
		if (services == null)
		{
			throw new IllegalArgumentException("Invalid wizard services.");
		}

		m_stServices = services;
	}

	public GSServiceManager getStGSServiceManager()
	{
		return m_stGSServiceManager;
	}

	public void setStGSServiceManager(GSServiceManager gsServiceManager)
	{
		if (gsServiceManager == null)
		{
			throw new IllegalArgumentException("Invalid gs service manager.");
		}

		m_stGSServiceManager = gsServiceManager;
	}

	public WizardTree getWizardTree()
	{
		return m_wizardTree;
	}

	/**
	 * Also static, so this replaces the tree used by createInstalledProduct for every finder.
	 */
	public void setWizardTree(WizardTree wizardTree)
	{
		if (wizardTree == null)
		{
			throw new IllegalArgumentException("Invalid wizard tree.");
		}

		m_wizardTree = wizardTree;
	}

	/**
	 * The installer registry is scanned before the platform registry; because addInstalledProduct
	 * keeps the first product for a location, an installer entry wins over a platform entry for
	 * the same folder.
	 */
	public GSInstalledProduct[] search()
	{
		m_installedProducts = new ArrayList<GSInstalledProduct>();

		// Search in the installer registry
		searchInstallerRegistry();

		// Search in the platform registry
		searchPlatformRegistry();

		// Returns null rather than an empty array when nothing was found, so callers must test for
		// null.
		return m_installedProducts.size() > 0 ? m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]) : null;
	}

	/**
	 * Same as search, but only the installer registry is scanned.
	 */
	public GSInstalledProduct[] searchRealInstalled()
	{
		m_installedProducts = new ArrayList<GSInstalledProduct>();

		// Search in the installer registry
		searchInstallerRegistry();
		
		return m_installedProducts.size() > 0 ? m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]) : null;
	}

	/**
	 * Same as search, but only the platform registry is scanned.
	 */
	public GSInstalledProduct[] searchOnlyRegistered()
	{
		m_installedProducts = new ArrayList<GSInstalledProduct>();

		// Search in the platform registry
		searchPlatformRegistry();

		return m_installedProducts.size() > 0 ? m_installedProducts.toArray(new GSInstalledProduct[m_installedProducts.size()]) : null;
	}

	/**
	 * Linear scan that drops a product whose install location equals one already stored; for
	 * example, when both scans report the same folder, the first report is kept and the second is
	 * ignored.
	 */
	protected void addInstalledProduct(GSInstalledProduct installedProduct)
	{
    	Iterator i = m_installedProducts.iterator();

    	while (i.hasNext())
    	{
    		GSInstalledProduct ip = (GSInstalledProduct)i.next();
    		if (ip.getProductInstallLocation().equals(installedProduct.getProductInstallLocation()))
    			return;
    	}

    	m_installedProducts.add(installedProduct);
	}

	protected abstract void searchInstallerRegistry();

	protected abstract void searchPlatformRegistry();

	/**
	 * Returns null when no usable version file exists, a required field is missing or empty, the
	 * acceptance rule fails, or a build number is not an integer; parse and I/O exceptions are
	 * caught and also end in null.
	 */
	protected static GSInstalledProduct createInstalledProduct(File installLocation)
	{
		String searchCodeName = "";
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = null;
		WizardBean mywizard = null;

		// The code name of the check panel's minimum product version picks the branch below;
		// without a tree or panel it stays empty and only ProductVersion.xml is considered.
		if(m_wizardTree != null)
			mywizard = m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
		if(mywizard != null)
		{
			gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
			searchCodeName = gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName();
		}

		boolean productVersionXmlExists = false;
		File xmlProductVersionFile = new File(installLocation, "ProductVersion.xml");
		if(xmlProductVersionFile.exists() && xmlProductVersionFile.isFile())
			productVersionXmlExists = true;

		// The VBE branch runs only when ProductVersion.xml is absent; if that file exists, the
		// generic branch handles VBE too.
		if(searchCodeName.equals("VBE") && !productVersionXmlExists)
		{
			File xmlVBEVersionFile = new File(installLocation, "VBEVersion.xml");
			if (xmlVBEVersionFile.exists() && xmlVBEVersionFile.isFile())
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
					
					Element element = builder.getDocument().getDocumentElement();
	
					if (!element.getNodeName().equals("productversion"))
					{
						return null;
					}
	
					// getNodeValue gives null when a tag is missing or appears more than once
					// under the root, which then fails the required-field check below.
					String codeName = getNodeValue(element, "codename");
					String prefsPostFix = getNodeValue(element, "prefspostfix");
					String versionString = getNodeValue(element, "versionstring");
					String shortVersionString = getNodeValue(element, "shortversionstring");
					String buildNumber = getNodeValue(element, "buildnumber");
					String language = getNodeValue(element, "gslanguage");
					String productType = getNodeValue(element, "gsprodtype");
					String productPlatform = getNodeValue(element, "platform");
	
					// Every field except prefspostfix is required; one null or empty value rejects
					// the whole file.
					if (codeName == null || codeName.length() <= 0 ||
						versionString == null || versionString.length() <= 0 ||
						shortVersionString == null || shortVersionString.length() <= 0 ||
						buildNumber == null || buildNumber.length() <= 0 ||
						language == null || language.length() <= 0 ||
						productType == null || productType.length() <= 0 ||
						productPlatform == null || productPlatform.length() <= 0)
					{
						return null;
					}
	
					if(prefsPostFix == null || prefsPostFix.length() == 0)
					{
						prefsPostFix = "";
					}
	
					// A product is accepted when it has a prefs postfix, or when it has none and
					// its short version string is exactly "9"; for example, no postfix with short
					// version "10" skips this block and ends at the final return null.
					if ((prefsPostFix.length() != 0) || (prefsPostFix.length() == 0 && shortVersionString.compareTo("9") == 0))
					{	
						try
						{	
							return new GSInstalledProduct(
													 new GSProductVersion(codeName, prefsPostFix, versionString, shortVersionString,
															 			  Integer.parseInt(buildNumber), 0, language, productType, productPlatform),
													 installLocation);
						}
						catch (NumberFormatException nfex)
						{
						}
					}
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				// Without VBEVersion.xml a version 2.0.0 product is synthesized: the language
				// comes from Strings.bin, so a folder whose language is "GER" gets the postfix
				// "2.0.0 GER R1" on Windows and "2.0.0 GER v1" on Mac.
				String codeName = "VBE";
				String prefsPostFix = "2.0.0 " + getLanguage(installLocation) + " R1";
				if(OS.isMacOSX())
					prefsPostFix = "2.0.0 " + getLanguage(installLocation) + " v1";
				String versionString = "2.0.0";
				String shortVersionString = "2";
				// The panel cannot be null here, because the search code name becomes "VBE" only
				// after the panel was found; the build number is the panel's minimum build number.
				String buildNumber = getBuildNumber(gsInstalledProductCheckPanel);
				String language = getLanguage(installLocation);
				String productType = "FULL";
				if (codeName != null && codeName.length() > 0 &&
					versionString != null && versionString.length() > 0 &&
					shortVersionString != null && shortVersionString.length() > 0 &&
					buildNumber != null && buildNumber.length() > 0 &&
					language != null && language.length() > 0 &&
					productType != null && productType.length() > 0)
				{
					if(prefsPostFix == null || prefsPostFix.length() == 0)
					{
						prefsPostFix = "";
					}
	
					if( prefsPostFix.length() == 0 && (prefsPostFix.length() != 0 || shortVersionString.compareTo("9") != 0) )
					{	
						return null;
					}
					try
					{	
						// The platform is chosen from the running OS, "MAC32" or "WIN32", rather
						// than read from a file.
						return new GSInstalledProduct(
														 new GSProductVersion(codeName, prefsPostFix, versionString, shortVersionString,
																	 		  Integer.parseInt(buildNumber), 0, language, productType, (OS.isMacOSX() ? "MAC32" : "WIN32")),
														 installLocation);
					}
					catch (NumberFormatException nfex)
					{
						return null;
					}
				}
			}
		}
		else if (xmlProductVersionFile.exists() && xmlProductVersionFile.isFile())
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
				
				Element element = builder.getDocument().getDocumentElement();

				if (!element.getNodeName().equals("productversion"))
				{
					return null;
				}

				String codeName = getNodeValue(element, "codename");
				String prefsPostFix = getNodeValue(element, "prefspostfix");
				String versionString = getNodeValue(element, "versionstring");
				String shortVersionString = getNodeValue(element, "shortversionstring");
				String buildNumber = getNodeValue(element, "buildnumber");
				// Starts empty and is set to "0" just before parsing if neither the library file
				// nor the check panel fills it.
				String projectBuildNumber = "";
				String language = getNodeValue(element, "gslanguage");
				String productType = getNodeValue(element, "gsprodtype");
				String productPlatform = getNodeValue(element, "platform");

				// The library version file or the check panel is consulted first and the hotfix
				// reference file second, so a build number found in a reference file overrides
				// both.
				mywizard = null;
				if(m_wizardTree != null)
					mywizard = m_wizardTree.findWizardBean("hotfixlibrarywizardaction");
				if (mywizard != null)
				{
					HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)mywizard;

					// Each named library folder is checked under the install location in order,
					// and the first that holds "ArchiCAD Library.version" is used.
					int acLibFolderNamesNum = 0;
					String acLibFolderNames[] = hotfixLibraryWizardAction.getAcLibFolderNames();
					acLibFolderNamesNum = acLibFolderNames.length;

					boolean archiCADLibraryVersionFileFound = false;
					File archiCADLibraryVersionFile = null;
					for(int i = 0; i < acLibFolderNamesNum; i++)
					{
						String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
						archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
						if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
						{
							archiCADLibraryVersionFileFound = true;
							break;
						}
					}
					
					if(archiCADLibraryVersionFileFound)
					{
						int minBuildNumber = 0;
						int hotfixBuildNumber = 0;
						int minProjectBuildNumber = 0;
						int hotfixProjectBuildNumber = 0;
						mywizard = m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
						if(mywizard != null)
						{
							gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
							minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
							hotfixBuildNumber = gsInstalledProductCheckPanel.getHotfixProductVersion().getBuildNumber();
							minProjectBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getProjectBuildNumber();
							hotfixProjectBuildNumber = gsInstalledProductCheckPanel.getHotfixProductVersion().getProjectBuildNumber();
						}

						// A separate builder and parser are used so the product document parsed
						// above is kept.
						XmlDocumentBuilder builderLib = new XmlDocumentBuilder();
						Parser parserLib = new Parser();
						builderLib.setParser(parserLib);

						try
						{
							// The byte order mark is skipped so the parser sees the XML
							// declaration first, and the encoding is given explicitly as utf-8.
							FileInputStream fileInputStream = getFileInputStreamWithoutBom(archiCADLibraryVersionFile);
							parserLib.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));

							if (builderLib.getDocument().getDocumentElement() != null)
							{
								Element elementLib = builderLib.getDocument().getDocumentElement();

								if (elementLib.getNodeName().equals("productversion"))
								{
									// These values replace the ProductVersion.xml values even when
									// null; a null build number fails the required check unless a
									// reference file supplies one, and a null project build number
									// becomes "0".
									String libraryBuildNumber = getNodeValue(elementLib, "buildnumber");
									buildNumber = libraryBuildNumber;
									String libraryProjectBuildNumber = getNodeValue(elementLib, "projectbuildnumber");
									projectBuildNumber = libraryProjectBuildNumber;
								}
							}
						}
						catch (Exception ex)
						{
							//Get here if File open error or xml parsing error.
							System.out.println(ex.getLocalizedMessage());
						}
					}
					else
					{
						// With no library version file, this bean's presence together with an
						// existing library folder sets the build and project build numbers to the
						// panel's minimum values, so such an install is treated as being at the
						// minimum level.
						if(m_wizardTree.findWizardBean("noshippedaclibversionfilewizardaction") != null)
						{
							boolean archiCADLibraryFolderFound = false;
							for(int i = 0; i < acLibFolderNamesNum; i++)
							{
								String libraryLocation = installLocation + File.separator + acLibFolderNames[i];
								File libraryLocationFile = new File(libraryLocation);
								if (libraryLocationFile.exists() && libraryLocationFile.isDirectory())
								{
									archiCADLibraryFolderFound = true;
									break;
								}
							}
							
							if(archiCADLibraryFolderFound)
							{
								int minBuildNumber = 0;
								int minProjectBuildNumber = 0;
								mywizard = m_wizardTree.findWizardBean("gsinstalledproductcheckpanel");
								if(mywizard != null)
								{
									gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)mywizard;
									minBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber();
									buildNumber = new Integer(minBuildNumber).toString();
									minProjectBuildNumber = gsInstalledProductCheckPanel.getMinimumProductVersion().getProjectBuildNumber();
									projectBuildNumber = new Integer(minProjectBuildNumber).toString();
								}
							}
						}
					}
				}

				mywizard = null;
				if(m_wizardTree != null)
				{
					mywizard = m_wizardTree.findWizardBean("hotfixreferencefilewizardaction");
					if(mywizard != null)
						buildNumber = checkHotfixReferenceFile(mywizard, buildNumber, installLocation);
				}

				if (codeName == null || codeName.length() <= 0 ||
					versionString == null || versionString.length() <= 0 ||
					shortVersionString == null || shortVersionString.length() <= 0 ||
					buildNumber == null || buildNumber.length() <= 0 ||
					language == null || language.length() <= 0 ||
					productType == null || productType.length() <= 0 ||
					productPlatform == null || productPlatform.length() <= 0)
				{
					return null;
				}

				if(prefsPostFix == null || prefsPostFix.length() == 0)
				{
					prefsPostFix = "";
				}

				// Same acceptance rule as in the VBE branch: a non-empty prefs postfix, or none
				// with short version "9".
				if ((prefsPostFix.length() != 0) || (prefsPostFix.length() == 0 && shortVersionString.compareTo("9") == 0))
				{	
					try
					{
						// Integer.parseInt throws on an empty string, so a missing project build
						// number is given as "0".
						if(projectBuildNumber == null || projectBuildNumber.length() == 0)
							projectBuildNumber = "0";
						return new GSInstalledProduct(
						     					 new GSProductVersion(codeName, prefsPostFix, versionString, shortVersionString,
						     							 			  Integer.parseInt(buildNumber), Integer.parseInt(projectBuildNumber), language, productType, productPlatform),
						     					 installLocation);
					}
					catch (NumberFormatException nfex)
					{
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		return null;
	}

	/**
	 * Keeps the passed build number unless the reference file yields a non-empty one, which then
	 * replaces it.
	 */
	private static String checkHotfixReferenceFile(WizardBean mywizard, String buildNumber, File installLocation)
	{
		HotfixReferenceFileWizardAction hotfixReferenceFileWizardAction = (HotfixReferenceFileWizardAction)mywizard;

		String buildNumberReferenceFile = getBuildNumberReferenceFile(installLocation, hotfixReferenceFileWizardAction.getReferenceFile());
		if(buildNumberReferenceFile.equals(""))
			return buildNumber;
		else
			return buildNumberReferenceFile;
	}

	/**
	 * Depth-first search returning an absolute path or "". Without a slash, the reference is a
	 * file name matched case-insensitively at any depth. With a slash, it is matched as
	 * "parent/child" against each subdirectory and its parent's name, also case-insensitively, so
	 * "Tools/Lib" matches a folder Lib inside a folder Tools and plain files are ignored.
	 */
	private static String searchReferenceFile(File folder, String referenceFile)
	{
		File filesFolders[] = folder.listFiles();

		// listFiles returns null for a folder that is not a directory or cannot be read, which
		// counts as not found.
		if(filesFolders == null)
			return "";

		for (int i=0; i < filesFolders.length; i++)
		{
			if(referenceFile.indexOf("/") == -1)
			{
				if(filesFolders[i].isDirectory())
				{
					String ret = searchReferenceFile(filesFolders[i], referenceFile);
					if(!ret.equals(""))
						return ret;
				}
				else
				{
					if(filesFolders[i].getName().compareToIgnoreCase(referenceFile) == 0)
						return filesFolders[i].getAbsolutePath();
				}
			}
			else
			{
				if(filesFolders[i].isDirectory())
				{
					String parentAndChild = folder.getName() + "/" +  filesFolders[i].getName();
					if(parentAndChild.compareToIgnoreCase(referenceFile) == 0)
					{
						return filesFolders[i].getAbsolutePath();
					}

					String ret = searchReferenceFile(filesFolders[i], referenceFile);
					if(!ret.equals(""))
						return ret;
				}
			}
		}
		return "";
	}

	/**
	 * Only top-level subfolders of the install location that contain "XReadCfg.txt" are searched;
	 * the first such folder decides, and if the reference is not found there, "" is returned
	 * without trying the others.
	 */
	private static String getBuildNumberReferenceFile(File installLocation, String referenceFile)
	{
		String foundReferenceFilePath = "";
		File fReference[] = null;

		File filesFolders[] = installLocation.listFiles();
		if(filesFolders == null)
			return "";
		for (int i=0; i < filesFolders.length; i++)
		{
			if(filesFolders[i].isDirectory())
			{
				File xReadCfgTxt = new File(filesFolders[i], "XReadCfg.txt");
				if (xReadCfgTxt.exists())
				{
					foundReferenceFilePath = searchReferenceFile(filesFolders[i], referenceFile);
					if(foundReferenceFilePath.equals(""))
						return "";
					else
						break;
				}
			}
		}
		if(foundReferenceFilePath.equals(""))
			return "";
		fReference = new File[] {new File(foundReferenceFilePath)}; 

		if(fReference != null)
		{
			// The build number comes from the Windows file version resource or from the Mac
			// bundle's Info.plist, depending on the running OS.
			if(!OS.isMacOSX())
				return getBuildNumberReferenceFileImplWin(fReference);
			else
				return getBuildNumberReferenceFileImplMac(fReference, referenceFile);
		}

		return "";
	}

	/**
	 * On Mac, splits the path at the separator and reports whether its first component is exactly
	 * "contents"; the comparison is case-sensitive, so "contents/MacOS" gives true and
	 * "Contents/MacOS" gives false. On other platforms it always returns false.
	 */
	public static boolean ignorableMultipleMatch(String searchedFile)
	{
		if(OS.isMacOSX())
		{
			String[] compoments = searchedFile.split("\\" + File.separatorChar);
			
			return compoments[0].equals("contents");
		}
		else
			return false;
	}

	/**
	 * Returns only the regular files of the array, in their original order, or null when there are
	 * none; the first pass counts them so the result array is sized exactly.
	 */
	private static File[] foundFiles(File filesFolders[])
	{
		int fileNum = 0;
		int i;
		for (i=0; i < filesFolders.length; i++)
		{
			if(filesFolders[i].isFile())
				fileNum++;
		}
		// If only folders found, or if empty folder
		if(fileNum == 0)
			return null;

		File files[] = new File[fileNum];
		int j = 0;
		for (i=0; i < filesFolders.length; i++)
		{
			if(filesFolders[i].isFile())
				files[j++] = filesFolders[i];
		}

		return files;
	}

	/**
	 * Returns the least significant 32 bits of the file's fixed version as a decimal string; for
	 * example, 0x00030005 becomes "196613". It returns "" when the service cannot be obtained or
	 * the version lookup fails.
	 */
	private static String getBuildNumberReferenceFileImplWin(File fReference[])
	{
		Win32Service ws;

		try
		{
			ws = (Win32Service)m_stServices.getService("win32Service");
		}
		catch (ServiceException se)
		{
			return "";
		}

		if (ws == null)
		{
			return "";
		}

		try
		{
			int leastVersionOriginalFile = ws.getFixedFileInfo(fReference[0].getAbsolutePath()).getFileVersionLS();

			return Integer.toString(leastVersionOriginalFile);
		}
		catch (ServiceException sex)
		{
			System.out.println(sex.getLocalizedMessage());
			return "";
		}
	}

	/**
	 * Builds the plist path by cutting the found path at the first occurrence of the reference
	 * name and appending the name and "/Info.plist"; for example, "/Apps/X.app" with reference
	 * "X.app" gives "/Apps/X.app/Info.plist".
	 */
	private static String getBuildNumberReferenceFileImplMac(File fReference[], String referenceFile)
	{
		GSMacPropertyListService pls = null;

		try
		{
			pls = (GSMacPropertyListService)m_stGSServiceManager.getService(GSMacPropertyListService.NAME, m_stServices);
		}
		catch (GSServiceException gssex)
		{
			return "";
		}

		if (pls == null)
		{
			return "";
		}

		// indexOf is case-sensitive while the search matched case-insensitively, so a case
		// difference gives -1 and an empty result.
		int pos = fReference[0].getAbsolutePath().indexOf(referenceFile);
		if(pos != -1)
		{
			String pListFilePath = fReference[0].getAbsolutePath().substring(0, pos) + referenceFile + "/Info.plist";

			GSMacPropertyList propertyList = null;
			try
			{
				propertyList = pls.openPropertyList(pListFilePath);
			}
			catch (IOException ioex)
			{
			}

			if(propertyList != null)
			{
				// Needs a dot in the version and returns the text between the last "(" and the
				// last ")"; for example, "25.0 (3001)" gives "3001", and a version without
				// brackets gives "".
				String longVersionString = propertyList.getProperty("/CFBundleShortVersionString");
				int posDot = longVersionString.indexOf(".");
				if(posDot != -1)
				{
					String versionStringChunck = longVersionString.substring(0, posDot);
					int posBeginBracket = longVersionString.lastIndexOf("(");
					int posEndBracket = longVersionString.lastIndexOf(")");

					if(posBeginBracket != -1 && posEndBracket != -1)
					{
						String buildNumberString = longVersionString.substring(posBeginBracket+1, posEndBracket);
						return buildNumberString;
					}
				}
			}
		}
		return "";
	}

	/**
	 * Opens the file and skips a leading UTF-8 byte order mark; files shorter than three bytes are
	 * opened from the start. Returns null if opening or reading fails, and the caller owns the
	 * returned stream.
	 */
	private static FileInputStream getFileInputStreamWithoutBom(File file)
	{
		try
		{
			if(file.length() < 3)
				// BOM not present
				return new FileInputStream(file);

			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] bytes = new byte[3];
			fileInputStream.read(bytes, 0, 3);

			if ( (bytes[0] == (byte)0xef) && (bytes[1] == (byte)0xbb) && (bytes[2] == (byte)0xbf) )
			{
				// BOM present, stream is positioned after it
				return fileInputStream;
			}
			else
			{
				// BOM not present
				fileInputStream.close();
				// Reopening restores the three bytes read above, which belong to the content when
				// there is no mark.
				return new FileInputStream(file);
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}

	/**
	 * Skips the first byte of Data/Strings/Strings.bin and reads the next four bytes as a
	 * little-endian int, because DataInputStream reads big-endian and reverseBytes swaps them. For
	 * example, the bytes E0 2E 00 00 give 12000, which maps to "GER". An unknown code, a missing
	 * file or a read error all give "INT".
	 */
	protected static String getLanguage(File installLocation)
	{
		String Path = installLocation.getAbsolutePath();
		Path = Path + "/Data/Strings/Strings.bin";
		if(new File(Path).exists())
		{
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(Path);
				DataInputStream din = new DataInputStream(fin);
				din.readByte();
				int lang = Integer.reverseBytes(din.readInt());
				String languageCode = Integer.toString(lang);
				if(languageCode.equals("13000"))
					return "CHI";
				else if(languageCode.equals("14000"))
					return "CZE";
				else if(languageCode.equals("15000"))
					return "FIN";
				else if(languageCode.equals("16000"))
					return "FRA";
				else if(languageCode.equals("12000"))
					return "GER";
				else if(languageCode.equals("17000"))
					return "GRE";
				else if(languageCode.equals("18000"))
					return "HUN";
				else if(languageCode.equals("10000"))
					return "INT";
				else if(languageCode.equals("19000"))
					return "ITA";
				else if(languageCode.equals("11000"))
					return "JPN";
				else if(languageCode.equals("21000"))
					return "KOR";
				else if(languageCode.equals("22000"))
					return "POL";
				else if(languageCode.equals("23000"))
					return "POR";
				else if(languageCode.equals("24000"))
					return "RUS";
				else if(languageCode.equals("25000"))
					return "SPA";
				else if(languageCode.equals("26000"))
					return "TAI";
				else if(languageCode.equals("27000"))
					return "TUR";
				else if(languageCode.equals("28000"))
					return "BRA";
				else
					return "INT";
			}
			catch(IOException ex)
			{
				return "INT";
			}
			finally
			{
				if(fin != null)
				{
					try { fin.close(); } catch(IOException ioex) { }
				}
			}
		}
		else
		{
			return "INT";
		}
	}

	/**
	 * The panel must not be null; the returned text is the minimum product version's build number
	 * in decimal.
	 */
	protected static String getBuildNumber(GSInstalledProductCheckPanel gsInstalledProductCheckPanel)
	{
		return new Integer(gsInstalledProductCheckPanel.getMinimumProductVersion().getBuildNumber()).toString();
	}


	/**
	 * getElementsByTagName searches all descendants, not only direct children, so a tag repeated
	 * anywhere below the parent counts as more than one match and gives null.
	 */
	private static final String getNodeValue(Element parent, String tagName) throws DOMException
	{
		// List all matching child nodes.
		NodeList nodes = parent.getElementsByTagName(tagName);

		// If there is only one, return the element's text value.
		if (nodes.getLength() == 1)
			return getElementText((Element) nodes.item(0));
		else
			return null;
	}

	/**
	 * Joins only the direct text children; nodes of other types, such as nested elements or CDATA
	 * sections, are skipped, and an element with no text gives "".
	 */
	private static final String getElementText(Element element)
	{
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();

		for (int i=0; i < childNodes.getLength(); i++)
		{
			if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
				text.append(childNodes.item(i).getNodeValue());
		}

		return text.toString();
	}

}
