/*
 * Scans the installer registry for earlier installs of the same product family, decides whether an
 * installed copy is newer than this package or an older copy of it, and, when an install can be
 * reused, points the product at that directory and carries the earlier start menu and shortcut
 * choices over to the wizard beans. execute drives the work: registry UIDs are filtered by a mask
 * built from the product code, each existing location is tested for productCheckFile, and
 * setRelation hands the file to a Windows file-version check or a macOS Info.plist check that
 * writes the shared foundRelation and foundVersion fields. Finding a newer install ends execute
 * before any wizard bean is changed. A second scan with previousProductCode records where an older
 * product code is installed. build declares the registry, product and Win32 services, and on macOS
 * the property-list service, that these lookups use.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.actions.UninstallerArchive;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.actions.GotoAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Configuration comes in through the setters and results go out through the getters; execute
 * resets only previousProductInstallationDirectory, so the other result fields carry over if it
 * runs again.
 */
public class GetInstalledSameProductInformationWizardAction extends WizardAction {

    /**
     * Name of a file or bundle looked up inside each install location to confirm a real install;
     * an empty value makes the check path the install directory itself. The values "BIMx.exe" and
     * "BIMx.app" also accept "BIM Explorer.exe" and "BIM Explorer.app".
     */
    private String productCheckFile = "";
    /**
     * Expected major version: compared as text with UID characters 10-11 when choosing the install
     * location, and parsed as an int for the version check when all four bimx fields are empty.
     */
    private String majorVersion = "";
    /**
     * Compared as text with UID characters 14-15; on Windows also the low half of the expected
     * file version MS, where empty counts as 0. The macOS check does not use it.
     */
    private String minorVersion = "";
    /**
     * Compared as one int with the whole installed file version LS on Windows, and with the fourth
     * version slot on macOS.
     */
    private String buildNumber = "";
    /**
     * Result of the version check: "" when nothing was decided, "same" when the installed copy
     * carrying this product's own UID is older, "newer" when an installed copy is newer. execute
     * never clears it, so a value stays until a later check overwrites it.
     */
    private String foundRelation = "";
    /**
     * Install locations of matching registry entries whose UID differs from this product's UID, in
     * scan order; execute appends and never clears, so duplicates appear when several software
     * objects share a location or execute runs twice.
     */
    private String[] sameProductInstallationDirectories = {};
    /**
     * Prefix placed in front of the wildcard mask for the second registry scan; null or empty
     * skips that scan.
     */
    private String previousProductCode;
    /**
     * Last existing install location found by the second scan; reset to empty at the start of each
     * execute.
     */
    private String previousProductInstallationDirectory;
    /**
     * Major version of the last installed file checked, as decimal text; left unchanged when no
     * check file was found, the version could not be read, or a bimx comparison ran.
     */
    private String foundVersion = "";
    /**
     * The four bimx parts: when all are empty the check uses majorVersion and buildNumber; when
     * any is set, all four must parse as ints and are compared part by part, most significant
     * first, with the installed file's four version parts.
     */
    private String bimxMostVersionMajor = "";
    private String bimxMostVersionMinor = "";
    private String bimxLeastVersionMajor = "";
    private String bimxLeastVersionMinor = "";    
	
    /**
     * Resolves this product's UID, evaluates every existing install whose UID shares its first
     * three characters, and either stops on a newer one or applies the chosen location and the
     * earlier start menu and shortcut choices to the wizard beans; afterwards it optionally
     * locates the previous product.
     */
    public void execute(WizardBeanEvent event) {
        GSLogAll gsLogAll = null;
        // The log bean is optional; every log call below is guarded by a null check, so logging is
        // skipped when no bean has this id.
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null) gsLogAll = (GSLogAll)wizardBean;
        if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + ")");    
        
        String productID = GetProductID();
        
        // Reads the UID key of the root product bean through the $P(...) property expression.
        String productUID = resolveString("$P("+productID+".key.UID)");

        // substring throws StringIndexOutOfBoundsException if the resolved UID has fewer than
        // three characters.
        String productCode = productUID.substring(0, 3);

        // Mask for MatchToMask: the three code characters must match exactly, each 'F' matches any
        // character, and for a UID as long as the mask the trailing "000" must match literally. An
        // 'F' among the code characters is itself a wildcard.
        String mask = productCode+"FFFFFFFFFFFFFFFFFFFFFFFFFF000";
        
        String installLocationToSet = "";
        
        // Reset here so a location from an earlier run does not survive when the second scan finds
        // nothing.
        previousProductInstallationDirectory = "";
        
        // A ServiceException anywhere in this block is swallowed: the scan stops, fields keep what
        // was set so far, and the directory printout after the block still runs.
        try {
			  RegistryService  regService   = (RegistryService)getService("registryService");

			  // All registry UIDs are fetched and filtered locally by the mask.
			  String[] UIDs = regService.getAllSoftwareObjectUIDs();
			  String UID = "";
			  for (int j=0; j<UIDs.length; j++) {
				  if (MatchToMask(UIDs[j], mask)) {
					  UID = UIDs[j];
					  // One UID can have several software objects; each is evaluated in turn.
					  SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
						for(int i=0; i<softObj.length; i++) {
							String installLocation = softObj[i].getInstallLocation();
							// Registry entries whose install location no longer exists on disk are
							// ignored.
							if (new File(installLocation).exists()) {
								if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): found earlier installed product.");
								
								// The product's own UID is kept out of the list but still goes
								// through the check-file and version steps below.
								if (!productUID.equals(UID)) {
									sameProductInstallationDirectories = addItemToArray(sameProductInstallationDirectories, installLocation);
									if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): found earlier installed product - other ID - location:" + installLocation);
								}
								
								String productCheckFilePath = installLocation + File.separator + productCheckFile;
								// Fallback names apply only for the two exact BIMx check-file
								// values; for any other name a missing file means the location is
								// skipped below.
								if (!(new File(productCheckFilePath)).exists()) {
									if (productCheckFile.equals("BIMx.exe")) productCheckFilePath = installLocation + File.separator + "BIM Explorer.exe";
									if (productCheckFile.equals("BIMx.app")) productCheckFilePath = installLocation + File.separator + "BIM Explorer.app";
								}							
								if ((new File(productCheckFilePath)).exists()) {
                                    // Characters 10-11 and 14-15 of the registry UID are compared
                                    // as text with majorVersion and minorVersion, so those must
                                    // have the same two-character width (for example "01", never
                                    // "1") to match; a UID shorter than 16 characters throws here.
                                    String majorVersionInstalled = UID.substring(10, 12);
                                    String minorVersionInstalled = UID.substring(14, 16);
                                    // The first location with the check file is always taken; a
                                    // later one replaces it only when its UID version matches. For
                                    // locations A (UID major "21"), then B and C (both "22") with
                                    // majorVersion "22" and a matching minor, A is taken, then B,
                                    // then C, so the last matching one wins.
                                    if (installLocationToSet.equals("")) {
                                        installLocationToSet = installLocation;
                                    } else {
                                        if (majorVersionInstalled.equals(majorVersion) && minorVersionInstalled.equals(minorVersion)) installLocationToSet = installLocation;
                                    }

                                    // setRelation writes foundRelation and foundVersion;
                                    // foundRelation is not reset per location, so a "same" from an
                                    // earlier location is still seen here for later ones.
                                    setRelation(productCheckFilePath, productUID, UID, gsLogAll);
                                
                                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): foundRelation: " + foundRelation);
									if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): foundVersion: " + foundVersion);
                                
                                    // A newer installed copy ends execute at once: no install
                                    // location is set, no panel is disabled, the remaining UIDs,
                                    // the previous-product scan and the directory printout are all
                                    // skipped.
                                    if (foundRelation.equals("newer")) {
									    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): found newer installed product.");
									    
									    System.out.println("foundRelation: " + foundRelation);
									    return;
                                    }
								}
                            }
                        }
                    }
				}
              
                // Runs only when some existing location held the check file and no newer copy was
                // found; the location is reused and the steps that would let the user change it
                // are switched off.
                if (!installLocationToSet.equals("")) {
                    // A ServiceException inside setInstallLocation is ignored, and the beans below
                    // are still deactivated.
                    setInstallLocation(installLocationToSet);
                    
                    //Disabled Choose Install Location
                    wizardBean = getWizardTree().findWizardBean("destination");
                    if (wizardBean != null) {
                    	GSDestinationPanel gsDestinationPanel = (GSDestinationPanel)wizardBean;
                    	gsDestinationPanel.setActive(false);
                    }
                    
                    //Disabled Choose Install Location error message
                    wizardBean = getWizardTree().findWizardBean("gotofinishafternotemptydirstopuserinputpanel");
                    if (wizardBean != null) {
                    	GotoAction gotoAction = (GotoAction)wizardBean;
                    	gotoAction.setActive(false);
                    }
                    
                    //Hide total size
                    wizardBean = getWizardTree().findWizardBean("setinstallpreviewtextwizardaction");
                    if (wizardBean != null) {
                        SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = (SetInstallPreviewTextWizardAction)wizardBean;
                        setInstallPreviewTextWizardAction.setShowTotalSize(false);
                    }
                    
                    //StartMenu
                    String startMenuDatFilePath = installLocationToSet+ File.separator +getUninstallerFolderName()+ File.separator +"StartMenu.dat";
                    if((new File(startMenuDatFilePath)).exists()) {
                        // The whole file content becomes the folder name without trimming, so a
                        // trailing line break in the file is part of the name; an unreadable file
                        // gives "" and leaves the panel's destination as it was.
                        String startMenuFolder = getInstalledStartMenuFolder(startMenuDatFilePath);
                        if (!startMenuFolder.equals("")) {
                            // Restored only when StartMenu.dat exists and reads to a non-empty
                            // string.
                            wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
                            if (wizardBean != null) {
                                // A bean of another runtime type throws ClassCastException.
                                StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)wizardBean;
                                startMenuDestinationBellano.setStartMenuDestination(startMenuFolder);
                            }
                        }
                    }
                    
                    //Disabled Choose Start Menu
                    wizardBean = getWizardTree().findWizardBean("startmenudestinationgraphisoft");
                    if (wizardBean != null) {
                        StartMenuDestinationBellano startMenuDestinationBellano = (StartMenuDestinationBellano)wizardBean;
                        startMenuDestinationBellano.setActive(false);
                    }
                    
                    //Shortcut
                    wizardBean = getWizardTree().findWizardBean("shortcutpanelgraphisoft");
                    if (wizardBean != null) {
                        ShortcutPanelBellano shortcutPanelBellano = (ShortcutPanelBellano)wizardBean;
                        // Shortcut.dat is looked up in the same uninstaller folder as
                        // StartMenu.dat.
                        String shortcutDatFilePath = installLocationToSet +File.separator +getUninstallerFolderName()+ File.separator +"Shortcut.dat";
                        
                        // The shortcut panel is locked only when Shortcut.dat exists and can be
                        // read. Otherwise the user still chooses shortcuts.
                        if((new File(shortcutDatFilePath)).exists()) {
                            String createdShortcuts = "";
                            try {
                                StringBuffer buffer = new StringBuffer();
                                // Read with the platform default charset, unlike StartMenu.dat
                                // which is read as UTF-8; the whole file is collected character by
                                // character.
                                FileInputStream fis = new FileInputStream(shortcutDatFilePath);
                                InputStreamReader isr = new InputStreamReader(fis);
                                Reader in = new BufferedReader(isr);
                                int ch;
                                while ((ch = in.read()) > -1) {
                                    buffer.append((char)ch);
                                }
                                in.close();
                                createdShortcuts = buffer.toString();
                                // Lower-casing here and lower-casing each shortcut ID below makes
                                // the tag match case-insensitive.
                                createdShortcuts = createdShortcuts.toLowerCase();
                                
								//SPECIAL TREATMENT FOR BIMX
								createdShortcuts = createdShortcuts.replaceAll("shortcuticondesktopgraphisoftbimxvieweropt_1", "shortcuticondesktopgraphisoftbimxdesktopvieweropt_1");
								
                            } catch (IOException ex) {
                                // On a read failure the error is logged and null skips the
                                // shortcut restore, leaving the panel active.
                                logEvent(this, "err", ex);
                                createdShortcuts = null;
                            }
                            
                            if (createdShortcuts != null) {
                                // Every shortcut is set explicitly. One whose "<id>" tag is
                                // absent ends up deselected.
                                ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
                                int length = shortcuts.length;
                                for (int i = 0; i < length; i++) {
                                    String ID = shortcuts[i].getId();
                                    ID = ID.toLowerCase();
                                    // indexOf is a plain substring search, so the tag "<id>" is
                                    // found anywhere in the file text without any escaping.
                                    if (createdShortcuts.indexOf("<"+ID+">") != -1) {
                                        shortcuts[i].setSelected(true);
                                    } else {
                                        shortcuts[i].setSelected(false);
                                    }
                                }
                            
                            // Deactivated only after every selection has been set from the file.
                            shortcutPanelBellano.setActive(false);
                            
                            // Without this bean the restored text is not passed on anywhere.
                            wizardBean = getWizardTree().findWizardBean("createdesktopshortcutswizardaction");
                            if (wizardBean != null) {
                                CreateDesktopShortcutsWizardAction createDesktopShortcutsWizardAction = (CreateDesktopShortcutsWizardAction)wizardBean;
                                // The backup receives the lower-cased text with the ID rewrite
                                // applied.
                                createDesktopShortcutsWizardAction.setShortcutdatBackup(createdShortcuts);

                            }
                            }
                            
                        }
                        
                    }

                }
               
                // Independent of the first scan and of whether a location was reused; runs only
                // when a previous product code is configured.
                if (previousProductCode != null && !previousProductCode.equals("")) {
					if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): search previous product.");

					               
                    // Same mask shape with previousProductCode in front; a code of other than
                    // three characters shifts where the literal zeros fall.
                    mask = previousProductCode+"FFFFFFFFFFFFFFFFFFFFFFFFFF000";

                    UIDs = regService.getAllSoftwareObjectUIDs();
                    UID = "";
                    for (int j=0; j<UIDs.length; j++) {
                        if (MatchToMask(UIDs[j], mask)) {
                            UID = UIDs[j];
                            SoftwareObject[] softObj = regService.getSoftwareObjects(UID);
                            for(int i=0; i<softObj.length; i++) {
                                String installLocation = softObj[i].getInstallLocation();
                                // No check file or version test here: every existing location
                                // overwrites the previous one, so the last in registry order wins.
                                if (new File(installLocation).exists()) {
                                    previousProductInstallationDirectory = installLocation;
                                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): previous product location:" + installLocation);                                    
                                }
                            }
                        }
                    }
                }
               
          } catch (ServiceException se) {}
          
		  
		  // Prints each collected directory to standard output; skipped only when execute returned
		  // early on a newer install.
		  for (int i=0; i<sameProductInstallationDirectories.length; i++) {
			  System.out.println("sameProductInstallationDirectories: " + sameProductInstallationDirectories[i]);
		  }
		  
	}					

    /**
     * Returns the full text of the file decoded as UTF-8, or "" if opening or reading fails; an
     * empty file also yields "", which the caller treats as no folder.
     */
    private String getInstalledStartMenuFolder(String startMenuDatFilePath) {
        try {
            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(startMenuDatFilePath);
            InputStreamReader isr = new InputStreamReader(fis, "UTF8");
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1) {
                buffer.append((char)ch);
            }
            in.close();
            return buffer.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Sets the installLocation property on the root bean of /product.xml, the same root
     * GetProductID reads; a ServiceException leaves the property unchanged without notice.
     */
    private void setInstallLocation(String installLocation) {
        try { 
            ProductService ps = (ProductService)getService("productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();  
            Product product = (Product)root;

            String productID = product.getBeanId();
            
            ps.setProductBeanProperty("/product.xml", productID, "installLocation", installLocation);
        } 
        catch (ServiceException e) {}

    }
        
	/**
	 * Returns a new array one longer with item at the end and leaves the input untouched: {"a"}
	 * plus "b" gives {"a", "b"}, and {} plus "a" gives {"a"}.
	 */
	private String[] addItemToArray(String[] array, String item) {
		String[] newArray = new String[array.length+1];
		System.arraycopy(array, 0, newArray, 0, array.length);
		newArray[array.length] = item;
		return newArray;
	}
	
	/**
	 * Walks the UID's characters only: a position matches when it equals the mask character or the
	 * mask has 'F' there. A shorter UID matches on its prefix alone, an empty UID always matches,
	 * and a UID longer than the mask makes Mask.charAt throw. With mask "ABCFF0", "ABC120" matches
	 * and "ABC121" fails at the last index.
	 */
	private boolean MatchToMask(String UID, String Mask) {
		for (int i=0; i<UID.length(); i++) {
			if ((UID.charAt(i) != Mask.charAt(i)) && (Mask.charAt(i) != 'F')) return false;
		}
		return true;
	}

	/**
	 * Bean id of the root of the /product.xml product tree, or "" when the product service throws
	 * ServiceException.
	 */
	private String GetProductID() {
		try {
		  ProductService ps = (ProductService)getService("productService");
		  ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
		  ProductBean root = t.getRoot();  
		  Product product = (Product)root;
		  String productID = product.getBeanId();
		  return productID;
		} catch (ServiceException e) {
			return "";
		}
	}

    /**
     * Install location stored on the uninstallerArchive product tree property, or "" on
     * ServiceException; the caller joins it under the reused install location.
     */
    private String getUninstallerFolderName() {
		try {
			ProductService service = (ProductService)getService( "productService" );
			UninstallerArchive ua = (UninstallerArchive)service.getProductTreeProperty( "/product.xml", "uninstallerArchive" );
            return ua.getInstallLocation();
		} catch (ServiceException e) {
			return "";
        }
    }
    
    /**
     * Every system other than macOS uses the Win32 file version; macOS uses the bundle's
     * Info.plist.
     */
    private void setRelation(String productCheckFilePath, String productUID, String UID, GSLogAll gsLogAll) {
        if (!OS.isMacOSX()) setRelationImplWin(productCheckFilePath, productUID, UID, gsLogAll);
        else setRelationImplMac(productCheckFilePath, productUID, UID, gsLogAll);
    }
    
    /**
     * Compares the check file's fixed file version with the configured version and records the
     * outcome. If the Win32 service cannot be obtained, or reading the version throws
     * ServiceException, foundRelation and foundVersion stay as they were.
     */
    private void setRelationImplWin(String productCheckFilePath, String productUID, String UID, GSLogAll gsLogAll) {
        Win32Service ws = null;
        try {
            ws = (Win32Service)getServices().getService("win32Service");
        } catch (ServiceException se) {}
        if (ws != null) {
			try {
                if (bimxMostVersionMajor.equals("") && bimxMostVersionMinor.equals("") && bimxLeastVersionMajor.equals("") && bimxLeastVersionMinor.equals("")) {
                    // MS holds the major part in its high 16 bits and the minor part in its low 16
                    // bits; LS holds the next two parts the same way.
                    int mostVersionInstalledFile  = ws.getFixedFileInfo(productCheckFilePath).getFileVersionMS();
                    int leastVersionInstalledFile = ws.getFixedFileInfo(productCheckFilePath).getFileVersionLS();
                    // The expected MS holds the major and minor parts. For example, majorVersion
                    // "22" and minorVersion "01" give 22*65536 + 1 = 1441793, which equals only a
                    // file version 22.1.x.x; an empty minorVersion counts as 0. majorVersion and
                    // buildNumber must be decimal integers here.
                    int mostVersionUpdateFile  = Integer.parseInt(majorVersion)*65536 + (minorVersion.length() == 0 ? 0 : Integer.parseInt(minorVersion));
                    // buildNumber is compared with the full LS value as one int: a file version
                    // x.x.0.5 has LS 5, which equals buildNumber "5".
                    int leastVersionUpdateFile = Integer.parseInt(buildNumber);

                    System.out.println("1:" + Integer.toString(mostVersionInstalledFile));
                    System.out.println("2:" + Integer.toString(leastVersionInstalledFile));
                    System.out.println("3:" + Integer.toString(mostVersionUpdateFile));
                    System.out.println("4:" + Integer.toString(leastVersionUpdateFile));

                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionInstalledFile: " + Integer.toString(mostVersionInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionInstalledFile: " + Integer.toString(leastVersionInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionUpdateFile: " + Integer.toString(mostVersionUpdateFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionUpdateFile: " + Integer.toString(leastVersionUpdateFile));
                    
                    // Only the major part is kept: MS 1441793 / 65536 gives "22". It is set before
                    // the comparison, so it reflects this file even when foundRelation stays
                    // unchanged.
                    foundVersion = Integer.toString(mostVersionInstalledFile/65536);
                    
                    // Equal MS and LS leave foundRelation unchanged; equal MS with a lower
                    // installed LS sets "same" only when the registry UID is this product's own; a
                    // higher LS or any higher MS sets "newer"; a lower MS changes nothing. Since
                    // MS includes the minor part, an installed 22.2 (MS 1441794) counts as newer
                    // than an expected 22.1 (MS 1441793).
                    if (mostVersionInstalledFile == mostVersionUpdateFile) {
                        if (leastVersionInstalledFile == leastVersionUpdateFile) {
                            return;
                        } else {
                            if (leastVersionInstalledFile < leastVersionUpdateFile) {
                                if (productUID.equals(UID)) {
                                    foundRelation = "same";                                
                                }
                                return;
                            } else {
                                foundRelation = "newer";
                                return;
                            }
                        }
                    } else {
                        if (mostVersionInstalledFile < mostVersionUpdateFile) {
                            return;
                        } else {
                            foundRelation = "newer";
                            return;
                        }
                    }
                 }
                 else {
                     
                     // Any non-empty bimx field selects this branch, and all four must then be
                     // decimal ints; a NumberFormatException escapes execute, which catches only
                     // ServiceException.
                     int mostVersionMajorUpdateFile = Integer.parseInt(bimxMostVersionMajor);
                     int mostVersionMinorUpdateFile = Integer.parseInt(bimxMostVersionMinor);
                     int leastVersionMajorUpdateFile = Integer.parseInt(bimxLeastVersionMajor);
                     int leastVersionMinorUpdateFile = Integer.parseInt(bimxLeastVersionMinor);

                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMajorUpdateFile: " + Integer.toString(mostVersionMajorUpdateFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMinorUpdateFile: " + Integer.toString(mostVersionMinorUpdateFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMajorUpdateFile: " + Integer.toString(leastVersionMajorUpdateFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMinorUpdateFile: " + Integer.toString(leastVersionMinorUpdateFile));
                     
                     
                      // Each half is split into high and low 16 bits: MS 65538 gives major 65538 /
                      // 65536 = 1 and minor 65538 - 65536 = 2.
                      int mostVersionMajorInstalledFile  = ws.getFixedFileInfo(productCheckFilePath).getFileVersionMS()/65536;
                      int mostVersionMinorInstalledFile  = ws.getFixedFileInfo(productCheckFilePath).getFileVersionMS()-65536*mostVersionMajorInstalledFile;
                      int leastVersionMajorInstalledFile = ws.getFixedFileInfo(productCheckFilePath).getFileVersionLS()/65536;
                      int leastVersionMinorInstalledFile = ws.getFixedFileInfo(productCheckFilePath).getFileVersionLS()-65536*leastVersionMajorInstalledFile;
  
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMajorInstalledFile: " + Integer.toString(mostVersionMajorInstalledFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMinorInstalledFile: " + Integer.toString(mostVersionMinorInstalledFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMajorInstalledFile: " + Integer.toString(leastVersionMajorInstalledFile));
                     if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMinorInstalledFile: " + Integer.toString(leastVersionMinorInstalledFile));
  
                     if (mostVersionMajorInstalledFile == mostVersionMajorUpdateFile) {
                         if (mostVersionMinorInstalledFile == mostVersionMinorUpdateFile) {
                             if (leastVersionMajorInstalledFile == leastVersionMajorUpdateFile) {
                                 if (leastVersionMinorInstalledFile == leastVersionMinorUpdateFile) {
                                     return;
                                 } else {
                                     if (leastVersionMinorInstalledFile <= leastVersionMinorUpdateFile) {
                                         if (productUID.equals(UID)) {
                                             foundRelation = "same";                                
                                         }
                                         return;
                                     } else {
                                         foundRelation = "newer";
                                         return;
                                     }
                                 } 
                             } else {
                                 if (leastVersionMajorInstalledFile <= leastVersionMajorUpdateFile) {
                                         if (productUID.equals(UID)) {
                                             foundRelation = "same";                                
                                         }
                                         return;
                                     } else {
                                         foundRelation = "newer";
                                         return;
                                     }
                             }
                         } else {
                             if (mostVersionMinorInstalledFile <= mostVersionMinorUpdateFile) {
                                 if (productUID.equals(UID)) {
                                     foundRelation = "same";                                
                                 }
                                 return;
                             } else {
                                 foundRelation = "newer";
                                 return;
                             }
                         }
                     } else {
                         if (mostVersionMajorInstalledFile <= mostVersionMajorUpdateFile) {
                             if (productUID.equals(UID)) {
                                 foundRelation = "same";                                
                             }
                             return;
                         } else {
                             foundRelation = "newer";
                             return;
                         }
                     }
                 }
            } catch (ServiceException se) {}
        }
    }
    
    /**
     * Reads CFBundleVersion from the bundle's Contents/Info.plist, normalizes it into four integer
     * slots and compares them with the configured version. A missing plist, an unavailable
     * property-list service, an unreadable list or a version without a dot leaves foundRelation
     * and foundVersion unchanged.
     */
    private void setRelationImplMac(String productCheckFilePath, String productUID, String UID, GSLogAll gsLogAll) {
        File checkFile = new File(productCheckFilePath +"/Contents/Info.plist");
        if (!checkFile.exists()) return;        
        GSMacPropertyListService  pls = null;

        GSMacPropertyList  propertyList = null;
        try {
            // The service comes from GSServiceManager, which build registers on macOS, not from
            // the wizard's own service lookup.
            pls = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
        }
        catch (GSServiceException gssex)
        {
            return;
        }
        try {	
            // An IOException leaves propertyList null, which skips everything below.
            propertyList = pls.openPropertyList(checkFile.getAbsolutePath());
        }
        catch (IOException ioex) {}
        if (propertyList != null) {
            String versionString = propertyList.getProperty("/CFBundleVersion");
            // A version with no dot, such as "22", is ignored entirely.
            if ((versionString != null) && (versionString.indexOf(".") != -1)) { 
                String[] splitArray = versionString.split("\\.");
                // Missing parts default to "0"; the copy loop writes one slot per split part, so
                // the version may have at most four parts.
                String[] versionArray = new String[]{"0", "0", "0", "0"};

                for (int i=0; i<splitArray.length; i++) {
                    versionArray[i] = splitArray[i];
                }

                // With all bimx fields empty, a version of other than four parts has its third
                // part moved to the fourth slot: "22.1.5000" becomes 22, 1, 0, 5000, so the build
                // lands in the slot compared with buildNumber; "22.1" stays 22, 1, 0, 0.
                if (bimxMostVersionMajor.equals("") && bimxMostVersionMinor.equals("") && bimxLeastVersionMajor.equals("") && bimxLeastVersionMinor.equals("") && splitArray.length != 4) {
                    versionArray[3] = versionArray[2];
                    versionArray[2] = "0";
                }

                // Any slot that is not a decimal int, such as "5000b", becomes 0, so the parseInt
                // calls on versionArray below cannot fail.
                for (int i=0; i<4; i++) {
                    if (!isParsableToInt(versionArray[i])) {
                        versionArray[i] = "0";
                    }
                }
                
                if (bimxMostVersionMajor.equals("") && bimxMostVersionMinor.equals("") && bimxLeastVersionMajor.equals("") && bimxLeastVersionMinor.equals("")) {
                    
                    // Only slots 0 and 3 are used; the minor slot and minorVersion play no part on
                    // macOS.
                    int mostVersionInstalledFile  = Integer.parseInt(versionArray[0]);
                    int leastVersionInstalledFile = Integer.parseInt(versionArray[3]);
                    // majorVersion and buildNumber must parse as ints; a NumberFormatException is
                    // not caught anywhere here.
                    int mostVersionUpdateFile  = Integer.parseInt(majorVersion);
                    int leastVersionUpdateFile = Integer.parseInt(buildNumber);

                    System.out.println("1:" + Integer.toString(mostVersionInstalledFile));
                    System.out.println("2:" + Integer.toString(leastVersionInstalledFile));
                    System.out.println("3:" + Integer.toString(mostVersionUpdateFile));
                    System.out.println("4:" + Integer.toString(leastVersionUpdateFile));

                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionInstalledFile: " + Integer.toString(mostVersionInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionInstalledFile: " + Integer.toString(leastVersionInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionUpdateFile: " + Integer.toString(mostVersionUpdateFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionUpdateFile: " + Integer.toString(leastVersionUpdateFile));                    
                    
                    // Unlike the Windows branch, no division is needed: the plist's first part
                    // already is the major version.
                    foundVersion = Integer.toString(mostVersionInstalledFile);

                    // Same major: equal build leaves foundRelation unchanged, a lower installed
                    // build sets "same" for this product's own UID, a higher one sets "newer".
                    // Different major: higher installed sets "newer", lower changes nothing.
                    // CFBundleVersion "22.1.5000" with majorVersion "22" and buildNumber "6000"
                    // gives 5000 < 6000, so "same" when the UIDs match.
                    if (mostVersionInstalledFile == mostVersionUpdateFile) {
                        if (leastVersionInstalledFile == leastVersionUpdateFile) {
                            return;
                        } else {
                            if (leastVersionInstalledFile < leastVersionUpdateFile) {
                                if (productUID.equals(UID)) {
                                    foundRelation = "same";                                
                                }
                            } else {
                                foundRelation = "newer";
                                return;
                            }
                        }
                    } else {
                        if (mostVersionInstalledFile >= mostVersionUpdateFile) {
                            foundRelation = "newer";
                            return;
                        }
                    }
                } else {
                    // Same four-part comparison as the Windows bimx branch, using the plist's
                    // dot-separated parts in their own positions, without the slot shift.
                    int mostVersionMajorUpdateFile = Integer.parseInt(bimxMostVersionMajor);
                    int mostVersionMinorUpdateFile = Integer.parseInt(bimxMostVersionMinor);
                    int leastVersionMajorUpdateFile = Integer.parseInt(bimxLeastVersionMajor);
                    int leastVersionMinorUpdateFile = Integer.parseInt(bimxLeastVersionMinor);

                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMajorUpdateFile: " + Integer.toString(mostVersionMajorUpdateFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMinorUpdateFile: " + Integer.toString(mostVersionMinorUpdateFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMajorUpdateFile: " + Integer.toString(leastVersionMajorUpdateFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMinorUpdateFile: " + Integer.toString(leastVersionMinorUpdateFile));

                    int mostVersionMajorInstalledFile  = Integer.parseInt(versionArray[0]);
                     int mostVersionMinorInstalledFile  = Integer.parseInt(versionArray[1]);
                     int leastVersionMajorInstalledFile = Integer.parseInt(versionArray[2]);
                     int leastVersionMinorInstalledFile = Integer.parseInt(versionArray[3]);
 
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMajorInstalledFile: " + Integer.toString(mostVersionMajorInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): mostVersionMinorInstalledFile: " + Integer.toString(mostVersionMinorInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMajorInstalledFile: " + Integer.toString(leastVersionMajorInstalledFile));
                    if (gsLogAll != null) gsLogAll.log("GetInstalledSameProductInformationWizardAction (" + getBeanId() + "): leastVersionMinorInstalledFile: " + Integer.toString(leastVersionMinorInstalledFile));
                     
                    if (mostVersionMajorInstalledFile == mostVersionMajorUpdateFile) {
                        if (mostVersionMinorInstalledFile == mostVersionMinorUpdateFile) {
                            if (leastVersionMajorInstalledFile == leastVersionMajorUpdateFile) {
                                if (leastVersionMinorInstalledFile == leastVersionMinorUpdateFile) {
                                    return;
                                } else {
                                    if (leastVersionMinorInstalledFile > leastVersionMinorUpdateFile) {
                                        foundRelation = "newer";
                                        return;
                                    } else {
                                        if (productUID.equals(UID)) {
                                            foundRelation = "same";                                
                                        }
                                    }
                                } 
                            } else {
                                if (leastVersionMajorInstalledFile > leastVersionMajorUpdateFile) {
                                        foundRelation = "newer";
                                        return;
                                    } else {
                                        if (productUID.equals(UID)) {
                                            foundRelation = "same";                                
                                        }
                                    }
                            }
                        } else {
                            if (mostVersionMinorInstalledFile > mostVersionMinorUpdateFile) {
                                 foundRelation = "newer";
                                 return;
                             } else {
                                 if (productUID.equals(UID)) {
                                     foundRelation = "same";                                
                                 }
                            }
                        }
                    } else {
                         if (mostVersionMajorInstalledFile > mostVersionMajorUpdateFile) {
                             foundRelation = "newer";
                             return;
                         } else {
                             if (productUID.equals(UID)) {
                                 foundRelation = "same";                                
                             }
                        }
                    }
                }
             }
        }
    }
    
    /**
     * True exactly when Integer.parseInt accepts the value, so "-3" passes while "", "3.0" and
     * null fail.
     */
    private boolean isParsableToInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    
    /**
     * Declares the registry, product and Win32 services that execute and setRelationImplWin look
     * up, adds the GSServiceManager classes, and on macOS also registers the property-list service
     * and its list class. An IOException from putClasses skips the macOS registration and is only
     * logged.
     */
    public void build(WizardBuilderSupport support) {
        support.putRequiredService("registryService");
        support.putRequiredService("productService");        
        support.putRequiredService("win32Service");
        try {
            GSServiceManager.putClasses(support);
            if(OS.isMacOSX()) 
            {
                try {
                    GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
                } catch (GSServiceException gssex) {
                    logEvent(this, "err", gssex);  
                }
                support.putClass("com.bellano.ishield.services.GSMacPropertyList");           
            }
        } catch (IOException ioex) {
            logEvent(this, "err", ioex); 
        }        
    }
        
	/**
	 * Replaces the collected list; execute then appends to this array rather than starting from
	 * empty.
	 */
	public void setSameProductInstallationDirectories(String[] sameProductInstallationDirectories) { this.sameProductInstallationDirectories = sameProductInstallationDirectories;	}
    public String[] getSameProductInstallationDirectories() { return sameProductInstallationDirectories; }

    public void setProductCheckFile(String productCheckFile) { this.productCheckFile = productCheckFile; }
    public String getProductCheckFile() { return productCheckFile; }
        
    public void setMajorVersion(String majorVersion) { this.majorVersion = majorVersion; }
    public String getMajorVersion() { return majorVersion; }
    
    public void setMinorVersion(String minorVersion) { this.minorVersion = minorVersion; }
    public String getMinorVersion() { return minorVersion; }
    
    public void setBuildNumber(String buildNumber) { this.buildNumber = buildNumber; }
    public String getBuildNumber() { return buildNumber; }
    
    /**
     * execute never resets foundRelation, and the check methods only ever write "same" or "newer",
     * so this setter is the only way back to "".
     */
    public void setFoundRelation(String foundRelation) { this.foundRelation = foundRelation; }
    public String getFoundRelation() { return foundRelation; }

    public void setFoundVersion(String foundVersion) { this.foundVersion = foundVersion; }
    public String getFoundVersion() { return foundVersion; }

    public void setPreviousProductCode(String previousProductCode) { this.previousProductCode = previousProductCode; }
    public String getPreviousProductCode() { return previousProductCode; }

    /**
     * Any value set here is overwritten with "" at the start of execute.
     */
    public void setPreviousProductInstallationDirectory(String previousProductInstallationDirectory) { this.previousProductInstallationDirectory = previousProductInstallationDirectory; }
    public String getPreviousProductInstallationDirectory() { return previousProductInstallationDirectory; }

    public void setBimxMostVersionMajor(String bimxMostVersionMajor) { this.bimxMostVersionMajor = bimxMostVersionMajor; }
    public String getBimxMostVersionMajor() { return bimxMostVersionMajor; }

    public void setBimxMostVersionMinor(String bimxMostVersionMinor) { this.bimxMostVersionMinor = bimxMostVersionMinor; }
    public String getBimxMostVersionMinor() { return bimxMostVersionMinor; }

    public void setBimxLeastVersionMajor(String bimxLeastVersionMajor) { this.bimxLeastVersionMajor = bimxLeastVersionMajor; }
    public String getBimxLeastVersionMajor() { return bimxLeastVersionMajor; }

    public void setBimxLeastVersionMinor(String bimxLeastVersionMinor) { this.bimxLeastVersionMinor = bimxLeastVersionMinor; }
    public String getBimxLeastVersionMinor() { return bimxLeastVersionMinor; }
}
