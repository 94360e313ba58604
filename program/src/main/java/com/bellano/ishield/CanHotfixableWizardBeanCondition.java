package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a condition which evaluates to true if the installed product
 * found by the package finder can receive the current hotfix.
 * 
 */
public class CanHotfixableWizardBeanCondition extends WizardBeanCondition{
	
	/**
	 * Both ids start empty; they are set through the setters before evaluation looks the beans up.
	 */
	private String GSInstalledProductCheckPanelId = "";
	private String BellanoInstalledArchiCADPackageFinderActionId = "";

	public boolean evaluateTrueCondition() {
		GSLogAll gsLogAll = null;
		WizardBean logBean = getWizardBean().getWizardTree().findWizardBean( "gslogall" );
		if ( logBean != null ) {
			gsLogAll = (GSLogAll)logBean;
		}
		
		// (A) Check is there installed Standard Product suitable for
		// current hotfix installation
		WizardBean checkBean = getWizardBean().getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
		if ( checkBean == null ) {
			return false;
		}
		
		// The bean found under this id must be a GSInstalledProductCheckPanel, or the cast throws
		// ClassCastException; the same holds for the finder cast below.
		GSInstalledProductCheckPanel checkPanel = (GSInstalledProductCheckPanel) checkBean;

		WizardBean packageFinderBean = getWizardBean().getWizardTree().findWizardBean( BellanoInstalledArchiCADPackageFinderActionId );
		if ( packageFinderBean == null ) {
			return false;
		}
		GSInstalledArchiCADPackageFinderAction packageFindBean = (GSInstalledArchiCADPackageFinderAction)packageFinderBean;

		GSInstalledProduct product = packageFindBean.getProduct();
		if (product == null) {
			// if there is not standard installed product
			if ( gsLogAll != null ) {
				gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
						", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
						"): Installed product not found." );
			}
			return false;
		}
		
		// checking uninstalled and registered product number
		boolean ok = false;
		
		// Searching the only one uninstalled and registered product
		int onlyRegisteredOccurrenceFound = packageFindBean.getOnlyRegisteredOccurrenceFound();
		// Passes only with exactly one real installation and at most one registered-only product;
		// any other count leaves ok false.
		if ( !( ( onlyRegisteredOccurrenceFound == 1 || onlyRegisteredOccurrenceFound == 0 ) && packageFindBean.getRealInstalledOccurrenceFound() == 1 ) ) {
		// (1) Not only one installed and zero or one registered tested standard product
			if ( gsLogAll != null ) {
				gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
						", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
						"): Not only one installed and zero or one registered product found." );
			}
			ok = false;
		}
		else {
		// (2) Only one installed and zero or one registered tested standard product
			// log
			if ( gsLogAll != null ) {
				gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
						", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
						"): Only one installed and zero or one registered product found." );
			}
			
			// if the existing registered product is exactly the uninstalled one
			// we install the hotfix
			if ( onlyRegisteredOccurrenceFound == 1 ) {
			// (2.1) Only one installed and one registered tested standard product
				GSInstalledProduct realInstalledProduct =
					packageFindBean.getRealInstalledProduct();
				
				GSInstalledProduct onlyRegisteredProduct =
					packageFindBean.getOnlyRegisteredProduct();
				
				// The registered product must sit at the same absolute path as the installed one;
				// paths are compared ignoring case.
				if ( realInstalledProduct.getProductInstallLocation().getAbsolutePath().compareToIgnoreCase(
						onlyRegisteredProduct.getProductInstallLocation().getAbsolutePath() ) == 0 ) {
					// Registered and installed product is the same
					// we can install the hotfix
					ok = true;
					
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Only one installed and one registered product found with same location." );
					}
					
				}
				else {
					// Registered and installed product are not the same
					// we don't install the hotfix
					ok = false;
					
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Registered and installed product location are not the same." );
					}
				}
				
			}
			else {
			// (2.2) Only one installed and zero registered tested standard product
				// ok, we can install the hotfix
				ok = true;
				
				// log
				if ( gsLogAll != null ) {
					gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
							", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
							"): Only one installed and zero registered product found." );
				}
			}
		}
		
		// Check minimum, hotfix and found product versions
		int mepLibraryBuildNumber = 0;
		// Without this bean the library checks are skipped, and mepLibraryBuildNumber stays 0, so
		// the MEP reinstall rule below cannot fire.
		WizardBean hotfixLibraryWizardBean = getWizardBean().getWizardTree().
			findWizardBean("hotfixlibrarywizardaction");
		if ( hotfixLibraryWizardBean != null ) {
			HotfixLibraryWizardAction hotfixLibraryBean = (HotfixLibraryWizardAction)hotfixLibraryWizardBean;

			// checking the library version files
			int aclibNumber = 0;
			String[] acLibNames = hotfixLibraryBean.getAcLibFolderNames();
			aclibNumber = acLibNames.length;
			
			boolean bDCLExistsAlready = false;
			// One library folder holding the version file is enough; the first hit stops the
			// search.
			for ( int i = 0; i < aclibNumber; i++) {
				String aclibPath = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibNames[ i ];
				File aclibVerFile = new File( aclibPath, "ArchiCAD Library.version" );
				if ( aclibVerFile.exists() && aclibVerFile.isFile() ) {
					bDCLExistsAlready = true;
					break;
				}
			}
			
			// checking the mep library presence occurrence
			String mepVerPath = product.getProductInstallLocation().getAbsolutePath() + File.separator +
				hotfixLibraryBean.getMepLibFolderName() + File.separator + "MEP Library.version";
			File mepVerFile = new File( mepVerPath );
			if ( mepVerFile.exists() ) {
				mepLibraryBuildNumber = GetBuildNumber( mepVerPath );
				// log
				if ( gsLogAll != null ) {
					gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
							", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
							"): mep library version file found" );
				}
			}
			
			// Without any version file the check continues only if the fallback action exists and
			// at least one listed library folder is present as a directory.
			if ( !bDCLExistsAlready ) {
				// without a version file the installation can only go on if the
				// no-shipped-version-file action is present and a library folder exists
				WizardBean crapLibWizard =
					getWizardBean().getWizardTree().findWizardBean( "noshippedaclibversionfilewizardaction" );
				if ( crapLibWizard == null ) {
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Library not found." );
					}
					
					return false;
				}
				else {
					boolean bLibExists = false;
					for ( int i = 0; i < aclibNumber; i++) {
						String aclibPath = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibNames[ i ];
						File aclibFolder = new File( aclibPath );
						if ( aclibFolder.exists() && aclibFolder.isDirectory() ) {
							bLibExists = true;
							break;
						}
					}
					
					if ( !bLibExists ) {
						// the 'ArchiCAD Library.version' files and library folders are not present,
						// we don't continue the installation
						// log
						if ( gsLogAll != null ) {
							gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
									", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
									"): Library not found." );
						}
						
						return false;
					}
				}
			}
		}
		
		// (B) Installed Standard Product suitable for hotfix installation exists
		// all uninstalled installation occurence number, 
		// installation build number in the minimum and hotfix version infos,
		// and the installed found product version
		
		
		GSProductVersion productVersionMinimum = checkPanel.getMinimumProductVersion();
		GSProductVersion productVersionHotfix = checkPanel.getHotfixProductVersion();
		GSProductVersion productVersionInstalled = product.getProductVersion();
		
		GSProductVersionComparator comparator = new GSProductVersionComparator();
		
		// (B/1) If installed product numer is smaller than minimum, cancel installation
		int minimumCompare = comparator.compare( productVersionInstalled, productVersionMinimum );
		int hotfixCompare = comparator.compare( productVersionInstalled, productVersionHotfix );
		if ( minimumCompare < 0 ) {
			if ( gsLogAll != null ) {
				gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
						", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
						"): Installed product not found (smaller than minimum build number)." );
			}
			
			return false;
		}
		else if ( hotfixCompare == 0 ) {
			boolean bReinstallMEP = false;
			// A MEP build of 0 means no version file or an unreadable one, and never triggers a
			// reinstall.
			if ( mepLibraryBuildNumber != 0 ) {
				if ( mepLibraryBuildNumber < productVersionHotfix.getBuildNumber() ) {
					// the existing mep library is older than the hotfixed one
					bReinstallMEP = true;
				}
			}
			
			if ( bReinstallMEP ) {
				// log
				if ( ok ) {// at this time ok is true, if only one standard product is registered
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable - older mep library)." );
					}
				} else {
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable - older mep library), but not only one." );
					}
				}
				// This returns true whether or not ok is set; ok only selects the log line.
				return true;
			}
			
			// if the hotfix installation for itself is enabled, go on
			WizardBean bean = getWizardBean().getWizardTree().
			findWizardBean("applyhotfixtoself");
			// Here ok decides the result: true only with a single matching registration.
			if ( bean != null ) {
				if ( ok ) {// at this time ok is true, if only one standard product is registered
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable itself)." );
					}
					return true;
				} else {
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable itself), but not only one." );
					}
					return false;
				}
			}
			
			if ( foundOldAddOn( productVersionMinimum.getBuildNumber(), product ) ) {
				if ( ok ) {// at this time ok is true, if only one standard product is registered
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable because of old addon)." );
					}
					return true;
				} else {
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable because of old addon), but not only one." );
					}
					return false;
				}
			}
			
			// log
			if ( gsLogAll != null ) {
				gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
						", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
						"): Installed product found (not hotfixable, fresh)." );
			}
			return false;
		}
		else if ( hotfixCompare > 0 ) {
			// If the installed product version is newer than the hotfix, it is only hotfixable if the apply-to-newer bean is there
			WizardBean newerProductHotfixablePanel = getWizardBean().getWizardTree().findWizardBean( "applyhotfixtonewer" );
			if ( newerProductHotfixablePanel != null ) {
				if ( ok ) {// at this time ok is true, if only one standard product is registered
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable, newer)." );
					}
					return true;
				} else {
					// log
					if ( gsLogAll != null ) {
						gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
								", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
								"): Installed product found (hotfixable, newer), but not only one." );
					}
					return false;
				}
			}
			else {
				// log
				if ( gsLogAll != null ) {
					gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
							", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
							"): Installed product found (hotfixable, newer)." );
				}
				return false;
			}
		}
		else {
			// old hotfixable installed
			if ( ok ) {// at this time ok is true, if only one standard product is registered
				// log
				if ( gsLogAll != null ) {
					gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
							", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
							"): Installed product found (hotfixable)." );
				}
			} else {
				// log
				if ( gsLogAll != null ) {
					gsLogAll.log( "CanHotfixableWizardBeanCondition: (GSInstalledProductCheckPanelId=" + GSInstalledProductCheckPanelId +
							", BellanoInstalledArchiCADPackageFinderActionId=" + BellanoInstalledArchiCADPackageFinderActionId +
							"): Installed product found (hotfixable), but not only one." );
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns a stream positioned after a UTF-8 byte order mark (EF BB BF) if one is present.
	 * Otherwise it reopens the file so no leading bytes are lost. Files under 3 bytes cannot hold
	 * the mark and are opened as they are. Any exception gives null.
	 */
	private FileInputStream getFileInputStreamWithoutBom(File inputFile )
	{
		try {
			if (inputFile.length() < 3)
			{
				return new FileInputStream( inputFile );
			}
				
			FileInputStream inputStream = new FileInputStream( inputFile );
			
			byte[] ubBOM = new byte[3];
			inputStream.read(ubBOM,0,3);
			
			if (ubBOM[0] == (byte)0xEF && ubBOM[1] == (byte)0xBB && ubBOM[2] == (byte)0xBF)
			{
				return inputStream;
			}
			else
			{
				inputStream.close();

				return new FileInputStream( inputFile );
			}
		}
		catch (Exception e)
		{
			return null;
		}	
	}
	
	/**
	 * Returns 0 for every failure: missing path, not a regular file, no root element, a root other
	 * than "productversion", a missing, repeated or empty buildnumber, or any parse or number
	 * error. Callers treat 0 as "no version known".
	 */
	private int GetBuildNumber( String filePath ) {
		
		// Instantiate appropriate objects.
		File xmlProductVersionFile = new File( filePath );
		
		if ( !xmlProductVersionFile.exists() ) {
			return 0;
		}
		
		if ( !xmlProductVersionFile.isFile() ) {
			return 0;
		}
		
		XmlDocumentBuilder builder = new XmlDocumentBuilder ();
		Parser parser = new Parser();
		builder.setParser(parser);
		
		FileInputStream inputStream = null;
		try {
			inputStream = getFileInputStreamWithoutBom( xmlProductVersionFile );
			
			parser.parse( Resolver.createInputSource( "text/xml",
					inputStream, true, "utf-8" ) );
			
			if ( builder.getDocument().getDocumentElement() == null ) {
				return 0;
			}

			Element rootSampleXml = builder.getDocument().getDocumentElement();
			
			String rootNode = rootSampleXml.getNodeName();
			String buildNumber = null;
			
			if ( rootNode.equals( "productversion" ) ) {
			
				// build number
				buildNumber = getNodeValue( rootSampleXml, "buildnumber" );
				if ( buildNumber == null  ) {
					// if we don't find the buildnumber we break immediately
					return 0;
				}
				
				if ( buildNumber.equals("") ) {
					return 0;
				}
				
				// Successfully found the build number
				return Integer.parseInt( buildNumber );
			}
			else {
				// Not where we want to be
				return 0;
			}
		}
		catch (Exception ex) {
			return 0;
		}
		finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				}
				catch (IOException ioex) {
					// nothing to do
				}
			}
		}
	}

	private String getNodeValue (Element parent, String nodeName) throws DOMException
	{
		// getElementsByTagName searches all descendants, not only direct children. Exactly one
		// match is required; zero or several give null.
		NodeList nodes = parent.getElementsByTagName(nodeName);
		String nodeValue = null;
		if(nodes.getLength()==1) {
			nodeValue = getElementText((Element)nodes.item(0));
		} else {
			nodeValue = null;
		}
		return nodeValue;
	}

	private String getElementText (Element node)
	{
		NodeList nodes = node.getChildNodes();
		StringBuffer buffer = new StringBuffer();
		// Only direct TEXT_NODE children are joined, so CDATA sections and text inside nested
		// elements are left out. Whitespace is kept, so " 1400 " later fails to parse and yields
		// 0.
		for (int i=0; i<nodes.getLength(); i++){
			if(nodes.item(i).getNodeType() == Node.TEXT_NODE)
				buffer.append(nodes.item(i).getNodeValue());
		}
		return (buffer.toString());
	}
	
	
	
	/**
	 * Reports whether the install location holds a checked file with the configured version and a
	 * lower build number. A missing version check bean, a failed service lookup or a missing
	 * install location all give false.
	 */
	private boolean foundOldAddOn( int minimumBuildNumber, GSInstalledProduct product ) {
		
		// getting the check add on values from the versioncheckwizardaction
		WizardBean versionCheckBean = getWizardBean().getWizardTree().findWizardBean( "VERSIONCHECKSECTIONWizardAction" );
		
		if ( versionCheckBean == null ) {
			return false;
		}
		
		VersionCheckWizardAction versionCheckW = (VersionCheckWizardAction)versionCheckBean;
		String checkItems[] = versionCheckW.getFiles();
		
		Win32Service ws = null;
		GSMacPropertyListService pls = null;
		String plistpath = "";
		try {
			if ( !OS.isMacOSX() ) {
				// on windows ws will be set, pls will remain null
				ws = (Win32Service)getWizardBean().getServices().getService("win32Service"); 
			} else {
				// on mac pls will be set, ws will remain null
				pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, getWizardBean() );
			}
		}
		catch (ServiceException ex) {
			return false;
		}
		catch (GSServiceException gsex) {
			return false;
		}

		// install location
		String installLocation = product.getProductInstallLocation().getAbsolutePath();

		// checking presence
		boolean locationExists = new File(installLocation).exists();
		if ( !locationExists ) {
			// installation location is not found
			return false;
		}
		
		// install location
		GSFileList installLocationFileList = 
			GSFileListCache.getFileList(new File(installLocation))
			.filter("_backup")
			.filter("PreviousLP_XMLConverter")
			.filter("Start BIM Server Control Center.app")
			.filter("uninstaller.app");

		// search check files and their version numbers
		for ( int i = 0; i < checkItems.length; ++i) {
			File[] filesFound = null;
			try {
				if ( !OS.isMacOSX() ) { // on windows we search the file itself
					filesFound = installLocationFileList.searchMore( new File( checkItems[ i ] ) );
				}
				else { // on mac we search the info.plist files
					filesFound = installLocationFileList.searchMore( new File( checkItems[ i ] + "/Info.plist" ) );
				}
			}
			catch (GSFileList.MulipleMatchesException x) {
				filesFound = null;
			}

			if ( filesFound != null ) {
				if ( filesFound.length > 0 ) {
					for ( int j = 0; j < filesFound.length; ++j) {
						if ( !OS.isMacOSX() ) {
							// windows
							String fileFound = filesFound[ j ].getAbsolutePath();
							try {
								// on windows retrieve the important version numbers
								int fileVersionHiOriginal =
									ws.getFixedFileInfo(fileFound).getFileVersionMS();
								int fileVersionLoOriginal =
									ws.getFixedFileInfo(fileFound).getFileVersionLS();

								// the version number in the minor version required
								String versionString = versionCheckW.getVersion(); // 6.0
								String minor = "0";
								int pointpos = versionString.indexOf(".");
								if (pointpos != -1)
								{
									minor = versionString.substring(pointpos + 1);
									versionString = versionString.substring(0, pointpos);
								}
								// on windows both the filversionhi and lo depends
								int fileVersionHiHotfix =
									Integer.parseInt( versionString ) * 0x10000 + Integer.parseInt(minor);
								int fileVersionLoHotfix =
									Integer.parseInt( versionCheckW.getBuildNumber() );

								// same version but a smaller build number than the hotfix means an old addon
								if ( (fileVersionHiOriginal == fileVersionHiHotfix ) && ( fileVersionLoOriginal < fileVersionLoHotfix ) ) {
									return true;	// yes an old addon found
								}
							}
							catch (ServiceException sex) {
								// if some error occurred continue with next file
							}
						}
						else {
							// mac
							// on mac we have to read the info.plist file
							plistpath = filesFound[ j ].getAbsolutePath();
							// opening the plist file
							GSMacPropertyList plist = null;
							try {
								plist = pls.openPropertyList(plistpath);
							}
							catch (IOException ioex) {
								// nothing to do: plist will remain null, and this file will not be taking into account
							}
							if ( plist != null ) {
								String CFBundleShortVersionStringProperty = "/CFBundleShortVersionString"; // 14.0.0.rc.1 (1400)
								
								String longversionstring = plist.getProperty( CFBundleShortVersionStringProperty );
								
								// there must be a first digit and then one dot separator at least
								int firstpos = longversionstring.indexOf( "." );
								// Each continue drops only this plist and moves on to the next
								// file found.
								if ( firstpos == -1 ) {
									continue;
								}	
								
								int secondpos = longversionstring.indexOf( ".", firstpos + 1);
								// there must be a next dot too
								if ( secondpos == -1 ) {
									continue; // something is wrong with this file
								}

								// For "14.0.0.rc.1 (1400)" the second dot is at index 4, so this
								// gives "14.0", and removing ".0" leaves "14". The check below
								// therefore matches only when the configured version equals the
								// string left after that removal.
								String versionString = longversionstring.substring( 0, secondpos ); // 14.0
								String minor = versionString.replace( ".0", "" ); // 14
								
								// and now the build number
								int buildbeginpos = longversionstring.lastIndexOf( "(" );
								int buildendpos = longversionstring.lastIndexOf( ")" );
								if ( (buildbeginpos == -1) || (buildendpos == -1) ) {
									continue; // something is wrong with this file
								}
								
								// The build is read between the last "(" and the last ")", so
								// "14.0.0.rc.1 (1400)" gives "1400"; a non-numeric result throws
								// NumberFormatException when parsed below.
								String buildNumberString = longversionstring.substring( buildbeginpos + 1, buildendpos ); // 1400

								// If a version equal to the hotfix and build smaller than hotfix is found
								if ( ( minor.equals( versionCheckW.getVersion() ) ) &&
									 ( Integer.parseInt( buildNumberString ) < Integer.parseInt( versionCheckW.getBuildNumber() ) ) ) {
									return true;	// yes an old addon found
								}
							}
						}
					}
				}
			}
		}
		return false;	// not found any old addon
	}
	
	/**
	 * Gets the default name of this bean.
	 * @return java.lang.String
	 */
	public java.lang.String defaultName() {
		return "Can Hotfixable Wizard Bean Condition";
	}
	
	/**
	 * Returns a description of this component.
	 * 
	 * @return java.lang.String
	 */
	public String describe() {
		// describing the condition
		String msg = "Standard Wizard must ";

		// negate if required
		if (getEvaluate() == 2) {
			msg += "not ";
		}

		// finish description
		msg += "be enabled.";

		return msg;
	}
	
	/**
	 * Builds the specified object.
	 * @param builder com.installshield.wizard.WizardBuilderSupport
	 */
	public void build(WizardBuilderSupport builder) {
		// let base class build
		super.build(builder);

		// Declares that this condition needs the product service at run time.
		builder.putRequiredService("productService");
	}

	/**
	 * Specify the name of the Standard Package Check panel
	 * which can be the source of find action (wizard bean)
	 * @param GSInstalledProductCheckPanelId
	 */
	public void setGSInstalledProductCheckPanelId(
			String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	/**
	 * Returns the name of the Standard Product Check panel
	 * which contains the search result actions (wizard bean). 
	 * @return String
	 */
	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}
	
	/**
	 * Specify the name of the Standard Package Finder
	 * @param BellanoInstalledArchiCADPackageFinderActionId
	 */
	public void setBellanoInstalledArchiCADPackageFinderActionId(
			String BellanoInstalledArchiCADPackageFinderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	/**
	 * Returns the name of the Standard Package Finder
	 * @return String
	 */
	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return BellanoInstalledArchiCADPackageFinderActionId;
	}

}
