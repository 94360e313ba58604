/*
 * A wizard panel that lets the user choose an installation directory, validates that choice when
 * the user leaves the panel, and writes it into the product tree. On entry, queryEnter seeds the
 * destination from the product's absoluteInstallLocation; when enabled, it also collects the
 * existing install locations of registry entries that share this product's code. On exit,
 * queryExit runs validateDestination, which turns an HFS-style typed path into a Unix-style one on
 * Mac OS X. It then rejects blank paths, paths containing '!', unwritable directories, folders
 * beneath other applications' installations, and folders that already hold an uninstaller.
 * Afterwards exited stores the result as installLocation. m_editedDestination must be set before
 * queryExit, because validation rebuilds m_destination from it.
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
import java.util.List;

/**
 * Subclass of the InstallShield WizardPanel that overrides the wizard callbacks build, execute,
 * queryEnter, queryExit, entered and exited, and exposes its options as getter/setter bean
 * properties.
 */
public class GSDestinationPanel extends WizardPanel  {

	/**
	 * The name of the destinationCaption property.
	 * 
	 * @see #setDestinationCaption
	 * @see #getDestinationCaption
	 */
	public static final String DESTINATION_CAPTION_PROPERTY = "destinationCaption";

	/**
	 * The name of the browseCaption property.
	 * 
	 * @see #setBrowseCaption
	 * @see #getBrowseCaption
	 */
	public static final String BROWSE_CAPTION_PROPERTY = "browseCaption";

	/**
	 * Key looked up in the wizard services by execute; only the exact value RESPONSEVALUE_YES
	 * makes execute create a missing install directory, while null or any other value skips
	 * creation.
	 */
	private static final String RESPONSEKEY_CREATEDIR = "createDirectoryResponse";
	private static final String RESPONSEVALUE_YES = "yes";
	private static final String RESPONSEVALUE_NO = "no";
		
	/**
	 * Validated destination, Unix-style on Mac OS X; seeded by queryEnter when empty, rebuilt from
	 * m_editedDestination by validateDestination, and written to the product's installLocation by
	 * exited.
	 */
	private String m_destination = "";
	/**
	 * Destination as the user typed it; on Mac OS X it may be an HFS path containing ':', which
	 * validateDestination checks against the mounted volumes before converting it.
	 */
	private String m_editedDestination = "";
	private String m_destinationCaption = "";
	private String m_browseCaption = "";
	private boolean m_checkEmptyDestinationDirectory = true;
    /**
     * When true, queryEnter refreshes m_sameProductInstallationDirectories from the registry every
     * time the panel is entered with a non-empty destination.
     */
    private boolean m_acceptSameProductInstallationDirectory = false;
    /**
     * Starts empty and is replaced as a whole, either by the setter or by
     * searchSameProductInstallationDirectories.
     */
    private String[] m_sameProductInstallationDirectories = new String[0];
    private boolean m_windowsStyle = true;
    private String m_noCheckDirectory = "";

    private boolean m_onlySystemVolume = false;
    /**
     * When true, both parent-folder scans in validateDestination are skipped; the writability and
     * uninstaller-folder checks still run.
     */
    private boolean m_readOnly = false;

    /**
     * Enables the first ancestor scan in validateDestination, which rejects destinations nested
     * under the listed application folders.
     */
    private boolean m_checkACBSBMParentFolder = false;
    /**
     * Enables the wider ancestor scan, which checks the same names as the first scan plus three
     * configurator executables, each with its own message.
     */
    private boolean m_checkACBSBMBCMBCSBCPParentFolder = false;
    /**
     * Enables the check that rejects a destination already containing the product's uninstaller
     * folder.
     */
    private boolean m_checkUninstallerFolder = false;
    
    private boolean m_checkDiskSpace = false; 

    private long m_sizeBCM = 0;
    private long m_sizeBCS = 0;
    private long m_sizeBCP = 0;


	/**
	 * Constructs a default instance of GSDestinationPanel.
	 */
	public GSDestinationPanel () {
		// The $L(bundle,key,...) strings name a resource bundle and key, and $P(displayName)
		// inserts a product property; these are stored unresolved, as the other strings here are.
		setDescription("$L(com.installshield.product.i18n.ProductResources,DestinationPanel.description,$P(displayName))");
		this.setDestinationCaption("$L(com.installshield.wizardx.i18n.WizardXResources,DirectoryInputComponent.DirectoryName)");
        this.setBrowseCaption("$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)");
    }

        /**
         * Get the directory selected.
         * On Mac OS X, a Unix-style path will be returned.
         * 
         * @return The directory selected.
         */
	public String getDestination() {
            return m_destination;
	}


        /**
         * Set the directory selected.
         * On Mac OS X, a Unix-style path should be passed.
         * 
         * @param destination The directory selected. 
         */
	public void setDestination(String destination) {
            m_destination = destination;
	}
	
	public String getEditedDestination() {
		return m_editedDestination;
	}
	
	public void setEditedDestination(String destination) {
		m_editedDestination = destination;
	}

	/**
	 * Gets the "Destination Caption" label caption for this panel.
	 * 
	 * @return The "Destination Caption" label caption.
	 */
	public String getDestinationCaption () {
		return m_destinationCaption;
	}


	/**
	 * Sets the "Destination Caption" label caption for this panel.
	 * 
	 * @param destinationCaption The "Destination Caption" label caption.
	 */
	public void setDestinationCaption (String destinationCaption) {
		m_destinationCaption = destinationCaption;
		// Reports the change under the property-name constant so the bean framework sees the
		// caption as modified.
		propertyChanged(DESTINATION_CAPTION_PROPERTY);
	}


	/**
	 * Gets the "Browse Caption" label caption for this panel.
	 * 
	 * @return The "Browse Caption" label caption.
	 */
	public String getBrowseCaption () {
		return m_browseCaption;
	}


	/**
	 * Sets the "Browse Caption" label caption for this panel.
	 * 
	 * @param browseCaption The "Browse Caption" label caption.
	 */
	public void setBrowseCaption (String browseCaption) {
            // Rewrites the plain browse key to its mnemonic variant, so configuring the plain key
            // yields the same caption as the constructor default; null and every other value are
            // stored unchanged.
            if (browseCaption != null && browseCaption.equals("$L(com.installshield.wizard.i18n.WizardResources,browse)"))
                browseCaption = "$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)";
            m_browseCaption = browseCaption;
            propertyChanged(BROWSE_CAPTION_PROPERTY);
    }

        /**
         * Get whether the destination directory should be checked for a empty directory.
         * 
         * @return Whether the destination directory should be checked for a empty directory 
         */
	public boolean getCheckEmptyDestinationDirectory() {
            return m_checkEmptyDestinationDirectory;
	}

        /**
         * Set whether the destination directory should be checked for a empty directory.
         * 
         * @param check Whether the destination directory should be checked for a empty directory
         */
	public void setCheckEmptyDestinationDirectory(boolean check) {
            m_checkEmptyDestinationDirectory = check;
	}

        /**
         * Get whether every installation directory is acceptable even if the same product is installed in it.
         * 
         * @return Whether every installation directory is acceptable even if the same product is installed in it.
         */
	public boolean getAcceptSameProductInstallationDirectory() {
            return m_acceptSameProductInstallationDirectory;
	}

        /**
         * Set whether every installation directory is acceptable even if the same product is installed in it.
         * 
         * @param accept Whether every installation directory is acceptable even if the same product is installed in it.
         */
	public void setAcceptSameProductInstallationDirectory(boolean accept) {
            m_acceptSameProductInstallationDirectory = accept;
	}

        /**
         * Get the directories where the same product is installed.
         * 
         * @return The directories where the same product is installed.
         */
	public String[] getSameProductInstallationDirectories() {
            return m_sameProductInstallationDirectories;
	}

        /**
         * Set the directories where the same product is installed.
         * 
         * @param directories The directories where the same product is installed.
         */
	public void setSameProductInstallationDirectories(String[] directories) {
            // The array reference is stored as given, and a later queryEnter with the search
            // enabled replaces it with a fresh array.
            m_sameProductInstallationDirectories = directories;
	}


        /**
         * Get whether Windows style destination should be returned on installations with external file system support.
         * 
         * @return Whether Windows style destination should be returned on installations with external file system support.
         */
	public boolean getWindowsStyle() {
            return m_windowsStyle;
	}

        /**
         * Set whether Windows style destination should be returned on installations with external file system support.
         * 
         * @param windowsStyle Whether Windows style destination should be returned on installations with external file system support.
         */
	public void setWindowsStyle(boolean windowsStyle) {
            m_windowsStyle = windowsStyle;
	}

        /**
         * Get whether only the system volume can be used for installation.
         * 
         * @return Whether only the system volume can be used for installation.
         */
	public boolean getOnlySystemVolume() {
            return m_onlySystemVolume;
	}

        /**
         * Set whether only the system volume can be used for installation.
         * 
         * @param onlySystemVolume Whether only the system volume can be used for installation.
         */
	public void setOnlySystemVolume(boolean onlySystemVolume) {
            m_onlySystemVolume = onlySystemVolume;
            }


        /**
         * Get whether the destination of the installation can be on a read-only drive.
         * 
         * @return Whether the destination can be on a read-only drive.
         */
	public boolean getReadOnly() {
            return m_readOnly;
            }

        /**
         * Set whether the destination of the installation can be on a read-only drive.
         * 
         * @param readOnly Whether the destination can be on a read-only drive.
         */
	public void setReadOnly(boolean readOnly) {
            m_readOnly = readOnly;
    }

        public boolean getCheckACBSBMParentFolder() {
            return m_checkACBSBMParentFolder;
    }

        public void setCheckACBSBMParentFolder(boolean checkACBSBMParentFolder) {
            m_checkACBSBMParentFolder = checkACBSBMParentFolder;
    }

        public boolean getCheckACBSBMBCMBCSBCPParentFolder() {
            return m_checkACBSBMBCMBCSBCPParentFolder;
    }

        public void setCheckACBSBMBCMBCSBCPParentFolder(boolean checkACBSBMBCMBCSBCPParentFolder) {
            m_checkACBSBMBCMBCSBCPParentFolder = checkACBSBMBCMBCSBCPParentFolder;
    }

        public boolean getCheckUninstallerFolder() {
            return m_checkUninstallerFolder;
    }

        public void setCheckUninstallerFolder(boolean checkUninstallerFolder) {
            m_checkUninstallerFolder = checkUninstallerFolder;
    }


        public boolean getCheckDiskSpace() {
            return m_checkDiskSpace;
    }
    
        public void setCheckDiskSpace(boolean checkDiskSpace) {
            m_checkDiskSpace = checkDiskSpace;
    }
    
    public long getSizeBCM() {
            return m_sizeBCM;
    }
    
    public void setSizeBCM(long sizeBCM) {
            m_sizeBCM = sizeBCM;
    }
    
    public long getSizeBCS() {
            return m_sizeBCS;
    }
    
    public void setSizeBCS(long sizeBCS) {
            m_sizeBCS = sizeBCS;
    }
    
    public long getSizeBCP() {
            return m_sizeBCP;
    }
    
    public void setSizeBCP(long sizeBCP) {
            m_sizeBCP = sizeBCP;
    }
    
        /**
         * Get the no-check directory path.
         * 
         * @return The no-check directory path.
         */
	public String getNoCheckDirectory() {
            return m_noCheckDirectory;
	}

        /**
         * Set the no-check directory path.
         * 
         * @param noCheckDirectory The no-check directory path.
         */
	public void setNoCheckDirectory(String noCheckDirectory) {
            m_noCheckDirectory = noCheckDirectory;
	}

    @Override
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
        // Builds a single options-file entry whose title embeds the resolved display name.
        String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", 
            "DestinationPanel.ote1Title", new String[] {resolveString("$P(displayName)")});
        String doc = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
            "DestinationPanel.ote1Doc");
        String value = "-P installLocation=";
        // valueType 1 asks for the template placeholder; any other value embeds the current
        // absolute install location in quotes, e.g. -P installLocation="/opt/product".
        if (valueType == 1) {
            value += getOptionsFileTemplateValueStr();
        } else {
            value += "\"" + getProductInstallLocation() + "\"";
        }
        return new OptionsTemplateEntry[] { 
        	new OptionsTemplateEntry(title, doc, value) 
        }; 
    }
	

    @Override
    public void build( WizardBuilderSupport support ) {
        super.build( support );
        // Declares the file and product services that execute, validateDestination and the
        // install-location helpers fetch through getService.
        support.putRequiredService("fileService");
        support.putRequiredService("productService");

        // An IOException while registering bundles or classes is logged and not rethrown, so the
        // build continues without the later registrations in this block.
        try {
            support.putResourceBundles( "GR_Strings" );
            support.putResourceBundles( "com.installshield.product.i18n.ProductResources" );
            GSServiceManager.putClasses(support);
            support.putClass(OS.class.getName());
            support.putClass(GetModuleBIMServerInformationWizardAction.class.getName());

            // The two Mac services are registered only when OS.isMacOSX() is true; a
            // GSServiceException is logged and does not stop the build.
            if(OS.isMacOSX()) {
                try {
                    GSServiceManager sm = GSServiceManager.getServiceManager();
                    sm.putService(GSMacFileUtilsService.class.getName(), support);
                    sm.putService(GSMacUtilsService.class.getName(), support);
                } catch( GSServiceException gssex ) {
                        logEvent( this, "err", gssex );
                }
            }
        } catch( IOException ioex ) {
            logEvent( this, "err", ioex );
        }
    }


    @Override
    public void execute( WizardBeanEvent event ) {
        try {
            FileService fileService = ( FileService )getService( "fileService" );
            ProductService productService = ( ProductService )getService( "productService" );
            // Reads the already-computed absolute location rather than m_destination, so it picks
            // up whatever exited stored through installLocation.
            String destination = ( String )productService.getProductBeanProperty("/product.xml", null,
            "absoluteInstallLocation");
            
            if(destination != null) {
	            // Resolves any $-variables still in the stored property before checking the file
	            // system.
	            destination = resolveString(destination);
	            // Nothing is created for a null, blank or already existing location.
	            if(destination != null && destination.trim().length() > 0 &&
	            		!fileService.fileExists(destination)) {
            		// Creation happens only when the createDirectoryResponse value equals "yes"; a
            		// missing value counts as no.
            		if(getWizard().getServices().getValue(RESPONSEKEY_CREATEDIR) != null &&
            				RESPONSEVALUE_YES.equals(getWizard().getServices().getValue(RESPONSEKEY_CREATEDIR)))
            			fileService.createDirectory(destination);
	            }
            } 
        } catch( ServiceException sex ) {
            // Service failures are logged only, so the wizard is not stopped by a failed lookup or
            // directory creation.
            logEvent( this, "err", sex );
        }
    }


	/**
	 * Invoked when the panel is traversed using the "Back" or "Next" buttons in order to determine
	 * if the panel can be entered.
	 * 
	 * @return If true (default), the panel can be entered.
	 */
	@Override
	public boolean queryEnter( WizardBeanEvent event ) {
    	// Seeds the destination only when it is empty, so a value chosen on an earlier visit
    	// survives Back and Next.
    	if(m_destination == null || m_destination.length() == 0)
    		setDestination(getProductInstallLocation());
        
        // Runs the registry search on every entry while the flag is set, replacing the previous
        // list.
        if (m_destination != null && m_destination.length() > 0 && m_acceptSameProductInstallationDirectory)
            searchSameProductInstallationDirectories();
        
    	// Entry is never refused.
    	return true;
	}

    /**
     * Builds a mask from the first three characters of this product's UID, followed by a run of
     * 'F' and three '0', and keeps the install locations of all registry software objects whose
     * UID matches it.
     */
    void searchSameProductInstallationDirectories() {
        String productID = GetProductID();
        String productUID 	= resolveString("$P(" + productID + ".key.UID)");
        // Requires the resolved UID to be at least three characters long, or substring throws.
        String productCode = productUID.substring(0,3);
        String mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";
                
        String[] sameProductInstallationDirectories = new String[0];
        RegistryService regService;
        try {
            regService = (RegistryService) getService("registryService");
            String[] UIDs = regService.getAllSoftwareObjectUIDs();
            String UID = "";
            // A ServiceException stops the loop and is swallowed, so whatever was collected up to
            // that point is still stored.
            for(int j = 0; j < UIDs.length; j++) {
                if(MatchToMask(UIDs[j], mask)) {
                    UID = UIDs[j];
                    SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
                    for(int i = 0; i < softObj.length; i++) {
                            String installLocation = softObj[i].getInstallLocation();
                            System.out.println("searchSameProductInstallationDirectories: installLocation: " + installLocation);
                            // Only locations that still exist on disk are kept; the same location
                            // reported by several objects is added more than once.
                            if( new File(installLocation).exists() )
                                sameProductInstallationDirectories = addItemToArray(sameProductInstallationDirectories, installLocation);
                    }
                }
            }
        } catch (ServiceException se) {
        }
        // Replaces the field even when nothing matched, leaving an empty array.
        m_sameProductInstallationDirectories = sameProductInstallationDirectories;
    }
    
    private String[] addItemToArray(String[] array, String item) {
        // Copies into an array one element longer and appends the item, leaving the input array
        // untouched; growing n times costs O(n squared) copies.
        String[] newArray = new String[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = item;
        return newArray;
    }

    // An 'F' in the mask matches any character, except in the three-character product code.
    private boolean MatchToMask(String UID, String Mask) {
                // Walks the UID's length and indexes the mask at the same positions; e.g. mask
                // "ABCFF000" accepts "ABC1Z000" but rejects "ABD1Z000" at index 2, and rejects
                // "ABC1Z001" at the last '0'.
                for(int i = 0; i < UID.length(); i++) {
			if(UID.charAt(i) != Mask.charAt(i) && (Mask.charAt(i) != 'F' || i < 3))
				return false;
		}
		
		return true;
	}

    private String GetProductID() {
                try {
                     // Returns the bean id of the product tree's root for /product.xml, which
                     // callers splice into "$P(<id>.key.UID)".
                     ProductService ps = (ProductService) getService("productService");
                     ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
                     ProductBean root = t.getRoot();
                     // The root bean must be a Product, or the cast throws ClassCastException.
                     Product product = (Product)root;
                     String productID = product.getBeanId();
                     return productID;
                } catch(ServiceException e) {
                    // On a ServiceException the id is the empty string.
                    return "";
                }
	}
	


	/**
	 * Invoked when the panel is traversed using the "Back" or "Next" buttons in order to determine
	 * if the panel can be exited.
	 * 
	 * @return If true (default), the panel can be exited.
	 */
	@Override
	public boolean queryExit( WizardBeanEvent event ) {
            // Returning false keeps the user on the panel; validateDestination has already shown
            // the reason.
            return validateDestination();
    }
    
	@Override
	public boolean entered( WizardBeanEvent event ) {
    	return true;
	}
    
	@Override
	public void exited( WizardBeanEvent event ) {
    	// Writes the $-resolved m_destination as the installLocation property of /product.xml; a
    	// failure is only logged.
    	setProductInstallLocation();
    }

	private String getProductInstallLocation() {
            try {	    	
                // Reads the absolute location of /product.xml, and on a ServiceException logs it
                // and falls back to the current destination field.
                return ( String )( ( ProductService )getService( "productService" ) ).getProductBeanProperty( "/product.xml", null, "absoluteInstallLocation" );
            } catch( ServiceException sex ) {
                logEvent( this, "err", sex );
                return getDestination();
            }
	}
    
	private void setProductInstallLocation() {
            try {	    	
                ( ( ProductService )getService( "productService" ) ).setProductBeanProperty( "/product.xml", null, "installLocation", resolveString(m_destination) );
            } catch( ServiceException sex ) {
                logEvent( this, "err", sex );
            }
	}

        /**
         * Returns the path unconverted when the Mac file utilities service cannot be obtained.
         */
        private String toHfsStylePath(String path) {
            // Looks the Mac file service up by class name on each call rather than caching it.
            GSMacFileUtilsService mfService = null;
            try {
                mfService = (GSMacFileUtilsService)(GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this));
            } catch( GSServiceException gssex ) {
                logEvent( this, "err", gssex );
            }
            if(mfService != null) {
                return mfService.toHfsStylePath(path);
            }
            return path;
        }

        /**
         * Unlike toHfsStylePath, returns null rather than the input when the Mac file service
         * cannot be obtained.
         */
        private String toUnxStylePath(String path) {
            GSMacFileUtilsService mfService = null;
            try {
                mfService = (GSMacFileUtilsService)(GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), this));
            } catch( GSServiceException gssex ) {
                logEvent( this, "err", gssex );
            }
            if(mfService != null) {
                return mfService.toUnxStylePath(path);
            }
            return null;
        }

        /**
         * Runs the checks in a fixed order, and each failing check shows one localized message and
         * returns false, so later checks run only when earlier ones pass; true means every enabled
         * check passed.
         */
        private boolean validateDestination() {        
            // On Mac OS X, a ':' in the typed path marks it as HFS-style; its volume must be one
            // of the mounted volumes before it is converted.
            if(OS.isMacOSX() && m_editedDestination.indexOf(':') != -1) {
                GSMacFileUtilsService mfService = null;
                try {
                    mfService = (GSMacFileUtilsService)(GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this));
                } catch( GSServiceException gssex ) {
                    logEvent( this, "err", gssex );
                }
                // If the service cannot be obtained, m_destination keeps its previous value and
                // the later checks run on that value.
                if(mfService != null) {
                    String volume = mfService.getVolumeFromHfsPath(m_editedDestination);
                    String[] volumes = mfService.listVolumes();
                    // volumesNormalized is indexed within the bounds of volumes, so both lists
                    // must have the same length and order; the volume name is compared ignoring
                    // case.
                    String[] volumesNormalized = mfService.listVolumesNormalized();
                    boolean found = false;
                    // A null or empty volume list leaves found false, so the path is rejected as
                    // an invalid volume.
                    if(volumes != null && volumes.length > 0) {
                        found = false;
                        for(int i=0; i<volumes.length; i++) {
                            if(volumesNormalized[i].equalsIgnoreCase(volume)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if(!found) {
                        try {
                            getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"),
                                                                    LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.invalidVolume"),
                                                                    4 );
                        } catch( ServiceException sex ) {
                            // A failure to display the message becomes an Error instead of a false
                            // return.
                            throw new Error( "Failed to show error message." );
                        }
                        return false;
                    }
                    // From here on every check works on the Unix-style form of the typed HFS path.
                    m_destination = mfService.toUnxStylePath(m_editedDestination);
                }
            } else {
            	// Off Mac OS X, or for a typed path without ':', the text is used as typed.
            	m_destination = m_editedDestination;
            }
			
            // Rejects the destination when StringUtils.isWhitespace reports true, before any
            // file-system call.
            if( StringUtils.isWhitespace(m_destination) )
            {
                showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", 
                                          "DestinationPanel.destinationDirectory", 
                                          "DestinationPanel.specifyDirectory");
                return false;
            }		

	    // A '!' anywhere in the path is rejected, whether it came from typing or from HFS
	    // conversion.
	    if( m_destination.indexOf('!') != -1)
	    {
		String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
                                                           "DestinationPanel.destinationDirectory");
		String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.invalidCharacter");
                showErrorMessage(title, message);
                return false;
	    }

            try {
                FileService fileService = ( FileService )getService( "fileService" );
                // validateFileName signals an invalid name with a ServiceException, whose message
                // is shown by the catch below.
                fileService.validateFileName( m_destination );
                // Writability is probed by actually creating and then removing any missing
                // directories.
                if( !isDirectoryWritable(fileService, m_destination) ) {
                    showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources", 
                                              "DestinationPanel.destinationDirectory", 
                                              "notWritable", new String[] {getPlatformStyleDestination(m_destination)});
                    return false;
                }
            } catch( ServiceException sex ) {
                showErrorMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage() );
                return false;
            }
			
			
			// Walks every ancestor of the destination up to the file-system root and rejects the
			// destination if an ancestor holds one of the listed applications.
			if (m_checkACBSBMParentFolder && !m_readOnly) {
				String archiCAD = "";
				String BIMServerConfigurator = "";
				String BIMServerManager = "";
				String BIMServerModulesFolder = "Server Modules";

				// Mac OS X looks for .app bundles and other platforms for .exe files; the modules
				// folder name is the same on both.
				if (OS.isMacOSX()) {
					archiCAD = "ArchiCAD.app";
					BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.app";
					BIMServerManager = "BIM Server Manager.app";
				}
				else {
					archiCAD = "ArchiCAD.exe";
					BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.exe";
					BIMServerManager = "BIM Server Manager.exe";
				}

				// The scan starts at the parent, so the destination itself is not checked; for
				// /a/b/c it visits /a/b, /a, then /.
				File parentFolder = new File(m_destination).getParentFile();
				
				while (parentFolder != null) {
					
					// On Mac OS X, every entry in an existing ancestor is also matched by its two
					// name prefixes and the .app suffix, which catches bundles whose names carry
					// extra text.
					if (OS.isMacOSX() && parentFolder.exists()) {
						File[] files = parentFolder.listFiles();
						for (int i = 0; files != null && i < files.length; i++) {
							String name = files[i].getName();
							if ((name.startsWith("ArchiCAD ") || name.startsWith("ArchiCAD SE ")) && name.endsWith(".app")) {
								String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
								String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedACFolder");
								showErrorMessage(title, message);
								return false;
							}						
						}
					}
					
					// Tests run in this order, so when one ancestor holds several kinds of
					// install, the first match picks the message shown.
					if (new File(parentFolder + "/" + archiCAD).exists()) {
						String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedACFolder");
						showErrorMessage(title, message);
						return false;
					}
                    else if (new File(parentFolder + "/" + BIMServerConfigurator).exists() ||
                    	new File(parentFolder + "/" + BIMServerModulesFolder).exists()) {
                    	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBSFolder");
						showErrorMessage(title, message);
                        return false;
                    }
                    else if (new File(parentFolder + "/" + BIMServerManager).exists()) {
                       	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBMFolder");
						showErrorMessage(title, message);
                        return false;
                    }
					
					// getParentFile returns null above the root, which ends the loop.
					parentFolder = parentFolder.getParentFile();
				}
			}

			// Repeats the first scan with three further configurator names; if both flags are set,
			// both scans run and the first one reports any match it finds.
			if (m_checkACBSBMBCMBCSBCPParentFolder && !m_readOnly) {
				String archiCAD = "";
				String BIMServerConfigurator = "";
				String BIMServerManager = "";
				String BIMServerModulesFolder = "Server Modules";
				String BIMCloudManagerConfigurator = "";
				String BIMCloudServerConfigurator = "";
				String BIMCloudProxyConfigurator = "";

				if (OS.isMacOSX()) {
					archiCAD = "ArchiCAD.app";
					BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.app";
					BIMServerManager = "BIM Server Manager.app";
					BIMCloudManagerConfigurator = "BIMcloud Manager Configurator.app";
					BIMCloudServerConfigurator = "BIMcloud Server Configurator.app";
					BIMCloudProxyConfigurator = "BIMcloud Proxy Configurator.app";
				}
				else {
					archiCAD = "ArchiCAD.exe";
					BIMServerConfigurator = "TeamworkServer/BIM Server Configurator.exe";
					BIMServerManager = "BIM Server Manager.exe";
					BIMCloudManagerConfigurator = "BIMcloud Manager Configurator.exe";
					BIMCloudServerConfigurator = "BIMcloud Server Configurator.exe";
					BIMCloudProxyConfigurator = "BIMcloud Proxy Configurator.exe";
				}

				File parentFolder = new File(m_destination).getParentFile();

				while (parentFolder != null) {
					
					if (OS.isMacOSX() && parentFolder.exists()) {
						File[] files = parentFolder.listFiles();
						for (int i = 0; files != null && i < files.length; i++) {
							String name = files[i].getName();
							if ((name.startsWith("ArchiCAD ") || name.startsWith("ArchiCAD SE ")) && name.endsWith(".app")) {
								String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
								String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedACFolder");
								showErrorMessage(title, message);
								return false;
							}						
						}
					}
					
					if (new File(parentFolder + "/" + archiCAD).exists()) {
						String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedACFolder");
						showErrorMessage(title, message);
						return false;
					}
                    else if (new File(parentFolder + "/" + BIMServerConfigurator).exists() ||
                    	new File(parentFolder + "/" + BIMServerModulesFolder).exists()) {
                    	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBSFolder");
						showErrorMessage(title, message);
                        return false;
                    }
                    else if (new File(parentFolder + "/" + BIMServerManager).exists()) {
                       	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBMFolder");
						showErrorMessage(title, message);
                        return false;
                    }
                    else if (new File(parentFolder + "/" + BIMCloudManagerConfigurator).exists()) {
                       	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBCMFolder");
						showErrorMessage(title, message);
                        return false;
                    }
                    else if (new File(parentFolder + "/" + BIMCloudServerConfigurator).exists()) {
                       	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBCSFolder");
						showErrorMessage(title, message);
                        return false;
                    }
                    else if (new File(parentFolder + "/" + BIMCloudProxyConfigurator).exists()) {
                       	String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
						String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.notAllowedBCPFolder");
						showErrorMessage(title, message);
                        return false;
                    }
					
					parentFolder = parentFolder.getParentFile();
				}
			}
			
			// Rejects a destination that already contains the uninstaller folder named in the
			// product tree, since that marks an earlier installation there.
			if (m_checkUninstallerFolder) {
				String uninstallerFolderName = getUninstallerFolderName();
				
				// The folder is looked up directly inside the destination, not in its ancestors.
				if (new File(m_destination,uninstallerFolderName).exists()) {
					String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
					String message = "";
					// The message names another version of the product when the registry shows a
					// matching product, other than this one, installed at exactly this path.
					if (otherVersionOfThisProduct(m_destination)) {
						message = LocalizedStringResolver.resolve("GR_Strings", "ExistingEarlierInstallation.OtherVersion.message",new String[] {resolveString("$P(displayName)")});
					}
					else {
						message = LocalizedStringResolver.resolve("GR_Strings", "ExistingEarlierInstallation.message",new String[] {resolveString("$P(displayName)")});
					}
					showErrorMessage(title, message);
					return false;
				}
			}

			return true;
    }
	
	/**
	 * Uses the same mask as searchSameProductInstallationDirectories but skips registry entries
	 * with this product's own UID, and returns true only when an existing install location equals
	 * the given path, ignoring case.
	 */
	private boolean otherVersionOfThisProduct(String selectedDestination) {
        String productID = GetProductID();
        String productUID 	= resolveString("$P(" + productID + ".key.UID)");
        String productCode = productUID.substring(0,3);
        String mask = productCode + "FFFFFFFFFFFFFFFFFFFFFFFFFF000";
                
        RegistryService regService;
        try {
            regService = (RegistryService) getService("registryService");
            String[] UIDs = regService.getAllSoftwareObjectUIDs();
            String UID = "";
            for(int j = 0; j < UIDs.length; j++) {
                if(MatchToMask(UIDs[j], mask) && !UIDs[j].equals(productUID)) {
                    UID = UIDs[j];
                    SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
                    for(int i = 0; i < softObj.length; i++) {
                            String installLocation = softObj[i].getInstallLocation();
                            if( new File(installLocation).exists() ) {
                            	// The comparison is on the raw strings, so "/opt/app/" and
                            	// "/opt/app" do not match.
                            	if (installLocation.equalsIgnoreCase(selectedDestination))
                            		return true;
                            }
                    }
                }
            }
        } catch (ServiceException se) {
        }
        return false;
	}


        private String getPlatformStyleDestinationImplMac(String destination) {
            return toHfsStylePath(destination);
        }
            
        /**
         * Formats a path for display: HFS-style on Mac OS X through toHfsStylePath, and unchanged
         * elsewhere.
         */
        private String getPlatformStyleDestination(String destination) {
            if(OS.isMacOSX()) {
                return getPlatformStyleDestinationImplMac(destination);
            } 
            return destination;
        }

	/**
	 * Deletes the directory depth-first: each child directory's contents are removed recursively
	 * before the child, and the directory itself is removed last.
	 */
	private void DeleteSubSubDir(String path) {
		File item = new File(path);
		// The path must name an existing directory; child paths are built by joining with "/".
		int count = item.listFiles().length;
		
		File[] fa;
		if(count > 0) {
			fa = item.listFiles();
			for(int i = 0; i < count; i++) {
				if(fa[i].isDirectory())
					DeleteSubSubDir(path + "/" + fa[i].getName());
					
				fa[i].delete();
			}
		}
		
		item.delete();
	}
    
    /**
     * Returns true when the directory exists and is writable, or when every missing directory on
     * its path can be created, and false when a service or I/O problem occurs; every directory it
     * creates is removed again.
     */
    private boolean isDirectoryWritable( FileService fileService, String directory ) {
        try {
            // An existing read-only directory fails at once through the IOException branch.
            if( fileService.fileExists( directory ) && !fileService.isDirectoryWritable( directory ) )
                throw new IOException("Directory exists and its read-only");
            
            List create = new ArrayList();
            List delete = new ArrayList();
            
            // Create the missing directories as a probe, then remove them again.
            String dir = directory;
            // Collects missing directories from the deepest one upward until an existing ancestor,
            // or a null parent, is reached; e.g. for /opt/x/y with /opt present this gives
            // [/opt/x/y, /opt/x].
            while( ( dir != null ) && !fileService.fileExists( dir ) ) {
                create.add( dir );
                dir = fileService.getParent( dir );
            }
            
            // Reversed so creation goes top-down, /opt/x before /opt/x/y, because each directory
            // needs its parent.
            Collections.reverse( create );
            try {
                for( Iterator ci = create.iterator(); ci.hasNext(); ) {
                    dir = ( String )ci.next();
                    fileService.createDirectory( dir );
                    // Only directories actually created are recorded, so cleanup never removes a
                    // directory that existed before.
                    delete.add( dir );
                }
            } finally {
            
                // The finally block runs even when a creation fails; reversing deletes the deepest
                // directory first, so /opt/x/y goes before /opt/x.
                Collections.reverse( delete );
                for( Iterator di = delete.iterator(); di.hasNext(); ) {
                    DeleteSubSubDir( (String) di.next() );
                }
            }
            
            // If the directory already exists and is writable, nothing is created and this returns
            // true directly.
            return true;
        } catch( ServiceException sex ) {
            // Both failure kinds are logged as warnings and lead to the false return below.
            logEvent( this, "wrn", sex.getMessage() );
        } catch( IOException ioex ) {
			logEvent( this, "wrn", ioex.getMessage() );
        }
        
        return false;
    }
	
    /**
     * Shows an already-resolved title and message; a display failure surfaces as an Error rather
     * than a checked exception.
     */
    private void showErrorMessage (String title, String message) {
        try{
            getWizard().getServices().displayUserMessage(title, message, 4);
        } catch( ServiceException sex ) {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Resolves both the title key and the message key from the same bundle before showing them.
     */
    private void showLocalizedErrorMessage (String bundle, String title , String message) {
        try{
            getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve(bundle, title),
						      LocalizedStringResolver.resolve(bundle, message),
						      4 );
        } catch( ServiceException sex ) {
            throw new Error("Failed to show error message.");
        }
    }

    /**
     * Same as the three-argument form, but substitutes messageArguments into the resolved message.
     */
    private void showLocalizedErrorMessage (String bundle, String title , String message, String[] messageArguments) {
        try{
            getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve(bundle, title),
						      LocalizedStringResolver.resolve(bundle, message, messageArguments),
						      4 );
        } catch( ServiceException sex ) {
            throw new Error("Failed to show error message.");
        }
    }
    
        /** Returns the absolute install location, HFS-style on Mac OS X. */
        public String getPlatformSpecificDestination() {
            // On Mac OS X this is unconverted when the conversion service cannot be obtained.
            if(OS.isMacOSX()) {
				String HfsStyleAbsoluteInstallLocation = toHfsStylePath(resolveString( "$P(absoluteInstallLocation)" ));
                return HfsStyleAbsoluteInstallLocation;
            }
            // Off Mac OS X the resolved absolute location is returned unchanged.
            return resolveString( "$P(absoluteInstallLocation)" );
        }
        
        /**
         * Reads the install location of the uninstaller archive from the /product.xml tree, which
         * validateDestination treats as a folder name inside the destination.
         */
        private String getUninstallerFolderName() {
            try {
                ProductService service = (ProductService) getService("productService");
                // The property must hold an UninstallerArchive, or the cast throws
                // ClassCastException.
                UninstallerArchive ua = (UninstallerArchive) service.getProductTreeProperty("/product.xml",
                "uninstallerArchive");
                
                return ua.getInstallLocation();
            } catch( ServiceException e ) {
                // A ServiceException yields the empty string.
                return "";
            }
    }
	
}
