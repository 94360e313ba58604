/*
 * Writes the closing part of an automatic hotfix log entry once a hotfix run has finished. The
 * execute method first reads search results from other beans in the wizard tree, looking each one
 * up by ID: the product check panel, the package finders, the BIM Server finder and the library
 * hotfix action. It then compares the found product versions with the panel's minimum and hotfix
 * versions and picks a localized status message. The message is put after the text collected by
 * the start log bean and written line by line to an AutoUpdate.log file, followed by an end line
 * and a separator. The finish log bean supplies the final path and is marked as written, so the
 * start and finish log beans must both be in the tree when this action runs.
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A wizard action whose whole effect happens in execute; build only registers the helper classes
 * the action needs at run time.
 */
public class StopAutoHotfixLog extends WizardAction {

	/**
	 * Inserted into the HotfixLogEnd.message line as its first argument, before the date and the
	 * time.
	 */
	private String hotfixName = ""; 	// The name of the hotfix that will appear in 
										// the end of the hotfix log entry.
	private String GSInstalledProductCheckPanelId = "";
	/**
	 * Wizard tree ID of the package finder that provides the exactly matching product (getProduct)
	 * and the other-language candidate (getProductOther); if no bean has this ID, execute returns
	 * without writing the log.
	 */
	private String BellanoInstalledArchiCADPackageFinderActionId = "";
	
	/**
	 * State codes for the other-language product, held in productOtherState and
	 * productBIMServerManagerOtherStateFlag; the value 0 means no usable other product, either
	 * because none was found or because it was below the minimum version and dropped.
	 */
	private static final int OTHER_PRODUCT_HOTFIXABLE = 1;
	/**
	 * The other product matches the hotfix version and no older add-on file was found in it, so
	 * the hotfix has already been applied there.
	 */
	private static final int OTHER_PRODUCT_HOTFIXED = 2;
	/**
	 * The other product's version compares above the hotfix version.
	 */
	private static final int OTHER_PRODUCT_NEWER = 3;	
	
	/**
	 * Builds the status message from the finder results, takes the start log message as a prefix,
	 * picks the log file path and appends the entry; if a required bean or a directory separator
	 * in the working path cannot be found, it returns early and no log line is written.
	 */
	@Override
	public void execute(WizardBeanEvent event) {
		// Optional diagnostic logger; each diagnostic call below is guarded by a null check, so
		// the action runs the same way when no gslogall bean exists.
		GSLogAll gsLogAll = null;		
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if (wizardBean != null) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		
		if (gsLogAll != null) {
			gsLogAll.log("StopAutoHotfixLog");
		}
		
		// Fetched here but only read at the end, where its getMessage() becomes the first part of
		// the written entry.
		wizardBean = getWizardTree().findWizardBean("startautohotfixlog");
		StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog)wizardBean;
		
		// Both lookups below return early, so without these two beans nothing is appended to the
		// log and the finish bean is not marked as written.
		wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);

		if (wizardBean == null) {
			return;					
		}
		
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		
		wizardBean = getWizardTree().findWizardBean(BellanoInstalledArchiCADPackageFinderActionId);
		if (wizardBean == null) {
			return;	
		}
		
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = 
			(GSInstalledArchiCADPackageFinderAction)wizardBean;
	
		// May be null when the finder found no product in the searched language; each branch below
		// treats null as the not-found case.
		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
		String message = "";		
				
		// If a library hotfix action is present, only the ArchiCAD library branch runs; the BIM
		// Server and BIM Server Manager checks live in the else branch and are skipped.
		wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null) {
			// We updated the library of some product - so check the version of the ArchiCAD library in the product
			// we found
			if (product != null) {
			
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
			
				// Candidate library subfolders relative to the product install folder; an empty
				// array skips both folder loops, so the version file and folder checks both count
				// as not found.
				String[] acLibFolderNames;
         int acLibFolderNamesNum = 0;
			acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
			acLibFolderNamesNum = acLibFolderNames.length;
			
			boolean archiCADLibraryVersionFileFound = false;
			String libraryLocation;
			
			// Stops at the first folder that holds a version file; for example, install folder
			// /Apps/AC and folder name Library give /Apps/AC/Library/ArchiCAD Library.version.
			for (int i = 0; i < acLibFolderNamesNum; i++) {
				libraryLocation = new StringBuffer()	
					.append(product.getProductInstallLocation().getAbsolutePath())
					.append(File.separator)
					.append(acLibFolderNames[i])
					.toString();

				File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
				if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
					archiCADLibraryVersionFileFound = true;
					break;
				}
			}
			
			// The found product's version decides the message; if it lies between the minimum and
			// the hotfix version, no branch matches and the message stays empty, so only the start
			// message is logged.
			if (archiCADLibraryVersionFileFound) {
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();				
				GSProductVersion verFound = product.getProductVersion();
  				GSProductVersionComparator comparator = new GSProductVersionComparator();
				// Only the sign of each comparison is used: negative means below, zero means equal
				// and positive means above the reference version.
				int cmpResultMinimum = comparator.compare(verFound, verMinimum);
				int cmpResultHotfix = comparator.compare(verFound, verHotfix);

				// A product below the minimum version is reported as if its library were not
				// found, naming the display name and the required minimum version.
				if (cmpResultMinimum < 0) {

					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFoundLibrary.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString()													
					});

				} else if (cmpResultHotfix == 0) {
					
					// Equal to the hotfix version means the library is already updated; the
					// message shows the minimum version string and the panel's product location.
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message", 
					new String[] { 
						gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
						gsInstalledProductCheckPanel.getProductLocation()
					});
								
				} else if (cmpResultHotfix > 0) {
				
					// Newer than the hotfix version; this message takes the same two arguments as
					// the already-updated one.
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewerLibrary.message", 
					new String[] { 
						gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
						gsInstalledProductCheckPanel.getProductLocation()
					});
				}
			} else {
				// With no version file present, the presence of this bean changes the check:
				// without it, a missing version file alone counts as a missing library.
				wizardBean = getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction");
				if (wizardBean == null) {
					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", 
					new String[] { 
						gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),						
						product.getProductInstallLocation().getAbsolutePath()
					});
				} else {
					// There are no ArchiCAD Library.version files in the product - but still check that the ArchiCAD library is there
					boolean archiCADLibraryFolderFound = false;
					
					// Same path construction as the version file loop, but here an existing
					// directory is enough; if one is found, the message stays empty.
					for (int i = 0; i < acLibFolderNamesNum; i++) {
						libraryLocation = new StringBuffer()	
							.append(product.getProductInstallLocation().getAbsolutePath())
							.append(File.separator)
							.append(acLibFolderNames[i])
							.toString();

						// The path must exist and be a directory; a plain file with the folder's
						// name does not count.
						File libraryLocationFile = new File(libraryLocation);
						if (libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
							archiCADLibraryFolderFound = true;
							break;
						}
					}					
					
					// Same not-found-library message as in the case without the bean, naming the
					// required version and the product install path.
					if (!archiCADLibraryFolderFound) {
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", 
						new String[] { 
							gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),						
							product.getProductInstallLocation().getAbsolutePath()
						});					
					}
				}
			}
									
			} else {					

				// No product was located at all, so the not-found-library message is used with the
				// display name and the minimum version.
				message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFoundLibrary.message", 
				new String[] { 
					resolveString("$P(displayName)"),
					gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString()													
				});
			}

		} else {		
		
			// The candidate in another language is classified first, so the main product's
			// messages below can mention it.
			GSInstalledProduct productOther = bellanoInstalledArchiCADPackageFinderAction.getProductOther();
			// Stays 0 when productOther is null; the message chains below check productOther for
			// null before they test this value, so 0 is never compared against the three
			// constants.
			int productOtherState = 0;
			if (productOther == null) {
				if (gsLogAll != null) {
					gsLogAll.log("StopAutoHotfixLog: productOther == null");
				}
			} else {
				if (gsLogAll != null) {
					gsLogAll.log("StopAutoHotfixLog: productOther == " + productOther.getProductVersion().getLanguage());
				}
						
				// Same comparison scheme as for the main product: the candidate is measured
				// against the panel's minimum and hotfix versions.
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();				
				GSProductVersion verFound = productOther.getProductVersion();
	  			GSProductVersionComparator comparator = new GSProductVersionComparator();
				int cmpResultMinimum = comparator.compare(verFound, verMinimum);
				int cmpResultHotfix = comparator.compare(verFound, verHotfix);		
				
				// When a bean with this ID exists, a version equal to the hotfix version is not
				// taken as already hotfixed and falls through to the hotfixable case.
				WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
				
				// A candidate below the minimum is dropped by setting it to null, so later code
				// treats it exactly as if none had been found.
				if (cmpResultMinimum < 0) {
					// We ignore these cases here
					productOther = null;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productOther == null");
					}
				} else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {
					
					// Even at the hotfix version, an add-on file with the same major version but a
					// lower build makes the product count as hotfixable; for example, hotfix build
					// 4000 against a file build of 3001.
					if (!foundOldAddOn(verMinimum.getBuildNumber(), productOther)) {

							productOtherState = OTHER_PRODUCT_HOTFIXED;
							if (gsLogAll != null) {
								gsLogAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXED");
							}
		
					} else {
						
						productOtherState = OTHER_PRODUCT_HOTFIXABLE;
						if (gsLogAll != null) {
							gsLogAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
						}						
					}
					
				} else if (cmpResultHotfix > 0) {
					// Above the hotfix version: the other product is reported as newer, and the
					// hotfix does not apply to it.
					productOtherState = OTHER_PRODUCT_NEWER;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_NEWER");
					}					
				} else {
					// application of hotfix
					productOtherState = OTHER_PRODUCT_HOTFIXABLE;
					// Reached when the candidate is at or above the minimum and below the hotfix
					// version, or equal to the hotfix version while applyhotfixtoself exists.
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
					}
				}				
			}

			// if a search language is set - take care with the not found message
			String searchLanguage = "";
			// Reads the search language from the play action; it stays empty when that bean is
			// absent or its language is empty, and this choice selects between the plain and the
			// language-specific not-found messages.
			wizardBean = getWizardTree().findWizardBean("play");
			if (wizardBean != null) {
				PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
				if (!playHotfixWizardAction.getSearchLanguage().equals("")) {
					searchLanguage = playHotfixWizardAction.getSearchLanguage();
				}
			}

			if (gsLogAll != null) {
				gsLogAll.log("StopAutoHotfixLog: searchLanguage: " + searchLanguage);
			}
			
			// When the minimum version's code name is VBE, every message below uses this localized
			// product name in place of the panel's search product.
			boolean VBE = false;
			String productLocalizedName = "";
			if (gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE")){
				VBE = true;
				productLocalizedName = LocalizedStringResolver.resolve("GR_Strings", "Product.VBE.localizedName");
			}

			// No product matched in the searched language; the message depends only on whether a
			// usable other-language product exists and on its state.
			if (product == null) {
				
				if (productOther == null) {
					
					// Without a search language the shorter message is used, which takes only the
					// display name and the product name.
					if (searchLanguage.equals("")) {
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct()			
					  	});
					} else {
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							searchLanguage
					  	});						
					}

				} else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {

					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
						searchLanguage,
						productOther.getProductVersion().getLanguage(),
						productOther.getProductInstallLocation().getAbsolutePath()
				  	});
				
				} else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {

					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
						searchLanguage,
						productOther.getProductVersion().getLanguage(),
						productOther.getProductInstallLocation().getAbsolutePath()
				  	});
					
				} else if (productOtherState == OTHER_PRODUCT_NEWER) {

					message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
						searchLanguage,
						productOther.getProductVersion().getLanguage(),
						productOther.getProductInstallLocation().getAbsolutePath()
				  	});					
					
				}

			} else {

				// The main product was found, so its version picks the message and any
				// other-language candidate adds detail to it.
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();				
				GSProductVersion verFound = product.getProductVersion();
	  			GSProductVersionComparator comparator = new GSProductVersionComparator();
				int cmpResultMinimum = comparator.compare(verFound, verMinimum);
				int cmpResultHotfix = comparator.compare(verFound, verHotfix);		
				
				// This lookup plays the same role as for the other product: when the bean exists,
				// equality with the hotfix version falls through to no message.
				WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
				
				// Below the minimum, the found product counts as not found, so these messages
				// match the product == null case above.
				if (cmpResultMinimum < 0) {
	
					if (productOther == null) {
						
						if (searchLanguage.equals("")) {
							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct()			
						  	});
						} else {
							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
								searchLanguage
						  	});						
						}

					} else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							searchLanguage,
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});
					
					} else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							searchLanguage,
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});
						
					} else if (productOtherState == OTHER_PRODUCT_NEWER) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							searchLanguage,
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});					
						
					}
	
				} else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {

					// If an older add-on is still present, no branch sets the message and it stays
					// empty; otherwise the message reports the product as already updated.
					if (!foundOldAddOn(verMinimum.getBuildNumber(), product)) {
	
						// The already-updated messages name the main product's install path and,
						// when a candidate exists, that candidate's language and install path.
						if (productOther == null) {
							
							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdated.message", 
							new String[] { 
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
								gsInstalledProductCheckPanel.getProductLocation()						
						  	});
	
						} else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {
							
							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message", 
							new String[] { 
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
								product.getProductInstallLocation().getAbsolutePath(),
								productOther.getProductVersion().getLanguage(),
								productOther.getProductInstallLocation().getAbsolutePath()
						  	});						
						
						} else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {

							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message", 
							new String[] { 
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
								product.getProductInstallLocation().getAbsolutePath(),
								productOther.getProductVersion().getLanguage(),
								productOther.getProductInstallLocation().getAbsolutePath()
						  	});							
							
						} else if (productOtherState == OTHER_PRODUCT_NEWER) {

							message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message", 
							new String[] { 
								VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
								product.getProductInstallLocation().getAbsolutePath(),
								productOther.getProductVersion().getLanguage(),
								productOther.getProductInstallLocation().getAbsolutePath()
						  	});							
							
						}
					}
					
				} else if (cmpResultHotfix > 0) {

					// A main product newer than the hotfix; the candidate's state picks one of
					// four newer-product messages.
					if (productOther == null) {
						
						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewer.message", 
						new String[] { 
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							gsInstalledProductCheckPanel.getProductLocation()						
					  	});	
					
					} else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message", 
						new String[] { 
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							product.getProductInstallLocation().getAbsolutePath(),
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});	
						
					} else if (productOtherState == OTHER_PRODUCT_HOTFIXED) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message", 
						new String[] { 
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							product.getProductInstallLocation().getAbsolutePath(),
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});	
						
					} else if (productOtherState == OTHER_PRODUCT_NEWER) {

						message = LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message", 
						new String[] { 
							VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
							product.getProductInstallLocation().getAbsolutePath(),
							productOther.getProductVersion().getLanguage(),
							productOther.getProductInstallLocation().getAbsolutePath()
					  	});																	
						
					}
				}
			}

		
		// Append the BIM Server status only if BIM Server was in the running configuration - otherwise we didn't search for it
		wizardBean = getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
		// The BIM Server part is only appended when the finder bean exists; each status adds a
		// message after a blank line, and any other status adds nothing.
		if (wizardBean != null) {
			GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
			if (gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTFOUND) {
				// Reuses the generic not-found message with the literal product name BIM Server as
				// its second argument.
				message = message + "\n\n" +
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						"BIM Server"
					});		
			} else if (gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_HOTFIXEDFOUND) {				
				message = message + "\n\n" +
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdated.message",
					new String[] { 
						"BIM Server",
						gsInstalledBIMServerFinderAction.getFoundInstallLocation()
					});					
			} else if (gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NEWERTHANHOTFIXFOUND) {
				message = message + "\n\n" +
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewer.message", 			
					new String[] { 
						"BIM Server",
						gsInstalledBIMServerFinderAction.getFoundInstallLocation()
					});					
			} else if (gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTSUPPORTEDCOUNTRY) {
				message = message + "\n\n" +
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotSupported.message", 					
					new String[] { 
						"BIM Server",
						gsInstalledBIMServerFinderAction.getFoundInstallLocation()
					});
			}		
		}	
					
		// Check whether we have BIM Server Manager on the system
		wizardBean = getWizardTree().findWizardBean("gsinstalledproductcheckpanelbimservermanager");
		// The BIM Server Manager check repeats the product and other-product classification with
		// its own check panel and finder; it reuses searchLanguage from above.
		if (wizardBean != null) {
			GSInstalledProductCheckPanel gsInstalledProductCheckPanelBIMServerManager = (GSInstalledProductCheckPanel)wizardBean;		
					
			// If the panel exists but the finder bean does not, execute returns here, and the
			// already-built message is never written.
			wizardBean = getWizardTree().findWizardBean("graphisoftinstalledbimservermanagerpackagefinderaction");
			if (wizardBean == null) {
				return;	
			}

			GSInstalledBIMServerManagerPackageFinderAction bellanoInstalledBIMServerManagerPackageFinderAction = 
				(GSInstalledBIMServerManagerPackageFinderAction)wizardBean;

			// Exact match in the searched language; null sends the flow to the not-found branch
			// below.
			GSInstalledProduct productBIMServerManager = bellanoInstalledBIMServerManagerPackageFinderAction.getProduct();

			GSInstalledProduct productBIMServerManagerOther = bellanoInstalledBIMServerManagerPackageFinderAction.getProductOther();
			// Same meaning as productOtherState; it stays 0 when no usable candidate exists.
			int productBIMServerManagerOtherStateFlag = 0;
			if (productBIMServerManagerOther == null) {
				if (gsLogAll != null) {
					gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOther == null");
				}
			} else {
				if (gsLogAll != null) {
					gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOther == " + productBIMServerManagerOther.getProductVersion().getLanguage());
				}
						
				GSProductVersion verMinimum = gsInstalledProductCheckPanelBIMServerManager.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanelBIMServerManager.getHotfixProductVersion();				
				GSProductVersion verFound = productBIMServerManagerOther.getProductVersion();
				GSProductVersionComparator comparator = new GSProductVersionComparator();
				int cmpResultMinimum = comparator.compare(verFound, verMinimum);
				int cmpResultHotfix = comparator.compare(verFound, verHotfix);		
				
				// Unlike the ArchiCAD candidate, no old add-on check is made here; equality with
				// the hotfix version (with no applyhotfixtoself bean) directly means hotfixed.
				WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
				if (cmpResultMinimum < 0) {
					// We ignore these cases here
					productBIMServerManagerOther = null;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOther == null");
					}
				} else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {
					
					// Marks the manager candidate as already hotfixed.
					productBIMServerManagerOtherStateFlag = OTHER_PRODUCT_HOTFIXED;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXED");
					}
					
				} else if (cmpResultHotfix > 0) {
					
					// Candidate newer than the hotfix version.
					productBIMServerManagerOtherStateFlag = OTHER_PRODUCT_NEWER;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_NEWER");
					}
				} else {
					// application of hotfix
					productBIMServerManagerOtherStateFlag = OTHER_PRODUCT_HOTFIXABLE;
					if (gsLogAll != null) {
						gsLogAll.log("StopAutoHotfixLog: productBIMServerManagerOtherState == OTHER_PRODUCT_HOTFIXABLE");
					}
				}				
			}

			// Each case appends to message after a blank line, so these lines follow the ArchiCAD
			// and BIM Server text.
			if (productBIMServerManager == null) {
				
				if (productBIMServerManagerOther == null) {
					
					if (searchLanguage.equals("")) {
						message = message + "\n\n" +
							LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								gsInstalledProductCheckPanelBIMServerManager.getSearchProduct()
						  	});					
					} else {
						message = message + "\n\n" +					
							LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
								searchLanguage
						  	});		
					}
					
				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXABLE) {
					
					message = message + "\n\n" +					
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
						searchLanguage,
						productBIMServerManagerOther.getProductVersion().getLanguage(),
						productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
				  	});						
					
				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXED) {

					message = message + "\n\n" +		
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
						searchLanguage,
						productBIMServerManagerOther.getProductVersion().getLanguage(),
						productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
				  	});						
					
				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_NEWER) {

					message = message + "\n\n" +		
					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", 
					new String[] { 
						resolveString("$P(displayName)"),
						gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
						searchLanguage,
						productBIMServerManagerOther.getProductVersion().getLanguage(),
						productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
				  	});					
					
				}
				
			} else {

				// Versions come from the manager's own check panel, not from the ArchiCAD panel
				// used above.
				GSProductVersion verMinimum = gsInstalledProductCheckPanelBIMServerManager.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanelBIMServerManager.getHotfixProductVersion();				
				GSProductVersion verFound = productBIMServerManager.getProductVersion();
	  			GSProductVersionComparator comparator = new GSProductVersionComparator();
	  			int cmpResultMinimum = comparator.compare(verFound, verMinimum);
	  			int cmpResultHotfix = comparator.compare(verFound, verHotfix);		

	  			WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
	  			// A manager below the minimum version is reported as not found, with the same four
	  			// sub-cases used when it is null.
	  			if (cmpResultMinimum < 0) {

	  				if (productBIMServerManagerOther == null) {
						
						if (searchLanguage.equals("")) {
							message = message + "\n\n" +	
							LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								gsInstalledProductCheckPanelBIMServerManager.getSearchProduct()
						  	});							
						} else {
							message = message + "\n\n" +	
							LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", 
							new String[] { 
								resolveString("$P(displayName)"),
								gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
								searchLanguage
						  	});		
						}
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXABLE) {
						
						message = message + "\n\n" +	
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							searchLanguage,
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXED) {
					
						message = message + "\n\n" +	
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", 
						new String[] { 
							resolveString("$P(displayName)"),
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							searchLanguage,
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});						
					
					} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_NEWER) {

						message = message + "\n\n" +	
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message",
						new String[] { 
							resolveString("$P(displayName)"),
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							searchLanguage,
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});
						
					}

	  			} else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {

	  				// Equal to the hotfix version with no applyhotfixtoself bean; if the bean
	  				// exists, no text is appended for the manager.
	  				if (productBIMServerManagerOther == null) {
						
						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogAlreadyUpdated.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							gsInstalledProductCheckPanelBIMServerManager.getProductLocation()						
					  	});		
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXABLE) {
						
						message = message + "\n\n" +						
	  					LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});						
					
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXED) {

						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});												
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_NEWER) {

						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message",
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});											

	  				}

	  			} else if (cmpResultHotfix > 0) {

	  				if (productBIMServerManagerOther == null) {
						
						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogNewer.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							gsInstalledProductCheckPanelBIMServerManager.getProductLocation()						
					  	});	
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXABLE) {

						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});	
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_HOTFIXED) {

						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});	
						
	  				} else if (productBIMServerManagerOtherStateFlag == OTHER_PRODUCT_NEWER) {

						message = message + "\n\n" +						
						LocalizedStringResolver.resolve("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message", 
						new String[] { 
							gsInstalledProductCheckPanelBIMServerManager.getSearchProduct(),
							productBIMServerManager.getProductInstallLocation().getAbsolutePath(),
							productBIMServerManagerOther.getProductVersion().getLanguage(),
							productBIMServerManagerOther.getProductInstallLocation().getAbsolutePath()
					  	});																		

	  				}
	  			}
			}
		}
		}
		
		// One Date instance feeds both formats, so the date and time in the end line come from the
		// same moment.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		String formatteddate;
		formatteddate = simpleDateFormat.format(date);
		
		// The 24-hour hour and minute form the third argument of the end line.
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
		String formattedtime;
		formattedtime = simpleTimeFormat.format(date);

		// The relative file "dummy" is only used to obtain the absolute path of the working
		// directory; nothing is created on disk.
		File dummyFile = new File("dummy");
		String logFile = dummyFile.getAbsolutePath();
		
		// Tries a backslash separator first and then a forward slash; if the path holds neither,
		// execute returns without logging.
		int pos = logFile.lastIndexOf('\\');
		if (pos == -1) {
			pos = logFile.lastIndexOf('/');
		}
		if (pos == -1) {
			return;
		}
		// Cuts off the last path element; for example, C:\work\dummy becomes C:\work, and the log
		// path becomes C:\work/AutoUpdate.log.
		logFile = logFile.substring(0, pos);
		logFile = logFile + "/AutoUpdate.log";
		
		if (gsLogAll != null) {
			gsLogAll.log("StopAutoHotfixLog: logFile: " + logFile);
		}
		
		// Check if a different log location was set in the play action and use it
		wizardBean = getWizardTree().findWizardBean("play");
		// A non-empty log location on the play action replaces the working directory; it names a
		// folder, and the file name is still added.
		if (wizardBean != null) {
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)wizardBean;
			// An empty location keeps the working directory path.
			if (!playHotfixWizardAction.getLogLocation().equals("")) {
				logFile = playHotfixWizardAction.getLogLocation() + "/AutoUpdate.log";
				if (gsLogAll != null) {
					gsLogAll.log("StopAutoHotfixLog: logFile 2: " + logFile);
				}
			}
		}		
		
		// Check if a different log path was set in FinishAutoHotfixLog and use it
		wizardBean = getWizardTree().findWizardBean("finishautohotfixlog");
		// This bean is required: its log path, when set, is a full file path and overrides both
		// earlier choices, giving it the highest priority.
		FinishAutoHotfixLog finishAutoHotfixLog = (FinishAutoHotfixLog)wizardBean;
		if (!finishAutoHotfixLog.getLogPath().equals("")) {
			logFile = finishAutoHotfixLog.getLogPath();
		} 
				
		// The chosen path goes through resolveString, so it may contain installer variables that
		// are expanded here.
		GSLogFile gsLogFile = GSLogFileFactory.getLogFile(new File(resolveString(logFile)));
		
		// The start bean's message comes first, joined to the status text by one newline; an empty
		// status still leaves that newline, so an empty line is logged.
		message = startAutoHotfixLog.getMessage() + "\n" + message;
		String onemessage = "";
		// Splits at each newline, so for example "A\nB\n\nC" logs A, B, an empty line and C as
		// four separate entries.
		pos = message.indexOf('\n');
		
		// Split the message into lines and log each line separately
		while (pos != -1) {
			// The text before the newline is logged, then the remainder after it is processed on
			// the next pass.
			onemessage = message.substring(0, pos);
			gsLogFile.log(onemessage);

			message = message.substring(pos + 1);
			pos = message.indexOf('\n');
		}
		// The text after the last newline, or the whole message if it has none, is logged here.
		gsLogFile.log(message);

		// An empty line separates the status text from the closing line.
		gsLogFile.log("");
		// Builds a $L string-resource expression with the hotfix name, date and time as arguments,
		// which resolveString expands into the localized end line.
		gsLogFile.log(resolveString("$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")"));
		gsLogFile.log("--------------------------------------------------------------------------------");
		// Tells the finish bean that the entry has been written; this is reached only when none of
		// the early returns above was taken.
		finishAutoHotfixLog.setWritten(true);
	}
	
	/**
	 * Returns true when a version-check file in the product's install folder has the hotfix's
	 * major version but a lower build number; any failure to get a service or to find the bean
	 * returns false.
	 */
	private boolean foundOldAddOn(int minimumBuildNumber, GSInstalledProduct product) {
		// Supplies the files to inspect and the hotfix version and build number to compare them
		// against.
		WizardBean wizardBean = getWizardTree().findWizardBean("VERSIONCHECKSECTIONWizardAction");
		if (wizardBean == null) {
			return false;
		}

		VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)wizardBean;
		// Relative paths searched within the product's file list; on macOS each one is a bundle
		// whose Info.plist is read.
		String[] versionCheckFiles = versionCheckWizardAction.getFiles();
		Win32Service ws = null;
		GSMacPropertyListService pls = null;
		String pListFilePath = "";
		// Only one service is obtained, depending on the platform: the Win32 service for file
		// version info, or the property list service on macOS.
		if (!OS.isMacOSX()) {
			try {
				ws = (Win32Service)getServices().getService("win32Service");
			} catch (ServiceException se) {
				return false;
			}
		} else {
			try {
				pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
			} catch (GSServiceException gssex) {
				return false;
			}
		}		

		// A missing install folder means there is nothing to inspect, so the method returns false.
		if (!new File(product.getProductInstallLocation().getAbsolutePath()).exists()) {
			return false;
		}

		// The cached file list of the install folder is filtered with three names before it is
		// searched.
		GSFileList fileList = GSFileListCache.getFileList(new File(product.getProductInstallLocation().getAbsolutePath()))
			.filter("_backup")
			.filter("PreviousLP_XMLConverter")
			.filter("Start BIM Server Control Center.app");
	
		// Checks every configured file and every match; the first match that meets the rule
		// returns true at once.
		for (int i = 0; i < versionCheckFiles.length; i++) {
			File[] f = null;
			try {
				if (!OS.isMacOSX()) {
					f = fileList.searchMore(new File(versionCheckFiles[i]));
				} else {
					f = fileList.searchMore(new File(versionCheckFiles[i] + "/Info.plist"));
				}
			} catch (GSFileList.MulipleMatchesException e) {
				// An ambiguous match is treated the same as no match, and the file is skipped.
				f = null;
			}
			// Null or empty results skip this file.
			if (f != null && f.length > 0) {					
				for (int j = 0; j < f.length; j++) {
					if (!OS.isMacOSX()) {
						String foundFilePath = f[j].getAbsolutePath();
						try {
							// Reads the file version's most significant and least significant
							// 32-bit parts from the file's fixed version info.
							int mostVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionMS();
							int leastVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionLS();
							
							// Puts the hotfix version in the upper 16 bits with zero below; for
							// example, version "21" gives 1376256, which equals the high part of a
							// file version 21.0.
							int mostVersionHotfixFile = Integer.parseInt(versionCheckWizardAction.getVersion()) * 65536;
							int leastVersionHotfixFile = Integer.parseInt(versionCheckWizardAction.getBuildNumber());

							// Counts as old only when the high part matches exactly and the low
							// part is below the build number; any other combination goes on to the
							// next match.
							if (mostVersionOriginalFile == mostVersionHotfixFile && leastVersionOriginalFile < leastVersionHotfixFile) {
								
								return true;

							} else {
								continue;
							}
						} catch (ServiceException se) {
							continue;
						}
					} else {
						// On macOS the match is the bundle's Info.plist file.
						pListFilePath = f[j].getAbsolutePath();
						GSMacPropertyList propertyList = null;

						try {
							// A property list that cannot be read is skipped.
							propertyList = pls.openPropertyList(pListFilePath);				
						} catch (IOException ioex) {
							continue;
						}
						if (propertyList != null) {
							// The long version string is expected in a form such as "21.0.0
							// (3001)"; the version is the text before the first dot and the build
							// is the text inside the last parentheses.
							String longVersionString = propertyList.getProperty("/CFBundleLongVersionString");					

							// A string without a dot is skipped; if either part is not an integer,
							// parseInt throws NumberFormatException out of this method.
							int posDot = longVersionString.indexOf(".");
							if (posDot != -1) {

								String versionString = longVersionString.substring(0, posDot);
					
								// The build number is taken from the last bracket pair; strings
								// without brackets are skipped.
								int posBeginBracket = longVersionString.lastIndexOf("(");				
								int posEndBracket = longVersionString.lastIndexOf(")");
													
								if (posBeginBracket != -1 && posEndBracket != -1) {

									String buildNumberString = longVersionString.substring(posBeginBracket + 1, posEndBracket);
										// For example, "21.0.0 (3001)" with hotfix version 21 and
										// build 4000 returns true.
										if ((Integer.parseInt(versionString) == Integer.parseInt(versionCheckWizardAction.getVersion())) &&
											(Integer.parseInt(buildNumberString) < Integer.parseInt(versionCheckWizardAction.getBuildNumber()))) {
	
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		// No file matched the old-build rule.
		return false;
	}

	/**
	 * Class objects are cached in these static fields, so each class is loaded once per JVM.
	 */
	static Class gsLogFileFactoryClass;
	static Class gsLogFileClass;
	static Class hotFixFilesLoggerFormatterClass;
	
	/**
	 * Adds this action's helper classes to the built installer, in addition to what the superclass
	 * adds.
	 */
	@Override
	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			// Loads the class on first use, caches it, then passes its name to putClass; an
			// IOException from any of the three calls stops the rest and is logged.
			support.putClass((gsLogFileFactoryClass == null ? (gsLogFileFactoryClass = loadClass("com.bellano.ishield.GSLogFileFactory")) : gsLogFileFactoryClass).getName());			
			support.putClass((gsLogFileClass == null ? (gsLogFileClass = loadClass("com.bellano.ishield.GSLogFile")) : gsLogFileClass).getName());
			support.putClass((hotFixFilesLoggerFormatterClass == null ? (hotFixFilesLoggerFormatterClass = loadClass("com.bellano.ishield.HotFixFilesLoggerFormatter")) : hotFixFilesLoggerFormatterClass).getName());
		} catch (IOException ioex) {
			// The error is only logged, so the build continues without the classes that were not
			// yet added.
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Sets the name of the hotfix that will appear in the hotfix log file.
	 * 
	 * @param hotfixName The name of the hotfix that will appear in the hotfix log file.
	 */
	public void setHotfixName(String hotfixName) {
		this.hotfixName = hotfixName;
	}

	/**
	 * Gets the name of the hotfix that will appear in the hotfix log file.
	 * 
	 * @return The name of the hotfix that will appear in the hotfix log file.
	 */
	public String getHotfixName() {
		return hotfixName;
	}

	/**
	 * The ID must match a GSInstalledProductCheckPanel bean, because execute casts the found bean
	 * to that type.
	 */
	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}

	/**
	 * The ID must match a GSInstalledArchiCADPackageFinderAction bean, because execute casts the
	 * found bean to that type.
	 */
	public void setBellanoInstalledArchiCADPackageFinderActionId(String BellanoInstalledArchiCADPackageFinderActionId) {
		this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	public String getBellanoInstalledArchiCADPackageFinderActionId() {
		return BellanoInstalledArchiCADPackageFinderActionId;
	}

	/**
	 * Turns a ClassNotFoundException into NoClassDefFoundError, an unchecked error that is not
	 * caught by the IOException handler in build.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
