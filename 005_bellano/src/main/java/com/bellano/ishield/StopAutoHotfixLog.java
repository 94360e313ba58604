/*
 * Writes the closing section of a hotfix auto-update log by choosing one localized status message
 * from results that other wizard beans left in the wizard tree. execute finds those beans by id
 * and compares installed product versions with the panel's minimum, hotfix and release versions.
 * In a library branch it reads build numbers from XML version files through GetBuildNumber and its
 * helpers; otherwise it asks foundOldAddOn whether installed files are older builds. It then
 * prepends the start bean's message, writes every line to a log file whose path depends on the
 * platform and two overriding beans, adds an end line, and marks the finish bean as written.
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class writes the completion method of the module log.
 */

public class StopAutoHotfixLog extends WizardAction {

	/**
	 * Name passed into the closing HotfixLogEnd line together with the date and time; it is set by
	 * the wizard builder through setHotfixName.
	 */
	private String hotfixName					= "";
	/**
	 * Bean id used to find the product check panel, which supplies the minimum, hotfix and release
	 * versions, the search product and the location; if no bean has this id, execute returns
	 * before anything is logged.
	 */
	private String GSInstalledProductCheckPanelId				= "";
	/**
	 * Bean id of the finder action that reports the installed product and a second product
	 * (productOther); like the panel id, an unmatched id makes execute return without writing a
	 * log.
	 */
	private String BellanoInstalledArchiCADPackageFinderActionId	= "";

	/**
	 * States for productOther, set in execute. HOTFIXED means an exact hotfix match with no
	 * "applyhotfixtoself" bean and no older add-on file. NEWER means it is past the hotfix
	 * version. HOTFIXABLE covers every other version at or above the minimum. Zero, the initial
	 * value, means there is no usable second product.
	 */
	private final static int OTHER_PRODUCT_HOTFIXABLE		= 1;
	private final static int OTHER_PRODUCT_HOTFIXED			= 2;
	private final static int OTHER_PRODUCT_NEWER			= 3;

	/**
	 * Both "startautohotfixlog" and "finishautohotfixlog" must exist in the tree, because their
	 * results are used without a null check: one supplies the opening message and the other gives
	 * a path override and is marked written. The status message stays empty whenever the found
	 * version is one the hotfix can still apply to, so in that case only the start message and the
	 * end line are logged.
	 */
	public void execute (WizardBeanEvent event)
	{
		GSLogAll logAll = null;
		// The general log bean is optional; every trace call below checks it for null, so the
		// action behaves the same when "gslogall" is absent.
		WizardBean wb = getWizardTree ().findWizardBean ("gslogall");
		if (wb != null)
			logAll = (GSLogAll) wb;
		if (logAll != null)
			logAll.log ("StopAutoHotfixLog");

		// Its message is prepended only at the end, after the log path has been settled.
		wb = getWizardTree ().findWizardBean ("startautohotfixlog");
		StartAutoHotfixLog startAutoHotfixLog = (StartAutoHotfixLog) wb;

		// Both lookups use the configurable ids; a missing panel or finder ends the action
		// silently, with no log entry written.
		wb = getWizardTree ().findWizardBean (GSInstalledProductCheckPanelId);
		if (wb == null)
			return;
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wb;

		wb = getWizardTree ().findWizardBean (BellanoInstalledArchiCADPackageFinderActionId);
		if (wb == null)
			return;
		GSInstalledArchiCADPackageFinderAction bellanoInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wb;

		// May be null when the finder located no matching installed product; both branches below
		// treat null as not found.
		GSInstalledProduct product = bellanoInstalledArchiCADPackageFinderAction.getProduct ();

		String message = "";

		// The presence of this bean selects the library hotfix branch; without it, the product,
		// second-product and server checks run instead. Both paths fall through to the same log
		// writing.
		wb = getWizardTree ().findWizardBean ("hotfixlibrarywizardaction");
		if (wb != null)
		{
			if (product != null)
			{
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction) wb;

				int acLibFolderNamesNum = 0;
				// Candidate library folder names under the install location; the key file is
				// looked for in each in order, and the first regular file found ends the search.
				String [] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames ();
				acLibFolderNamesNum = acLibFolderNames.length;

				boolean KeyFileFound = false;
				for (int i = 0; i < acLibFolderNamesNum; i++)
				{
					String checkLocationPath = product.getProductInstallLocation ().getAbsolutePath () + File.separator + acLibFolderNames [i];

					File checkACLibVersionFile = new File (checkLocationPath, "ArchiCAD Library.version");

					if (checkACLibVersionFile.exists ())
						if (checkACLibVersionFile.isFile ())
						{
							KeyFileFound = true;
							break;
						}
				}

				// Zero means the version file is missing or unreadable, because GetBuildNumber
				// returns 0 for every failure; the checks below skip zero, so a missing library
				// counts as not needing an update.
				int oldMEPLibBuildNumberFound = 0;
				String oldMEPVersionFilePath = product.getProductInstallLocation ().getAbsolutePath () + File.separator + hotfixLibraryWizardAction.getMepLibFolderName () + File.separator + "MEP Library.version";
				File oldMEPVersionFile = new File (oldMEPVersionFilePath);
				if (oldMEPVersionFile.exists ())
					oldMEPLibBuildNumberFound = GetBuildNumber (oldMEPVersionFilePath);

				int oldAccessoriesLibBuildNumberFound = 0;
				String oldAccessoriesVersionFilePath = product.getProductInstallLocation ().getAbsolutePath () + File.separator + hotfixLibraryWizardAction.getAccessoriesLibFolderName () + File.separator + "Accessories Library.version";
				File oldAccessoriesVersionFile = new File (oldAccessoriesVersionFilePath);
				if (oldAccessoriesVersionFile.exists ())
					oldAccessoriesLibBuildNumberFound = GetBuildNumber (oldAccessoriesVersionFilePath);

				if (KeyFileFound)
				{
					// The comparator's sign orders the versions; a version at or above the minimum
					// but below the hotfix matches none of the branches below and leaves the
					// message empty.
					GSProductVersion minimumProductVersion = gsInstalledProductCheckPanel.getMinimumProductVersion ();
					GSProductVersion hotfixProductVersion = gsInstalledProductCheckPanel.getHotfixProductVersion ();
					GSProductVersion foundProductVersion = product.getProductVersion ();

					GSProductVersionComparator comparator = new GSProductVersionComparator ();
					int compareresultminimum = comparator.compare (foundProductVersion, minimumProductVersion);
					int compareresulthotfix = comparator.compare (foundProductVersion, hotfixProductVersion);

					if (compareresultminimum < 0) // user version older than min - libraries won't install
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String [] { resolveString ("$P(displayName)"), gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString () });
					else if (compareresulthotfix == 0) // user version exact match - libraries are already updated?
					{
						// Example: with a hotfix build number of 5000, an
						// oldMEPLibBuildNumberFound of 4800 sets updateNeeded and suppresses the
						// already-updated text, while 0 (file missing) or 5000 leaves it false.
						boolean updateNeeded = false;
						if (oldMEPLibBuildNumberFound != 0)
							if (oldMEPLibBuildNumberFound < hotfixProductVersion.getBuildNumber ())
								updateNeeded = true;
						if (oldAccessoriesLibBuildNumberFound != 0)
							if (oldAccessoriesLibBuildNumberFound < hotfixProductVersion.getBuildNumber ())
								updateNeeded = true;
						if (!updateNeeded)
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogAlreadyUpdatedLibrary.message", new String [] { gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString (), gsInstalledProductCheckPanel.getProductLocation () });
					}
					else if (compareresulthotfix > 0) // user version newer than hotfix - libraries won't install
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNewerLibrary.message", new String [] { gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString (), gsInstalledProductCheckPanel.getProductLocation () });
				}
				else // keyfile not found
				{
					// Only the presence of this bean decides how a missing key file is reported;
					// without the bean, the product is reported as found but its library as not
					// found.
					WizardBean keyFileNotFoundWB = getWizardTree ().findWizardBean ("noshippedaclibversionfilewizardaction");
					if (keyFileNotFoundWB == null) // key file is ok
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", new String [] { gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString (), product.getProductInstallLocation ().getAbsolutePath () });
					else // key file is missing - check if there is a possibly incompatible ArchiCAD library folder
					{
						// When the bean exists, any existing directory with one of the library
						// folder names leaves the message empty; the not-found text is used only
						// when none of those directories exists.
						boolean archiCADFolderFound = false;
						for (int i = 0; i < acLibFolderNamesNum; i++)
						{
							String checkLocationPath = product.getProductInstallLocation ().getAbsolutePath () + File.separator + acLibFolderNames [i];

							File checkLocationDirFile = new File (checkLocationPath);
							if (checkLocationDirFile.exists ())
								if (checkLocationDirFile.isDirectory ())
								{
									archiCADFolderFound = true;
									break;
								}
						}
						if (!archiCADFolderFound) // no nonsense library folder
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogFoundProductNotFoundLibrary.message", new String [] { gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString (), product.getProductInstallLocation ().getAbsolutePath () });
					}
				}
			}
			else
				message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotFoundLibrary.message", new String [] { resolveString ("$P(displayName)"), gsInstalledProductCheckPanel.getMinimumProductVersion ().getShortVersionString () });
		}
		else
		{
		
		// Grab as well information about the otherProduct in case the product is not found but another language
		// version is in existence on the user machine

		GSInstalledProduct productOther = bellanoInstalledArchiCADPackageFinderAction.getProductOther ();
		// Stays zero while productOther is null, so none of the state-specific messages can be
		// chosen for it.
		int productOtherState	= 0;
		if (productOther == null)
		{
			if (logAll != null)
				logAll.log ("StopAutoHotfixLog: productOther == null");
		}
		else
		{
			if (logAll != null)
				logAll.log ("StopAutoHotfixLog: productOther == " + productOther.getProductVersion ().getLanguage ());

			GSProductVersion minimumProductVersion = gsInstalledProductCheckPanel.getMinimumProductVersion ();
			GSProductVersion hotfixProductVersion = gsInstalledProductCheckPanel.getHotfixProductVersion ();
			GSProductVersion foundProductVersion = productOther.getProductVersion ();

			GSProductVersionComparator comparator = new GSProductVersionComparator ();
			int compareresultminimum	= comparator.compare (foundProductVersion, minimumProductVersion);
			int compareresulthotfix		= comparator.compare (foundProductVersion, hotfixProductVersion);

			WizardBean applyHotfixToSelf = getWizardTree ().findWizardBean ("applyhotfixtoself");

			// Setting productOther to null makes the message selection below treat a second
			// product that is too old exactly like an absent one.
			if (compareresultminimum < 0) // user version older than min
			{
				productOther = null;
				if (logAll != null)
					logAll.log ("StopAutoHotfixLog: productOther == null");
			}
			else
			{
				// An exact match counts only when no "applyhotfixtoself" bean exists; with that
				// bean present, an exact match falls to the final else and is rated hotfixable.
				if ((compareresulthotfix == 0) && (applyHotfixToSelf == null)) // user version exact match && no hotfix to self
				{
					boolean oldAddOnFound = false;
					oldAddOnFound = foundOldAddOn (minimumProductVersion.getBuildNumber (), productOther);
					if (!oldAddOnFound)
					{
						productOtherState = OTHER_PRODUCT_HOTFIXED;
						if (logAll != null)
							logAll.log ("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXED");
					}
					else
					{
						productOtherState = OTHER_PRODUCT_HOTFIXABLE;
						if (logAll != null)
							logAll.log ("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
					}
				}
				else if (compareresulthotfix > 0) // user version newer than hotfix
				{
					productOtherState = OTHER_PRODUCT_NEWER;
					if (logAll != null)
						logAll.log ("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_NEWER");
				}
				else
				{
					productOtherState = OTHER_PRODUCT_HOTFIXABLE;
					if (logAll != null)
						logAll.log ("StopAutoHotfixLog: productOtherState == OTHER_PRODUCT_HOTFIXABLE");
				}
			}
		}

		// Stays empty unless the "play" bean supplies a non-empty language; an empty value selects
		// the plain not-found message below instead of the language-specific one.
		String searchLanguage = "";
		wb = getWizardTree ().findWizardBean ("play");
		if (wb != null)
		{
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wb;
			if (!playHotfixWizardAction.getSearchLanguage ().equals (""))
				searchLanguage = playHotfixWizardAction.getSearchLanguage ();
		}
		if (logAll != null)
			logAll.log ("StopAutoHotfixLog: searchLanguage: " + searchLanguage);

		boolean VBEhotfix = false;
		String VBEtranslatedName = "";
		// For the VBE code name, each message that would show the search product shows the
		// localized product name instead; any other code name keeps getSearchProduct.
		if (gsInstalledProductCheckPanel.getMinimumProductVersion ().getCodeName().equals ("VBE")) {
			VBEhotfix = true;
			VBEtranslatedName = LocalizedStringResolver.resolve ("GR_Strings", "Product.VBE.localizedName");
		}
			

		// With no product, productOther's state alone picks the message; when productOther is also
		// absent, a not-found text is used, and it is language-specific when searchLanguage is
		// set.
		if (product == null)
		{
			if (productOther == null)
			{
				if (searchLanguage.equals (""))
					message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct () });
				else
					message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage });
			}
			else if (productOtherState == OTHER_PRODUCT_HOTFIXABLE)
				message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
			else if (productOtherState == OTHER_PRODUCT_HOTFIXED)
				message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
			else if (productOtherState == OTHER_PRODUCT_NEWER)
				message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
		}
		else
		{
			GSProductVersion minimumProductVersion = gsInstalledProductCheckPanel.getMinimumProductVersion ();
			GSProductVersion hotfixProductVersion = gsInstalledProductCheckPanel.getHotfixProductVersion ();
			GSProductVersion releaseProductVersion = gsInstalledProductCheckPanel.getReleaseProductVersion ();
			GSProductVersion foundProductVersion = product.getProductVersion ();

			GSProductVersionComparator comparator = new GSProductVersionComparator ();
			int compareresultminimum	= comparator.compare (foundProductVersion, minimumProductVersion);
			int compareresulthotfix		= comparator.compare (foundProductVersion, hotfixProductVersion);
			// The release comparison is used only below the minimum, to choose between the
			// FoundButToOld text (below release) and the FoundButOlderNeedUpdate text (at or above
			// release).
			int compareresultrelease	= comparator.compare (foundProductVersion, releaseProductVersion);

			WizardBean applyHotfixToSelf = getWizardTree ().findWizardBean ("applyhotfixtoself");

			// Below the minimum with a usable second product, only that product's state picks the
			// message, using the same three texts as when no product is found.
			if (compareresultminimum < 0) // user version older than min
			{
				if (productOther == null)
				{
					if (compareresultrelease < 0)
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogFoundButToOld.message", new String [] { gsInstalledProductCheckPanel.getSearchProduct (), gsInstalledProductCheckPanel.getProductLocation () });
					else
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogFoundButOlderNeedUpdate.message", new String [] { gsInstalledProductCheckPanel.getSearchProduct (), gsInstalledProductCheckPanel.getProductLocation () });
				}
				else
				{
					if (productOtherState == OTHER_PRODUCT_HOTFIXABLE)
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixableFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
					else if (productOtherState == OTHER_PRODUCT_HOTFIXED)
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherHotfixedFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
					else if (productOtherState == OTHER_PRODUCT_NEWER)
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNotFoundButOtherNewerFound.message", new String [] { resolveString ("$P(displayName)"), VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), searchLanguage, productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
				}
			}
			else
			{
				// The already-updated messages are used only when foundOldAddOn finds no older
				// file. If it finds one, the message stays empty, as it also does for versions
				// between the minimum and the hotfix and for an exact match when
				// "applyhotfixtoself" exists.
				if ((compareresulthotfix == 0) && (applyHotfixToSelf == null)) // user version exact match && no hotfix to self
				{
					boolean oldAddOnFound = false;
					oldAddOnFound = foundOldAddOn (minimumProductVersion.getBuildNumber (), product);

					if (!oldAddOnFound)
					{
						if (productOther == null)
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogAlreadyUpdated.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), gsInstalledProductCheckPanel.getProductLocation () });
						else
						{
							if (productOtherState == OTHER_PRODUCT_HOTFIXABLE)
								message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixableFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
							else if (productOtherState == OTHER_PRODUCT_HOTFIXED)
								message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherHotfixedFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
							else if (productOtherState == OTHER_PRODUCT_NEWER)
								message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageAlreadyUpdatedButOtherNewerFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
						}
					}
				}
				else if (compareresulthotfix > 0) // user version newer than hotfix
				{
					if (productOther == null)
						message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNewer.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), gsInstalledProductCheckPanel.getProductLocation () });
					else
					{
						if (productOtherState == OTHER_PRODUCT_HOTFIXABLE)
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixableFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
						else if (productOtherState == OTHER_PRODUCT_HOTFIXED)
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherHotfixedFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
						else if (productOtherState == OTHER_PRODUCT_NEWER)
							message = LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogSearchLanguageNewerButOtherNewerFound.message", new String [] { VBEhotfix ? VBEtranslatedName : gsInstalledProductCheckPanel.getSearchProduct (), product.getProductInstallLocation ().getAbsolutePath (), productOther.getProductVersion ().getLanguage (), productOther.getProductInstallLocation ().getAbsolutePath () });
					}
				}
			}
		}

		// The server status is appended after a blank line to whatever product message was chosen,
		// even an empty one; this runs only in the non-library branch.
		wb = getWizardTree ().findWizardBean ("getebsinformationwizardaction");
		if (wb != null)
		{
			GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction) wb;

			boolean correctEBSFound = false;
			// Both flags require the same-server result to be "found". Example: same server found,
			// hotfixable portal found and model not found gives correctEBSFound true, while
			// alreadyHotfixedEBSFound needs both hotfixed results found.
			if ((getEBSInformationWizardAction.getSameBIMServerInstalledFound ().equals ("found")) && ((getEBSInformationWizardAction.getHotfixablePortalServerFound ().equals ("found")) || (getEBSInformationWizardAction.getHotfixableBIMModelServerFound ().equals ("found"))))
				correctEBSFound = true;

			boolean alreadyHotfixedEBSFound = false;
			if ((getEBSInformationWizardAction.getSameBIMServerInstalledFound ().equals ("found")) && ((getEBSInformationWizardAction.getHotfixedPortalServerFound ().equals ("found")) && (getEBSInformationWizardAction.getHotfixedBIMModelServerFound ().equals ("found"))))
				alreadyHotfixedEBSFound = true;

			// The checks run in order and the first match wins; a correct server that is neither
			// country-filtered nor unconfigured appends nothing.
			if ((!correctEBSFound) && (!alreadyHotfixedEBSFound))
				message += "\n\n" + LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotFound.message", new String [] { resolveString ("$P(displayName)"), "BIM Server" });
			else if (alreadyHotfixedEBSFound)
				message += "\n\n" + LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogAlreadyUpdatedOrNewer.message", new String [] { "BIM Server", getEBSInformationWizardAction.getInstalledOrRegisteredEBSLocationPlatform () });
			else if ((getEBSInformationWizardAction.getSameBIMServerInstalledFound ().equals ("found")) && (getEBSInformationWizardAction.getBadForCountryFilterFound ().equals ("found")))
				message += "\n\n" + LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotSupported.message", new String [] { "BIM Server", getEBSInformationWizardAction.getInstalledOrRegisteredEBSLocationPlatform () });
			else if ((getEBSInformationWizardAction.getSameBIMServerInstalledFound ().equals ("found")) && ((getEBSInformationWizardAction.getConfiguredStatusPortal ().equals ("installedNotConfigured")) || (getEBSInformationWizardAction.getConfiguredStatusBIMModel ().equals ("installedNotConfigured"))))
				message += "\n\n" + LocalizedStringResolver.resolve ("GR_Strings", "HotfixAutoLogNotConfiguredBIMServer.message", new String [] { getEBSInformationWizardAction.getInstalledOrRegisteredEBSLocationPlatform () });
		}

		}

		// Log date and time
		Date logDateTime 	= new Date ();
		// Date and time come from the same Date object, so both parts of the end line agree; the
		// patterns give month/day/year and 24-hour hours:minutes.
		SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
		String formatteddate = sdf.format (logDateTime);
		SimpleDateFormat formatterTime = new SimpleDateFormat ("HH:mm");
		String formattedtime = formatterTime.format (logDateTime);

		// Init value for log path if we fail for some reason
		String logPath = "";
		// The default location depends on the platform; the "play" and "finishautohotfixlog" beans
		// may replace it below, and the latter takes precedence.
		if (OS.isMacOSX())
		{
			try
			{
				File dir3 = new File (StopAutoHotfixLog.class.getProtectionDomain ().getCodeSource ().getLocation ().toURI ().getPath ());
				// Climbs five directories above the code source path. Example: a class location of
				// /A/B/C/D/E/F/x.jar gives /A/B, so the log becomes /A/B/AutoUpdate.log. A
				// URISyntaxException leaves logPath empty.
				logPath = dir3.getParentFile ().getParentFile ().getParentFile ().getParentFile ().getParentFile ().getAbsolutePath();
				logPath = logPath + "/AutoUpdate.log";
			}
			catch (URISyntaxException ex)
			{
			}
		}
		else
		{
			// The absolute path of a relative "dummy" file starts with the working directory, and
			// cutting at its last separator leaves that directory. Example: C:\Setup\dummy becomes
			// C:\Setup and then C:\Setup/AutoUpdate.log.
			File dum		= new File ("dummy");
			logPath = dum.getAbsolutePath ();
			int pos = logPath.lastIndexOf ('\\');
			if (pos == -1)
				pos = logPath.lastIndexOf ('/');
			// With no separator at all, the action returns, so no log is written and the finish
			// bean is not marked written.
			if (pos == -1)
				return;
			logPath  = logPath.substring (0, pos);
			logPath = logPath + "/AutoUpdate.log";
		}

		if (logAll != null)
			logAll.log ("StopAutoHotfixLog: logFile: " + logPath);

		// A non-empty log location from "play" replaces the computed path but keeps the
		// AutoUpdate.log file name.
		wb = getWizardTree ().findWizardBean ("play");
		if (wb != null)
		{
			PlayHotfixWizardAction playHotfixWizardAction = (PlayHotfixWizardAction) wb;
			if (!playHotfixWizardAction.getLogLocation ().equals (""))
			{
				logPath = playHotfixWizardAction.getLogLocation () + "/AutoUpdate.log";
				if (logAll != null)
					logAll.log ("StopAutoHotfixLog: logFile 2: " + logPath);
			}
		}

		// A non-empty path here overrides both earlier choices and is used as given, with no file
		// name appended.
		wb = getWizardTree ().findWizardBean ("finishautohotfixlog");
		FinishAutoHotfixLog finishAutoHotfixLog = (FinishAutoHotfixLog) wb;
		if (!finishAutoHotfixLog.getLogPath ().equals (""))
			logPath = finishAutoHotfixLog.getLogPath ();

		// Create log
		GSLogFile logFile = GSLogFileFactory.getLogFile (new File (resolveString (logPath)));
		// The start bean's message comes first, separated by a newline; the combined text is then
		// split so that each line becomes its own log entry.
		message = startAutoHotfixLog.getMessage () + "\n" + message;

		int pos = 0;
		String onemessage = "";
		pos = message.indexOf ('\n');

		// Each pass logs the text before the first newline and then drops that text and the
		// newline. Example: "a\nb\n" logs "a" and "b", and the remaining "" is logged after the
		// loop; the empty entry that follows separates the end line.
		while (pos != -1)
		{
			onemessage = message.substring (0, pos);
			logFile.log (onemessage);
			message = message.substring (pos+1);
			pos = message.indexOf ('\n');
		}
		logFile.log (message);
		logFile.log ("");

		// The end line comes from the localized HotfixLogEnd entry with the hotfix name, date and
		// time as arguments; it is built as a $L expression and expanded by resolveString.
		String logEnd = resolveString ("$L(GR_Strings, HotfixLogEnd.message, " + hotfixName + ", " + formatteddate + ", " + formattedtime + ")");
		logFile.log (logEnd);
		logFile.log ("--------------------------------------------------------------------------------");

		// Marks the finish bean as written; this is reached only after every log call above has
		// run.
		finishAutoHotfixLog.setWritten (true);
	}

	/**
	 * Opens the file so that a leading UTF-8 byte order mark is skipped. A file under three bytes
	 * opens at its start. When the first three bytes are the mark, the stream is returned already
	 * past them; otherwise it is closed and reopened at byte zero. Any exception gives null.
	 */
	private FileInputStream getFileInputStreamWithoutBom(File file) {

		try {
			if (file.length () < 3)
				return new FileInputStream (file);

			FileInputStream fis = new FileInputStream (file);
			byte[] bom = new byte[3];

			fis.read (bom, 0, 3);

			// Bytes are masked with 0xff because Java bytes are signed, and unmasked they could
			// never equal these values.
			if (((bom [0] & 0xff) == 0xef) &&
				((bom [1] & 0xff) == 0xbb) &&
				((bom [2] & 0xff) == 0xbf))
				return fis;

			// This stream has already consumed three bytes of content, so a fresh stream is opened
			// to give the parser the whole file.
			fis.close ();

			FileInputStream fis2 = new FileInputStream (file);

			return fis2;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the build number from an XML version file whose root is productversion. Example:
	 * <productversion><buildnumber>1234</buildnumber></productversion> yields 1234. It returns 0
	 * when the file is missing or not a regular file, the document has no root, the root has
	 * another name, buildnumber is absent, repeated or empty, or parsing or integer conversion
	 * throws.
	 */
	private int GetBuildNumber (String xmlProductVersionFilePath)
	{
		File xmlProductVersionFile = new File (xmlProductVersionFilePath);

		if (xmlProductVersionFile.exists ())
			if (xmlProductVersionFile.isFile ())
			{
				XmlDocumentBuilder documentBuilder = new XmlDocumentBuilder ();
				Parser parser = new Parser ();
				documentBuilder.setParser (parser);

				FileInputStream fis = null;
				try {
					fis = getFileInputStreamWithoutBom (xmlProductVersionFile);

					// The input is parsed as utf-8 from the stream positioned after any byte order
					// mark.
					parser.parse (Resolver.createInputSource ("text/xml", fis, true, "utf-8"));

					if (documentBuilder.getDocument ().getDocumentElement () == null) {
						return 0; // empty XML
					}

					Element productInfo = documentBuilder.getDocument ().getDocumentElement ();

					if (productInfo.getNodeName ().equals ("productversion") == false) {
						return 0;
					}

					// getElementsByTagName searches all descendants, so a buildnumber element
					// nested at any depth counts.
					String buildNumberStr = getNodeValue (productInfo, "buildnumber");

					if (buildNumberStr == null)
						return 0;

					if (buildNumberStr.equals (""))
						return 0;

					return Integer.parseInt (buildNumberStr);
				}
				catch (Exception ex) { }
				finally {
					// The stream is closed on every path, including the early returns inside the
					// try; any failure to close it is ignored.
					if (fis != null) {
						try {
							fis.close ();
						}
						catch (IOException ioex) { }
					}
				}
			}

		return 0;
	}

	/**
	 * Returns the text of the single descendant element with the given name, or null when there
	 * are none or more than one, so duplicates are treated like a missing value.
	 */
	private String getNodeValue (Element parentNode, String nodeName) throws DOMException {

		NodeList nodeList = parentNode.getElementsByTagName (nodeName);
		String retVal = null;

		if (nodeList.getLength () == 1)
			retVal = getElementText ((Element) nodeList.item (0));

		return retVal;
	}

	/**
	 * Concatenates only the element's direct text-node children; nested elements, comments and
	 * CDATA sections add nothing. Example: text "12", then a comment, then text "34" gives "1234".
	 */
	private String getElementText (Element element) {

		NodeList nodeList = element.getChildNodes ();
		StringBuffer nodeBuffer = new StringBuffer ();

		for (int i = 0; i < nodeList.getLength (); i++) {
			if (nodeList.item (i).getNodeType () == Node.TEXT_NODE) {
				nodeBuffer.append (nodeList.item (i).getNodeValue ());
			}
		}

		return nodeBuffer.toString ();
	}

	/**
	 * Decides whether any file listed by the version check action is an older build than the
	 * hotfix expects. It uses the Win32 service's fixed file info on Windows and bundle Info.plist
	 * versions on macOS. It returns false when the version check bean is missing, the platform
	 * service cannot be obtained, or the install location does not exist.
	 */
	private boolean foundOldAddOn (int minimumBuildNumber, GSInstalledProduct product) // returns true if an old add-on has been found
	{
		WizardBean wb = getWizardTree ().findWizardBean ("VERSIONCHECKSECTIONWizardAction");
		if (wb == null)
			return false;
		VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction) wb;

		String installedFiles [] = versionCheckWizardAction.getFiles ();

		Win32Service ws = null;

		GSMacPropertyListService pls	= null;
		String pListFilePath			= "";

		// Only one service is obtained, and only that one is used in the loop: ws on non-Mac
		// systems and pls on macOS.
		if (!OS.isMacOSX ())
		{
			try
			{
				ws = (Win32Service) getServices ().getService ("win32Service");
			}
			catch (ServiceException se)
			{
				return false;
			}
		}
		else
		{
			try {
				pls = (GSMacPropertyListService) GSServiceManager.getServiceManager ().getService (GSMacPropertyListService.NAME, this);
			}
			catch (GSServiceException gssex) {
				return false;
			}
		}

		File productLocationFile = new File (product.getProductInstallLocation ().getAbsolutePath ());
		if (!productLocationFile.exists ())
			return false;

		// Length of the root path, passed to each filter so that entries are matched on their path
		// below the install location.
		int relativeRootPathLength = product.getProductInstallLocation ().getAbsolutePath ().length ();

		GSFileList gsFileList = GSFileListCache.getFileList (new File (product.getProductInstallLocation ().getAbsolutePath ()));
		// Each filter's result replaces gsFileList, so the six exclusions accumulate before any
		// search.
		gsFileList = gsFileList.filter ("_backup", relativeRootPathLength);
		gsFileList = gsFileList.filter ("PreviousLP_XMLConverter", relativeRootPathLength);
		gsFileList = gsFileList.filter ("Start BIM Server Control Center.app", relativeRootPathLength);
		gsFileList = gsFileList.filter ("uninstaller.app", relativeRootPathLength);
		gsFileList = gsFileList.filter ("JVM", relativeRootPathLength);
		gsFileList = gsFileList.filter ("Files", relativeRootPathLength);

		for (int i = 0; i < installedFiles.length; i++)
		{
			File [] foundFile = null;
			try
			{
				// On macOS, each listed entry names a bundle, so its Info.plist is searched
				// instead of the entry itself.
				if (!OS.isMacOSX ())
					foundFile = gsFileList.searchMore (new File (installedFiles [i]));
				else
					foundFile = gsFileList.searchMore (new File (installedFiles [i] + "/Info.plist"));
			}
			catch (GSFileList.MulipleMatchesException ex)
			{
				// An ambiguous name is skipped rather than treated as an old file.
				foundFile = null;
			}

			if (foundFile != null)
			{
				if (foundFile.length > 0)
				{
					// Returns at the first found file that is older; the loop reaches the final
					// false only when every match is current or unreadable.
					for (int t = 0; t < foundFile.length; t++)
					{
						if (!OS.isMacOSX ())
						{
							String foundFilePath = foundFile [t].getAbsolutePath ();

							int mostVersionOriginalFile;
							int leastVersionOriginalFile;
							int mostVersionHotfixFile;
							int leastVersionHotfixFile;

							try
							{
								// Reading either part can throw ServiceException, which skips this
								// file and moves on to the next match.
								mostVersionOriginalFile		= ws.getFixedFileInfo (foundFilePath).getFileVersionMS ();
								leastVersionOriginalFile	= ws.getFixedFileInfo (foundFilePath).getFileVersionLS ();

								String mostVersionString			= versionCheckWizardAction.getVersion ();
								String secondMostVersionString		= "0";
								int pos = mostVersionString.indexOf (".");
								if (pos != -1)
								{
									secondMostVersionString = mostVersionString.substring (pos + 1);
									mostVersionString		= mostVersionString.substring (0, pos);
								}

								// The hotfix's "major.minor" version is packed into one int.
								// Example: "20.1" gives 20 * 0x10000 + 1 = 1310721; a version with
								// no dot, such as "21", uses minor 0 and gives 1376256.
								mostVersionHotfixFile		= Integer.parseInt (mostVersionString) * 0x10000 + Integer.parseInt (secondMostVersionString);
								leastVersionHotfixFile		= Integer.parseInt (versionCheckWizardAction.getBuildNumber ());

								// Only files with the same packed major.minor value count; a lower
								// low-order value then means an older build, e.g. 4000 against a
								// build number of 5000.
								if (mostVersionOriginalFile == mostVersionHotfixFile)
									if (leastVersionOriginalFile < leastVersionHotfixFile)
										return true;					// found old file
							}
							catch (ServiceException se)
							{
							}
						}
						else
						{
							pListFilePath = foundFile [t].getAbsolutePath ();
							GSMacPropertyList pl = null;
							try
							{
								// An unreadable property list leaves pl null, and that file is
								// skipped.
								pl = pls.openPropertyList (pListFilePath);
							}
							catch (IOException ioex)
							{
							}

							if (pl != null)
							{
								String longVersionString = pl.getProperty ("/CFBundleShortVersionString");
								String versionString = longVersionString;
								// At least two dots are needed; a version string with fewer is
								// skipped entirely.
								int posOfDot2 = versionString.indexOf (".", versionString.indexOf (".") + 1);
								if (posOfDot2 != -1)
								{
									versionString = versionString.substring (0, posOfDot2); // removing second dot and everything that follows

									// Example: "21.0.0 (4000)" is cut to "21.0" and then becomes
									// "21", while "20.1.3 (4100)" stays "20.1".
									versionString = versionString.replace (".0", "");

									// The build is the text inside the last pair of parentheses,
									// e.g. 4000 from "21.0.0 (4000)". It is compared with the
									// version check build number only when the shortened version
									// string equals the version check version.
									int posIBra = longVersionString.lastIndexOf ("(");
									int posIKet = longVersionString.lastIndexOf (")");
									if (posIBra != -1 && posIKet != -1)
									{
										String buildVersionString = longVersionString.substring (posIBra + 1, posIKet);
										String minimumVersionString	= versionCheckWizardAction.getVersion ();

										if (versionString.equals (minimumVersionString))
											if (Integer.parseInt (buildVersionString) < Integer.parseInt (versionCheckWizardAction.getBuildNumber ()))
												return true;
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
	* Builds a <tt>WizardAction</tt> for use within a <tt>WizardTree</tt>.
	* In addition to initializing the bean, this method is used to add
	* member classes that are required at run time.
	*
	* @param	builderSupport	provides support for the building process
	*/
	public void build (WizardBuilderSupport builderSupport) {

		// Registration by the base class runs first; the classes listed below are then added so
		// they are available when the wizard runs.
		super.build (builderSupport);

		try {
			builderSupport.putClass (GSLogFileFactory.class.getName ());
			builderSupport.putClass (GSLogFile.class.getName ());
			builderSupport.putClass (HotFixFilesLoggerFormatter.class.getName ());
			builderSupport.putClass (GSFileList.MulipleMatchesException.class.getName ());
		}
		catch (IOException ioex) {
			// A failure to add a class is logged as an error event and does not stop the build.
			logEvent (this, "err", ioex);
		}
	}

	/*
	* Get/Set property methods
	*------------------*/
		public void setHotfixName (String hotfixName)
	{
			this.hotfixName = hotfixName;
	}

	public String getHotfixName ()
	{
			return hotfixName;
	}

	/**
	 * The setters store the name and bean ids verbatim, and execute reads them each time it runs.
	 */
	public void setGSInstalledProductCheckPanelId (String GSInstalledProductCheckPanelId)
	{
			this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId ()
	{
			return GSInstalledProductCheckPanelId;
	}

	public void setBellanoInstalledArchiCADPackageFinderActionId (String BellanoInstalledArchiCADPackageFinderActionId)
	{
			this.BellanoInstalledArchiCADPackageFinderActionId = BellanoInstalledArchiCADPackageFinderActionId;
	}

	public String getBellanoInstalledArchiCADPackageFinderActionId ()
	{
			return BellanoInstalledArchiCADPackageFinderActionId;
	}
		
}
