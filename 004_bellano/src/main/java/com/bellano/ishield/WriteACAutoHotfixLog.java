/*
 * Builds the text of an automatic hotfix log and stores it on the "startautohotfixlog" bean.
 * execute reads the state of other wizard beans, all found by id: the finish panel, the
 * installed-product check panel named by the configurable id, the package finder, and the optional
 * library and play actions. It compares the found installation, and any installation in another
 * language, against the panel's minimum and hotfix versions, then appends localized lines from
 * "GR_Strings" to the existing message. Helpers read a build number from an XML version file with
 * any UTF-8 BOM skipped, and look for add-on files older than the hotfix build, using Windows
 * file-version resources or macOS Info.plist files. build packages three logging classes with the
 * wizard.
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

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WriteACAutoHotfixLog extends WizardAction {

	/**
	 * Id of the GSInstalledProductCheckPanel bean that execute looks up on every run. Whenever no
	 * bean with this id is found, execute returns without touching the log message.
	 */
	private String GSInstalledProductCheckPanelId = "";

	/**
	 * States of the installation found in another language, set in execute and used to pick the
	 * message. A state of 0 means none was set: productOther was null, or it was dropped for being
	 * below the minimum version.
	 */
	private static final int OTHER_PRODUCT_HOTFIXABLE	= 1;
	private static final int OTHER_PRODUCT_HOTFIXED		= 2;
	private static final int OTHER_PRODUCT_NEWER 		= 3;

	/**
	 * Only appends to the message already held by StartAutoHotfixLog and never clears it. There
	 * are three routes: a failed AC step, selected action 2, and the version checks. Every early
	 * return leaves the stored message as it was.
	 */
	public void execute(WizardBeanEvent event) {
		
		// The "gslogall" bean is optional, so each log call below is guarded by a null check.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getWizardTree().findWizardBean( "gslogall" );
		if( wizardBean != null ) {
			gsLogAll = (GSLogAll) wizardBean;
		}
		
		if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog" );

		wizardBean = getWizardTree().findWizardBean( "sethotfixfinishpanel" );
		if( wizardBean != null ) {
			SetHotfixFinishPanel setHotfixFinishPanel = (SetHotfixFinishPanel) wizardBean;
			// A non-empty AC message with no AC success records the failure and ends the run
			// before any version comparison is made.
			if( !setHotfixFinishPanel.getMessageAC().equals( "" ) &&
				!setHotfixFinishPanel.isSuccessAC() ) {

				WizardBean wizardBeanPanel = getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
				if( wizardBeanPanel == null ) {
					return;
				}

				GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBeanPanel;

				// This bean is cast and used without a null check, so it must exist in the wizard
				// tree.
				wizardBean = getWizardTree().findWizardBean( "startautohotfixlog" );
				StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;
				String message = startAutoHotfixLog.getMessage();
				message = message + "\n";
				message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogFailed.message", new String[] { 	gsInstalledProductCheckPanel.getSearchProduct(),
																																		gsInstalledProductCheckPanel.getRealProductLocation() } );
				// Both AC texts go through resolveString, and their "<br>" markup is turned into
				// newlines so that they read as separate plain lines in the log.
				String temp = resolveString( setHotfixFinishPanel.getMessageAC() );
				temp = temp.replaceAll( "<br>", "\n" );
				message = message + temp;
				message = message + "\n";
				temp = resolveString( setHotfixFinishPanel.getFailedMessageAC() );
				temp = temp.replaceAll( "<br>", "\n" );
				message = message + temp;
				message = message + "\n";
				startAutoHotfixLog.setMessage( message );
				
				// Returning here skips the setMessage at the end of the method; the failure text
				// was already stored just above.
				return;
			}
		}

		WizardBean wizardBeanPanel = getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
		if( wizardBeanPanel == null ) {
			return;
		}

		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBeanPanel;

		// When the minimum version's code name is "VBE", the localized product name replaces the
		// panel's search product in every message below.
		boolean VBE = false;
		String productLocalizedName = "";
		if( gsInstalledProductCheckPanel.getMinimumProductVersion().getCodeName().equals( "VBE" ) ) {
			VBE = true;
			productLocalizedName = LocalizedStringResolver.resolve( "GR_Strings", "Product.VBE.localizedName" );
		}

		wizardBean = getWizardTree().findWizardBean( "startautohotfixlog" );
		StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wizardBean;
		String message = startAutoHotfixLog.getMessage();
		// Selected action 2 only appends the success line; no installation or version is checked
		// on this route.
		if( gsInstalledProductCheckPanel.getSelectedAction() == 2 ) {

			message = message + "\n";
			message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSuccessful.message", new String[] { VBE ? productLocalizedName :
																																	gsInstalledProductCheckPanel.getSearchProduct(),
																																gsInstalledProductCheckPanel.getRealProductLocation() } );
			message = message + "\n";
		} else {

			// The finder bean is needed on every remaining route. Returning here skips the final
			// setMessage, so the message stays unchanged.
			WizardBean wizardBeanFinder = getWizardTree().findWizardBean( "graphisoftinstalledarchicadpackagefinderaction" );
			if( wizardBeanFinder == null ) {
				return;
			}
			GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBeanFinder;

			GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct();
			// Whether this bean exists decides the mode. If it exists, library version files are
			// checked; if not, the found product and the other-language product are compared
			// instead.
			wizardBean = getWizardTree().findWizardBean( "hotfixlibrarywizardaction" );
			if( wizardBean != null ) {
				if( product != null ) {

					HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wizardBean;

					int acLibFolderNamesNum = 0;
					// The folder-name array is read without a null check; an empty array means no
					// library file or folder can be found.
					String [] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();

					acLibFolderNamesNum = acLibFolderNames.length;

					boolean archiCADLibraryVersionFileFound = false;
					String libraryLocation;
					// Tries each candidate library folder under the install location in order and
					// stops at the first one that holds a regular file named "ArchiCAD
					// Library.version".
					for( int i = 0; i < acLibFolderNamesNum; i++ ) {
						libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
						File archiCADLibraryVersionFile = new File( libraryLocation, "ArchiCAD Library.version" );
						if( archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile() ) {
							archiCADLibraryVersionFileFound = true;
							break;
						}
					}

					// A value of 0 means there is no MEP build number, because the file is missing
					// or GetBuildNumber failed. A 0 never counts as an old MEP library below.
					int mepLibraryBuildNumber = 0;
					String mepLibraryVersionFilePath = product.getProductInstallLocation().getAbsolutePath() + File.separator +
																hotfixLibraryWizardAction.getMepLibFolderName() + File.separator +
																"MEP Library.version";
					if( new File( mepLibraryVersionFilePath ).exists() ) {
						mepLibraryBuildNumber = GetBuildNumber( mepLibraryVersionFilePath );
					}

					if( archiCADLibraryVersionFileFound ) {

						GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
						GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
						GSProductVersion verFound = product.getProductVersion();

						GSProductVersionComparator comparator = new GSProductVersionComparator();

						// A negative result means the found version is older than the reference, 0
						// means equal, and a positive result means newer.
						int cmpResultMinimum = comparator.compare( verFound, verMinimum );
						int cmpResultHotfix = comparator.compare( verFound, verHotfix );

						// Found below the minimum gives the not-found library line. Equal to the
						// hotfix gives the already-updated line unless MEP is old. Newer gives the
						// newer line. Between the minimum and the hotfix appends nothing.
						if( cmpResultMinimum < 0 ) {
							message = message + "\n";
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String[] {	resolveString( "$P(displayName)" ),
																																					gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString() } );
							message = message + "\n";
						} else if( cmpResultHotfix == 0 ) {

							boolean oldMEPFound = false;

							// For example, with a hotfix build of 5000 and an MEP version file
							// reporting 4800, oldMEPFound is true and the already-updated line is
							// left out.
							if( mepLibraryBuildNumber != 0 ) {
								if( mepLibraryBuildNumber < verHotfix.getBuildNumber() ) {
									oldMEPFound = true;
								}
							}

							if( !oldMEPFound ) {
								message = message + "\n";
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message", new String[] {	gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																																								gsInstalledProductCheckPanel.getRealProductLocation() } );
								message = message + "\n";
							}
						} else if( cmpResultHotfix > 0 ) {
							message = message + "\n";
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewerLibrary.message", new String[] { 	gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																																					gsInstalledProductCheckPanel.getRealProductLocation() } );
							message = message + "\n";
						}

					} else {

						// Without this bean, a missing library version file is enough to report
						// the library as not found. With it, only a missing library folder is
						// reported.
						WizardBean wizardBeanNoshippedahlibversionfilewizardaction =
								getWizardTree().findWizardBean( "noshippedaclibversionfilewizardaction" );

						if( wizardBeanNoshippedahlibversionfilewizardaction == null ) {

							message = message + "\n";
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message",
									new String[] { 	gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
													product.getProductInstallLocation().getAbsolutePath() } );
							message = message + "\n";

						} else {
							boolean archiCADLibraryFolderFound = false;
							// Looks for any candidate library folder that exists as a directory,
							// stopping at the first one.
							for( int i = 0; i < acLibFolderNamesNum; i++ ) {
								libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
								File libraryLocationFile = new File( libraryLocation );
								if( libraryLocationFile.exists() && libraryLocationFile.isDirectory() ) {
									archiCADLibraryFolderFound = true;
									break;
								}
							}
							if( !archiCADLibraryFolderFound ) {
								message = message + "\n";
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", new String[] {
																																	gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
																																	product.getProductInstallLocation().getAbsolutePath() } );
								message = message + "\n";
							}
						}
					}
				} else {
					// In library mode, finding no product reports the library as not found, using
					// the display name and the minimum short version.
					message = message + "\n";
					message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String[] { 	resolveString( "$P(displayName)" ),
																																			gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString() } );
					message = message + "\n";
				}
			} else {
				// Program mode: productOther is an installation found in another language. Its
				// state is classified first so that every message below can mention it.
				GSInstalledProduct productOther = bellanoInstalledArchiCADPackageFinderAction.getProductOther();
				int productOtherState = 0;

				if( productOther == null ) {
					if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOther == null" );
				} else {
					if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOther == " + productOther.getProductVersion().getLanguage() );

					GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
					GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
					GSProductVersion verFound = productOther.getProductVersion();

					GSProductVersionComparator comparator = new GSProductVersionComparator();

					int cmpResultMinimum = comparator.compare( verFound, verMinimum );
					int cmpResultHotfix = comparator.compare( verFound, verHotfix );

					// When "applyhotfixtoself" exists, a version equal to the hotfix is not
					// classed as HOTFIXED. It falls through to the final else and becomes
					// HOTFIXABLE.
					WizardBean applyHotfixToSelf = getWizardTree().findWizardBean( "applyhotfixtoself" );

					// Worked order: below the minimum drops productOther, so it is treated as
					// absent. Equal to the hotfix with no applyhotfixtoself gives HOTFIXED, or
					// HOTFIXABLE if an old add-on file is found. Newer gives NEWER. Anything else
					// gives HOTFIXABLE.
					if( cmpResultMinimum < 0 ) {
						productOther = null;
						if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOther == null" );
					} else if( cmpResultHotfix == 0 && applyHotfixToSelf == null ) {
						// An add-on file older than the version-check build means this
						// installation still needs the hotfix, so it counts as hotfixable and not
						// as hotfixed.
						if( !foundOldAddOn( verMinimum.getBuildNumber(), productOther ) ) {
							productOtherState = OTHER_PRODUCT_HOTFIXED;
							if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXED" );
						}
						else {
							productOtherState = OTHER_PRODUCT_HOTFIXABLE;
							if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE" );
						}
					} else if( cmpResultHotfix > 0 ) {
						productOtherState = OTHER_PRODUCT_NEWER;
						if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_NEWER" );
					} else {

						productOtherState = OTHER_PRODUCT_HOTFIXABLE;
						if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE" );
					}
				}

				// Stays empty when the "play" bean is absent or reports an empty language. An
				// empty value selects the not-found message that has no language in it.
				String searchLanguage = "";
				wizardBean = getWizardTree().findWizardBean( "play" );
				if( wizardBean != null ) {
					PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wizardBean;
					if( !playHotfixWizardAction.getSearchLanguage().equals( "" ) ) {
						searchLanguage = playHotfixWizardAction.getSearchLanguage();
					}
				}
				if( gsLogAll != null ) gsLogAll.log( "WriteACAutoHotfixLog: searchLanguage: " + searchLanguage );

				// No product in the searched language: the line reports plain not-found, or
				// describes the other-language installation by its state. The three state messages
				// get searchLanguage even when it is empty.
				if( product == null ) {
					message = message + "\n";
					if( productOther == null ) {
						if( searchLanguage.equals( "" ) ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message", new String[] {	resolveString( "$P(displayName)" ),
																																					VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct() } );
						} else {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message",
									new String[] {	resolveString( "$P(displayName)" ),
													VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													searchLanguage } );
						}
					} else if( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
						message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message",
								new String[] {	resolveString( "$P(displayName)" ),
												VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
												searchLanguage,
												productOther.getProductVersion().getLanguage(),
												productOther.getProductInstallLocation().getAbsolutePath() } );
					} else if( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
						message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message",
								new String[] {	resolveString( "$P(displayName)" ),
												VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
												searchLanguage,
												productOther.getProductVersion().getLanguage(),
												productOther.getProductInstallLocation().getAbsolutePath() } );
					} else if( productOtherState == OTHER_PRODUCT_NEWER ) {
						message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message",
								new String[] {	resolveString( "$P(displayName)" ),
												VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
												searchLanguage,
												productOther.getProductVersion().getLanguage(),
												productOther.getProductInstallLocation().getAbsolutePath() } );
					}
					message = message + "\n";
				} else {

					// The same minimum and hotfix comparison as for productOther, applied to the
					// product found in the searched language.
					GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
					GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
					GSProductVersion verFound = product.getProductVersion();

					GSProductVersionComparator comparator = new GSProductVersionComparator();

					int cmpResultMinimum = comparator.compare( verFound, verMinimum );
					int cmpResultHotfix = comparator.compare( verFound, verHotfix );

					WizardBean applyHotfixToSelf = getWizardTree().findWizardBean( "applyhotfixtoself" );

					// A product below the minimum is reported exactly like a missing product, with
					// the same message choice as the product == null branch.
					if( cmpResultMinimum < 0 ) {
						message = message + "\n";
						if( productOther == null ) {
							if( searchLanguage.equals( "" ) ) {
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNotFound.message",
										new String[] {	resolveString( "$P(displayName)" ),
														VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct() } );
							} else {
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message",
										new String[] {	resolveString( "$P(displayName)" ),
														VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
														searchLanguage } );
							}
						} else if( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message",
									new String[] {	resolveString( "$P(displayName)" ),
													VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						} else if( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message",
									new String[] {	resolveString( "$P(displayName)" ),
													VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						} else if( productOtherState == OTHER_PRODUCT_NEWER ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message",
									new String[] {	resolveString( "$P(displayName)" ),
													VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													searchLanguage,
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						}

						message = message + "\n";
					} else if( cmpResultHotfix == 0 && applyHotfixToSelf == null ) {
						if( !foundOldAddOn( verMinimum.getBuildNumber(), product ) ) {
							message = message + "\n";
							if( productOther == null ) {
								// With no other-language product, this line uses the panel's
								// product location. The other variants use the found product's
								// absolute install path.
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogAlreadyUpdated.message",
										new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
														gsInstalledProductCheckPanel.getProductLocation() } );
							} else if( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message",
										new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
														product.getProductInstallLocation().getAbsolutePath(),
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							} else if( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message",
										new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
														product.getProductInstallLocation().getAbsolutePath(),
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							} else if( productOtherState == OTHER_PRODUCT_NEWER ) {
								message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message",
										new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
														product.getProductInstallLocation().getAbsolutePath(),
														productOther.getProductVersion().getLanguage(),
														productOther.getProductInstallLocation().getAbsolutePath() } );
							}
						}
					} else if( cmpResultHotfix > 0 ) {
						message = message + "\n";
						if( productOther == null ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogNewer.message",
									new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													gsInstalledProductCheckPanel.getProductLocation() } );
						} else if( productOtherState == OTHER_PRODUCT_HOTFIXABLE ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message",
									new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													product.getProductInstallLocation().getAbsolutePath(),
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						} else if( productOtherState == OTHER_PRODUCT_HOTFIXED ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message",
									new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													product.getProductInstallLocation().getAbsolutePath(),
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						} else if( productOtherState == OTHER_PRODUCT_NEWER ) {
							message = message + LocalizedStringResolver.resolve( "GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message",
									new String[] {	VBE ? productLocalizedName : gsInstalledProductCheckPanel.getSearchProduct(),
													product.getProductInstallLocation().getAbsolutePath(),
													productOther.getProductVersion().getLanguage(),
													productOther.getProductInstallLocation().getAbsolutePath() } );
						}

						message = message + "\n";
					}
				}
			}
		}
		// The single store point for the version-check routes; every early return above skips it.
		startAutoHotfixLog.setMessage( message );
	}

	/**
	 * Returns a stream that starts just after a UTF-8 BOM if the file begins with one, and
	 * otherwise at byte 0. Files shorter than 3 bytes are opened directly. Any exception gives
	 * null. The caller owns the stream and must close it.
	 */
	private FileInputStream getFileInputStreamWithoutBom( File file ) {
		try {
			if( file.length()<3 ) {
				return new FileInputStream(file);
			}
			FileInputStream fis=new FileInputStream(file);
			byte[] bytes=new byte[3];
			fis.read( bytes, 0, 3 );
			// no UTF-8 BOM: reopen so reading starts at the beginning
			if( bytes[0]!=(byte)0xEF || bytes[1]!=(byte)0xBB || bytes[2]!=(byte)0xBF ) {
				fis.close();
				fis=new FileInputStream(file);
			}
			return fis;
		}
		catch( Exception ex ) {
		}
		return( null );
	}

	/**
	 * Reads a <productversion> XML file and returns its single <buildnumber> value as an int. For
	 * example, a <productversion> root whose buildnumber element holds "4800" gives 4800. A
	 * missing file, a directory, the wrong root, zero or several buildnumber elements, empty text,
	 * or any parse or number error gives 0.
	 */
	private int GetBuildNumber( String versionFilePath ) {
		File xmlProductVersionFile = new File( versionFilePath );
		if( !xmlProductVersionFile.exists() ) {
			return 0;
		}

		if( !xmlProductVersionFile.isFile() ) {
			return 0;
		}

		XmlDocumentBuilder builder = new XmlDocumentBuilder();
		Parser parser = new Parser();
		builder.setParser( parser );
		FileInputStream fileInputStream = null;
		try {
			// The BOM is skipped before parsing, because the input source below declares the
			// content to be UTF-8 text/xml.
			fileInputStream = getFileInputStreamWithoutBom( xmlProductVersionFile );
			parser.parse( Resolver.createInputSource( "text/xml", fileInputStream, true, "utf-8" ) );
			if( builder.getDocument().getDocumentElement() == null ) {
				return 0;
			}
			Element element = builder.getDocument().getDocumentElement();

			if( !element.getNodeName().equals( "productversion" ) ) {
				return 0;
			}			
			// getElementsByTagName searches all descendants of the root, not only its direct
			// children.
			String buildNumber = getNodeValue( element, "buildnumber" );
	
			if( buildNumber == null ) {
				return 0;
			}
	
			if( buildNumber.equals( "" ) ) {
				return 0;
			}
			return Integer.parseInt( buildNumber );
		}
		catch( Exception ex ) {
		}
		finally {
			// This runs on every return path inside the try as well, so the stream opened by
			// getFileInputStreamWithoutBom is always closed once it was opened.
			if( fileInputStream != null ) {
				try {
					fileInputStream.close();
				} catch( IOException ioex ) {
				}
			}
		}
		return 0;
	}

	/**
	 * Returns null unless exactly one element with the tag exists, so duplicate tags are treated
	 * the same as a missing tag.
	 */
	private String getNodeValue( Element parent, String tagName ) throws DOMException {
		NodeList nodes = parent.getElementsByTagName( tagName );
		if( nodes.getLength() == 1 ) {
			return getElementText( (Element)nodes.item( 0 ) );
		}
		return null;
	}

	/**
	 * Joins only the direct TEXT_NODE children. CDATA sections and the text inside nested elements
	 * are skipped, so an element holding "12", a child element, and then "34" gives "1234".
	 */
	private String getElementText( Element element ) {
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < childNodes.getLength(); i++ ) {
			if ( childNodes.item( i ).getNodeType() == Node.TEXT_NODE ) {
				text.append( childNodes.item( i ).getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * True when any version-check file under the product's install folder has the same major and
	 * minor version as VersionCheckWizardAction but a lower build. False when the bean or the
	 * platform service is missing, the install folder is absent, or nothing older is found.
	 */
	private boolean foundOldAddOn( int minimumBuildNumber, GSInstalledProduct product ) {

		WizardBean wizardBean = getWizardTree().findWizardBean( "VERSIONCHECKSECTIONWizardAction" );
		if( wizardBean == null ) {
			return false;
		}

		// Casting through Object lets the compiler accept the cast whatever the static relation
		// between WizardBean and VersionCheckWizardAction is; the check happens at run time.
		VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)(Object) wizardBean;

		String [] versionCheckFiles = versionCheckWizardAction.getFiles();

		Win32Service ws = null;
		GSMacPropertyListService pls = null;
		String pListFilePath = "";
		
		// Gets only the service the current platform needs: Win32Service for file-version
		// resources, or the property-list service on macOS. Failing to obtain it ends the search
		// with false.
		if( OS.isMacOSX() == false ) {
			try {
				ws = (Win32Service) getServices().getService( "win32Service" );
			} catch( ServiceException se ) {
				return false;
			}
		} else {
			try {
				pls = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService( GSMacPropertyListService.NAME, this );
			} catch( GSServiceException gssex ) {
				return false;
			}
		}

		if( !new File( product.getProductInstallLocation().getAbsolutePath() ).exists() ) {
			return false;
		}

		// Takes the cached file list of the install folder and narrows it with four filter calls
		// before the searches below.
		GSFileList fileList = GSFileListCache.getFileList( new File( product.getProductInstallLocation().getAbsolutePath() ) )
											.filter( "_backup" )
											.filter( "PreviousLP_XMLConverter" )
											.filter( "Start BIM Server Control Center.app" )
											.filter( "uninstaller.app" );

		for( int i = 0; i < versionCheckFiles.length; ++i ) {
			File[] foundFiles = null;
			try {
				if( !OS.isMacOSX() ) {
					// On macOS each check path names a bundle, so its Info.plist is searched for
					// instead. A multiple-matches exception is treated like no match, and that
					// file is skipped.
					foundFiles = fileList.searchMore( new File( versionCheckFiles[i] ) );
				} else {
					foundFiles = fileList.searchMore( new File( versionCheckFiles[i] + "/Info.plist" ) );
				}
			} catch( GSFileList.MulipleMatchesException e ) {
				foundFiles = null;
			}
			if( foundFiles == null ) {
				continue;
			}

			if( foundFiles.length > 0 ) {
				for( int j = 0; j < foundFiles.length; ++j ) {
					if( !OS.isMacOSX() ) {
						String foundFilePath = foundFiles[j].getAbsolutePath();

						try {
							// Windows file versions are read as two ints, the most significant
							// word pair and the least significant word pair, and are compared with
							// values built from the action's version string.
							int mostVersionOriginalFile = ws.getFixedFileInfo( foundFilePath ).getFileVersionMS();
							int leastVersionOriginalFile = ws.getFixedFileInfo( foundFilePath ).getFileVersionLS();

							String versionString = "";
							versionString = versionCheckWizardAction.getVersion();

							String versionStringMinor = "0";
							// For example, a version "19.3" gives 19 * 65536 + 3 = 1245187, while
							// "19" with no dot gives the minor "0" and so 1245184.
							int posDot = versionString.indexOf( "." );
							if( posDot != -1 ) {
								versionStringMinor = versionString.substring( posDot + 1 );
								versionString = versionString.substring( 0, posDot );
							}

							// major version in the high word, minor in the low word
							int mostVersionHotfixFile = ( Integer.parseInt( versionString ) * 65536 ) +
														( Integer.parseInt( versionStringMinor ) );

							// The least significant part of the file version is compared directly
							// with the action's build number; a match needs an equal major and
							// minor and a lower value here.
							int leastVersionHotfixFile = Integer.parseInt( versionCheckWizardAction.getBuildNumber() );								

							if(		mostVersionOriginalFile == mostVersionHotfixFile &&
									leastVersionOriginalFile < leastVersionHotfixFile ) return true;
						} catch( ServiceException se ) {}
					} else {
						pListFilePath = foundFiles[j].getAbsolutePath();

						GSMacPropertyList propertyList = null;
						try {
							propertyList = pls.openPropertyList( pListFilePath );
						} catch( IOException ioex ) {}

						if( propertyList != null ) {
							// For example, "19.0.0 (4800)" cuts at the second dot to "19.0".
							// Removing ".0" leaves "19", and the text in the last brackets gives
							// build 4800, which is then compared with the action's version and
							// build.
							String longVersionString = propertyList.getProperty( "/CFBundleShortVersionString" );

							int posDot = longVersionString.indexOf( "." );
							if( posDot != -1 ) {
								int posDot2 = longVersionString.indexOf( ".", posDot + 1 );
								if( posDot2 != -1 ) {

									String versionString = longVersionString.substring( 0, posDot2 );
									versionString = versionString.replace( ".0", "" );
									
									int posBeginBracket = longVersionString.lastIndexOf( "(" );
									int posEndBracket = longVersionString.lastIndexOf( ")" );
									
									if( posBeginBracket != -1 && posEndBracket != -1 ) {
										String buildNumberString = longVersionString.substring( posBeginBracket + 1, posEndBracket );

										if(		versionString.equals( versionCheckWizardAction.getVersion() ) &&
												Integer.parseInt( buildNumberString ) < Integer.parseInt( versionCheckWizardAction.getBuildNumber() ) ) return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Adds the three logging-related classes to the built wizard so they are available at run
	 * time. An IOException is logged and not rethrown.
	 */
	public void build(WizardBuilderSupport builder) {
		
		super.build(builder);
		try {
			builder.putClass(GSLogFileFactory.class.getName());
			builder.putClass(GSLogFile.class.getName());
			builder.putClass(HotFixFilesLoggerFormatter.class.getName());
		} catch( IOException ioex ) {
			logEvent( this, "err", ioex );
		}
	}	
	
	/**
	 * Must name an existing panel bean before execute runs; otherwise execute returns without
	 * changing the message.
	 */
	public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId ) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}
}
