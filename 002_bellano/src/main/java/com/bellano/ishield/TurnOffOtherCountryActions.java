package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.io.File;

/**
 * Wizard action for a general ("GEN") hotfix. It deactivates product features and wizard actions
 * whose country prefix differs from the country of the product already installed at the install
 * location. Multihotfix NEW SECTION features and start menu actions are also filtered by the
 * configured product extension.
 */
public class TurnOffOtherCountryActions extends WizardAction
{
	// "GSInstalledProductCheckPanel" bean's id that is used to get information about the installed GS product
	private	String	GSInstalledProductCheckPanelId = "";
	
	// product extension for multihotfix
	private String	multiHotfixProductExtension = "";

	/**
	 * Returns without changing anything when no installed product is found or when the hotfix
	 * country is not "GEN". Only a general hotfix carries sections for several countries that need
	 * pruning.
	 */
	public void execute( WizardBeanEvent event )
	{
		// get the current installation location
		String	installLocation = resolveString( "$P(absoluteInstallLocation)" );
		String	bimServerSubFolder = "";
		// Only the bean with this exact id looks in the TeamworkServer subfolder. Every other
		// instance checks the install location itself.
		if(getBeanId().equals("turnoffothercountryactionsbimserver"))
		{	// bim server wizard bean
			bimServerSubFolder = "/TeamworkServer";
		}
		File	locationFolder = new File( installLocation + bimServerSubFolder );
		
		// get an installed GS product for the current directory
		GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct( locationFolder );
		if(ip == null)
		{
			// Fallback for the BIM server bean only: look in the versioned module folder. Strings
			// are joined left to right, so major 2 and minor 1 give "/Server
			// Modules/21/TeamworkServer".
			if(getBeanId().equals("turnoffothercountryactionsbimserver"))
			{	// bim server wizard bean
				// get the bim server installed location folder
				WizardBean wizardBean = getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
				if(wizardBean == null)
				{	// no GS installed BIM server installation folder found
					// Without the finder bean the module folder can't be built, so nothing is
					// turned off.
					return;
				}
				GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;
				bimServerSubFolder = "/Server Modules/" +
											gsInstalledBIMServerFinderAction.getProductVersionMajorCode() +
											gsInstalledBIMServerFinderAction.getProductVersionMinorCode() +
											"/TeamworkServer";
				locationFolder = new File( installLocation + bimServerSubFolder );
				
				// search for a GS product
				ip = GSInstalledProductFinder.createInstalledProduct( locationFolder );
				if(ip == null)
				{	// no installed product was found in the installation directory
					return;
				}
			}
			else
			{
				// Other beans have no fallback folder.
				return;
			}
		}
		
		// get country of the installed product
		String installedCountry = ip.getProductVersion().getLanguage();

		// get information about the installed GS product
		WizardBean wizardBean = getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
		// The id comes from setGSInstalledProductCheckPanelId and must name a
		// GSInstalledProductCheckPanel in the wizard tree.
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;

		// get the hotfix product version data
		GSProductVersion hotfixIp = gsInstalledProductCheckPanel.getHotfixProductVersion();
		
		// get the country of the hotfix
		String	hotfixCountry = hotfixIp.getLanguage();
		// Exact, case-sensitive match.
		if(hotfixCountry.compareTo("GEN") != 0)
		{	// not a general hotfix: no need to do additional processes
			return;
		}
		
		// turn off other country installation features
		turnOffFeatures(installedCountry);
		
		// turn off other country remove actions
		turnOffRemoveActions(installedCountry);
		
		// turn off other country rename actions
		turnOffRenameActions(installedCountry);
		
		// turn off other country rename start menu actions
		turnOffRenameStartMenuActions(installedCountry);
	}
	
	// turn off other country installation features
	private void	turnOffFeatures(String installedCountry)
	{
		// Any ServiceException ends the whole pass at once. Features already deactivated stay off
		// and later ones are not examined.
		try
		{
			ProductService ps = (ProductService) getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			// Only direct children of the product root are examined. Nested features keep their
			// state.
			int c = t.getChildCount(root);
			for (int i = 0; i < c; i++)
			{
				ProductBean b = t.getChild(root, i);
				if (b instanceof ProductFeature)
				{
					String beanId = b.getBeanId();
					String	displayName = "";
					try
					{
						displayName = (String)ps.getProductBeanProperty( "/product.xml",
																		beanId,
																		"displayName" );
						// Bare section names with no prefix belong to the base product and stay
						// active.
						if (displayName.compareTo("CODE REPLACE SECTION") == 0 ||
							displayName.compareTo("NEW SECTION") == 0 ||
							displayName.compareTo("FILE REPLACE SECTION") == 0)
						{	// this is a real installed product: don't turn it off
						}
						else if (displayName.endsWith(" CODE REPLACE SECTION") ||
								displayName.endsWith(" NEW SECTION") ||
								displayName.endsWith(" FILE REPLACE SECTION"))
						{	// this is a country specific hotfix section
							// Extension filtering applies only to NEW SECTION names, and only when
							// an extension is set. All other sections go to the plain country
							// check below.
							if(displayName.endsWith(" NEW SECTION") &&
								!multiHotfixProductExtension.equals(""))
							{	// new section of a multihotfix
								// A name starting with an extension code is kept only if it starts
								// with the configured extension, with no country check. Extension
								// "BS" keeps "BS NEW SECTION" and turns off "AC NEW SECTION".
								if (displayName.startsWith("AC ") ||
									displayName.startsWith("BS ") ||
									displayName.startsWith("BM "))
								{	// see whether this section is for the current product extension
									if (displayName.startsWith(multiHotfixProductExtension))
									{	// this product extension is valid
									}
									else
									{	// this product extension is not valid: turn it off
										try
										{
											// The property value is the string "False", not a
											// boolean.
											ps.setProductBeanProperty("/product.xml",
																				beanId,
																				"active",
																				"False");
										}
										catch(ServiceException ex)
										{	// no ServiceException handling
											return;
										}
									}
								}
								else if(displayName.indexOf( " AC " ) != -1 ||
										displayName.indexOf( " BS " ) != -1 ||
										displayName.indexOf( " BM " ) != -1)
								{	// see whether this section is for the current product extension
									if(displayName.indexOf( " " + multiHotfixProductExtension + " " ) == -1)
									{	// this product extension is not valid: turn it off
										try
										{
											ps.setProductBeanProperty("/product.xml",
																				beanId,
																				"active",
																				"False");
										}
										catch(ServiceException ex)
										{	// no ServiceException handling
											return;
										}
									}
									else
									{	// this product extension is valid: the installed country must be the same
										// The country is exactly the first three characters: "GER
										// AC NEW SECTION" gives "GER".
										String featureCountry = displayName.substring( 0, 3 );
										if(featureCountry.compareTo( installedCountry ) == 0)
										{	// installed country and feature country are the same: don't turn it off
										}
										else
										{	// installed country and feature country differ: turn it off
											try
											{
												ps.setProductBeanProperty("/product.xml",
																					beanId,
																					"active",
																					"False");
											}
											catch(ServiceException ex)
											{	// no ServiceException handling
												return;
											}
										}
									}
								}
								else
								{
									// Here the country is the text up to the first space, so
									// prefixes of any length work: "INT NEW SECTION" gives "INT".
									int pos = displayName.indexOf( ' ' );
									String featureCountry = displayName.substring( 0, pos );
									if(featureCountry.compareTo( installedCountry ) == 0)
									{	// installed country and feature country are the same: don't turn it off
									}
									else
									{	// installed country and feature country differ: turn it off
										try
										{
											ps.setProductBeanProperty("/product.xml",
																				beanId,
																				"active",
																				"False");
										}
										catch(ServiceException ex)
										{	// no ServiceException handling
											return;
										}
									}
								}
							}
							else
							{
								// Same country rule for CODE REPLACE and FILE REPLACE sections,
								// and for NEW SECTION when no extension is set.
								int pos = displayName.indexOf( ' ' );
								String featureCountry = displayName.substring( 0, pos );
								if(featureCountry.compareTo( installedCountry ) == 0)
								{	// installed country and feature country are the same: don't turn it off
								}
								else
								{	// installed country and feature country differ: turn it off
									try
									{
										ps.setProductBeanProperty("/product.xml",
																			beanId,
																			"active",
																			"False");
									}
									catch(ServiceException ex)
									{	// no ServiceException handling
										return;
									}
								}
							}
						}
					}
					catch(ServiceException ex)
					{	// no ServiceException handling
						return;
					}
				}
			}
		}
		catch(ServiceException ex)
		{	// no ServiceException handling
			return;
		}
	}

	// turn off other country remove actions
	private void	turnOffRemoveActions( String installedCountry )
	{
		// Scans only direct children of each sequence. The install sequence is used as found; the
		// two BIM sequences are optional and skipped when absent.
		WizardBean wizardBean = getWizardTree().findWizardBean( "installwizardsequence" );
		
		// disable unnecessary remove actions
		WizardBean wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
		while(wizardBeanChild != null)
		{
			// get the id of the current wizard bean
			String beanId = wizardBeanChild.getBeanId();
			// The bare id has no country prefix and is always left alone.
			if(beanId.compareTo( "REMOVESECTIONWizardAction" ) == 0)
			{	// ignore this wizard bean
			}
			else if(beanId.endsWith( "REMOVESECTIONWizardAction" ) ||
						beanId.endsWith( "REMOVESECTIONWizardActionBimServer") ||
						beanId.endsWith( "REMOVESECTIONWizardActionBimServerManager"))
			{	// remove action: get the country prefix from the first three characters
				// Ids have no separator, so the country is the first three characters:
				// "GERREMOVESECTIONWizardAction" gives "GER".
				String removeActionCountry = beanId.substring( 0, 3 );
				if(removeActionCountry.compareTo( installedCountry ) == 0)
				{	// installed country and action country are the same: don't turn it off
				}
				else
				{	// installed country and action country differ: turn it off
					// Actions are only ever deactivated here. A matching action keeps whatever
					// state it already has.
					wizardBeanChild.setActive( false );
				}
			}
			// go to the next wizard bean
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
		}

		// do the same for BIM server update
		wizardBean = getWizardTree().findWizardBean( "bimserverupdatewizardsequence" );
		if(wizardBean != null)
		{
			// disable unnecessary remove actions
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			while(wizardBeanChild != null)
			{
				// get the id of the current wizard bean
				String beanId = wizardBeanChild.getBeanId();
				if(beanId.compareTo( "REMOVESECTIONWizardAction" ) == 0)
				{	// ignore this wizard bean
				}
				else if(beanId.endsWith( "REMOVESECTIONWizardAction" ) ||
							beanId.endsWith( "REMOVESECTIONWizardActionBimServer") ||
							beanId.endsWith( "REMOVESECTIONWizardActionBimServerManager"))
				{	// remove action: get the country prefix from the first three characters
					String removeActionCountry = beanId.substring( 0, 3 );
					if(removeActionCountry.compareTo( installedCountry ) == 0)
					{	// installed country and action country are the same: don't turn it off
					}
					else
					{	// installed country and action country differ: turn it off
						wizardBeanChild.setActive( false );
					}
				}
				// go to the next wizard bean
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
			}
		}

		// do the same for BIM server manager update
		wizardBean = getWizardTree().findWizardBean( "bimservermanagerupdatewizardsequence" );
		if(wizardBean != null)
		{
			// disable unnecessary remove actions
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			while(wizardBeanChild != null)
			{
				// get the id of the current wizard bean
				String beanId = wizardBeanChild.getBeanId();
				if(beanId.compareTo( "REMOVESECTIONWizardAction" ) == 0)
				{	// ignore this wizard bean
				}
				else if(beanId.endsWith( "REMOVESECTIONWizardAction" ) ||
							beanId.endsWith( "REMOVESECTIONWizardActionBimServer") ||
							beanId.endsWith( "REMOVESECTIONWizardActionBimServerManager"))
				{	// remove action: get the country prefix from the first three characters
					String removeActionCountry = beanId.substring( 0, 3 );
					if(removeActionCountry.compareTo( installedCountry ) == 0)
					{	// installed country and action country are the same: don't turn it off
					}
					else
					{	// installed country and action country differ: turn it off
						wizardBeanChild.setActive( false );
					}
				}
				// go to the next wizard bean
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
			}
		}
	}
	
	// turn off other country rename actions
	private void	turnOffRenameActions( String installedCountry )
	{
		// Rename actions are searched only in the install sequence, not in the BIM update
		// sequences.
		WizardBean wizardBean = getWizardTree().findWizardBean( "installwizardsequence" );
		
		// disable unnecessary rename actions
		WizardBean wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
		while(wizardBeanChild != null)
		{
			// get the id of the current wizard bean
			String beanId = wizardBeanChild.getBeanId();
			if(beanId.compareTo( "RENAMESECTIONWizardAction" ) == 0)
			{	// ignore this wizard bean
			}
			else if(beanId.endsWith( "RENAMESECTIONWizardAction" ) ||
						beanId.endsWith( "RENAMESECTIONWizardActionBimServer") ||
						beanId.endsWith( "RENAMESECTIONWizardActionBimServerManager"))
			{	// rename action: get the country prefix from the first three characters
				String renameActionCountry = beanId.substring( 0, 3 );
				if(renameActionCountry.compareTo( installedCountry ) == 0)
				{	// installed country and action country are the same: don't turn it off
				}
				else
				{	// installed country and action country differ: turn it off
					wizardBeanChild.setActive( false );
				}
			}
			// go to the next wizard bean
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
		}
	}
	
	// turn off other country rename start menu actions
	private void	turnOffRenameStartMenuActions( String installedCountry )
	{
		// Unlike the other passes, a same-country action is also checked against the product
		// extension.
		WizardBean wizardBean = getWizardTree().findWizardBean( "installwizardsequence" );
		
		// disable unnecessary rename start menu actions
		WizardBean wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
		String beanId = "";
		while(wizardBeanChild != null)
		{
			// get the id of the current wizard bean
			beanId = wizardBeanChild.getBeanId();
			if(beanId.compareTo( "RENAMESTARTMENUSECTIONWizardAction" ) == 0)
			{	// ignore this wizard bean
			}
			else if(beanId.endsWith( "RENAMESTARTMENUSECTIONWizardAction" ))
			{	// rename start menu action: get the country prefix from the first three characters
				String renameActionCountry = beanId.substring( 0, 3 );
				if(renameActionCountry.compareTo( installedCountry ) == 0)
				{	// installed country and action country are the same
					String displayName = wizardBeanChild.getDisplayName();
					// A display name holding " AC ", " BS " or " BM " must also hold the
					// configured extension between spaces. With an empty extension the text
					// searched for is two spaces.
					if(displayName.indexOf( " AC " ) != -1 ||
						displayName.indexOf( " BS " ) != -1 ||
						displayName.indexOf( " BM " ) != -1)
					{	// see whether this section is for the current product extension
						if(displayName.indexOf( " " + multiHotfixProductExtension + " " ) == -1)
						{	// this product extension is not valid: turn it off
							wizardBeanChild.setActive( false );
						}
					}
				}
				else
				{	// installed country and action country differ: turn it off
					wizardBeanChild.setActive( false );
				}
			}
			// go to the next wizard bean
			wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
		}

		// do the same for BIM server update
		wizardBean = getWizardTree().findWizardBean( "bimserverupdatewizardsequence" );
		if(wizardBean != null)
		{
			// disable unnecessary rename start menu actions
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			while(wizardBeanChild != null)
			{
				// get the id of the current wizard bean
				beanId = wizardBeanChild.getBeanId();
				// In the BIM server update sequence the ids end in "ActionBS"; the manager
				// sequence below uses "ActionBM".
				if(beanId.compareTo( "RENAMESTARTMENUSECTIONWizardActionBS" ) == 0)
				{	// ignore this wizard bean
				}
				else if(beanId.endsWith( "RENAMESTARTMENUSECTIONWizardActionBS" ))
				{	// rename start menu action: get the country prefix from the first three characters
					String renameActionCountry = beanId.substring( 0, 3 );
					if(renameActionCountry.compareTo( installedCountry ) == 0)
					{	// installed country and action country are the same
						String displayName = wizardBeanChild.getDisplayName();
						if(displayName.indexOf( " AC " ) != -1 ||
							displayName.indexOf( " BS " ) != -1 ||
							displayName.indexOf( " BM " ) != -1)
						{	// see whether this section is for the current product extension
							if(displayName.indexOf( " " + multiHotfixProductExtension + " " ) == -1)
							{	// this product extension is not valid: turn it off
								wizardBeanChild.setActive( false );
							}
						}
					}
					else
					{	// installed country and action country differ: turn it off
						wizardBeanChild.setActive( false );
					}
				}
				// go to the next wizard bean
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
			}
		}

		// do the same for BIM server manager update
		wizardBean = getWizardTree().findWizardBean( "bimservermanagerupdatewizardsequence" );
		if(wizardBean != null)
		{
			// disable unnecessary rename start menu actions
			wizardBeanChild = getWizardTree().getFirstChild(wizardBean);
			while(wizardBeanChild != null)
			{
				// get the id of the current wizard bean
				beanId = wizardBeanChild.getBeanId();
				if(beanId.compareTo( "RENAMESTARTMENUSECTIONWizardActionBM" ) == 0)
				{	// ignore this wizard bean
				}
				else if(beanId.endsWith( "RENAMESTARTMENUSECTIONWizardActionBM" ))
				{	// rename start menu action: get the country prefix from the first three characters
					String renameActionCountry = beanId.substring( 0, 3 );
					if(renameActionCountry.compareTo( installedCountry ) == 0)
					{	// installed country and action country are the same
						String displayName = wizardBeanChild.getDisplayName();
						if(displayName.indexOf( " AC " ) != -1 ||
							displayName.indexOf( " BS " ) != -1 ||
							displayName.indexOf( " BM " ) != -1)
						{	// see whether this section is for the current product extension
							if(displayName.indexOf( " " + multiHotfixProductExtension + " " ) == -1)
							{	// this product extension is not valid: turn it off
								wizardBeanChild.setActive( false );
							}
						}
					}
					else
					{	// installed country and action country differ: turn it off
						wizardBeanChild.setActive( false );
					}
				}
				// go to the next wizard bean
				wizardBeanChild = getWizardTree().getNextSibling( wizardBeanChild );
			}
		}
	}
	
	/**
	 * Declares productService at build time so that getService("productService") in
	 * turnOffFeatures can find it when the wizard runs.
	 */
	public void build( WizardBuilderSupport support )
	{
		support.putRequiredService( "productService" );
	}
	
	// get/set methods for "GSInstalledProductCheckPanel" bean's id

	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId)
	{
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId()
	{
		return GSInstalledProductCheckPanelId;
	}

	// get/set methods for product extension
	public void setMultiHotfixProductExtension(String multiHotfixProductExtension)
	{
		// An empty extension, the default, turns off the multihotfix filtering of NEW SECTION
		// features.
		this.multiHotfixProductExtension = multiHotfixProductExtension;
	}

	public String getMultiHotfixProductExtension()
	{
		return multiHotfixProductExtension;
	}
}
