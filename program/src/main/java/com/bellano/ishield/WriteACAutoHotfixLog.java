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

/**
 * A log task for the GSInstalledProductCheckPanel after the automatic hotfixing
 * Task: decision and write the related texts for StartAutoHotfixLog.
 **/
public class WriteACAutoHotfixLog extends WizardAction {

	
	/**
	 * Id of the GSInstalledProductCheckPanel bean that supplies the versions, locations and
	 * selected action.
	 */
	private String GSInstalledProductCheckPanelId = "";
	
	/**
	 * States of the other-language product; 0 (unset) means no usable other-language product.
	 */
	private final static int	OTHER_PRODUCT_HOTFIXABLE = 1;
	private final static int	OTHER_PRODUCT_HOTFIXED = 2;
	private final static int	OTHER_PRODUCT_NEWER = 3;
		
	public void execute(WizardBeanEvent evt) {
		
		GSLogAll	gsLogAll = null;
		
		//-----------------------------------------------------------------------------------------
		// log
		//-----------------------------------------------------------------------------------------
		WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
		if ( wizardBean != null ) {
			gsLogAll = (GSLogAll)wizardBean;
		}
		if ( gsLogAll != null ) {
			gsLogAll.log("WriteACAutoHotfixLog");
		}
		
		//-----------------------------------------------------------------------------------------
		// GSInstalledProductCheckPanel (will be the source from which data will be got)
		//-----------------------------------------------------------------------------------------
		wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		// If the panel bean named by the configured id is not found, nothing is appended to the
		// log.
		if ( wizardBean == null ) {
			return;
		}
		GSInstalledProductCheckPanel	gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		
		//----------------------------------------------------------------------------------
		// ArchiCAD product code name
		//----------------------------------------------------------------------------------
		boolean		vbeCase = false;
		String		vbeLocalizedName = "";
		
		// For the VBE code name, the localized product name replaces the searched product name in
		// every message below.
		if ( gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals("VBE") ) {
			vbeCase = true;
			vbeLocalizedName = LocalizedStringResolver.resolve("GR_Strings","Product.VBE.localizedName");
		}
		
		//-----------------------------------------------------------------------------------------
		// New String
		//-----------------------------------------------------------------------------------------
		
		wizardBean = getWizardTree().findWizardBean("startautohotfixlog");
		// Unlike the other beans this one is not null-checked, so the startautohotfixlog bean must
		// exist in the wizard tree.
		StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;

		// The existing log text is kept; every branch below only appends to it.
		String newString = startAutoHotfixLog.getMessage();
		
		// Search ArchiCAD on the computer
		if ( gsInstalledProductCheckPanel.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX ) {
			
			// [2] successful hotfix for ArchiCAD
			newString += "\n";
			newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSuccessful.message",
								new String[] {
								    ( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
									gsInstalledProductCheckPanel.getRealProductLocation() } );
			newString += "\n";
		}
		else {
		
			wizardBean = getWizardTree().findWizardBean("graphisoftinstalledarchicadpackagefinderaction");
			if ( wizardBean == null ) {
				return;
			}
			GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBean;
			// Null when no product of the selected language was found; that case is reported in
			// each branch below.
			GSInstalledProduct  product = bellanoInstalledArchiCADPackageFinderAction.getProduct();

			//----------------------------------------------------------------------------------
			// ArchiCAD Library files or ArchiCAD Library folder found for ArchiCAD
			//----------------------------------------------------------------------------------
			wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
			// The presence of the hotfixlibrarywizardaction bean selects the library hotfix
			// messages; otherwise the product and other-language messages below are built.
			if ( wizardBean != null ) {
				
				if ( product != null ) {

					HotfixLibraryWizardAction  hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBean;
					
					int			acLibFolderNamesNum = 0;
					
					String[]	acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
					// With no folder names, no version file is found and the not-found branches
					// below run.
					acLibFolderNamesNum = acLibFolderNames.length;
									
					// check if 'ArchiCAD Library.version' exist for the installed product
					boolean		archiCADLibraryVersionFileFound = false;
					File		archiCADLibraryVersionFile;
					String		libraryLocation;
					
					for ( int ii = 0 ; ii < acLibFolderNamesNum ; ii++ ) {
					
						// Library folder names are relative to the found product's install
						// location.
						libraryLocation = ( product.getProductInstallLocation().getAbsolutePath() + File.separator +
					                 		acLibFolderNames[ii] );
						archiCADLibraryVersionFile = new File(libraryLocation,"ArchiCAD Library.version");
		
						if (	archiCADLibraryVersionFile.exists() == true &&
								archiCADLibraryVersionFile.isFile() == true ) {

							archiCADLibraryVersionFileFound = true;
							break;
						}
					}
				
					// if Library Version File has been found
					if ( archiCADLibraryVersionFileFound == true ) {
				
						// product version from which the installed product has checking
						GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();

						GSProductVersion verHotfix  = gsInstalledProductCheckPanel.getHotfixProductVersion();
								
						// product version of the found product
						GSProductVersion verFound = product.getProductVersion();
								
						// compare
						GSProductVersionComparator comparator = new GSProductVersionComparator();
						int cmpResultMinimum = comparator.compare(verFound,verMinimum);
						int cmpResultHotfix = comparator.compare(verFound,verHotfix);
								
						// a) the found product is older than the minimum version
						if (cmpResultMinimum < 0 ) {
							//	[3] the found product is older than the minimum version
							newString += "\n";
							// An installed product older than the minimum reuses the same message
							// as "no product found" below.
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNotFoundLibrary.message", 
														new String[] {
															resolveString("$P(displayName)"),
															gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString() } );
							newString += "\n";
						}
						else {
							// b/1) alreay updated product
							if (cmpResultHotfix == 0) {
								// [4] has been found your ArchiCAD library location
								newString += "\n";
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogAlreadyUpdatedLibrary.message",
														new String[] {
												    		gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
												    		gsInstalledProductCheckPanel.getRealProductLocation() } );
								newString += "\n";
							}
							// b/2) product is newer than hotfix product (but not older than min product)
							else if (cmpResultHotfix > 0) {
								//	[6] your selected product is NEWER than the hotfix product
								newString += "\n";
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNewerLibrary.message",
														new String[] {
												    		gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
														    gsInstalledProductCheckPanel.getRealProductLocation() } );
								newString += "\n";
							}
						}
					}

					// if Library Version file has NOT been found
					else if ( getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null ) {

						newString += "\n";
						newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogFoundProductNotFoundLibrary.message",
													new String[] {
														gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
														product.getProductInstallLocation().getAbsolutePath() } );
						newString += "\n";
					}

					// no Library Version file is shipped: only the Library folder is looked for
					else {

						boolean		archiCADLibraryFolderFound = false;
						File		libraryLocationFile;
						
						for ( int ii = 0 ; ii < acLibFolderNamesNum ; ii++ ) {
					
							libraryLocation = ( product.getProductInstallLocation().getAbsolutePath() + File.separator +
					                 			acLibFolderNames[ii] );
							libraryLocationFile = new File(libraryLocation);
							
							if ( libraryLocationFile.exists() && libraryLocationFile.isDirectory() ) {
								archiCADLibraryFolderFound = true;
								break;
							}
						}
						if ( archiCADLibraryFolderFound == false ) {
							// -- [3]
							//	the Library folder of the found product does not exist,
							//	so the Library could not be updated
								
							newString += "\n";
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogFoundProductNotFoundLibrary.message",
														new String[] {
															gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
															product.getProductInstallLocation().getAbsolutePath() } );
							newString += "\n";
						}
					}
				}
				else
				{
					// -- none of ArchiCAD products have been found on this computer
					newString += "\n";
					newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNotFoundLibrary.message",
													new String[] {
													    resolveString("$P(displayName)"),
							  							( gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString()) } );
					newString += "\n";
				}
			}
			else
			{
							
				// ArchiCAD and ArchiCAD Library version groups
				GSInstalledProduct  	productOther = bellanoInstalledArchiCADPackageFinderAction.getProductOther();
				
				// Stays 0 only when productOther is null. Any productOther that survives the
				// checks below always gets state 1, 2 or 3, so the message branches further down
				// never see a non-null productOther with state 0.
				int					productOtherState = 0;
				
				if ( productOther == null ) {
					if ( gsLogAll != null ) {
						gsLogAll.log("WriteACAutoHotfixLog: productOther == null" );
					}
				}
				else {
					
					if ( gsLogAll != null ) {
						gsLogAll.log("WriteACAutoHotfixLog: productOther == " + productOther.getProductVersion().getLanguage() );
					}
					
					//----------------------------------------------------------------------------------
					// Comparing for OTHER LANGUAGE
					//----------------------------------------------------------------------------------
					
					// product version from which the installed product has checking
					GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
					GSProductVersion verHotfix  = gsInstalledProductCheckPanel.getHotfixProductVersion();
							
					// product version of the found product
					GSProductVersion verFound = productOther.getProductVersion();
							
					// compare
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					int cmpResultMinimum = comparator.compare(verFound,verMinimum);
					int cmpResultHotfix = comparator.compare(verFound,verHotfix);
							
					WizardBean	applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
						
					// a) older than minimum known version
					if (cmpResultMinimum < 0 ) {
						// An other-language product older than the minimum is dropped, so later
						// messages treat it as if none was found.
						productOther = null;
						
						if ( gsLogAll != null ) {
							gsLogAll.log("WriteACAutoHotfixLog: productOther == null" );
						}
					}
					else {
						// b) if product is current CURRENT product 
						if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {
							// b/1) has been got ALREADY UPDATED ARCHICAD for OTHER LANGUAGE
							if ( foundOldAddOn(verMinimum.getBuildNumber(),productOther) == false ) {
								productOtherState = OTHER_PRODUCT_HOTFIXED;
								if ( gsLogAll != null ) {
									gsLogAll.log("WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXED" );
								}
							}
							// b/2) has been found UPDATABLE ARCHICAD for OTHER LANGUAGE
							else {
								productOtherState = OTHER_PRODUCT_HOTFIXABLE;
								if ( gsLogAll != null ) {
									gsLogAll.log("WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE" );
								}
							}
						}
						else {
							// c) has been found NEWER ARCHICAD for OTHER LANGUAGE
							if (cmpResultHotfix > 0) {
								productOtherState = OTHER_PRODUCT_NEWER;
								if ( gsLogAll != null ) {
									gsLogAll.log("WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_NEWER" );
								}
							}
							// d) has been found UPDATABLE ARCHICAD for OTHER LANGUAGE
							else {
								productOtherState = OTHER_PRODUCT_HOTFIXABLE;
								if ( gsLogAll != null ) {
									gsLogAll.log("WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE" );
								}
							}
						}
					}
				}
				
				//----------------------------------------------------------------------------------
				// search language
				//----------------------------------------------------------------------------------
				
				String	searchLanguage = "";
				
				wizardBean = getWizardTree().findWizardBean("play");
				
				if ( wizardBean != null ) {
				 
					PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction)(wizardBean);
					
					// The search language stays empty when the play bean is missing or returns an
					// empty value. The empty case selects the messages that take no language
					// argument.
					if ( playHotfixWizardAction.getSearchLanguage().equals("") == false ) {
						searchLanguage = playHotfixWizardAction.getSearchLanguage();
					}
				}
				
				if ( gsLogAll != null ) {
					gsLogAll.log("WriteACAutoHotfixLog: searchLanguage: " + searchLanguage );
				}
									
				//----------------------------------------------------------------------------------
				// for SELECTED LANGUAGE
				//----------------------------------------------------------------------------------
				
				// SELECTED LANGUAGE not having an ARCHICAD product
				if ( product == null ) {		// [2]

					newString += "\n";

					// Here the selected-language product is missing, so the message reports either
					// nothing found or the other-language product's state.
					if ( productOther == null ) {
						if ( searchLanguage.equals("") ) {
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNotFound.message",
												new String[] {
											    	resolveString("$P(displayName)"),
							    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ) } );
						}
						else {
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFound.message",
												new String[] {
											    	resolveString("$P(displayName)"),
							    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
							    				searchLanguage } );
						}
					}
					else {	// productOther != null
						
						// for SELECTED LANGUAGE a) hotfixable product has been found
						if ( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message",
												new String[] {
									    			resolveString("$P(displayName)"),
													( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						}
						else if ( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
							// for SELECTED LANGUAGE b) already updated product in OTHER LANGUAGE has been found
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message",
												new String[] {
									    			resolveString("$P(displayName)"),
													( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						}
						else if ( productOtherState == OTHER_PRODUCT_NEWER ) {
							// for SELECTED LANGUAGE c) if a NEWER PRODUCT IN OTHER LANGUAGE has been found
							newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message",
												new String[] {
									    			resolveString("$P(displayName)"),
													( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						}
					}
					newString += "\n";
				}
				
				
				else {
					
					//----------------------------------------------------------------------------------
					// Found product for SELECTED LANGUAGE
					//----------------------------------------------------------------------------------
					
					// product version from which the installed product has checking
					GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
					GSProductVersion verHotfix  = gsInstalledProductCheckPanel.getHotfixProductVersion();
							
					// product version of the found product
					GSProductVersion verFound = product.getProductVersion();
							
					// compare
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					int cmpResultMinimum = comparator.compare(verFound,verMinimum);
					int cmpResultHotfix = comparator.compare(verFound,verHotfix);
							
					WizardBean	applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
						
					// a) older than minimum known version
					if (cmpResultMinimum < 0 ) {
						
						// a/1) older currency is found for SELECTED LANGUAGE
						newString += "\n";
	
						// An older selected-language product is reported like a missing one,
						// together with the other-language result.
						if ( productOther == null ) {
							if ( searchLanguage.equals("") ) {
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNotFound.message",
													new String[] {
													    resolveString("$P(displayName)"),
									    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ) } );
							}
							else {
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFound.message",
													new String[] {
													    resolveString("$P(displayName)"),
									    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
									    				searchLanguage } );
							}
						}
						else {	// productOther != null
							
							// a/1/a) an older currency is found for SELECTED LANGUAGE and HOTFIXABLE PRODUCT has been also found for OTHER LANGUAGE
							if ( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message",
													new String[] {
											    		resolveString("$P(displayName)"),
														( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
														searchLanguage,
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							}
							else if ( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
								// a/1/b) an older currency is found for SELECTED LANGUAGE and ALREADY UPDATED PRODUCT for OTHER LANGUAGE has been found too
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message",
													new String[] {
									    				resolveString("$P(displayName)"),
														( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
														searchLanguage,
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							}
							else if ( productOtherState == OTHER_PRODUCT_NEWER ) {
								// a/1/c) an older currency is found AND IN OTHER LANGAUGE A NEWER PRODUCT has been found
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message",
													new String[] {
									    				resolveString("$P(displayName)"),
														( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
														searchLanguage,
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							}
						}
						newString += "\n";
					}
					else {
						// b) found NEWER version for SELECTED LANGUAGE
						if (cmpResultHotfix > 0) {
							
							newString += "\n";
	
							if ( productOther == null ) {
								// productOther is null here both when none was found and when it
								// was older than the minimum.
								newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogNewer.message",
													new String[] { 
									    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
									    				( gsInstalledProductCheckPanel.getProductLocation() ) } );
							}
							else {	// productOther != null
								
								// b/a) a newer currency is found for SELECTED LANGUAGE and HOTFIXABLE PRODUCT has been also found for OTHER LANGUAGE
								if ( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
									newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message",
														new String[] {
												    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
												    		product.getProductInstallLocation().getAbsolutePath(),
												    		productOther.getProductVersion().getLanguage(),
												    		productOther.getProductInstallLocation().getAbsolutePath() } );
								}
								else if ( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
									// b/b) a newer currency is found for SELECTED LANGUAGE and ALREADY UPDATED PRODUCT for OTHER LANGUAGE has been found too
									newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message",
														new String[] {
												    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
												    		product.getProductInstallLocation().getAbsolutePath(),
												    		productOther.getProductVersion().getLanguage(),
												    		productOther.getProductInstallLocation().getAbsolutePath() } );
								}
								else if ( productOtherState == OTHER_PRODUCT_NEWER ) {
									// b/c) a newer currency is found AND IN OTHER LANGAUGE A NEWER PRODUCT has been found
									newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message",
														new String[] {
												    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
												    		product.getProductInstallLocation().getAbsolutePath(),
												    		productOther.getProductVersion().getLanguage(),
												    		productOther.getProductInstallLocation().getAbsolutePath() } );
									
								}
							}
							newString += "\n";
						}
						else if ( cmpResultHotfix == 0 && applyHotfixToSelf == null ) {
							// already updated unless an older add-on file is still present
							if ( foundOldAddOn( verMinimum.getBuildNumber(), product ) == false )
							{
								// c) this is the current product for SELECTED LANGUAGE
								
								newString += "\n";
	
								if ( productOther == null ) {
									newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogAlreadyUpdated.message",
														new String[] {
										    				( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
										    				( gsInstalledProductCheckPanel.getProductLocation() ) } );
								}
								else {	// productOther != null
									
									// c/a) a current product is found for SELECTED LANGUAGE and HOTFIXABLE PRODUCT has been also found for OTHER LANGUAGE
									if ( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
										newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message",
															new String[] {
													    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													    		product.getProductInstallLocation().getAbsolutePath(),
													    		productOther.getProductVersion().getLanguage(),
													    		productOther.getProductInstallLocation().getAbsolutePath() } );
									}
									else if ( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
										// c/b) a current product is found for SELECTED LANGUAGE and OTHER ALREDY UPDATED PRODUCT has been also found for OTHER LANGUAGE
										newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message",
															new String[] {
													    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													    		product.getProductInstallLocation().getAbsolutePath(),
													    		productOther.getProductVersion().getLanguage(),
													    		productOther.getProductInstallLocation().getAbsolutePath() } );
									}
									else if ( productOtherState == OTHER_PRODUCT_NEWER ) {
										// c/c) a current product is found for SELECTED LANGUAGE and A NEWER PRODUCT for OTHER LANGUAGE has been found too
										newString += LocalizedStringResolver.resolve("GR_Strings","HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message",
															new String[] {
													    		( (vbeCase) ? (vbeLocalizedName) : (gsInstalledProductCheckPanel.getSearchProduct()) ),
													    		product.getProductInstallLocation().getAbsolutePath(),
													    		productOther.getProductVersion().getLanguage(),
													    		productOther.getProductInstallLocation().getAbsolutePath() } );
									}
								}
							}
						}
					}

				}
			}
		}
		
		// Reached only when the early returns above did not fire; in those cases the log message
		// is left unchanged.
		startAutoHotfixLog.setMessage(newString);
	}
	
	
	
	
	

	/**
	 * Returns true as soon as any version check file in the product folder has the hotfix's major
	 * version but an older build. Returns false when there is no version check bean, when the
	 * platform service cannot be obtained, when the install folder is missing, or when no file
	 * qualifies.
	 */
	private boolean foundOldAddOn( int minimumBuildNumber, GSInstalledProduct product  )
	{
		//-----------------------------------------------------------------------------------------
		// check if these versioned files are older then the hotfix files
		//-----------------------------------------------------------------------------------------
							
		WizardBean wizardBean = getWizardTree().findWizardBean("VERSIONCHECKSECTIONWizardAction");
		if ( wizardBean == null )
		{
			return false;
		}

		VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction) wizardBean;
		String[] versionCheckFiles = versionCheckWizardAction.getFiles();
							
		Win32Service	ws = null;
		GSMacPropertyListService pls = null;
		String			pListFilePath = "";
		
		// Only one service is fetched: ws on Windows and pls on macOS. Each is used only in its
		// own platform branch below.
		if ( OS.isMacOSX() == false )
		{
			try
			{
				ws = (Win32Service) getServices().getService("win32Service");
			}	
			catch (ServiceException se)
			{
				return false;
			}
		}
		else
		{
			try
			{
				pls = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME,this);	
			}	
			catch (GSServiceException gssex)
			{
				return false;
			}
		}
							
		// if the product folder does not exist, do not process it anyway!
		if( ((new File(product.getProductInstallLocation().getAbsolutePath()).exists() == false )) )
		{
			return false;
		}

		// Backup folders, the converter and the server control center app are kept out of the
		// search, so files in them never count as an old add-on.
		GSFileList fileList = GSFileListCache.getFileList(new File(product.getProductInstallLocation().getAbsolutePath()))
				.filter("_backup")
				.filter("PreviousLP_XMLConverter")
				.filter("Start BIM Server Control Center.app");
										
		// go through the version check files
		for ( int ii = 0 ; ii < versionCheckFiles.length ; ii++ )
		{
			File[] f = null;
				
			try
			{
				if ( OS.isMacOSX() == false )
				{
					f = fileList.searchMore(new File(versionCheckFiles[ii]));
				}
				else
				{
					// On macOS the version check entries are bundles, so their Info.plist is
					// searched for and its version is read.
					f = fileList.searchMore(new File(versionCheckFiles[ii] + "/Info.plist"));
				}
			}
			catch(GSFileList.MulipleMatchesException e)
			{
				f = null;	
			}

			if ( f == null || f.length <= 0 )
			{
				continue;
			}
			
			for (int j=0 ; j < f.length ; j++ )
			{
				if ( OS.isMacOSX() == false )
				{
									
					String foundFilePath = f[j].getAbsolutePath();
	
					// compare file version numbers (the first is the major, the second is the minor) 
					try
					{
						// ms => major versionnumber
						// ls => minor version number
						int mostVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionMS();
						int leastVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionLS();
						
						// The hotfix major version is shifted into the high 16 bits so it can be
						// compared with FileVersionMS, which packs major and minor as two 16-bit
						// halves; for example version "22" gives 22 * 65536 = 1441792. An
						// installed file matches only when its minor half is zero.
						int mostVersionHotfixFile = Integer.parseInt( versionCheckWizardAction.getVersion() ) * 65536;
						
						// The build number is compared as a plain int against the whole
						// FileVersionLS word. A non-numeric version or build number throws
						// NumberFormatException, which is not caught in this method.
						int leastVersionHotfixFile = Integer.parseInt( versionCheckWizardAction.getBuildNumber() );
						
						// same major version, but the installed file is older than the hotfix file
						if ((mostVersionOriginalFile == mostVersionHotfixFile) && (leastVersionOriginalFile < leastVersionHotfixFile))
						{
							return true;
						}
					}
					catch (ServiceException se)
					{
						// ignored, the next file is checked
					}
				}
				else
				{
					pListFilePath = f[j].getAbsolutePath();
					
					GSMacPropertyList	propertyList = null;
					
					try {
						propertyList = pls.openPropertyList(pListFilePath);
					} catch ( IOException ioex ) {
					}
					
					// A property list that could not be opened is skipped, so the next found file
					// is checked.
					if ( propertyList != null )
					{
						String		longVersionString = propertyList.getProperty("/CFBundleLongVersionString");
						String		versionString;
						String		buildNumberString;
						int			posBeginBracket,posEndBracket,posDot;
						
						// version is the part before the first dot, build number is between the last brackets
						posDot = longVersionString.indexOf(".");
						if ( posDot != -1 ) {
							versionString = longVersionString.substring(0, posDot);
							
							posBeginBracket = longVersionString.lastIndexOf("(");
							posEndBracket = longVersionString.lastIndexOf(")");
							if ( posBeginBracket != -1 && posEndBracket != -1 ) {
								buildNumberString = longVersionString.substring(posBeginBracket + 1,posEndBracket);
								
								// The Mac check uses the same rule as the Windows one: same major
								// version and a lower build than the hotfix file.
								if (Integer.parseInt(versionString) == Integer.parseInt( versionCheckWizardAction.getVersion() ) &&
									Integer.parseInt(buildNumberString) < Integer.parseInt( versionCheckWizardAction.getBuildNumber() ))
								{
									return true;
								}
							}
						}
						
					}
				}
			}
		}
		
		return false;
	}
	
	
	/*
	 * Adds the classes used at runtime to the built installer
	 */
	public void build(WizardBuilderSupport support)
	{
		super.build(support);
		try
		{
			support.putClass(GSLogFileFactory.class.getName());
			support.putClass(GSLogFile.class.getName());
			support.putClass(HotFixFilesLoggerFormatter.class.getName());
		}
		catch (IOException ia)
		{
			logEvent(this,"err",ia);
		}
	}
	
	
	
	
	public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId ) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;  
	}

	
	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}
	
	
}
