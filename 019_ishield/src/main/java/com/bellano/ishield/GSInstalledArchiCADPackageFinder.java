package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.SoftwareObject;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.IOException;

/**
Installed ArchiCAD package finder.
*/
public class GSInstalledArchiCADPackageFinder extends GSInstalledProductFinder {

	//////////////////////////////////////////////////////////////////////
	// Member variables.												//
	//////////////////////////////////////////////////////////////////////

	/**
	 * The product's code.
	 */
	private String m_productCode;

	/**
	 * The product's major version code.
	 */
	private String m_productVersionMajorCode;

	/**
	 * The product's minor version code.
	 */
	private String m_productVersionMinorCode;

	/**
	 * The product's country code.
	 */
	private String m_productCountryCode;

	/**
	 * The product's release code.
	 */
	private String m_productReleaseCode;

	/**
	 * The product's release number.
	 */
	private String m_productReleaseNumber;

	/**
	 * The product's code that defines the product's variant.
	 */
	private String m_productSubTypeCode;

	/**
	 * The product's name.
	 */
	private String m_productName;

	/**
	 * The product's country.
	 */
	private String m_productCountry;

	/**
	 * The product's release.
	 */
	private String m_productRelease;

	/**
	 * The product's type.
	 */
	private String m_productType;


	//////////////////////////////////////////////////////////////////////
	// Constructors & finalizer.										//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a default <code>GSInstalledArchiCADPackageFinder</code> object.
	 */
	public GSInstalledArchiCADPackageFinder() {
	}

	/**
	 * Constructs a <code>GSInstalledArchiCADPackageFinder</code> object.
	 * 
	 * @param services               The wizard services.
	 * @param productCode            The product's code.
	 * @param productVersionMajorCode The product's major version code.
	 * @param productVersionMinorCode The product's minor version code.
	 * @param productCountryCode     The product's country code.
	 * @param productReleaseCode     The product's release code.
	 * @param productReleaseNumber   The product's release number.
	 * @param productSubTypeCode     The product's code that defines the product's
	 *                               variant.
	 * @param productName            The product's name.
	 * @param productCountry         The product's country.
	 * @param productRelease         The product's release.
	 * @param productType            The product's type.
	 */
	public GSInstalledArchiCADPackageFinder(WizardServices services, String productCode, String productVersionMajorCode, String productVersionMinorCode, String productCountryCode,
			String productReleaseCode, String productReleaseNumber, String productSubTypeCode, String productName, String productCountry, String productRelease, String productType) {

		// The services argument is not stored by this constructor; the searches read m_services,
		// which must be set before they run.
		m_productCode = productCode;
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

	} // Constructor

	//////////////////////////////////////////////////////////////////////
	// Public member access.											//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Returns the value of the <code>m_productCode</code> member variable.
	 * 
	 * @return The value of the <code>m_productCode</code> member variable.
	 */
	public String getProductCode() {

		return m_productCode;

	} // getProductCode()


	/**
	 * Sets the value of the <code>m_productCode</code> member variable.
	 * 
	 * @param productCode The product's code.
	 */
	public void setProductCode(String productCode) {

		m_productCode = productCode;

	} // setProductCode() 


	/**
	 * Returns the value of the <code>m_productVersionMajorCode</code> member
	 * variable.
	 * 
	 * @return The value of the <code>m_productVersionMajorCode</code> member
	 *         variable.
	 */
	public String getProductVersionMajorCode() {

		return m_productVersionMajorCode;

	} // getProductVersionMajorCode()


	/**
	 * Sets the value of the <code>m_productVersionMajorCode</code> member
	 * variable.
	 * 
	 * @param productVersionMajorCode The product's major version code.
	 */
	public void setProductVersionMajorCode(String productVersionMajorCode) {

		m_productVersionMajorCode = productVersionMajorCode;

	} // setProductVersionMajorCode() 


	/**
	 * Returns the value of the <code>m_productVersionMinorCode</code> member
	 * variable.
	 * 
	 * @return The value of the <code>m_productVersionMinorCode</code> member
	 *         variable.
	 */
	public String getProductVersionMinorCode() {

		return m_productVersionMinorCode;

	} // getProductVersionMinorCode()


	/**
	 * Sets the value of the <code>m_productVersionMinorCode</code> member
	 * variable.
	 * 
	 * @param productVersionMinorCode The product's minor version code.
	 */
	public void setProductVersionMinorCode(String productVersionMinorCode) {

		m_productVersionMinorCode = productVersionMinorCode;

	} // setProductVersionMinorCode() 


	/**
	 * Returns the value of the <code>m_productCountryCode</code> member variable.
	 * 
	 * @return The value of the <code>m_productCountryCode</code> member variable.
	 */
	public String getProductCountryCode() {

		return m_productCountryCode;

	} // getProductCountryCode()


	/**
	 * Sets the value of the <code>m_productCountryCode</code> member variable.
	 * 
	 * @param productCountryCode The product's country code.
	 */
	public void setProductCountryCode(String productCountryCode) {

		m_productCountryCode = productCountryCode;

	} // setProductCountryCode() 


	/**
	 * Returns the value of the <code>m_productReleaseCode</code> member variable.
	 * 
	 * @return The value of the <code>m_productReleaseCode</code> member variable.
	 */
	public String getProductReleaseCode() {

		return m_productReleaseCode;

	} // getProductReleaseCode()


	/**
	 * Sets the value of the <code>m_productReleaseCode</code> member variable.
	 * 
	 * @param productReleaseCode The product's release code.
	 */
	public void setProductReleaseCode(String productReleaseCode) {

		m_productReleaseCode = productReleaseCode;

	} // setProductReleaseCode() 


	/**
	 * Returns the value of the <code>m_productReleaseNumber</code> member
	 * variable.
	 * 
	 * @return The value of the <code>m_productReleaseNumber</code> member
	 *         variable.
	 */
	public String getProductReleaseNumber() {

		return m_productReleaseNumber;

	} // getProductReleaseNumber()


	/**
	 * Sets the value of the <code>m_productReleaseNumber</code> member variable.
	 * 
	 * @param productReleaseNumber The product's release number.
	 */
	public void setProductReleaseNumber(String productReleaseNumber) {

		m_productReleaseNumber = productReleaseNumber;

	} // setProductReleaseNumber() 


	/**
	 * Returns the value of the <code>m_productSubTypeCode</code> member variable.
	 * 
	 * @return The value of the <code>m_productSubTypeCode</code> member variable.
	 */
	public String getProductSubTypeCode() {

		return m_productSubTypeCode;

	} // getProductSubTypeCode()


	/**
	 * Sets the value of the <code>m_productSubTypeCode</code> member variable.
	 * 
	 * @param productSubTypeCode The product's code that defines the product's
	 *                           variant.
	 */
	public void setProductSubTypeCode(String productSubTypeCode) {

		m_productSubTypeCode = productSubTypeCode;

	} // setProductSubTypeCode() 


	/**
	 * Returns the value of the <code>m_productName</code> member variable.
	 * 
	 * @return The value of the <code>m_productName</code> member variable.
	 */
	public String getProductName() {

		return m_productName;

	} // getProductName()


	/**
	 * Sets the value of the <code>m_productName</code> member variable.
	 * 
	 * @param productName The product's name.
	 */
	public void setProductName(String productName) {

		m_productName = productName;

	} // setProductName() 


	/**
	 * Returns the value of the <code>m_productCountry</code> member variable.
	 * 
	 * @return The value of the <code>m_productCountry</code> member variable.
	 */
	public String getProductCountry() {

		return m_productCountry;

	} // getProductCountry()


	/**
	 * Sets the value of the <code>m_productCountry</code> member variable.
	 * 
	 * @param productCountry The product's country.
	 */
	public void setProductCountry(String productCountry) {

		m_productCountry = productCountry;

	} // setProductCountry() 


	/**
	 * Returns the value of the <code>m_productRelease</code> member variable.
	 * 
	 * @return The value of the <code>m_productRelease</code> member variable.
	 */
	public String getProductRelease() {

		return m_productRelease;

	} // getProductRelease()


	/**
	 * Sets the value of the <code>m_productRelease</code> member variable.
	 * 
	 * @param productRelease The product's release.
	 */
	public void setProductRelease(String productRelease) {

		m_productRelease = productRelease;

	} // setProductRelease() 


	/**
	 * Returns the value of the <code>m_productType</code> member variable.
	 * 
	 * @return The value of the <code>m_productType</code> member variable.
	 */
	public String getProductType() {

		return m_productType;

	} // getProductType()


	/**
	 * Sets the value of the <code>m_productType</code> member variable.
	 * 
	 * @param productType The product's type.
	 */
	public void setProductType(String productType) {

		m_productType = productType;

	} // setProductType() 


	//////////////////////////////////////////////////////////////////////
	// Overridden methods.												//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Searches installed products by checking the installer registry.
	 */
	/*************************************************/
	protected void searchInstallerRegistry() {

		boolean hasMoreSubTypesCodes = false;
		int codesNum = 0;

		String[] acSubTypesCodes = new String[0];
		String[] acSubTypes = new String[0];
		String[] acProductsCodes = new String[0];

		// With the hotfix library action present, its parallel arrays replace the single product
		// and subtype codes; acProductsCodes must be at least as long as acSubTypesCodes, since
		// both are read at the same index.
		WizardBean wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null) {
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
			acSubTypesCodes = hotfixLibraryWizardAction.getAcSubTypesCodes();
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
			codesNum = acSubTypesCodes.length;
			acProductsCodes = hotfixLibraryWizardAction.getAcProductsCodes();
			hasMoreSubTypesCodes = true;
		}

		// A ServiceException ends the scan quietly; products already added stay added.
		try {
			RegistryService registryService = (RegistryService)m_services.getService("registryService");
			if (registryService != null) {
				String mask;
				String[] uids = registryService.getAllSoftwareObjectUIDs();
				for (int i = 0; i < uids.length; i++) {

					// 'F' characters in the mask match any character of the UID.
					if (hasMoreSubTypesCodes == false) {
						// Each code's length shifts every later position, so each code must have
						// the width the UIDs use for it. An 'F' inside a code value also acts as a
						// wildcard.
						mask = m_productCode + "FFFFFFF" + m_productVersionMajorCode + "FF" + m_productVersionMinorCode + "FF" + m_productCountryCode + m_productSubTypeCode + "FFFF" + m_productReleaseCode + "F000";
						CheckMask(mask, uids[i], registryService, acSubTypes);
					} // if
					else {
						// Each UID is tried against every code pair, so an empty code list matches
						// nothing. CheckMask runs once per matching pair, so one UID can reach
						// addInstalledProduct more than once.
						for (int codeIndex = 0; codeIndex < codesNum; codeIndex++) {
							mask = acProductsCodes[codeIndex] + "FFFFFFF" + m_productVersionMajorCode + "FF" + m_productVersionMinorCode + "FF" + m_productCountryCode + acSubTypesCodes[codeIndex] + "FFFF" + m_productReleaseCode + "F000";
							CheckMask(mask, uids[i], registryService, acSubTypes);
						} // for
					} // else
				} // for
			} // if
		} // try
		catch (ServiceException sex) {
		} // catch

	} // searchInstallerRegistry()

	/*************************************************/
	private void CheckMask(String mask, String uid, RegistryService registryService, String[] acSubTypes){
		// Reports each software object under a matching UID whose folder holds the ArchiCAD
		// executable, whose update equals m_productReleaseNumber, and whose version passes the
		// hotfix comparison.
		if (isMatchingUID(mask, uid)) {
			try {
				SoftwareObject[] sos = registryService.getSoftwareObjects(uid);
				for (int j = 0; j < sos.length; j++) {
					// The executable name is appended only to test that it exists;
					// createInstalledProduct later gets its parent, the install folder.
					File installLocation = new File(sos[j].getInstallLocation());
					if (OS.isMacOSX()) {
						installLocation = new File(installLocation, "ArchiCAD.app");
					}
					else {
						installLocation = new File(installLocation, "ArchiCAD.exe");
					}
					// m_productReleaseNumber must be non-null, since it is dereferenced for every
					// existing installation.
					if (installLocation.exists()) {

						// Checks the exact product version.
						if (m_productReleaseNumber.equals(sos[j].getKey().getVersion().getUpdate())) {

							GSInstalledProduct ip = createInstalledProduct(installLocation.getParentFile());

							if (ip != null) {
								// The check panel bean must be in the wizard tree, because its
								// result is cast and dereferenced without a null test.
								WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
								GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
								GSProductVersionComparator comparator = new GSProductVersionComparator();

								// acSubTypes is always empty when no hotfix library action was
								// found, which selects the two-argument comparison.
								if (acSubTypes.length == 0) {
									if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion())) {
										addInstalledProduct(ip);
									}
								} // if
								else {
									if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), acSubTypes)) {
										addInstalledProduct(ip);
									}
								} // else
							} // if
						} // if
					} // if
				} // for
			} // try
			catch (ServiceException sex) {
			} // catch
		} // if
	} // CheckMask

	/**
	 * Searches installed products by checking the platform-dependent registry.
	 */
	protected void searchPlatformRegistry() {

		if (OS.isMacOSX()) {
			searchPlatformRegistryImplMac();
		} // if
		else {
			searchPlatformRegistryImpl();
		} // else

	} // searchPlatformRegistry()

	/**
	 * Searches the Bellano preference files in the user's preferences folder
	 * for installations of the desired ArchiCAD product version.
	 */

	/*************************************************/
	private void searchPlatformRegistryImplMac() {

		boolean hasMoreSubTypes = false;
		int subTypesNum = 0;
		
		String[] acSubTypes = new String[0];
		
		// With the hotfix library action present, a registered subtype is accepted only if it
		// appears in acSubTypes; without it, only m_productType is accepted.
		WizardBean wizardBeanHotfixLibrary = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBeanHotfixLibrary != null) {
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBeanHotfixLibrary;
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
			subTypesNum = acSubTypes.length;
			hasMoreSubTypes = true;
		}
		
		// Registered names carry unpadded numbers, so one leading zero is dropped: '09' becomes
		// '9' and '00' becomes '0', but '009' only becomes '09'.
		String searchVersionMajor = m_productVersionMajorCode;
		if (searchVersionMajor.startsWith("0")) {
			searchVersionMajor = searchVersionMajor.substring(1);
		}
		String searchVersionMinor = m_productVersionMinorCode;
		if (searchVersionMinor.startsWith("0")) {
			searchVersionMinor = searchVersionMinor.substring(1);
		}

		// Preference files name the product 'AC', so ArchiCAD in any letter case is searched under
		// that name. The Windows search keeps m_productName as is.
		String productName = m_productName;
		if (productName.compareToIgnoreCase("ArchiCAD") == 0) {
			productName = "AC";
		}

		String preferencesPath = System.getProperty("user.home");
		preferencesPath += "/Library/Preferences";
		File preferencesFolder = new File(preferencesPath);
		if (!preferencesFolder.exists()) {
			return; // no preferences folder, so no product is installed
		}

		int pos;
		File[] preferencesFiles = preferencesFolder.listFiles();
		for (int i = 0; i < preferencesFiles.length; i++) {
			String preferencesFileName = preferencesFiles[i].getName();
			// A name such as 'com.bellano.AC 12.3.1 XX R1 SUB.plist' splits into product 'AC',
			// major '12', minor '3', country 'XX', release 'R1' and subtype 'SUB'. Names lacking
			// any of these separators are skipped.
			if (preferencesFileName.startsWith("com.bellano.")) {
				preferencesFileName = preferencesFileName.substring(15); // skip the 'com.bellano.' prefix

				if (preferencesFileName.endsWith(".plist")) {
					preferencesFileName = preferencesFileName.substring(0, preferencesFileName.length()-6); // remove the '.plist' extension

					String registeredProduct = preferencesFileName;
					pos = registeredProduct.indexOf(' ');
					if (pos != -1) {
						String registeredVersionMajor = registeredProduct.substring(pos + 1);
						registeredProduct = registeredProduct.substring(0, pos);
						
						pos = registeredVersionMajor.indexOf('.');
						if (pos != -1) {
							String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
							registeredVersionMajor = registeredVersionMajor.substring(0, pos);
							
							pos = registeredVersionMinor.indexOf('.');
							if (pos != -1) {
								String registeredCountry = registeredVersionMinor.substring(pos + 1);
								registeredVersionMinor = registeredVersionMinor.substring(0, pos);
								
								// The token before this space, the third version number, is
								// dropped.
								pos = registeredCountry.indexOf(' ');
								if (pos != -1) {
									registeredCountry = registeredCountry.substring(pos + 1);
									
									pos = registeredCountry.indexOf(' ');
									if (pos != -1) {
										String registeredRelease = registeredCountry.substring(pos + 1);
										registeredCountry = registeredCountry.substring(0, pos);
										
										String registeredSubType = "";
										// Everything after the release's space, including further
										// spaces, becomes the subtype.
										pos = registeredRelease.indexOf(' ');
										if (pos != -1) {
											registeredSubType = registeredRelease.substring(pos + 1);
											registeredRelease = registeredRelease.substring(0, pos);
										}
										else {
											// only FULL version has no subtype
											registeredSubType = "FULL";
										}
										
										// A searched country of 'GEN' accepts any registered
										// country. A product name containing a space never
										// matches, since registeredProduct stops at the first
										// space.
										if (	(registeredProduct.compareTo(productName) == 0) && 
												(registeredVersionMajor.compareTo(searchVersionMajor) == 0) && 
												(registeredVersionMinor.compareTo(searchVersionMinor) == 0) &&
												((m_productCountry.compareTo("GEN") == 0) || (registeredCountry.compareTo(m_productCountry) == 0)) &&
												(equalRelease(registeredRelease, m_productRelease) == true)) {

											boolean goodSubType = false;
											// An empty acSubTypes list accepts no subtype here.
											if (hasMoreSubTypes) {
												for (int subTypeIndex = 0; subTypeIndex < subTypesNum; subTypeIndex++) {
													if (registeredSubType.compareTo(acSubTypes[subTypeIndex]) == 0) {
														goodSubType = true;
														break; // we know it is a good product
													}
												}
											}
											else {
												if (registeredSubType.compareTo(m_productType) == 0) {
													goodSubType = true;
												}
											}
											
											// Moves on to the next preference file.
											if (!goodSubType) {
												continue;
											}
											
											// we have a product which is the same version. let's find out if the installation is proper.
											File installLocation = new File(getInstallationLocationFromPlistFile(preferencesFiles[i].getAbsolutePath()));
											// The stored path names the application, so its parent
											// folder is the installation. An unreadable property
											// list gives '', which leads to no match here.
											if (installLocation.exists()) {
												GSInstalledProduct ip = createInstalledProduct(installLocation.getParentFile());
				
												if (ip != null) {
													// we have the path to the installed application. let's check the installed release!
													WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
													// The check panel bean must exist; it is
													// dereferenced without a null test.
													GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
													GSProductVersionComparator comparator = new GSProductVersionComparator();
				
													// Unlike CheckMask, the comparison chosen here
													// follows whether the hotfix action exists, not
													// whether acSubTypes is empty.
													if (hasMoreSubTypes == false) {
														if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion())) {
															addInstalledProduct(ip);
														}
													}
													else {
														if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), acSubTypes)) {
															addInstalledProduct(ip);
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
	} // searchPlatformRegistryImplMac()

	/*************************************************/

	private void searchPlatformRegistryImpl() {
	
		boolean hasMoreSubTypes = false;
		int subTypesNum = 0;
		
		String[] acSubTypes = new String[0];
		
		WizardBean wizardBeanHotfixLibrary = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBeanHotfixLibrary != null) {
			HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBeanHotfixLibrary;
			acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
			subTypesNum = acSubTypes.length;
			hasMoreSubTypes = true;
		}
		
		String searchVersionMajor = m_productVersionMajorCode;
		if (searchVersionMajor.startsWith("0")) {
			searchVersionMajor = searchVersionMajor.substring(1);
		}
		String searchVersionMinor = m_productVersionMinorCode;
		if (searchVersionMinor.startsWith("0")) {
			searchVersionMinor = searchVersionMinor.substring(1);
		}
		
		int pos = 0;
		
		//	Constant strings.
		String key = new StringBuffer("SOFTWARE\\Bellano\\").append(m_productName).toString();
		
		// A ServiceException ends the search quietly; products already added stay added.
		try {
			Win32RegistryService registryService = (Win32RegistryService)m_services.getService("win32RegistryService");
			if (registryService != null) {
				String[] subkeys = registryService.getSubkeyNames(3, key);
				// Subkey names use the same layout as the Mac preference file names, e.g.
				// 'ArchiCAD 12.3.1 XX R1 SUB', and are split the same way.
				if ((subkeys != null) && (subkeys.length > 0)) {
					for (int i = 0; i < subkeys.length; i++) {

						String registeredProduct = subkeys[i];
						pos = registeredProduct.indexOf(' ');
						if (pos != -1) {
							String registeredVersionMajor = registeredProduct.substring(pos + 1);
							registeredProduct = registeredProduct.substring(0, pos);
							
							pos = registeredVersionMajor.indexOf('.');
							if (pos != -1) {
								String registeredVersionMinor = registeredVersionMajor.substring(pos + 1);
								registeredVersionMajor = registeredVersionMajor.substring(0, pos);
								
								pos = registeredVersionMinor.indexOf('.');
								if (pos != -1) {
									String registeredCountry = registeredVersionMinor.substring(pos + 1);
									registeredVersionMinor = registeredVersionMinor.substring(0, pos);
									
									pos = registeredCountry.indexOf(' ');
									if (pos != -1) {
										registeredCountry = registeredCountry.substring(pos + 1);
										
										pos = registeredCountry.indexOf(' ');
										if (pos != -1) {
											String registeredRelease = registeredCountry.substring(pos + 1);
											registeredCountry = registeredCountry.substring(0, pos);
											
											String registeredSubType = "";
											pos = registeredRelease.indexOf(' ');
											if (pos != -1) {
												registeredSubType = registeredRelease.substring(pos + 1);
												registeredRelease = registeredRelease.substring(0, pos);
											}
											else {
												// only FULL version has no subtype
												registeredSubType = "FULL";
											}
											
											pos = 0;
											int registeredReleaseLength = registeredRelease.length();
											
											while ((pos < registeredReleaseLength) && !Character.isDigit(registeredRelease.charAt(pos))) { 
												pos++;
											}
										
											// The product is compared with m_productName directly,
											// with no 'AC' mapping. 'GEN' accepts any registered
											// country, and releases compare through equalRelease.
											if (	(registeredProduct.compareTo(m_productName) == 0) && 
													(registeredVersionMajor.compareTo(searchVersionMajor) == 0) && 
													(registeredVersionMinor.compareTo(searchVersionMinor) == 0) &&
													((m_productCountry.compareTo("GEN") == 0) || (registeredCountry.compareTo(m_productCountry) == 0)) &&
													(equalRelease(registeredRelease, m_productRelease) == true)) {
	
												boolean goodSubType = false;
												if (hasMoreSubTypes) {
													for (int subTypeIndex = 0; subTypeIndex < subTypesNum; subTypeIndex++) {
														if (registeredSubType.compareTo(acSubTypes[subTypeIndex]) == 0) {
															goodSubType = true;
															break; // we know it is a good product
														}
													}
												}
												else {
													if (registeredSubType.compareTo(m_productType) == 0) {
														goodSubType = true;
													}
												}
												
												if (!goodSubType) {
													continue;
												}
												
												// we have a product which is the same version. let's find out if the installation is proper.
												File installLocation = new File(registryService.getStringValue(3, new StringBuffer(key).append("\\").append(subkeys[i]).toString(), "", false));
												// The subkey's unnamed value must be the path of the
												// executable file itself; a folder path fails
												// isFile.
												if (installLocation.exists() && installLocation.isFile()) {
		
													GSInstalledProduct ip = createInstalledProduct(installLocation.getParentFile());
						
													if (ip != null) {
														// we have the path to the installed application. let's check the installed release!
														WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
														// The check panel bean must exist; it is
														// dereferenced without a null test.
														GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
														GSProductVersionComparator comparator = new GSProductVersionComparator();
														
														// The comparison chosen follows whether the hotfix
														// action exists; with an empty acSubTypes list
														// nothing reaches this point.
														if (hasMoreSubTypes == false) {
															if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion())) {
																addInstalledProduct(ip);
															} // if
														} // if
														else {
															if (comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), acSubTypes)) {
																addInstalledProduct(ip);
															} // if
														} // else
													} // if
		
												} // if
											} // if
										} // if
									} // if
								} // if
							} // if
						} // if
					} // for
				} // if
			} // if
		} // try
		catch (ServiceException sex) {
		} // catch

	} // searchPlatformRegistryImpl()

	/*************************************************/
	/*
		Compares ArchiCAD update strings, treating v<n> and R<n> as equal.
	*/
	/*************************************************/
	private boolean equalRelease(String release1, String release2) {
		// Rel strings are equal?
		if (release1.equalsIgnoreCase(release2))
			return true;
		
		// Are they different in the v<n> / R<n> sense?
		if (release1.substring(0, 1).equals("v")) {
			// release1 is v<n>, process it.
			String release1Temp = "R" + release1.substring( 1 );
			
			// Release strings compare ignoring case, so 'v3' becomes 'R3' and matches 'r3' or
			// 'R3'. When release1 starts with 'v', release2 is never rewritten, so 'v3' against
			// 'v3x' stays false.
			return 	release1Temp.equalsIgnoreCase( release2 );
		} // if
		// Only a lowercase 'v' is rewritten, so 'V3' against 'R3' returns false. Both strings must
		// be non-empty unless they are equal, because substring(0, 1) throws on an empty string.
		if (release2.substring(0, 1).equals("v")) {
			// release1 is not v<n>, try with release2 as v<n>.
			String release2Temp = "R" + release2.substring( 1 );
			
			return 	release2Temp.equalsIgnoreCase( release1 );
			} // if
		
		// Will end up here if neither of the parameters starts with v.
		return false;
	} // equalRelease(String release1, String release2)

	/*************************************************/
	private final String getInstallationLocationFromPlistFile(String propertyListFile) {
	
		// Returns '' when either the service or the property list cannot be obtained. Both
		// failures are logged, not thrown.
		GSMacPropertyListService mplService = null;
		try {
			mplService = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, m_services);
		}
		catch (GSServiceException gssex) {
			m_services.logEvent(this, "err", gssex);
		}

		if (mplService != null) {
			GSMacPropertyList propertyList = null;
			try {
				propertyList = mplService.openPropertyList(propertyListFile);
			}
			catch (IOException ioex) {
				m_services.logEvent(this, "err", ioex);
			}

			if (propertyList != null) {
				// This is the application path recorded at its last start. The caller uses its
				// parent as the install folder.
				return propertyList.getProperty("/Last Started Path");
			}
		}
		return "";
	} // getInstallationLocationFromPlistFile()

	/*********************************************************************/

	private static final boolean isMatchingUID(String mask, String uid) {

		// A UID longer than the mask does not match, and mask characters past the UID's length
		// are never checked. For example, mask '12F4' matches UIDs '1234' and '12A4' but not
		// '1334'.
		boolean flagOK = uid.length() <= mask.length();

		for (int i = 0; flagOK && i < uid.length(); i++) {
			// A mask 'F' matches any UID character. An 'F' in the UID matches only an 'F' in the
			// mask.
			if (uid.charAt(i) != mask.charAt(i) && mask.charAt(i) != 'F') {
				flagOK = false;
				break;
			} // if
		} // for

		return flagOK;

	} // isMatchingUID(String mask, String uid)

} // GSInstalledArchiCADPackageFinder
