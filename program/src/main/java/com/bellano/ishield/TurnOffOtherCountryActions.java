/*
 * Narrows an update to the country of an already installed product. execute finds the installed
 * product under the install location; the bimserver bean looks under a TeamworkServer subfolder
 * and falls back to a version-coded Server Modules path. It reads the product's language and goes
 * on only when the hotfix version held by the configured check panel has the language "GEN". It
 * then deactivates, in order, root-level product features and remove, rename and start-menu rename
 * wizard actions whose leading country prefix differs from that language. Feature and start-menu
 * filtering also use multiHotfixProductExtension to keep only sections tagged with that extension.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

/**
 * This wizard beans main function is to turn off actions/features which are not belonging to the
 * country of the installed version.
 */
public class TurnOffOtherCountryActions extends WizardAction {

	/**
	 * Bean id of the GSInstalledProductCheckPanel in the wizard tree; execute looks it up and
	 * casts it, so it must name an existing bean of that type for the country filtering to run.
	 */
	private String GSInstalledProductCheckPanelId = "";
	/**
	 * Token naming the hotfix pack, matched either as a display-name prefix or as a
	 * space-delimited word. While it is empty, turnOffFeatures skips the special NEW SECTION
	 * handling, and start-menu filtering searches for two consecutive spaces.
	 */
	private String multiHotfixProductExtension = "";

	public TurnOffOtherCountryActions() {
		// this method is called when an instance of this bean is created

		super();
	}

	/**
	 * Finds the installed product and checks whether the hotfix is a generic one. Only then does
	 * it run the four turn-off passes, all keyed on the installed product's language string.
	 */
	public void execute(WizardBeanEvent event) {
		// this method is called for the wizard bean at run-time

		String installLocation = resolveString("$P(absoluteInstallLocation)");
		String bimServerSubFolder = "";

		// Only the bean with this exact id looks in a TeamworkServer subfolder; every other id
		// uses the install location itself.
		if ( getBeanId().equals("turnoffothercountryactionsbimserver")) {
			bimServerSubFolder = "/TeamworkServer";
		}

		File locationFolder = new File(installLocation+bimServerSubFolder);

		// A null result means no product was recognised in that folder.
		GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);

		// Without a product, the main bean stops here, while the bimserver bean retries under a
		// versioned folder reported by gsinstalledbimserverfinderaction.
		if( ip == null ) 
		{
			// main application is not installed

			if ( !getBeanId().equals("turnoffothercountryactionsbimserver"))
			{
				// it is not the bimserver section

				return;
			}
			else
			{
				// search for bimserver component

				WizardBean wizardBean = getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");

				// Without the finder bean there is no version to build the fallback path from, so
				// nothing is turned off.
				if ( wizardBean == null)
				{
					return;
				}

				GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction;
				gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;

				// The major and minor codes are joined without a separator; for example, major 2
				// and minor 1 give /Server Modules/21/TeamworkServer.
				bimServerSubFolder = "/Server Modules/" + 
										gsInstalledBIMServerFinderAction.getProductVersionMajorCode() +
										gsInstalledBIMServerFinderAction.getProductVersionMinorCode() +
										"/TeamworkServer";

				locationFolder = new File(installLocation+bimServerSubFolder);

				ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);

				// Still nothing found, so every feature and action is left as it is.
				if ( ip == null )
				{
					return;
				}
			}
		}

		// This language string is the country key compared with every prefix below.
		String installedCountry = ip.getProductVersion().getLanguage();

		// check from which version we have to update

		WizardBean wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel;

		// The panel named by GSInstalledProductCheckPanelId supplies the version of the hotfix
		// being installed.
		gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel) wizardBean;

		GSProductVersion hotfixIp = gsInstalledProductCheckPanel.getHotfixProductVersion();

		String hotfixCountry = hotfixIp.getLanguage();

		// Only a hotfix whose language is exactly GEN goes on to the filtering; any other language
		// returns here with everything untouched.
		if ( hotfixCountry.compareTo("GEN") != 0)
		{
		// if it is a normal hotfix everything are ok.
		
			return;
		}

		// turn off other country features

		turnOffFeatures(installedCountry);

		// turn off other country remove actions

		turnOffRemoveActions(installedCountry);

		// turn off other country rename actions

		turnOffRenameActions(installedCountry);

		// turn off other country rename start menu actions

		turnOffRenameStartMenuActions(installedCountry);

	}

	/**
	 * Walks the direct children of the /product.xml root and sets active to False on section
	 * features that don't fit the installed country or the hotfix extension. A feature qualifies
	 * only when its display name ends with " CODE REPLACE SECTION", " NEW SECTION" or " FILE
	 * REPLACE SECTION" and has text before that suffix, so bare section names are never touched.
	 */
	private void turnOffFeatures(String installedCountry)
	{

		try {
			ProductService ps = (ProductService)getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml",null);

			ProductBean root = t.getRoot();
			int c = t.getChildCount(root);
			// Only root-level children are visited; nested features are never inspected.
			for (int i = 0; i < c; i++) 
			{
				ProductBean b = t.getChild(root,i);
				if (b instanceof ProductFeature) 
				{
					String beanId = b.getBeanId();
					String displayName = "";

					// Any service failure, here or in a setter below, returns from the whole
					// method, so features after the failing one keep their current state.
					try {
						displayName = (String)ps.getProductBeanProperty("/product.xml",beanId,"displayName");
					} 
					catch (com.installshield.wizard.service.ServiceException e) 
					{
						return;
					}

					// only the country specific sections

					if ( ( displayName.compareTo("CODE REPLACE SECTION") != 0 && displayName.endsWith(" CODE REPLACE SECTION") )  ||
						( displayName.compareTo("NEW SECTION") != 0 && displayName.endsWith(" NEW SECTION") ) ||
						( displayName.compareTo("FILE REPLACE SECTION") != 0 && displayName.endsWith(" FILE REPLACE SECTION") ) )
					{
						// new section with a hotfix pack name extension
						
						if ( displayName.endsWith(" NEW SECTION") && ( !displayName.endsWith(" NEW SECTION") || !multiHotfixProductExtension.equals("") ) )
						{
							// take attention to the component name prefix
							
							if ( displayName.startsWith("AC ") ||
								displayName.startsWith("BS ") ||
								displayName.startsWith("BM ") )
							{
								// needed hotfix pack name extension
								
								if ( displayName.startsWith(multiHotfixProductExtension ) )
								{
									// This point is reached only for names ending in " NEW
									// SECTION" while the extension is non-empty and the name
									// starts with "AC ", "BS " or "BM ". A name that also starts
									// with the extension is left untouched and skips the country
									// check.
									continue;
								}
								
								// turn off because we are already not belongs to the hotfix
								
								try {
									// Other prefixed NEW SECTIONs belong to a different hotfix
									// pack and are disabled whatever their country.
									ps.setProductBeanProperty("/product.xml",beanId,"active","False");
								}
								catch (com.installshield.wizard.service.ServiceException e) 
								{
									return;
								}
								
								// Skips the generic country check at the end of the loop body, so
								// the decision above stands.
								continue;
							}

							// check is it product version or just language
							
							if ( displayName.indexOf(" AC ") != -1 ||
								displayName.indexOf(" BS ") != -1 ||
								displayName.indexOf(" BM ") != -1 )
							{
								// needed hotfix pack name extension
								
								if ( displayName.indexOf(" " + multiHotfixProductExtension + " ") != -1 )
								{
									// Here the extension appears as a word: with extension 18,
									// "ABC AC 18 NEW SECTION" contains " 18 ". The country is then
									// taken as the first three characters, "ABC", rather than the
									// text before the first space used below.
									String featureCountry = displayName.substring(0,3); // reduce to three characters
								
									if ( featureCountry.compareTo(installedCountry) != 0 )
									{
										// turn off because we are only language based
									
										try {
											ps.setProductBeanProperty("/product.xml",beanId,"active","False");
										}
										catch (com.installshield.wizard.service.ServiceException e) 
										{
											return;
										}
									}
								}
								else
								{
									// turn off because we are already not belongs to the hotfix

									try {
										// A product token without the extension word marks a
										// different hotfix pack, so the feature is disabled.
										ps.setProductBeanProperty("/product.xml",beanId,"active","False");
									}
									catch (com.installshield.wizard.service.ServiceException e) 
									{
										return;
									}
								}

								// Both outcomes above are final, and the generic check is not
								// applied on top of them.
								continue;
							}
						}

						// This generic case covers NEW SECTIONs without an AC, BS or BM token and
						// every name while the extension is empty. The country is everything
						// before the first space, so "ABC FILE REPLACE SECTION" gives "ABC". Every
						// accepted suffix begins with a space, so indexOf finds one here.
						int pos = displayName.indexOf(' ');
						String featureCountry = displayName.substring(0,pos);

						// A matching country keeps the feature's current active state; nothing is
						// switched on in this method.
						if ( featureCountry.compareTo(installedCountry) != 0 )
						{
							// turn off the feature

							try {
								ps.setProductBeanProperty("/product.xml",beanId,"active","False");
							}
							catch (com.installshield.wizard.service.ServiceException e) 
							{
								return;
							}
						}
					}
				}
			}
		} 
		catch (com.installshield.wizard.service.ServiceException e) 
		{
			return;
		}
	}
	/**
	 * Disables other-country remove actions among the direct children of the main install sequence
	 * and, when present, of the bimserver and bimservermanager update sequences. The main sequence
	 * is used without a null test, so installwizardsequence must exist.
	 */
	private void turnOffRemoveActions(String installedCountry)
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild;

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			// Matches ids ending in one of the three REMOVESECTION suffixes but excludes the bare
			// REMOVESECTIONWizardAction id, so a prefix is always present.
			if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
				( beanId.endsWith("REMOVESECTIONWizardAction") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
					beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
			{
				// The country is the first three characters of the id, so
				// ABCREMOVESECTIONWizardAction gives ABC. A prefix must be exactly three
				// characters long to equal installedCountry.
				String removeActionCountry = beanId.substring(0,3);

				if ( removeActionCountry.compareTo(installedCountry) != 0 )
				{
					// turn of the remove action

					wizardBeanChild.setActive(false);
				}
			}
		}
		
		// bimserver
		
		wizardBean = getWizardTree().findWizardBean("bimserverupdatewizardsequence");

		// The bimserver sequence is optional and is filtered the same way as the main sequence.
		if ( wizardBean != null )
		{

			for (
				wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
				wizardBeanChild != null;
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
				)
			{
				String beanId = wizardBeanChild.getBeanId();

				if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
					( beanId.endsWith("REMOVESECTIONWizardAction") ||
						beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
						beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
				{
					String removeActionCountry = beanId.substring(0,3);

					if ( removeActionCountry.compareTo(installedCountry) != 0 )
					{
						// turn of the remove action

						wizardBeanChild.setActive(false);
					}
				}
			}
		}
		
		// bimservermanager

		wizardBean = getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");

		// The same filter applies again to the optional bimservermanager sequence.
		if ( wizardBean != null )
		{
			for (
				wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
				wizardBeanChild != null;
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
				)
			{
				String beanId = wizardBeanChild.getBeanId();

				if ( beanId.compareTo("REMOVESECTIONWizardAction") != 0 &&
					( beanId.endsWith("REMOVESECTIONWizardAction") ||
						beanId.endsWith("REMOVESECTIONWizardActionBimServer") ||
						beanId.endsWith("REMOVESECTIONWizardActionBimServerManager") ) )
				{
					String removeActionCountry = beanId.substring(0,3);

					if ( removeActionCountry.compareTo(installedCountry) != 0 )
					{
						// turn of the remove action

						wizardBeanChild.setActive(false);
					}
				}
			}
		}
	}

	/**
	 * Uses the same three-character prefix rule as turnOffRemoveActions for RENAMESECTION ids, but
	 * scans only the main install sequence.
	 */
	private void turnOffRenameActions(String installedCountry)
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild;

		for (
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			String beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("RENAMESECTIONWizardAction") != 0 &&
				( beanId.endsWith("RENAMESECTIONWizardAction") ||
					beanId.endsWith("RENAMESECTIONWizardActionBimServer") ||
					beanId.endsWith("RENAMESECTIONWizardActionBimServerManager") ) )
			{
				String renameActionCountry = beanId.substring(0,3);

				if ( renameActionCountry.compareTo(installedCountry) != 0 )
				{
					// turn of the rename action

					wizardBeanChild.setActive(false);
				}
			}
		}
	}

	/**
	 * Disables other-country start-menu rename actions, where each sequence uses its own id
	 * suffix: none for main, BS for bimserver and BM for bimservermanager. For the matching
	 * country it also disables actions whose display name contains " AC ", " BS " or " BM " but
	 * lacks the extension as a separate word.
	 */
	private void turnOffRenameStartMenuActions(String installedCountry)
	{
		// main product

		WizardBean wizardBean = getWizardTree().findWizardBean("installwizardsequence");
		WizardBean wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
		String beanId = "";

		for ( ;
			wizardBeanChild != null;
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
			)
		{
			beanId = wizardBeanChild.getBeanId();

			if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardAction") != 0 &&
				beanId.endsWith("RENAMESTARTMENUSECTIONWizardAction") )
			{
				String renameActionCountry = beanId.substring(0,3);

				if ( renameActionCountry.compareTo(installedCountry) != 0 )
				{
					// turn of the rename action

					wizardBeanChild.setActive(false);
				}
				else
				{
					// remove non needed PRODUCT VERSION

					String displayName = wizardBeanChild.getDisplayName();

					if ( displayName.indexOf(" AC ") != -1 ||
							displayName.indexOf(" BS ") != -1 ||
							displayName.indexOf(" BM ") != -1 )
					{
						// take attention for the hotfix pack needed extension

						if ( displayName.indexOf(" " + multiHotfixProductExtension + " " ) == -1 )
						{
							// With an empty extension the search looks for two spaces, so a name
							// like "ABC AC 18" is disabled. A name without a product token stays
							// active.
							wizardBeanChild.setActive(false);
						}
					}
				}
			}
		}

		// bimserver

		wizardBean = getWizardTree().findWizardBean("bimserverupdatewizardsequence");

		if ( wizardBean != null )
		{

			for (
				wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
				wizardBeanChild != null;
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
				)
			{
				beanId = wizardBeanChild.getBeanId();

				// Bimserver start-menu actions end in the BS suffix; ids with the main suffix are
				// not matched here.
				if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBS") != 0 &&
					beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBS") )
				{
					String renameActionCountry = beanId.substring(0,3);

					if ( renameActionCountry.compareTo(installedCountry) != 0 )
					{
						// turn of the rename action

						wizardBeanChild.setActive(false);
					}
					else
					{
						// remove non needed PRODUCT VERSION

						String displayName = wizardBeanChild.getDisplayName();

						if ( displayName.indexOf(" AC ") != -1 ||
								displayName.indexOf(" BS ") != -1 ||
								displayName.indexOf(" BM ") != -1 )
						{
							if ( displayName.indexOf(" " + multiHotfixProductExtension + " " ) == -1 )
							{
								wizardBeanChild.setActive(false);
							}
						}
					}
				}
			}
		}

		// bimservermanager

		wizardBean = getWizardTree().findWizardBean("bimservermanagerupdatewizardsequence");

		if ( wizardBean != null )
		{

			for (
				wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
				wizardBeanChild != null;
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild )
				)
			{
				beanId = wizardBeanChild.getBeanId();

				// Bimservermanager start-menu actions end in the BM suffix.
				if ( beanId.compareTo("RENAMESTARTMENUSECTIONWizardActionBM") != 0 &&
					beanId.endsWith("RENAMESTARTMENUSECTIONWizardActionBM") )
				{
					String renameActionCountry = beanId.substring(0,3);

					if ( renameActionCountry.compareTo(installedCountry) != 0 )
					{
						// turn of the rename action

						wizardBeanChild.setActive(false);
					}
					else
					{
						// remove non needed PRODUCT VERSION

						String displayName = wizardBeanChild.getDisplayName();

						if ( displayName.indexOf(" AC ") != -1 ||
								displayName.indexOf(" BS ") != -1 ||
								displayName.indexOf(" BM ") != -1 )
						{
							if ( displayName.indexOf(" " + multiHotfixProductExtension + " " ) == -1 )
							{
								wizardBeanChild.setActive(false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Declaring productService as required lets getService in turnOffFeatures obtain it at
	 * run-time.
	 */
	public void build(WizardBuilderSupport support) {
		// the product service is needed at run-time

		support.putRequiredService("productService");
	}

	/**
	 * Bean property setter; execute reads this value to find the check panel.
	 */
	public void setGSInstalledProductCheckPanelId( String GSInstalledProductCheckPanelId )
	{
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId()
	{
		return GSInstalledProductCheckPanelId;
	}

	/**
	 * Bean property setter for the extension used by the feature and start-menu filters.
	 */
	public void setMultiHotfixProductExtension( String multiHotfixProductExtension )
	{
		this.multiHotfixProductExtension = multiHotfixProductExtension;
	}

	public String getMultiHotfixProductExtension()
	{
		return multiHotfixProductExtension;
	}


}
