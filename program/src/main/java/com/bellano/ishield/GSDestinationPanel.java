/*
 * Lets the user choose the installation directory and checks that choice before the wizard moves
 * on. On entry, queryEnter fills an empty destination from the product's absoluteInstallLocation
 * and, when enabled, collects the existing install directories of matching products from the
 * registry service. On exit, queryExit runs validateDestination, which copies the edited path into
 * m_destination (converting HFS paths on Mac) and rejects blank, invalid, unwritable or disallowed
 * locations. exited then writes the resolved destination into the product's installLocation.
 * execute separately creates the directory when the wizard's createDirectoryResponse value is yes.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.StringUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Extended Destination Panel.
 */
public class GSDestinationPanel extends WizardPanel
{

	/**
	 * Property names passed to propertyChanged by the caption setters, so listeners can tell which
	 * caption changed.
	 */
	public static final String BROWSE_CAPTION_PROPERTY = "browseCaption";
	public static final String DESTINATION_CAPTION_PROPERTY = "destinationCaption";

	/**
	 * Key of a wizard services value read in execute; only a value equal to RESPONSEVALUE_YES
	 * makes execute create a missing destination directory.
	 */
	private static final String RESPONSEKEY_CREATEDIR = "createDirectoryResponse";
	private static final String RESPONSEVALUE_YES = "yes";
	private static final String RESPONSEVALUE_NO = "no";

	/**
	 * Path that validateDestination derives from m_editedDestination and that exited writes, after
	 * resolveString, into the product's installLocation property; queryEnter fills it from
	 * absoluteInstallLocation when it is null or empty.
	 */
	private String m_destination = "";	
	
	/**
	 * Path as entered on the panel and the source that validateDestination copies or converts into
	 * m_destination; on Mac indexOf is called on it directly, so it must be non-null by the time
	 * queryExit runs.
	 */
	private String m_editedDestination = "";
	private String m_destinationCaption = "";
	private String m_browseCaption = "";
	private boolean m_checkEmptyDestinationDirectory = true;

	/**
	 * When true, queryEnter refreshes m_sameProductInstallationDirectories from the registry
	 * service each time the panel is entered with a non-empty destination.
	 */
	private boolean m_acceptSameProductInstallationDirectory = false;
	/**
	 * Replaced as a whole by searchSameProductInstallationDirectories with a fresh array, which is
	 * empty when nothing matches or the registry lookup fails.
	 */
	private String[] m_sameProductInstallationDirectories = new String[0];
	
	private boolean m_windowsStyle = true;
	
	private String m_noCheckDirectory = "";

	private boolean m_onlySystemVolume = false;
	
	/**
	 * When true, validateDestination skips both ancestor-folder scans but still runs the
	 * uninstaller-folder check.
	 */
	private boolean m_readOnly = false;
	/**
	 * Enables the ancestor scan in validateDestination for the first, shorter set of application
	 * file names.
	 */
	private boolean m_checkACBSBMParentFolder = false;
	/**
	 * Enables the ancestor scan for the extended set. It adds three configurator names, which are
	 * also looked for one level down inside specifically named subfolders. If both flags are set,
	 * both scans run.
	 */
	private boolean m_checkACBSBMBCMBCSBCPParentFolder = false;
	/**
	 * Enables rejecting a destination that already contains the uninstaller folder named by the
	 * product's uninstallerArchive.
	 */
	private boolean m_checkUninstallerFolder = false;
	private boolean m_checkDiskSpace = false;
	private long m_sizeBCM = 0;
	private long m_sizeBCS = 0;
	private long m_sizeBCP = 0;
	
	
	/**
	 * Constructor.
	 */
	public GSDestinationPanel()
	{
		// The captions are $L(bundle,key) expressions. The description also embeds
		// $P(displayName), so its text follows the product's display name.
		setDescription("$L(com.installshield.product.i18n.ProductResources,DestinationPanel.description,$P(displayName))");
		setDestinationCaption("$L(com.installshield.wizardx.i18n.WizardXResources,DirectoryInputComponent.DirectoryName)");
		setBrowseCaption("$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)");
	}

	/**
	 * Gets the destination location.
	 *
	 * @return     the string representing the destination.
	 */
	public String getDestination()
	{
		return m_destination; 
	}
	
	/**
	 * Sets the destination location.
	 *
	 * @param destination  the destination location.
	 */
	public void setDestination(String destination)
	{
		m_destination = destination;
	}

	/**
	 * Gets the edited destination location.
	 * 
	 * @return  the string representing the edited destination location
	 */
	public String getEditedDestination()
	{
		return m_editedDestination;
	}
	
	/**
	 * Sets the edited destination location
	 * 
	 * @param destination  the edited destination location
	 */
	public void setEditedDestination(String destination)
	{
		m_editedDestination = destination;
	}
	
	/**
	 * Gets the text associated with the destination field.
	 *
	 * @return     the string representing the destination caption.
	 */
	public String getDestinationCaption()
	{
		return m_destinationCaption; 
	}
	
	/**
	 * Sets the text associated with the destination field.
	 *
	 * @param destinationCaption  the string representing the destination caption.
	 */
	public void setDestinationCaption(String destinationCaption)
	{
		m_destinationCaption = destinationCaption;
		propertyChanged(DESTINATION_CAPTION_PROPERTY);
	}

	/**
	 * Gets the caption on the button associated with browse destination.
	 *
	 * @return     the string representing the browse caption.
	 */
	public String getBrowseCaption()
	{
		return m_browseCaption; 
	}
	
	/**
	 * Sets the caption on the button associated with browse destination.
	 *
	 * @param browseCaption  the string representing the browse caption.
	 */
	public void setBrowseCaption(String browseCaption)
	{
		/* To correct old wizards referencing old 'browse' without mnemonic caption.
		 */
		if (browseCaption != null && browseCaption.equals("$L(com.installshield.wizard.i18n.WizardResources,browse)"))
		{
			browseCaption = "$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)";
		}

		// A null caption is stored unchanged and still fires the property change.
		m_browseCaption = browseCaption;
		propertyChanged(BROWSE_CAPTION_PROPERTY);
	}	

	/**
	 * Returns the flag determining whether to check for empty
	 * directories.
	 */
	public boolean getCheckEmptyDestinationDirectory()
	{
		return m_checkEmptyDestinationDirectory;
	}

	/**
	 * Sets the flag determining whether to check for empty
	 * directories.
	 */
	public void setCheckEmptyDestinationDirectory(boolean check)
	{
		m_checkEmptyDestinationDirectory = check;
	}
	
	/**
	 * Return true is the Same Product's directories are accecepted.
	 */
	public boolean getAcceptSameProductInstallationDirectory()
	{
		return m_acceptSameProductInstallationDirectory;
	}
	/**
	 * Sets the flag determine the Same Product's directories accepting
	 */
	public void setAcceptSameProductInstallationDirectory(boolean accept)
	{
		m_acceptSameProductInstallationDirectory = accept;
	}
	
	/**
	 * Holds the result of the last registry search, or whatever the setter last stored; it starts
	 * as an empty array and the same instance is returned.
	 */
	public String[] getSameProductInstallationDirectories()
	{
		return m_sameProductInstallationDirectories;
	}
	public void setSameProductInstallationDirectories(String[] directories)
	{
		m_sameProductInstallationDirectories = directories;
	}
	
	/**
	 * Gets the windows style flag for the 'Browse' button.
	 */
	public boolean getWindowsStyle()
	{
		return m_windowsStyle; 
	}
	
	/**
	 * Sets the windows style flag for the 'Browse' button.
	 */
	public void setWindowsStyle(boolean windowsStyle)
	{
		m_windowsStyle = windowsStyle;
	}	
	
	/**
	 * Gets the 'only system volume' flag.
	 */
	public boolean getOnlySystemVolume()
	{
		return m_onlySystemVolume; 
	}
	
	/**
	 * Sets the 'only system volume' flag.
	 */
	public void setOnlySystemVolume(boolean onlySystemVolume)
	{
		m_onlySystemVolume = onlySystemVolume;
	}	
	
	/**
	 * Gets the read-only flag.
	 */
	public boolean getReadOnly()
	{
		return m_readOnly; 
	}
	
	/**
	 * Sets the read-only flag.
	 */
	public void setReadOnly(boolean readOnly)
	{
		m_readOnly = readOnly;
	}
	
	public boolean getCheckACBSBMParentFolder()
	{
		return m_checkACBSBMParentFolder; 
	}
	
	public void setCheckACBSBMParentFolder(boolean checkACBSBMParentFolder)
	{
		m_checkACBSBMParentFolder = checkACBSBMParentFolder;
	}
	
	public boolean getCheckACBSBMBCMBCSBCPParentFolder()
	{
		return m_checkACBSBMBCMBCSBCPParentFolder; 
	}
	
	public void setCheckACBSBMBCMBCSBCPParentFolder(boolean checkACBSBMBCMBCSBCPParentFolder)
	{
		m_checkACBSBMBCMBCSBCPParentFolder = checkACBSBMBCMBCSBCPParentFolder;
	}
	
	public boolean getCheckUninstallerFolder()
	{
		return m_checkUninstallerFolder; 
	}
	
	public void setCheckUninstallerFolder(boolean checkUninstallerFolder)
	{
		m_checkUninstallerFolder = checkUninstallerFolder;
	}
	
	public boolean getCheckDiskSpace()
	{
		return m_checkDiskSpace; 
	}
	
	public void setCheckDiskSpace(boolean checkDiskSpace)
	{
		m_checkDiskSpace = checkDiskSpace;
	}
	
	public long getSizeBCM()
	{
		return m_sizeBCM; 
	}
	
	public void setSizeBCM(long sizeBCM)
	{
		m_sizeBCM = sizeBCM;
	}
	
	public long getSizeBCS()
	{
		return m_sizeBCS; 
	}
	
	public void setSizeBCS(long sizeBCS)
	{
		m_sizeBCS = sizeBCS;
	}
	
	
	public long getSizeBCP()
	{
		return m_sizeBCP; 
	}
	
	public void setSizeBCP(long sizeBCP)
	{
		m_sizeBCP = sizeBCP;
	}
	
	/**
	 * Gets no check directory.
	 */
	public String getNoCheckDirectory()
	{
		return m_noCheckDirectory; 
	}
	
	/**
	 * Sets no check directory.
	 */
	public void setNoCheckDirectory(String noCheckDirectory)
	{
		m_noCheckDirectory = noCheckDirectory;
	}
	
	/**
	 * Builds this panel's single options-file entry. valueType 1 yields the template placeholder;
	 * any other value yields the current absoluteInstallLocation in quotes, e.g. -P
	 * installLocation="C:\Apps\Demo".
	 */
	public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
	{
		String title = 
			LocalizedStringResolver.resolve(
				"com.installshield.product.i18n.ProductResources",
				"DestinationPanel.ote1Title", 
				new String[] 
					{ 
						resolveString("$P(displayName)") 
					}
			);

		String documentation = 
			LocalizedStringResolver.resolve(
				"com.installshield.product.i18n.ProductResources", 
				"DestinationPanel.ote1Doc"
			);

		String option = "-P installLocation=";
		// 1: options file template
		if (valueType == 1)
			option += getOptionsFileTemplateValueStr();
		else
			option += "\"" + getProductInstallLocation() + "\"";

		 return new OptionsTemplateEntry[] { new OptionsTemplateEntry(title, documentation, option) };
	}

	/**
	 * Declares what the built wizard needs at runtime: the file and product services, two resource
	 * bundles, and the classes used by this panel and by the service manager.
	 */
	public void build(WizardBuilderSupport support){
		super.build(support);
		
		// execute, validateDestination and the product lookups fetch these two services by name at
		// runtime.
		support.putRequiredService("fileService");
		support.putRequiredService("productService");
		
		try
		{
			/* Setup resource.
			 */
			support.putResourceBundles("GR_Strings");
			support.putResourceBundles("com.installshield.product.i18n.ProductResources");
			
			/* Setup classes for the serviceManager.
			 */
			GSServiceManager.putClasses(support);
			
			/* Setup classes for the Gs.
			 */
			support.putClass(OS.class.getName());

			/* Setup classes for the GetModuleBIMServerInformationWizardAction.
			 */
			support.putClass(GetModuleBIMServerInformationWizardAction.class.getName());

			// The Mac file and utility services are added only when OS.isMacOSX() is true while
			// building. A failure to add them is logged and the build continues; the HFS helpers
			// then fall back as described at their definitions.
			if (OS.isMacOSX())
			{
				try
				{
					GSServiceManager.getServiceManager().putService(GSMacFileUtilsService.class.getName(), support);
					GSServiceManager.getServiceManager().putService(GSMacUtilsService.class.getName(), support);
				}
				catch (GSServiceException gssex)
				{
					logEvent(this, "err", gssex);
				}

			}
			
		}
		catch (IOException ioex)
		{
			// An IOException from registering bundles or classes is logged, and the steps after
			// the failing one in the try block are skipped.
			logEvent(this, "err", ioex);
		}
	}
	
	/**
	 * Reads absoluteInstallLocation afresh rather than using m_destination, and resolves any $P
	 * references in it before checking the file system.
	 */
	public void execute(WizardBeanEvent evt)
	{
		try
		{
			FileService fileService = (FileService) getService("fileService");
			ProductService productService = (ProductService) getService("productService");

			String destination = 
				(String) productService.getProductBeanProperty(
					"/product.xml", 
					null, 
					"absoluteInstallLocation"
				);

			if (destination != null)
				destination = resolveString(destination);

			// The directory is created only when the path is non-blank, does not yet exist, and
			// the create-directory response is exactly "yes"; any other response, or none, leaves
			// the file system untouched.
			if (
				destination != null &&
				destination.trim().length() > 0 && 
				!fileService.fileExists(destination) && 
				(getWizard().getServices().getValue(RESPONSEKEY_CREATEDIR) != null) && 
				RESPONSEVALUE_YES.equals(getWizard().getServices().getValue(RESPONSEKEY_CREATEDIR))
			)
			{
				fileService.createDirectory(destination);
			}
		}
		catch (ServiceException sex)
		{
			// A service failure in the lookup, existence check or creation is only logged; the
			// user is not told.
			logEvent(this, "err", sex);
		}
	}
	
	/**
	 * Returns true in every case; its work is the two side effects below.
	 */
	public boolean queryEnter(WizardBeanEvent evt)
	{
		if ((m_destination == null) || (m_destination.length() == 0) ) {
			// An unset destination is taken from absoluteInstallLocation. On a product service
			// failure, getProductInstallLocation hands back the current value instead.
			setDestination(getProductInstallLocation());		
		}
		
		/* check the same product directories 
		 */
		if (m_destination != null && m_destination.length() > 0 && m_acceptSameProductInstallationDirectory )
			searchSameProductInstallationDirectories();
		
		return true;
	}
	
	/**
	 * Search the Same Product installation directories.
	 * If the same product has another installed instance;
	 *  		then there are some diretories in the list;
	 * If the same product has not another installed instance;
	 *  		the list will be empty.
	 */
	void searchSameProductInstallationDirectories()
	{
		// The product ID is the bean id of the root of /product.xml, or empty when the product
		// service fails; its $P(<id>.key.UID) property supplies the UID.
		String							productID = GetProductID();
		String 							productUID = resolveString("$P(" + productID + ".key.UID)");
		// Requires the resolved UID to have at least three characters; a shorter one makes
		// substring throw StringIndexOutOfBoundsException, which nothing here catches.
		String 							productCode = productUID.substring(0, 3);  // first 3 code
		// The mask is 32 characters: the 3-character product code, 26 wildcards, then "000". A
		// registered UID matches when it starts with that code and has "000" at positions 29 to
		// 31, whatever lies between.
		String 							mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";
		// Grown one element at a time, and stays empty if the registry holds no matching UID.
		String[] 						sameProductInstallationDirectories = new String[0];				
		
		try
		{
			RegistryService registryService = (RegistryService) getService("registryService");
			
			String[]	UIDs = registryService.getAllSoftwareObjectUIDs();				
			String		UID = "";
			
			/* Search the same UID's
			 */
			for ( int j = 0; j < UIDs.length; j++ )
			{
				if (MatchToMask(UIDs[j], mask))
				{
					UID = UIDs[j];
					SoftwareObject[] softObj = registryService.getSoftwareObjects(UID);
					
					/* Add this same product instance's directory to the list.
					 */
					for ( int i = 0; i < softObj.length; i++ )
					{
						String installLocation = softObj[i].getInstallLocation();
						System.out.println("searchSameProductInstallationDirectories: installLocation: " + installLocation);
						// Only locations that currently exist on disk are kept. One UID may
						// contribute several locations, and a path shared by several records is
						// added once per record.
						if ((new File(installLocation)).exists())
							sameProductInstallationDirectories = addItemToArray(sameProductInstallationDirectories, installLocation);
					}
				}
			}		
		}
		catch (ServiceException se)
		{
		}		
		
		// Assigned even after a ServiceException, so a failed search clears any earlier result
		// rather than keeping it.
		m_sameProductInstallationDirectories = sameProductInstallationDirectories;
	}
	
	/** 
	 * Add an item to the array
	 * Return with new array.
	 */
	private String[] addItemToArray(String[] array, String item)
	{
		// Copies into an array one longer and puts the item last, e.g. adding "/b" to ["/a"] gives
		// ["/a", "/b"]; building n entries this way copies on the order of n squared elements in
		// total.
		String[] newArray = new String[array.length+1];
		
		System.arraycopy(array, 0, newArray, 0, array.length);
		newArray[array.length] = item;
		
		return newArray;
	}
	
	/**
	 * check the product UID of the same product
	 */
	private boolean MatchToMask (String UID, String Mask)
	{
		// Compares only as many characters as the UID has, so a UID longer than the 32-character
		// mask makes Mask.charAt throw. A position may differ only where the mask holds 'F' at
		// index 3 or later, so an 'F' inside the product code is still compared strictly. With
		// mask "AB7"+26 'F'+"000", "AB7"+any 26 characters+"000" matches, while a UID ending "001"
		// fails at index 31.
		for (int i=0; i<UID.length(); i++)
		{
			if ((UID.charAt(i) != Mask.charAt(i)) &&
				(Mask.charAt(i) != 'F' || i < 3)	)
		 		return false;
		}
		return true;
	}
	
	/**
	 * get product ID
	 */
	private String GetProductID()
	{
		// Stays empty if the product service throws; callers then build the UID property name from
		// the empty ID.
		String productID = "";
		try
		{
			ProductService ps = (ProductService) getService( "productService" );
			ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();			
			// Assumes the tree root is a Product; any other bean type raises ClassCastException,
			// which the catch below does not cover.
			Product product = (Product) root;
			productID = product.getBeanId();			
		}				
		catch ( ServiceException e )
		{
		}
		return productID;
	}	

	/**
	 * Blocks leaving the panel whenever validateDestination returns false; each rejecting path has
	 * already shown its own message.
	 */
	public boolean queryExit(WizardBeanEvent evt)
	{
		return validateDestination();
	}
	
	public boolean entered(WizardBeanEvent evt)
	{
		return true;		
	}
	
	/**
	 * Runs after queryExit has accepted the path, so installLocation receives the value
	 * validateDestination just derived.
	 */
	public void exited(WizardBeanEvent evt)
{
		setProductInstallLocation();
	}
	
	/**
	 * get the product installation location from the product properties.
	 *
	 * @return String with the installation location literally
	 */
	private String getProductInstallLocation(){		
		// The current m_destination is returned when the product service throws. Otherwise the raw
		// absoluteInstallLocation is returned unresolved, which is why execute resolves it
		// separately.
		String destination = getDestination();		
		try
		{
			destination = 
				(String)((ProductService)getService("productService")).getProductBeanProperty(
					"/product.xml", 
					null, 
					"absoluteInstallLocation"
				);
		}
		catch (ServiceException sex)
		{
			logEvent(this, "err", sex);
		}		
		return destination;
	}
	
	/**
	 * set the products install location with destination.
	 */
	private void setProductInstallLocation()
	{
		// Writes installLocation, while the reads in this class use absoluteInstallLocation.
		// m_destination is passed through resolveString first, so $P references in a typed path
		// are expanded.
		try{
			((ProductService)getService("productService")).setProductBeanProperty(
				"/product.xml",
				null,
				"installLocation",
				resolveString(m_destination)
			);
		}catch (ServiceException sex){
			logEvent(this, "err", sex);
		}		
	}

	/** 
	 * Converts a path from standard form into Mac HFS form
	 * using the GSMacFileUtilsService.
	 */
	private String toHfsStylePath  (String path)
	{
		// Looks the Mac service up by class name on each call. If the lookup fails, the error is
		// logged and the path is returned unchanged.
		GSMacFileUtilsService mfService = null;

		try
		{
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		
		if (mfService != null)
			return mfService.toHfsStylePath(path);

		return path;
	}

	/** 
	 * Converts a path from HFS form into standard form
	 * using the GSMacFileUtilsService.
	 */
	private String toUnxStylePath  (String path)
	{
		// Unlike toHfsStylePath, this yields null rather than the input when the service cannot be
		// obtained, so callers must handle a null path.
		GSMacFileUtilsService mfService = null;

		try
		{
			mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this);
		}
		catch (GSServiceException gssex)
		{
			logEvent(this, "err", gssex);
		}
		
		if (mfService != null)
			return mfService.toUnxStylePath(path);

		return null;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, each showing its own message: HFS
	 * conversion and volume check, blank path, '!' character, file name and writability, the two
	 * ancestor scans, then the uninstaller folder.
	 */
	private boolean validateDestination()
	{
		/* Mac: an HFS style path is converted to standard form.
		 */
		if (OS.isMacOSX() && m_editedDestination.indexOf(':') != -1)
		{
			GSMacFileUtilsService mfService = null;

			try
			{
				// Looked up by GSMacFileUtilsService.NAME here rather than by class name as in the
				// helper methods. If no service is returned, m_destination keeps its previous
				// value and the later checks run against that.
				mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}

			if (mfService != null)
			{
				// The volume taken from the HFS path is compared, ignoring case, with the
				// normalized volume names. The loop length comes from listVolumes, so
				// listVolumesNormalized must be at least as long. A null or empty volume list
				// leaves found false and rejects the path.
				String volume = mfService.getVolumeFromHfsPath(m_editedDestination);
				String[] volumes = mfService.listVolumes();
				String volumesNormalized[] = mfService.listVolumesNormalized();
				boolean found = false;
				if (volumes != null && volumes.length > 0)
				{
					for (int i=0; i<volumes.length; i++)
					{
						if (volumesNormalized[i].equalsIgnoreCase(volume))
						{
							found = true;
							break;
						}
					}
				}
				
				if (!found)
				{
					/* Error message saying volume not found.
					 */
					try
					{
						// The last argument 4 is the same one every message in this class passes.
						// A failure to display is turned into an Error, so validation ends by
						// throwing rather than returning false.
						getWizard().getServices().displayUserMessage(
							LocalizedStringResolver.resolve(
								"com.installshield.product.i18n.ProductResources",
								"DestinationPanel.destinationDirectory"
							),
							LocalizedStringResolver.resolve(
								"GR_Strings",
								"GSDestinationPanel.invalidVolume"
							),
							4
						);
						return false;
					}
					catch (ServiceException sex)
					{
						throw new Error("Failed to show error message.");
					}
				}

				// Only a path whose volume was found is converted and stored.
				m_destination = mfService.toUnxStylePath(m_editedDestination);
			}
		}
		else	/* non-Mac */
		{
			m_destination = m_editedDestination;
		}



		// Blank or whitespace-only results are rejected before any file system call.
		if (StringUtils.isWhitespace( m_destination ))
		{
			showLocalizedErrorMessage(
				"com.installshield.product.i18n.ProductResources",
				"DestinationPanel.destinationDirectory",
				"DestinationPanel.specifyDirectory"
			);
			return false;
		}

		/* Check whether destination directory has valid characters.
		 */
		if (m_destination.indexOf('!') != -1)
		{
			// Any '!' anywhere in the path, e.g. "C:\Apps!\Demo", is refused with the
			// invalidCharacter message from GR_Strings.
			String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
			String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.invalidCharacter");

			showErrorMessage(title, message);
			return false;
		}
		
		try
		{
			FileService fileService = (FileService) getService("fileService");
			// validateFileName signals an invalid name by throwing ServiceException, and the catch
			// below shows that exception's message directly.
			fileService.validateFileName(m_destination);

			if (!isDirectoryWritable(fileService, m_destination))
			{
				// The path in this message is shown in HFS form on Mac through
				// getPlatformStyleDestination.
				showLocalizedErrorMessage(
					"com.installshield.product.i18n.ProductResources",
					"DestinationPanel.destinationDirectory",
					"notWritable",
					new String[] 
						{
						getPlatformStyleDestination(m_destination)
						}
				);
				return false;
			}
		}
		catch (ServiceException sex)
		{
			showErrorMessage(
				LocalizedStringResolver.resolve(
					"com.installshield.product.i18n.ProductResources",
					"DestinationPanel.destinationDirectory"
				),
				sex.getMessage()
			);
			return false;
		}

		/* Check ACBSBM parent folder
		 */
		if (m_checkACBSBMParentFolder && !m_readOnly)
		{
			// The .app names apply when OS.isMacOSX() is true and the .exe names otherwise; the
			// modules folder name is the same on both.
			String archiCAD = "";
			String BIMServerConfigurator = "";
			String BIMServerManager = "";
			String BIMServerModulesFolder = "Server Modules";
			
			if (OS.isMacOSX())
			{
				archiCAD = "ArchiCAD.app";
				BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.app";
				BIMServerManager = "BIM Server Manager.app";
			}
			else
			{
				// is windows
				archiCAD = "ArchiCAD.exe";
				BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.exe";
				BIMServerManager = "BIM Server Manager.exe";
			}
			
			// Starts at the destination's parent and climbs to the root, so for "/srv/apps/demo"
			// the folders checked are /srv/apps, /srv and /. The destination itself is never
			// checked, and a path with no parent skips the scan.
			File parentFolder = new File(m_destination).getParentFile();
			
			while (parentFolder != null)
			{
				// On Mac each existing ancestor is also listed, and any entry whose name starts
				// with either listed prefix and ends in .app rejects the path; a null listing
				// counts as no entries.
				if (OS.isMacOSX() && parentFolder.exists())
				{
					// check Archicad folders in the parent folder
					File[] files = parentFolder.listFiles();
					for (int i=0; files != null && i<files.length; i++)
					{
						String name = files[i].getName();
						if ((name.startsWith("ArchiCAD ") || name.startsWith("ArchiCAD SE ")) && name.endsWith(".app"))
						{
							String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
							String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedACFolder");
			
							showErrorMessage(title, message);
							return false;
						}
					}
				}
				
				// check ArchiCAD in the parent folder
				if ((new File(parentFolder + "/" + archiCAD)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedACFolder");
	
					showErrorMessage(title, message);
					return false;
				}
				
				// check BIM Server Configurator in the parent folder
				if ((new File(parentFolder + "/" + BIMServerConfigurator)).exists()
				|| (new File(parentFolder + "/" + BIMServerModulesFolder)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBSFolder");
	
					showErrorMessage(title, message);
					return false;
				}
				
				// check BIM Server Manager in the parent folder
				if ((new File(parentFolder + "/" + BIMServerManager)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBMFolder");
	
					showErrorMessage(title, message);
					return false;
				}
				
				// Each ancestor is tested against every name before the walk moves up, so the
				// nearest offending ancestor decides the message, and within it the first test in
				// the order above wins.
				parentFolder = parentFolder.getParentFile();
			}
		}
		
		/* Check ACBSBMBCMBCSBCP parent folder
		 */
		if (m_checkACBSBMBCMBCSBCPParentFolder && !m_readOnly)
		{
			// Repeats the walk above with the same first four tests and adds three configurator
			// names.
			String archiCAD = "";
			String BIMServerConfigurator = "";
			String BIMServerManager = "";
			String BIMServerModulesFolder = "Server Modules";
			String BIMCloudManagerConfigurator = "";
			String BIMCloudServerConfigurator = "";
			String BIMCloudProxyConfigurator = "";

			if (OS.isMacOSX())
			{
				archiCAD = "ArchiCAD.app";
				BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.app";
				BIMServerManager = "BIM Server Manager.app";
				BIMCloudManagerConfigurator = "BIMcloud Manager Configurator.app";
				BIMCloudServerConfigurator = "BIMcloud Server Configurator.app";
				BIMCloudProxyConfigurator = "BIMcloud Proxy Configurator.app";
			}
			else
			{
				// is windows
				archiCAD = "ArchiCAD.exe";
				BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.exe";
				BIMServerManager = "BIM Server Manager.exe";
				BIMCloudManagerConfigurator = "BIMcloud Manager Configurator.exe";
				BIMCloudServerConfigurator = "BIMcloud Server Configurator.exe";
				BIMCloudProxyConfigurator = "BIMcloud Proxy Configurator.exe";
			}
			
			File parentFolder = new File(m_destination).getParentFile();
			
			while (parentFolder != null)
			{
				if (OS.isMacOSX() && parentFolder.exists())
				{
					// check Archicad folders in the parent folder
					File[] files = parentFolder.listFiles();
					for (int i=0; files != null && i<files.length; i++)
					{
						String name = files[i].getName();
						if ((name.startsWith("ArchiCAD ") || name.startsWith("ArchiCAD SE ")) && name.endsWith(".app"))
						{
							String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
							String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedACFolder");
			
							showErrorMessage(title, message);
							return false;
						}
					}
				}
				
				// check ArchiCAD in the parent folder
				if ((new File(parentFolder + "/" + archiCAD)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedACFolder");
	
					showErrorMessage(title, message);
					return false;
				}
				
				// check BIM Server Configurator in the parent folder
				if ((new File(parentFolder + "/" + BIMServerConfigurator)).exists()
				|| (new File(parentFolder + "/" + BIMServerModulesFolder)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBSFolder");
	
					showErrorMessage(title, message);
					return false;
				}
				
				// check BIM Server Manager in the parent folder
				if ((new File(parentFolder + "/" + BIMServerManager)).exists())
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBMFolder");
	
					showErrorMessage(title, message);
					return false;
				}

				// check BIMCloudManagerConfigurator in the parent folder
				if ((new File(parentFolder + "/" + BIMCloudManagerConfigurator)).exists()
				|| (isFolderContainFolderContainFile(parentFolder, BIMCloudManagerConfigurator)))
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBCMFolder");

					showErrorMessage(title, message);
					return false;
				}
				
				// check BIMCloudServerConfigurator in the parent folder
				if ((new File(parentFolder + "/" + BIMCloudServerConfigurator)).exists()
				|| (isFolderContainFolderContainFile(parentFolder, BIMCloudServerConfigurator)))
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBCSFolder");

					showErrorMessage(title, message);
					return false;
				}
				
				// check BIMCloudProxyConfigurator in the parent folder
				if ((new File(parentFolder + "/" + BIMCloudProxyConfigurator)).exists()
				|| (isFolderContainFolderContainFile(parentFolder, BIMCloudProxyConfigurator)))
				{
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
					String message = LocalizedStringResolver.resolve("GR_Strings","GSDestinationPanel.notAllowedBCPFolder");

					showErrorMessage(title, message);
					return false;
				}
				
				// A configurator name rejects the ancestor either when it sits directly in it, or
				// when it sits inside one of the subfolders that isFolderContainFolderContainFile
				// accepts.
				parentFolder = parentFolder.getParentFile();
			}
		}

		/* Check Uninstaller folder
		 */
		if (m_checkUninstallerFolder)
		{
			// The folder name comes from the uninstallerArchive's install location and is resolved
			// under the destination, so only the destination itself is checked, not its ancestors.
			String uninstallerFolderName = getUninstallerFolderName();
			
			if ((new File(m_destination, uninstallerFolderName)).exists())
			{
				String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources","DestinationPanel.destinationDirectory");
				String message;
				// Chooses between two GR_Strings messages, both filled with the display name. The
				// OtherVersion text is used when another registered version of this product is
				// installed exactly at this destination.
				if (otherVersionOfThisProduct(m_destination))
					message = LocalizedStringResolver.resolve("GR_Strings","ExistingEarlierInstallation.OtherVersion.message",
												   new String[] {resolveString("$P(displayName)")});
				else
					message = LocalizedStringResolver.resolve("GR_Strings","ExistingEarlierInstallation.message",
												   new String[] {resolveString("$P(displayName)")});
				
				showErrorMessage(title, message);
				return false;
			}
		}
		
		// Reached only when every enabled check passed; m_destination now holds the path that
		// exited will store.
		return true;
	}

	/**
	 * Returns true when a direct subdirectory of folder passes the name test below and contains
	 * the given file. A missing, unlistable or empty folder yields false.
	 */
	private boolean isFolderContainFolderContainFile (File folder, String file)
	{
		if (!folder.exists())
			return false;
		
		File[] folders = folder.listFiles();
		if (folders == null)
			return false;
		
		if (folders.length == 0)
			return false;
		
		for (int i=0; i<folders.length; i++)
		{
			String name = folders[i].getName();

			if (folders[i].isDirectory()
			&& (name.equals("BIMcloud Manager") || name.startsWith("BIMcloud Server ") || name.equals("BIMcloud Proxy"))
			&& (new File(folders[i] + "/" + file)).exists())
				return true;
		}
		
		return false;
	}
	
	private boolean otherVersionOfThisProduct(String selectedDestination)
	{
        // Uses the same mask as searchSameProductInstallationDirectories but skips the current
        // product's own UID, so only other versions count.
        String                           productID = GetProductID();
		String 							 productUID = resolveString("$P(" + productID + ".key.UID)");
		String 							 productCode = productUID.substring(0, 3);  // first 3 code
		String 							 mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";
		try
		{
			RegistryService registryService = (RegistryService) getService("registryService");
			
			String[]	UIDs = registryService.getAllSoftwareObjectUIDs();				
			String		UID = "";
			
			/* Search the same UID's
			 */
			for ( int j = 0; j < UIDs.length; j++ )
			{
				if (MatchToMask(UIDs[j], mask) && !UIDs[j].equals(productUID))
				{
					UID = UIDs[j];
					SoftwareObject[] softObj = registryService.getSoftwareObjects(UID);
					
					/* Search for the same product's instance's directory in the list.
					 */
					for ( int i = 0; i < softObj.length; i++ )
					{
						String installLocation = softObj[i].getInstallLocation();
						// A match needs the registered location to exist and to equal the chosen
						// path ignoring case, e.g. "C:\Apps\Demo" equals "c:\apps\demo", but a
						// path that differs only by a trailing separator does not.
						if ((new File(installLocation)).exists() && installLocation.equalsIgnoreCase(selectedDestination))
							return true;
					}
				}
			}	
			return false;			
		}
		catch (ServiceException se)
		{
			// A registry failure counts as no other version, which selects the plain
			// earlier-installation message.
			return false;
		}		
	}

	private String getPlatformStyleDestinationImplMac(String destination)
	{
		return toHfsStylePath(destination);
	}

	/** 
	 * Returns a path in local file system format
	 */
	private String getPlatformStyleDestination(String destination)
	{
		// Used for the not-writable message, so on Mac the path appears in HFS form.
		if (OS.isMacOSX())
			return getPlatformStyleDestinationImplMac(destination);
		else
			return destination;
	}
	
	/**
	 * Deletes depth-first: each subdirectory is emptied recursively before its own delete, and the
	 * folder itself is deleted last.
	 */
	private void DeleteSubSubDir(String path)
	{
		// Alkönyvtárak fájljainak törlése
		File folder = new File(path);
		// The count comes from the first listing and the files from a second one, so the loop
		// relies on both listings having the same length.
		int length = folder.listFiles().length;
		if (length > 0)
		{
			File files[] = folder.listFiles();
			for (int i=0; i<length; i++)
			{
				if (files[i].isDirectory())
					DeleteSubSubDir(path + "/" + files[i].getName());

				files[i].delete();
			}
		}
		// Alkönyvtár törlése
		folder.delete();
	}

	/**
	 * Probes writability by actually creating any missing directories of the chain and then
	 * removing them. An existing directory is instead asked directly through the file service.
	 */
	private boolean isDirectoryWritable(FileService fileService, String directory)
	{
		try
		{
			// An existing but read-only directory is turned into an IOException so it shares the
			// false-returning path below.
			if (fileService.fileExists(directory) && !fileService.isDirectoryWritable(directory))
			{
				throw new IOException("Directory exists and its read-only");
			}

			String dir = directory;
			ArrayList<String> create = new ArrayList<String>();
			ArrayList<String> delete = new ArrayList<String>();

			/* Create directory chain 
			 */
			while (dir != null && !fileService.fileExists(dir))
			{
				// Collects missing paths from the deepest upward until an existing ancestor or a
				// null parent is reached; for /a/b/c with only /a present, create becomes [/a/b/c,
				// /a/b].
				create.add(dir);
				dir = fileService.getParent(dir);
			}

			/* Reverse array 
			 */
			Collections.reverse(create);

			// After the reversal the chain is created top-down, [/a/b, /a/b/c], since a child
			// cannot be created before its parent.
			Iterator<String> ci = create.iterator();
			try
			{
				while (ci.hasNext())
				{
					dir = ci.next();
					fileService.createDirectory(dir);
					// Only directories this probe actually created are recorded, so the cleanup
					// never removes anything that existed before.
					delete.add(dir);
				}
			}
			finally
			{
				/* Reverse array 
				 */
				Collections.reverse(delete);

				// Reversed again so deletion runs bottom-up, /a/b/c before /a/b. The finally block
				// runs this even when createDirectory throws, and that exception then reaches the
				// catches below.
				Iterator<String> di = delete.iterator();
				while (di.hasNext())
				{
					DeleteSubSubDir(di.next());
				}
			}
		}
		catch (ServiceException sex)
		{
			logEvent(this, "wrn", sex.getMessage());
			// Any service or I/O failure means not writable; the reason is only logged as a
			// warning.
			return false;
		}
		catch (IOException ioex)
		{
			logEvent(this, "wrn", ioex.getMessage());
			return false;
		}

		return true;
	}	
	
	private void showErrorMessage(String title, String message)
	{
		try
		{	
			// A failure to display is rethrown as an Error, so a caller that returns false after
			// this call never gets to return.
			getWizard().getServices().displayUserMessage(title, message, 4);
		}
		catch (ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}
	
	/* show localized error message with just a simple bundle and keys
	 */
	private void showLocalizedErrorMessage(String bundle, String title, String message)
	{
		try
		{
			getWizard().getServices().displayUserMessage(
				LocalizedStringResolver.resolve(bundle, title),
				LocalizedStringResolver.resolve(bundle, message),
				4
			);
		}
		catch (ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}

	/* show localized error message with arguments to the message
	 */
	private void showLocalizedErrorMessage(String bundle, String title, String message, String[] messageArguments)
	{
		try
		{
			// Both overloads resolve the title and message keys from the same bundle; this one
			// also fills the message's placeholders from messageArguments.
			getWizard().getServices().displayUserMessage(
				LocalizedStringResolver.resolve(bundle, title),
				LocalizedStringResolver.resolve(bundle, message, messageArguments),
				4
			);
		}
		catch (ServiceException sex)
		{
			throw new Error("Failed to show error message.");
		}
	}

	/**
	 * Reads absoluteInstallLocation, not m_destination. On Mac the result is unconverted if the
	 * conversion service is unavailable.
	 */
	public String getPlatformSpecificDestination()
	{
		// On Mac the destination is returned as an HFS style path.
		if (OS.isMacOSX())
		{
			return toHfsStylePath(resolveString("$P(absoluteInstallLocation)"));
		}
		else
			return resolveString("$P(absoluteInstallLocation)");
	}	
	
	private String getUninstallerFolderName()
	{
		try
		{
			ProductService service = (ProductService) getService("productService");
			// Reads the uninstallerArchive object from /product.xml. The cast assumes that
			// property holds an UninstallerArchive, and a service failure yields an empty name.
			UninstallerArchive ua =
				(UninstallerArchive) service.getProductTreeProperty("/product.xml", "uninstallerArchive");

			return ua.getInstallLocation();
		}
		catch ( ServiceException e )
		{
			return "";
		}
	}
	
}
