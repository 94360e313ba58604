/*
 * Writes the closing section of an automatic hotfix log. It inspects the products that other
 * wizard beans located and compares their versions with the minimum and hotfix versions held by a
 * check panel, building a localized status message. execute finds its collaborators in the wizard
 * tree by id. It takes a library path when a library hotfix action bean exists and a product path
 * otherwise, and the product path may append sections from optional server and server-manager
 * beans. It then picks a log file path, writes the start action's message and this message line by
 * line, and marks the finish action as written. Helpers read a build number from an XML version
 * file and look for installed add-on files older than the hotfix.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A wizard action configured through its setters; execute reads the start and finish log actions,
 * so it is placed where those beans can be found in the same wizard tree.
 */
public class StopAutoHotfixLog extends WizardAction {
    /**
     * Passed as an argument to the localized end-of-log line written after the message body; empty
     * unless setHotfixName is called.
     */
    private String 		hotfixName	= "";
    /**
     * Bean id of the GSInstalledProductCheckPanel that supplies the minimum and hotfix versions;
     * if no bean is found for it, execute returns before any log output.
     */
    private String		GSInstalledProductCheckPanelId = "";
    /**
     * Bean id of the package finder action that supplies the found product and the "other"
     * product; a failed lookup also makes execute return without writing.
     */
    private String		BellanoInstalledArchiCADPackageFinderActionId = "";
    /**
     * Classification codes for the "other" product; the local state variables start at 0, which
     * means no classification was made because the other product is absent or was dropped as too
     * old.
     */
    private static final int			OTHER_PRODUCT_HOTFIXABLE	= 1;
    private static final int			OTHER_PRODUCT_HOTFIXED		= 2;
    private static final int			OTHER_PRODUCT_NEWER			= 3;	

    /**
     * Builds the message in three stages: locate beans and the found products, classify each
     * product by comparing its version with the minimum and hotfix versions, then pick the
     * matching localized message key. Any stage may leave the message empty, and then only the
     * start message and footer are logged. The early returns skip the log and setWritten entirely.
     */
    public void execute( WizardBeanEvent event ) {      
        GSLogAll logAll = null;
        StartAutoHotfixLog startLog = null;
        FinishAutoHotfixLog finishLog = null;
        // The general logger is optional; every diagnostic line below is guarded by a null check
        // on logAll.
        WizardBean bean = getWizardTree().findWizardBean("gslogall");
        if (bean != null) {
            logAll = ((GSLogAll)bean);
        }
        if (logAll != null) {
            logAll.log("StopAutoHotfixLog");
        }
        // The start log action is looked up by a fixed id, and its getMessage text is prepended to
        // this action's message when the file is written.
        bean = getWizardTree().findWizardBean("startautohotfixlog");
        startLog = ((StartAutoHotfixLog)bean);

        String message			= "";
        // Both configured lookups must succeed; without the check panel there are no reference
        // versions to compare against.
        bean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
        if (bean == null) {
            return;
        }
        GSInstalledProductCheckPanel lInstalledProduct			= (GSInstalledProductCheckPanel)bean;
    	// Without the finder action there is no found product, so nothing meaningful can be
    	// logged.
    	bean = getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
        if (bean == null) {
            return;
        }
        GSInstalledArchiCADPackageFinderAction 		lFinderAction	= (GSInstalledArchiCADPackageFinderAction)bean;
    	// product is null when the finder located nothing; each branch below tests for that before
    	// reading versions or paths.
    	GSInstalledProduct 									product			= lFinderAction.getProduct();
    	// The presence of this bean alone selects the library path. In that path, product-other
    	// classification, the search language and the server sections are never evaluated.
    	bean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
    	if (bean != null) {
            boolean libraryVersionExists = false;
            if (product != null) {
                HotfixLibraryWizardAction   plpw = (HotfixLibraryWizardAction)bean;
                int acLibFolderNamesNum = 0;
                // The loop stops at the first folder name whose version file exists as a regular
                // file. With folder names {"A","B"} and the file only under B, the first pass
                // finds nothing, the second sets libraryVersionExists and breaks.
                String acLibFolderNames[] = plpw.getAcLibFolderNames();
                acLibFolderNamesNum = acLibFolderNames.length;
                for (int i = 0; i < acLibFolderNamesNum; i++) {
                    String libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                    File libraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
                    if ((libraryVersionFile.exists()) && (libraryVersionFile.isFile())) {
                        libraryVersionExists = true;
                        break;
                    }
                }
                // mepBuildNumber stays 0 when the version file is absent, and GetBuildNumber also
                // returns 0 for any unreadable or malformed file. 0 therefore means "no usable
                // build number" in the check further down.
                int mepBuildNumber = 0;
                String mepPath = product.getProductInstallLocation().getAbsolutePath() + File.separator + 
                    plpw.getMepLibFolderName() + File.separator + "MEP Library.version";
                File mepPathFile = new File(mepPath);
                if (mepPathFile.exists()) {
        		    mepBuildNumber = GetBuildNumber(mepPath);
        		}

    		    // Outcomes when the library version file exists: below the minimum logs the
    		    // not-found text; equal to the hotfix logs already-updated, subject to the
    		    // build-number check; newer than the hotfix logs the newer text. A version at or
    		    // above the minimum but below the hotfix matches no branch and leaves message
    		    // empty.
    		    if (libraryVersionExists) {
    			    GSProductVersion lProdverMin = lInstalledProduct.getMinimumProductVersion();
    			    GSProductVersion lProdverHot = lInstalledProduct.getHotfixProductVersion();
    			    GSProductVersion lProdverInst = product.getProductVersion();
    			    GSProductVersionComparator	lPVC = new GSProductVersionComparator();
    			    int					lResultMin;
    			    int					lResultHot;
    			
    			    lResultMin	= lPVC.compare( lProdverInst, lProdverMin );
    			    lResultHot	= lPVC.compare( lProdverInst, lProdverHot );
                    // A negative comparator result means the installed version sorts before the
                    // minimum.
                    if ( lResultMin < 0 ) {	// too old
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProduct.getMinimumProductVersion().getShortVersionString() });
                    } else if( lResultHot == 0 ) {
                        // With no usable build number from the version file, equality with the
                        // hotfix version alone is enough to report the library as already updated.
                        if (mepBuildNumber == 0) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message", new String[] { lInstalledProduct.getMinimumProductVersion().getShortVersionString(), lInstalledProduct.getProductLocation() });
                        } else {
                            // With a build number present, the already-updated text is used only
                            // when it reaches the hotfix build. For example, a hotfix build of
                            // 5000 with a file build of 4990 leaves message empty, while 5000 or
                            // 5010 produces the already-updated text.
                            if (mepBuildNumber >= lProdverHot.getBuildNumber()) {
                                message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message", new String[] { lInstalledProduct.getMinimumProductVersion().getShortVersionString(), lInstalledProduct.getProductLocation() });
                            }
                        }
                    } else if( lResultHot > 0 ) {	// newer
                        // A positive result against the hotfix version means the installation is
                        // already past it.
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewerLibrary.message", new String[] { lInstalledProduct.getMinimumProductVersion().getShortVersionString(), lInstalledProduct.getProductLocation() });
                    }
                } else {
                    // Without the optional bean, a missing version file is reported at once as
                    // product found but library not found.
                    bean = getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
                    if (bean == null) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", new String[] { lInstalledProduct.getMinimumProductVersion().getShortVersionString(), product.getProductInstallLocation().getAbsolutePath() });
                    } else {
                        // With that bean present, the missing version file is tolerated as long as
                        // at least one library folder exists as a directory. Only when none exists
                        // is the product-found-library-not-found text used.
                        boolean libraryVersionExists2 = false;
                        for (int i = 0; i < acLibFolderNamesNum; i++) {
                            String libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
                            File libraryLocationFile = new File(libraryLocation);
                            if ((libraryLocationFile.exists()) && (libraryLocationFile.isDirectory())) {
                                libraryVersionExists2 = true;
                                break;
                            }
                        }
                        if (!libraryVersionExists2) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", new String[] { lInstalledProduct.getMinimumProductVersion().getShortVersionString(), product.getProductInstallLocation().getAbsolutePath() });
                        }
                    }
                }
            } else {
                // No product was found at all, so the not-found text names the installer's display
                // name and the minimum version.
                message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProduct.getMinimumProductVersion().getShortVersionString() });
            }
        } else {
            // The product path first classifies the "other" product the finder reports, so the
            // messages below can mention it alongside the main result.
            GSInstalledProduct	productOther = lFinderAction.getProductOther();
            // Remains 0 whenever productOther is null. Each non-null productOther leaving this
            // block has been given one of the three codes, so the message chains below always
            // match one of them.
            int					productOtherState = 0;
    		if (productOther == null) {
    			if (logAll != null) {
                    logAll.log("StopAutoHotfixLog: productOther == null");
    			}
    		} else {
    			// The other product is compared against the main panel's minimum and hotfix
    			// versions.
    			GSProductVersion lProdverMin = lInstalledProduct.getMinimumProductVersion();
    			GSProductVersion lProdverHot = lInstalledProduct.getHotfixProductVersion();
    			GSProductVersion lProdverInst = productOther.getProductVersion();
                if (logAll != null) {
                    logAll.log("StopAutoHotfixLog: productOther == " + lProdverInst.getLanguage());
                }
    			GSProductVersionComparator	lPVC = new GSProductVersionComparator();
    			int					lResultMin;
    			int					lResultHot;
    			
                lResultMin	= lPVC.compare( lProdverInst, lProdverMin );
                lResultHot	= lPVC.compare( lProdverInst, lProdverHot );
    			
                // Whether the "applyhotfixtoself" bean exists changes how an exact hotfix-version
                // match is treated here and in the sections below.
                bean = getWizardTree().findWizardBean("applyhotfixtoself");
                // A too-old other product is dropped by nulling the reference, so later code
                // treats it exactly as if none had been found.
                if ( lResultMin < 0 ) {	// too old
                    productOther = null;
                    if (logAll != null) {
                        logAll.log("StopAutoHotfixLog: productOther == null");
                    }
                } else if( (lResultHot == 0) && (bean == null) ) {
    			    // An exact match with no self-apply bean counts as already hotfixed, unless
    			    // foundOldAddOn finds an add-on file older than the configured build. In that
    			    // case the product still counts as hotfixable.
    			    if (!foundOldAddOn(lProdverMin.getBuildNumber(), productOther)) {
    			        productOtherState = OTHER_PRODUCT_HOTFIXED;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXED");
                        }
                    } else {
                        productOtherState = OTHER_PRODUCT_HOTFIXABLE;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
                        }
                    }
                } else if( lResultHot > 0 ) {	// newer
                    // Newer than the hotfix version: reported as newer whatever the self-apply
                    // bean says.
                    productOtherState = OTHER_PRODUCT_NEWER;
                    if (logAll != null) {
                        logAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_NEWER");
                    }
                } else {
                    // Covers versions between the minimum and the hotfix, and also an exact hotfix
                    // match while the self-apply bean exists.
                    productOtherState = OTHER_PRODUCT_HOTFIXABLE;
                    if (logAll != null) {
                        logAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
                    }
                }
            }
            // Left empty unless the "play" action supplies a non-empty language. The empty value
            // picks the plain not-found message rather than the language-specific one.
            String searchLanguage = "";
            bean = getWizardTree().findWizardBean("play");
            if (bean != null) {
                PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)bean;
                if (!playHotfixWizardAction.getSearchLanguage().equals("")) {
                    searchLanguage = playHotfixWizardAction.getSearchLanguage();
                }
            }
            if (logAll != null) {
                logAll.log("StopAutoHotfixLog: searchLanguage: " + searchLanguage);
            }
            // When the minimum version's code name is exactly "VBE", every product name in the
            // messages below is replaced by the localized name from the string table.
            boolean VBE = false;
            String productLocalizedName = "";
            if (lInstalledProduct.getMinimumProductVersion().getCodeName().equals("VBE")) {
            	VBE = true;
            	productLocalizedName = LocalizedStringResolver.resolve( "GR_Strings", "Product.VBE.localizedName");
            }
        	// No main product: the message depends only on the other product. If it is absent, the
        	// search language decides between the two not-found keys; otherwise its state picks
        	// one of three keys that also name its language and install path.
        	if (product == null) {
        		if (productOther == null) {
        		    if (searchLanguage.equals("")) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct() });
        		    } else {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage });
        		    }
        		} else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                    message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                } else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {
                    message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                } else if (productOtherState == OTHER_PRODUCT_NEWER) {
                    message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                }
            } else {
                // The found product is compared against the same minimum and hotfix versions used
                // for the other product.
                GSProductVersion lProdverMin = lInstalledProduct.getMinimumProductVersion();
                GSProductVersion lProdverHot = lInstalledProduct.getHotfixProductVersion();
                GSProductVersion lProdverInst = product.getProductVersion();
                GSProductVersionComparator	lPVC = new GSProductVersionComparator();
                int					lResultMin;
                int					lResultHot;
                
                lResultMin	= lPVC.compare( lProdverInst, lProdverMin );
                lResultHot	= lPVC.compare( lProdverInst, lProdverHot );
                
                bean = getWizardTree().findWizardBean("applyhotfixtoself");
                // A main product below the minimum is reported exactly as if it had not been
                // found, including the variants that mention the other product.
                if ( lResultMin < 0 ) {	// too old
                    if (productOther == null) {
                        if (searchLanguage.equals("")) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct() });
                        } else {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage });
                        }
                    } else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productOtherState == OTHER_PRODUCT_NEWER) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String[] { resolveString( "$P(displayName)" ), VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), searchLanguage, productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    }
                } else if( (lResultHot == 0) && (bean == null) ) {
    			    // If an older add-on file is found, no branch sets a message, so the main
    			    // product contributes nothing beyond the start message.
    			    if (!foundOldAddOn(lProdverMin.getBuildNumber(), product)) {
    			        if (productOther == null) {
    			            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdated.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), lInstalledProduct.getProductLocation() });
    			        } else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productOtherState == OTHER_PRODUCT_NEWER) {
                            message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                        }
                    }
                } else if( lResultHot > 0 ) {	// newer
                    // A newer main product is reported as newer. There is no branch for versions
                    // between the minimum and the hotfix, nor for a match while the self-apply
                    // bean exists, and those cases leave message empty.
                    if (productOther == null) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewer.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), lInstalledProduct.getProductLocation() });
                    } else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productOtherState == OTHER_PRODUCT_NEWER) {
                        message = LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message", new String[] { VBE ? productLocalizedName : lInstalledProduct.getSearchProduct(), product.getProductInstallLocation().getAbsolutePath(), productOther.getProductVersion().getLanguage(), productOther.getProductInstallLocation().getAbsolutePath() });
                    }
                }
            }

            // The optional server finder appends one paragraph, separated by a blank line. Status
            // 1 adds the not-found text, 3 already updated, 4 newer and 5 not supported; any other
            // status adds nothing.
            bean = getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
            if (bean != null) {
                GSInstalledBIMServerFinderAction finder = (GSInstalledBIMServerFinderAction)bean;
                if (finder.getFoundStatus() == 1) {
                    message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] { resolveString( "$P(displayName)" ), "BIM Server" });
                } else if (finder.getFoundStatus() == 3) {
                    message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdated.message", new String[] { "BIM Server", finder.getFoundInstallLocation() });
                } else if (finder.getFoundStatus() == 4) {
                    message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewer.message", new String[] { "BIM Server", finder.getFoundInstallLocation() });
                } else if (finder.getFoundStatus() == 5) {
                    message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotSupported.message", new String[] { "BIM Server", finder.getFoundInstallLocation() });
                }
            }

            // The server-manager section repeats the main-product logic with its own check panel
            // and finder. Its results are appended to message as separate paragraphs rather than
            // replacing it.
            bean = getWizardTree().findWizardBean("gsinstalledproductcheckpanelbimservermanager");
            if (bean != null) {
                GSInstalledProductCheckPanel lInstalledProductBIMServerManager = (GSInstalledProductCheckPanel)bean;
                bean = getWizardTree().findWizardBean("graphisoftinstalledbimservermanagerpackagefinderaction");
                // A missing manager finder returns at this point, so neither the log file nor
                // setWritten is reached even though a message was built.
                if (bean == null) {
                    return;
                }
                GSInstalledBIMServerManagerPackageFinderAction lFinderActionBIMServerManager	= (GSInstalledBIMServerManagerPackageFinderAction)bean;
                GSInstalledProduct 									productBIMServerManager			= lFinderActionBIMServerManager.getProduct();
                GSInstalledProduct	productBIMServerManagerOther = lFinderActionBIMServerManager.getProductOther();
                int					productBIMServerManagerOtherState = 0;
                // The other manager product is classified like the main other product, but without
                // the add-on check. An exact hotfix match with no self-apply bean is always
                // counted as hotfixed.
                if (productBIMServerManagerOther == null) {
                    if (logAll != null) {
                        logAll.log("StopAutoHotfixLog: productBIMServerManagerOther == null");
                    }
                } else {
                    // The other manager product is measured against the main panel's minimum and
                    // hotfix versions, not the manager panel's.
                    GSProductVersion lProdverMin = lInstalledProduct.getMinimumProductVersion();
                    GSProductVersion lProdverHot = lInstalledProduct.getHotfixProductVersion();
                    GSProductVersion lProdverInst = productBIMServerManagerOther.getProductVersion();
                    if (logAll != null) {
                        logAll.log("StopAutoHotfixLog: productBIMServerManagerOther == " + lProdverInst.getLanguage());
                    }
                    GSProductVersionComparator	lPVC = new GSProductVersionComparator();
                    int					lResultMin;
                    int					lResultHot;

                    lResultMin	= lPVC.compare( lProdverInst, lProdverMin );
                    lResultHot	= lPVC.compare( lProdverInst, lProdverHot );

                    bean = getWizardTree().findWizardBean("applyhotfixtoself");
                    if ( lResultMin < 0 ) {	// too old
                        productBIMServerManagerOther = null;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productBIMServerManagerOther == null");
                        }
                    } else if( (lResultHot == 0) && (bean == null) ) {
                        // Unlike the main product path, foundOldAddOn is not consulted here.
                        productBIMServerManagerOtherState = OTHER_PRODUCT_HOTFIXED;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED");
                        }
                    } else if( lResultHot > 0 ) {	// newer
                        productBIMServerManagerOtherState = OTHER_PRODUCT_NEWER;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER");
                        }
                    } else {
                        productBIMServerManagerOtherState = OTHER_PRODUCT_HOTFIXABLE;
                        if (logAll != null) {
                            logAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE");
                        }
                    }
                }
                // No manager product found: choose the paragraph from the other manager product
                // and the search language, the same way as for the main product.
                if (productBIMServerManager == null) {
                    if (productBIMServerManagerOther == null) {
                        if (searchLanguage.equals("")) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct() });
                        } else {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage });
                        }
                    } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                        message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED) {
                        message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                    } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER) {
                        message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                    }
                } else {
                    // The found manager product uses the manager panel's own minimum and hotfix
                    // versions.
                    GSProductVersion lProdverMin = lInstalledProductBIMServerManager.getMinimumProductVersion();
                    GSProductVersion lProdverHot = lInstalledProductBIMServerManager.getHotfixProductVersion();
                    GSProductVersion lProdverInst = productBIMServerManager.getProductVersion();
                    GSProductVersionComparator	lPVC = new GSProductVersionComparator();
                    int					lResultMin;
                    int					lResultHot;

                    lResultMin	= lPVC.compare( lProdverInst, lProdverMin );
                    lResultHot	= lPVC.compare( lProdverInst, lProdverHot );

                    bean = getWizardTree().findWizardBean("applyhotfixtoself");
                    // Below the minimum is again reported as not found. Versions between the
                    // minimum and the hotfix, or a match while the self-apply bean exists, append
                    // nothing.
                    if ( lResultMin < 0 ) {	// too old
                        if (productBIMServerManagerOther == null) {
                            if (searchLanguage.equals("")) {
                                message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct() });
                            } else {
                                message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage });
                            }
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String[] { resolveString( "$P(displayName)" ), lInstalledProductBIMServerManager.getSearchProduct(), searchLanguage, productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        }
                    } else if( (lResultHot == 0) && (bean == null) ) {
                        if (productBIMServerManagerOther == null) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdated.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), lInstalledProductBIMServerManager.getProductLocation() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        }
                    } else if( lResultHot > 0 ) {	// newer
                        if (productBIMServerManagerOther == null) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewer.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), lInstalledProductBIMServerManager.getProductLocation() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        } else if (productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER) {
                            message += "\n\n" + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message", new String[] { lInstalledProductBIMServerManager.getSearchProduct(), productBIMServerManager.getProductInstallLocation().getAbsolutePath(), productBIMServerManagerOther.getProductVersion().getLanguage(), productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath() });
                        }
                    }
                }
            }
	    }
		// Date and time are formatted separately with the default locale and time zone, as
		// month/day/year and 24-hour hours:minutes, for the end-of-log line.
		Date	 			lCurrentDate	= new Date();
		SimpleDateFormat	dateFormat		= new SimpleDateFormat( "MM/dd/yyyy" );
		String 				formatteddate 	= dateFormat.format( lCurrentDate );
		SimpleDateFormat	timeFormat		= new SimpleDateFormat( "HH:mm" );
		String 				formattedtime	= timeFormat.format( lCurrentDate );

		// The log file path is chosen in three steps, and each later step overrides the earlier
		// one: the platform default, then the "play" action's log location, then the finish
		// action's log path.
		String			lsLogFile		= "";

        // Mac
        if ( OS.isMacOSX() ) {
            // On macOS the default log sits several directories above the code source. If the URL
            // cannot be converted to a URI, the path stays empty unless a later override supplies
            // one.
            try {
                URL url = StopAutoHotfixLog.class.getProtectionDomain().getCodeSource().getLocation(); 
                File dummy = new File(url.toURI().getPath());      
                // Five getParentFile steps climb from the code source location. For
                // /A/B/C/D/E/x.jar the steps give E, D, C, B and then A, so the log becomes
                // /A/AutoUpdate.log.
                lsLogFile = dummy.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
                lsLogFile += "/AutoUpdate.log";
            } catch (URISyntaxException use) {
            }
        }
        // Windows
        else {
            // A relative File resolves against the working directory, so stripping its final name
            // component leaves that directory, and AutoUpdate.log is placed in it.
            File dummy 			= new File("dummy");
            lsLogFile 			= dummy.getAbsolutePath();
            // A backslash is tried first and a forward slash second. For C:\w\dummy the cut leaves
            // C:\w, and the result is C:\w/AutoUpdate.log.
            int				pos = lsLogFile.lastIndexOf('\\');
            if (pos == -1) {
                pos = lsLogFile.lastIndexOf('/');
            }
            if (pos == -1) {
                // With no separator at all the directory cannot be found, and execute ends without
                // writing or calling setWritten.
                return;
            }
            lsLogFile 	= lsLogFile.substring( 0, pos );
            lsLogFile += "/AutoUpdate.log";
        }

        if (logAll != null) {
            logAll.log("StopAutoHotfixLog: logFile: " + lsLogFile);
        }
        // A non-empty log location from the "play" action replaces the default directory; the file
        // name is still AutoUpdate.log.
        bean = getWizardTree().findWizardBean("play");
        if (bean != null) {
            PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)bean;
            if (!playHotfixWizardAction.getLogLocation().equals("")) {
        		lsLogFile 	= playHotfixWizardAction.getLogLocation() + "/AutoUpdate.log";
                if (logAll != null) {
                    logAll.log("StopAutoHotfixLog: logFile 2: " + lsLogFile);
                }
            }
        }
        // The finish action's path, when non-empty, is used as the complete file path and takes
        // precedence over both earlier choices.
        bean = getWizardTree().findWizardBean("finishautohotfixlog");
        finishLog = ((FinishAutoHotfixLog)bean);
        if (!finishLog.getLogPath().equals("")) {
            lsLogFile = finishLog.getLogPath();
        }
		// resolveString expands any placeholders in the chosen path before the log file object is
		// created for it.
		GSLogFile 			lFile			= GSLogFileFactory.getLogFile( new File( resolveString( lsLogFile )));
		int					pos				= 0;
        String onemessage = "";
        // The start message comes first, then a newline, then this action's message. When this
        // action's message is empty, the result ends with a blank line.
        message = startLog.getMessage() + "\n" + message;
		pos = message.indexOf('\n');
		// Each newline-separated segment is logged as its own line. For "A\n\nB" the loop logs
		// "A", then "", and leaves "B" for the call after the loop.
		while ( pos != -1) {
		    onemessage = message.substring(0, pos);
			lFile.log( onemessage );
			message = message.substring( pos+1 );
			pos = message.indexOf('\n');
		}
		// Logs the text after the last newline, which is the whole message when it contains no
		// newline.
		lFile.log( message );
		// The footer is a blank line, the localized end line with the hotfix name, date and time,
		// and a separator of dashes.
		lFile.log( "" );
		lFile.log( resolveString( "$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")" ));
		lFile.log( "--------------------------------------------------------------------------------" );

        // Tells the finish action that this section was written. It is reached only when none of
        // the early returns was taken.
        finishLog.setWritten(true);
    }

    /**
     * Returns a stream for the file that starts after a leading UTF-8 byte order mark, or at the
     * first byte when the file has no mark. Returns null if opening or reading throws.
     */
    private FileInputStream getFileInputStreamWithoutBom(File file) {
        try
        {
            // If the file has less than 3 bytes (i.e. delimiter's length), it definitely does not contain an utf-8 BOM
            if (file.length() < 3) {   
                // Files shorter than three bytes are opened directly without inspection.
                return new FileInputStream(file);
            }
            FileInputStream fis = new FileInputStream(file);
            byte[] bDelim = new byte[3]; 
            // Reads the first three bytes, which advances the stream past them.
            fis.read(bDelim, 0, 3);
            // BOM: EFBBBF -> delimited
            if (bDelim[0] == (byte)0xEF && bDelim[1] == (byte)0xBB && bDelim[2] == (byte) 0xBF) { 
                // The mark is present, so this stream is returned already positioned after it, and
                // the parser never sees the mark.
                return fis;
            } 
            // No BOM -> no delimiter needed  
            else {   
                // No mark, so the file is reopened to give back a stream that starts at byte 0
                // rather than one that has lost three bytes.
                fis.close();
                FileInputStream newFis = new FileInputStream(file);
                return newFis;
            }  
        } catch (Exception ex) { 
        }
        // Reached only through the catch; callers get null instead of an exception.
        return null;
    }

    /**
     * Reads the buildnumber element of an XML version file whose root element is named
     * "productversion". Returns 0 for a missing file, a non-file path, a parse failure, a
     * different root, a missing, repeated or empty element, or text that is not an integer.
     */
    private int GetBuildNumber(String file) {
        File xmlFile = new File(file);
        FileInputStream inputStream = null;
        if (!xmlFile.exists()) {
            return 0;
        }
        if (!xmlFile.isFile()) {
            return 0;
        }
        // The builder collects the document tree while the parser runs, so setParser must be
        // called before parse.
        XmlDocumentBuilder 			builder 		= new XmlDocumentBuilder();
        Parser						parser 			= new Parser();          

        // tell the builder which parser to use to process the xml data
        builder.setParser(parser);
        InputSource                 is              = null;

        // parse the xml data
        try
        {
            // The BOM-stripping stream is wrapped as UTF-8 text/xml input.
            inputStream = getFileInputStreamWithoutBom(xmlFile);
            is = Resolver.createInputSource("text/xml", inputStream, true, "utf-8");
            parser.parse(is);
            // Guards against a parse that produced no root element.
            if (builder.getDocument().getDocumentElement() == null) {
                return 0;
            }
            Element             productVersion    = null;
            productVersion = (Element)builder.getDocument().getDocumentElement();
            // Any other root name yields 0, even when a buildnumber element exists.
            if (!productVersion.getNodeName().equals("productversion")) {
                return 0;
            }
            String buildNumberString;
            // getNodeValue returns null unless exactly one buildnumber element exists below the
            // root.
            buildNumberString = getNodeValue(productVersion, "buildnumber");
            if (buildNumberString == null) {
                return 0;
            }
            if (buildNumberString.equals("")) {
                return 0;
            }
            // parseInt rejects surrounding whitespace, so text such as " 1234 " throws, and the
            // catch returns 0.
            return Integer.parseInt(buildNumberString);
        }
        catch (Exception ex)
        {
            // Every exception is mapped to 0, the same value as "no build number", and callers
            // treat both the same way.
            return 0;
        }
        finally
        {
            // The stream is closed on every exit path that opened one, including the early returns
            // inside the try.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {
                }
            }
        }

    }

    /**
     * getElementsByTagName searches all descendants, not just direct children, and the result
     * counts only when exactly one match exists. Two buildnumber elements give null, just like
     * none.
     */
    private String getNodeValue(Element parent, String name) throws DOMException {
        NodeList nl = parent.getElementsByTagName(name);
        if (nl.getLength() == 1)
            return getElementText((Element) nl.item(0));

        return null;
    }

    /**
     * Concatenates only the direct text children. For <b>12<!--x-->34</b> it returns "1234"; text
     * inside nested elements is ignored.
     */
    private String getElementText(Element element) {
        NodeList childNodes = element.getChildNodes();
        StringBuffer str = new StringBuffer();
        // Non-text nodes such as comments, CDATA sections and nested elements are skipped.
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
                str.append(childNodes.item(i).getNodeValue());
        }
        return str.toString();
    }

    /**
     * Returns true as soon as any version-check file inside the product's install location has the
     * configured version but a lower build. Returns false if the version-check bean, the platform
     * service or the install directory is missing, or if no file qualifies.
     */
    private boolean foundOldAddOn(int minimumBuildNumber, GSInstalledProduct product) {
        // The files to inspect and the expected version and build come from this bean; without it
        // no check is possible.
        WizardBean bean = getWizardTree().findWizardBean("VERSIONCHECKSECTIONWizardAction");
        if (bean == null) {
            return false;
        }
        VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)bean;
        String[]			versionCheckFiles = versionCheckWizardAction.getFiles();
        Win32Service		ws = null;
        GSMacPropertyListService pls = null;
        String				pListFilePath = "";
        // Windows-style version data needs the Win32 service, and macOS needs the property list
        // service. A failed service lookup means false.
        if (!OS.isMacOSX()) {
            try {
                ws = (Win32Service)getServices().getService( "win32Service" );
            } catch( ServiceException se ) {
                return false;
            }
        } else {
            try {
                pls = (GSMacPropertyListService) (GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, this ));
            } catch( GSServiceException gssex ) {
                return false;
            }
        }
        // A vanished install directory means false rather than an error.
        if (!(new File(product.getProductInstallLocation().getAbsolutePath())).exists()) {
            return false;
        }
        // The cached listing of the install directory excludes entries matching the four names
        // passed to filter, so matches inside them are never checked.
        GSFileList fileList = GSFileListCache.getFileList(new File(product.getProductInstallLocation().getAbsolutePath())).filter("_backup").filter("PreviousLP_XMLConverter").filter("Start BIM Server Control Center.app").filter("uninstaller.app");
        File[] f = null;
        // The version-check files are tried in order; any single outdated match ends the search
        // with true.
        for (int i = 0; i < versionCheckFiles.length; i++) {
            try {
                if (!OS.isMacOSX()) {
                    // On macOS each entry names a bundle, so the search looks for the Info.plist
                    // inside it instead of the entry itself.
                    f = fileList.searchMore(new java.io.File( versionCheckFiles[ i ]));
                } else {
                    f = fileList.searchMore(new java.io.File( versionCheckFiles[ i ] + "/Info.plist"));
                }
            } catch (GSFileList.MulipleMatchesException mme) {
                // An ambiguous search result is skipped rather than checked.
                f = null;
            }
            if (f != null) {
                if (f.length > 0) {
                    for (int j = 0; j < f.length; j++) {
                        if (!OS.isMacOSX()) {
                            String foundFilePath = f[j].getAbsolutePath();
                            int				mostVersionOriginalFile = 0;
                            int				leastVersionOriginalFile = 0;
                            try {
                                // The fixed file info supplies two 32-bit halves of the file
                                // version, and both are read for the same path.
                                mostVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionMS();
                                leastVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionLS();
                                String versionString = versionCheckWizardAction.getVersion();
                                String versionStringMinor = "0";
                                // For a configured version "25.1" the major part becomes "25" and
                                // the minor part "1". For "25" the minor part defaults to "0".
                                int posDot = versionString.indexOf(".");
                                if (posDot != -1) {
                                    versionStringMinor = versionString.substring(posDot+1);
                                    versionString = versionString.substring(0, posDot);
                                }
                                // Packs major and minor as major * 65536 + minor, so "25.1" gives
                                // 25 * 65536 + 1 = 1638401, compared with the file's most
                                // significant version word.
                                int					mostVersionHotfixFile = Integer.parseInt(versionString) * 65536 + Integer.parseInt(versionStringMinor);
                                int					leastVersionHotfixFile = Integer.parseInt(versionCheckWizardAction.getBuildNumber());
                                // Only a file with the same major and minor is checked. Its least
                                // significant word must be lower than the configured build number
                                // for it to count as old.
                                if (mostVersionOriginalFile == mostVersionHotfixFile) {
                                    if (leastVersionOriginalFile < leastVersionHotfixFile) {
                                        return true;
                                    }
                                }
                            } catch (ServiceException se) {
                            }
                        } else {
                            // If the property list cannot be opened, this file is skipped and the
                            // loop continues.
                            pListFilePath = f[j].getAbsolutePath();
                            GSMacPropertyList propertyList = null;
                            try {
                                propertyList = pls.openPropertyList(pListFilePath);
                            } catch (IOException ioex) {
                            }
                            if (propertyList != null) {
                                // The short version string is read from the plist root and
                                // expected to hold at least two dots and a build number in
                                // parentheses. Strings that do not match that shape are skipped.
                                String longVersionString = (String)propertyList.getProperty("/CFBundleShortVersionString");
                                int posDot = longVersionString.indexOf(".");
                                if (posDot != -1) {
                                    int posDot2 = longVersionString.indexOf(".", posDot+1);
                                    if (posDot2 != -1) {
                                        String versionString = longVersionString.substring(0,posDot2);
                                        // Keeps the text before the second dot and removes ".0".
                                        // For "25.0.1 (4001)" the dots are at 2 and 4, the
                                        // substring is "25.0", and the version becomes "25".
                                        versionString = versionString.replace(".0", "");
                                        int posBeginBracket = longVersionString.lastIndexOf("(");
                                        int posEndBracket = longVersionString.lastIndexOf(")");
                                        if ((posBeginBracket != -1) && (posEndBracket != -1)) {
                                            // Takes the text between the last "(" and the last
                                            // ")", which is "4001" in the example above.
                                            String buildNumberString = longVersionString.substring(posBeginBracket+1, posEndBracket);
                                            // Counts as old only when the trimmed version equals
                                            // the configured version exactly and the bracketed
                                            // build is lower than the configured build.
                                            if ((versionString.equals(versionCheckWizardAction.getVersion())) && (Integer.parseInt(buildNumberString) < Integer.parseInt(versionCheckWizardAction.getBuildNumber()))) {
                                                return true;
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
        // No inspected file met the condition.
        return false;
    }

	/**
	 * Registers the log file factory, log file and formatter classes with the builder support so
	 * they are included alongside this action. A failure is reported through logEvent and does not
	 * stop the build.
	 */
	public void build( WizardBuilderSupport support ) {
		super.build( support );
		try {
			support.putClass( GSLogFileFactory.class.getName() );
			support.putClass( GSLogFile.class.getName() );
			support.putClass( HotFixFilesLoggerFormatter.class.getName() );
		}
		catch( java.io.IOException ioex ) {
			logEvent( this, "err", ioex );
		}
	}

    /**
     * Plain accessors; the two ids must match the ids of beans in the wizard tree for execute to
     * get past its early returns.
     */
    public void setHotfixName( String hotfixName ) {
        this.hotfixName = hotfixName;
    }
    public String getHotfixName() { 
        return hotfixName; 
    }

    public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId ) {
        this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
    }
    public String getGSInstalledProductCheckPanelId() { 
        return GSInstalledProductCheckPanelId; 
    }

    public void setBellanoInstalledArchiCADPackageFinderActionId( String BellanoInstalledArchiCADPackageFinderActionId ) {
        this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
    }
    public String getBellanoInstalledArchiCADPackageFinderActionId() { 
        return BellanoInstalledArchiCADPackageFinderActionId; 
    }

}
