/*
 * Decides whether an installed product found earlier can take the hotfix, and checks the install
 * location the user chooses before the wizard moves on. queryEnter takes the product from a finder
 * action bean. queryExit branches on the product status and selected action, both set from
 * outside. It validates the destination (volume, characters, writability) and sets the text,
 * navigation options and active state of a separate warning panel. exited then writes the chosen
 * folder into the product bean's installLocation property. On macOS, colon-separated HFS paths are
 * turned into Unix paths through a service that build registers; the properties for the finder id,
 * versions, search product and warning panel id must be set before the panel runs.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GSInstalledProductCheckPanel extends WizardPanel
{
	/**
	 * Status codes stored through setProductStatus by other beans; in this class queryExit only
	 * tests FOUNDBUTOLDER, FOUNDBUTHOTFIXEDBUTOLDADDON and FOUNDBUTNEWERBUTHOTFIXABLE.
	 */
	public static final int PRODUCTSTATUS_NOTFOUND = 1;
	public static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
	public static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
	public static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
	public static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5; // Product is newer than the hotfix
	public static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
	public static final int PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON = 7;
	public static final int PRODUCTSTATUS_NOTFOUNDSEPARATED = 8;
	public static final int PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE = 9; // Product is newer than the hotfix contains ifc hotfix
	public static final int PRODUCTSTATUS_FOUNDBUTOLDERBUILDNUMBER = 10;

	/**
	 * Action codes held in m_selectedAction; queryExit and exited branch on APPLY_HOTFIX,
	 * CHOOSE_ANOTHER and DO_NOT_UPDATE, while ACTION_FINISH is not tested anywhere in this class.
	 */
	public static final int ACTION_FINISH = 1;
	public static final int ACTION_APPLY_HOTFIX = 2;
	public static final int ACTION_CHOOSE_ANOTHER = 3;
	public static final int ACTION_DO_NOT_UPDATE = 4;

	/**
	 * Id that queryEnter looks up in the wizard tree; unless it names a
	 * GSInstalledProductFinderAction, entry to the panel is refused.
	 */
	private String m_finderBeanId;
	/**
	 * Lower bound for the installed version: in validateAnotherDestination, an installed product
	 * that compares below it gets the no-product warning.
	 */
	private GSProductVersion m_minimumProductVersion; // current, the user has
	/**
	 * When the installed version compares equal to this, the product counts as already hotfixed;
	 * when it compares greater, the product counts as newer than the hotfix.
	 */
	private GSProductVersion m_hotfixProductVersion; // version of the hotfix
														// files all will get
														// same version

	private GSInstalledProduct m_product;
	/**
	 * Base name of the application to look for in the destination: the code adds ".app" on macOS
	 * and ".exe" elsewhere, and string equality with one fixed name selects the message variants
	 * and the versioned bundle lookup.
	 */
	private String m_searchProduct;
	/**
	 * Read only by queryExit to pick a branch; this class never assigns it except through the
	 * setter.
	 */
	private int m_productStatus;
	private int m_selectedAction;
	/**
	 * When true, queryExit toggles the warning panel itself, and exited writes the install
	 * location unless the user chose not to update.
	 */
	private boolean m_showDoNotUpdateOption = false;
	private boolean m_showWarningNextBIMServerAndManagerPanels = false;
	/**
	 * Folder typed by the user for ACTION_CHOOSE_ANOTHER; exited and validateAnotherDestination
	 * read it instead of the found product's location.
	 */
	private String m_AnotherLocation = "";
	/**
	 * Every lookup of this id is cast to GSWelcomePanel and used without a null check, so it must
	 * resolve to such a panel in the tree.
	 */
	private String m_wrongHotfixDestinationPanelId = "";

	/**
	 * @return Returns the m_finderBeanId.
	 */
	public String getFinderBeanId()
	{
		return m_finderBeanId;
	}

	/**
	 * @param finderBeanId The m_finderBeanId to set.
	 */
	public void setFinderBeanId(String finderBeanId)
	{
		this.m_finderBeanId = finderBeanId;
	}

	/**
	 * @return Returns the m_minimumProductVersion.
	 */
	public GSProductVersion getMinimumProductVersion()
	{
		return m_minimumProductVersion;
	}

	/**
	 * @param productVersion The m_minimumProductVersion to set.
	 */
	public void setMinimumProductVersion(GSProductVersion productVersion)
	{
		m_minimumProductVersion = productVersion;
	}

	/**
	 * @return Returns the m_hotfixProductVersion.
	 */
	public GSProductVersion getHotfixProductVersion()
	{
		return m_hotfixProductVersion;
	}

	/**
	 * @param hotfixProductVersion The m_hotfixProductVersion to set.
	 */
	public void setHotfixProductVersion(GSProductVersion hotfixProductVersion)
	{
		this.m_hotfixProductVersion = hotfixProductVersion;
	}

	/**
	 * @return Returns the m_product.
	 */
	public GSInstalledProduct getProduct()
	{
		return m_product;
	}

	/**
	 * @param product The m_product to set.
	 */
	public void setProduct(GSInstalledProduct product)
	{
		this.m_product = product;
	}

	/**
	 * @return Returns the m_searchProduct.
	 */
	public String getSearchProduct()
	{
		return m_searchProduct;
	}

	/**
	 * @param searchProduct The value for searchProduct field to set.
	 */
	public void setSearchProduct(String searchProduct)
	{
		this.m_searchProduct = searchProduct;
	}

	public void setProductStatus(int productStatus)
	{
		m_productStatus = productStatus;
	}

	public int getProductStatus()
	{
		return m_productStatus;
	}

	/**
	 * @param selectedAction the m_selectedAction to set
	 */
	public void setSelectedAction(int selectedAction)
	{
		this.m_selectedAction = selectedAction;
	}

	/**
	 * @return the m_selectedAction
	 */
	public int getSelectedAction()
	{
		return m_selectedAction;
	}

	/**
	 * @param showDoNotUpdateOption the m_showDoNotUpdateOption to set
	 */
	public void setShowDoNotUpdateOption(boolean showDoNotUpdateOption)
	{
		this.m_showDoNotUpdateOption = showDoNotUpdateOption;
	}

	/**
	 * @return the m_showDoNotUpdateOption
	 */
	public boolean isShowDoNotUpdateOption()
	{
		return m_showDoNotUpdateOption;
	}

	/**
	 * @param showWarningNextBIMServerAndManagerPanels the m_showWarningNextBIMServerAndManagerPanels to set
	 */
	public void setShowWarningNextBIMServerAndManagerPanels(boolean showWarningNextBIMServerAndManagerPanels)
	{
		this.m_showWarningNextBIMServerAndManagerPanels = showWarningNextBIMServerAndManagerPanels;
	}

	/**
	 * @return the m_showWarningNextBIMServerAndManagerPanels
	 */
	public boolean isShowWarningNextBIMServerAndManagerPanels()
	{
		return m_showWarningNextBIMServerAndManagerPanels;
	}

	/**
	 * @param anotherLocation the m_anotherLocation to set
	 */
	public void setAnotherLocation(String anotherLocation)
	{
		this.m_AnotherLocation = anotherLocation;
	}

	/**
	 * @return the m_anotherLocation
	 */
	public String getAnotherLocation()
	{
		return m_AnotherLocation;
	}



	/**
	 * @param theId the m_wrongHotfixDestinationPanelId to set
	 */
	public void setWrongHotfixDestinationPanelId(String theId)
	{
		this.m_wrongHotfixDestinationPanelId = theId;
	}

	/**
	 * @return the m_wrongHotfixDestinationPanelId
	 */
	public String getWrongHotfixDestinationPanelId()
	{
		return m_wrongHotfixDestinationPanelId;
	}

	/* (non-Javadoc)
	 * @see com.installshield.wizard.WizardBuilderListener#build(com.installshield.wizard.WizardBuilderSupport)
	 */
	public void build(WizardBuilderSupport support)
	{
		// On macOS, registers the mac utility service with the shared GSServiceManager while the
		// wizard is being built. A failed registration, or an IOException from the block, is only
		// logged, so the build still completes.
		super.build(support);

		try
		{
			if (OS.isMacOSX())
			{
				try
				{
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
			logEvent(this, "err", ioex);
		}
	}

	/* (non-Javadoc)
	 * @see com.installshield.wizard.WizardPanel#queryEnter(com.installshield.wizard.WizardBeanEvent)
	 */
	public boolean queryEnter(WizardBeanEvent event)
	{
		// A null or blank id refuses entry, and m_product is left unchanged.
		if (m_finderBeanId == null || m_finderBeanId.trim().length() == 0)
		{
			logEvent(this, "err", "The finder bean id property is not specified.");
			return false;
		}
		WizardBean finder = getWizardTree().findWizardBean(m_finderBeanId);
		if (finder == null || !(finder instanceof GSInstalledProductFinderAction))
		{
			logEvent(this, "err", "The specified finder bean is not found.");
			return false;
		}
		// The product may be null if the finder found nothing; getProductLocation then yields ""
		// off macOS and null on macOS.
		m_product = ((GSInstalledProductFinderAction)finder).getProduct();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.installshield.wizard.WizardPanel#exited(com.installshield.wizard.WizardBeanEvent)
	 */
	public void exited(WizardBeanEvent event)
	{
		// Runs after the user leaves the panel. For ACTION_CHOOSE_ANOTHER the typed folder is
		// stored; for the other actions the found product's folder is stored; for
		// ACTION_DO_NOT_UPDATE nothing is written.
		if((isShowDoNotUpdateOption())&&(m_selectedAction != ACTION_DO_NOT_UPDATE))
		{
			setProductInstallLocation();
		}
	}

	/* (non-Javadoc)
	 * @see com.installshield.wizard.WizardPanel#queryExit(com.installshield.wizard.WizardBeanEvent)
	 */
	public boolean queryExit(WizardBeanEvent event)
	{
		// Older or old-add-on products with apply chosen. When the do-not-update option is shown,
		// the user may leave even if validation fails (its error has already been displayed), and
		// the warning panel is turned off only on success.
		if(((m_productStatus == PRODUCTSTATUS_FOUNDBUTOLDER)||(m_productStatus == PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON))&&(m_selectedAction == ACTION_APPLY_HOTFIX))
		{
			if(isShowDoNotUpdateOption())
			{
				if(validateDestination())
				{
					//turnoff the wrongHotfixDestinationPanelWizardBean
					WizardBean wizardBean = getWizardTree().findWizardBean(m_wrongHotfixDestinationPanelId);
					GSWelcomePanel wrongHotfixDestinationPanel = (GSWelcomePanel)wizardBean;
					wrongHotfixDestinationPanel.setActive(false);
				}
				return true;
			}
			else
			{
				// Without the option, a failed validation keeps the user on this panel.
				return validateDestination();
			}
		}
		else if(m_productStatus == PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE && m_selectedAction == ACTION_APPLY_HOTFIX && validateDestination())
		{
			WizardBean wizardBean = getWizardTree().findWizardBean(m_wrongHotfixDestinationPanelId);
			GSWelcomePanel wrongHotfixDestinationPanel = (GSWelcomePanel)wizardBean;
			
			// The resolved text fills {0} with the search product and {1} with the product
			// location. Doubling each newline and then turning every newline into <br> gives HTML
			// paragraph breaks: "a\nb" becomes "a<br><br>b".
			String message = myResolveString("$L(GR_Strings, GSInstalledProductCheckPanel.descriptionProductFoundButNewerIFC)", getSearchProduct(), getProductLocation());
				
			message = message.replaceAll("\n", "\n\n");
			message = message + "\n\n";
			message = message + resolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductIFC, $P(displayName))");
			message = message.replaceAll("\n", "<br>");

			wrongHotfixDestinationPanel.setNavigationOptions(0);
			wrongHotfixDestinationPanel.setText(message);
			wrongHotfixDestinationPanel.setActive(true);
			
			//turnoff next panel
			wizardBean = getWizardTree().findWizardBean("turnoffwronghotfixdestinationpanelwizardbean");
			wizardBean.setActive(false);
			
			return true;
		}
		else if(isShowDoNotUpdateOption() && m_selectedAction == ACTION_CHOOSE_ANOTHER )
		{
			// validateAnotherDestination both accepts or rejects the typed folder and, as a side
			// effect, decides what the warning panel shows.
			return validateAnotherDestination();
		}
		// Only reached when none of the branches above returned, because each of them returns.
		if(isShowDoNotUpdateOption() && m_selectedAction == ACTION_DO_NOT_UPDATE)
		{
			//turnoff the wrongHotfixDestinationPanelWizardBean
			WizardBean wizardBean = getWizardTree().findWizardBean(m_wrongHotfixDestinationPanelId);
			GSWelcomePanel wrongHotfixDestinationPanel = (GSWelcomePanel)wizardBean;
			wrongHotfixDestinationPanel.setActive(false);
		}
		// All other status and action combinations leave the panel without any check.
		return true;
	}

	private void setProductInstallLocation()
	{
		// The write target in exited follows the selected action.
		String productLocation = (m_selectedAction == ACTION_CHOOSE_ANOTHER) ? m_AnotherLocation : getProductLocation();
		
		// Convert to Unix style path
		String destination = productLocation;
		// On macOS a ':' marks an HFS path, which is converted to a Unix path; if the service
		// lookup fails, the unconverted string is stored.
		if (OS.isMacOSX() && productLocation.indexOf(':') != -1)	// It is mac style path
		{
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
	
			if (mfService != null)
				destination = mfService.toUnxStylePath(productLocation);
		}
		try
		{
			((ProductService)getService("productService")).setProductBeanProperty("/product.xml", null, "installLocation", destination);
		}
		catch (ServiceException sex)
		{
			logEvent(this, "err", sex);
		}
	}

	private boolean validateDestination()
	{
		// The destination argument is overwritten inside validateDestinationImpl, so passing the
		// same string twice only sets its initial value.
		String productLocation = getProductLocation();
		String destination = productLocation;
		return validateDestinationImpl(destination, productLocation);
	}

	private boolean validateAnotherDestination()
	{
		// Returns false only when base validation or a writability check fails. Every other
		// outcome returns true after the warning panel has been turned off or given a message, so
		// that panel tells the user what is wrong with the folder.
		String productLocation = m_AnotherLocation;
		
		String destination = productLocation;
		boolean validate = validateDestinationImpl(destination, productLocation);
		if (!validate)
			return false;
		
		// Same HFS-to-Unix conversion as in validateDestinationImpl, repeated here because that
		// method's converted value is not returned.
		if (OS.isMacOSX() && productLocation.indexOf(':') != -1)		// It is mac style path
		{
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}

			if (mfService != null)
				destination = mfService.toUnxStylePath(productLocation);
		}

		File locationFolder = new File (destination);
		File application;
		String applicationName;
		if(OS.isMacOSX())
		{
			application = new File (locationFolder, m_searchProduct + ".app");
			applicationName = m_searchProduct + ".app";
			// For the one specially named product, the bundle name includes the hotfix short
			// version, e.g. name + " " + short version + ".app". If that bundle is missing,
			// sibling folders of the destination are scanned instead.
			if(m_searchProduct.equals("ArchiCAD"))
			{
				application = new File (locationFolder, m_searchProduct + " " + m_hotfixProductVersion.getShortVersionString() + ".app");
				applicationName = m_searchProduct + " " + m_hotfixProductVersion.getShortVersionString() + ".app";
				if(!application.exists() && locationFolder.getParentFile().exists())
				{
					File files[] = locationFolder.getParentFile().listFiles();
					// Takes the first entry in listFiles order that matches the prefix, has a
					// four-character year and a year of at least 2010; the order of listFiles is
					// not specified, so with several matches any one may win.
					for(int i=0; i<files.length; i++)
					{
						String name = files[i].getName();
						if(name.startsWith("ArchiCAD SE ") && name.endsWith(".app"))
						{
							// Cuts the 12-character prefix tested above and the 4-character ".app"
							// suffix: a name of that prefix plus "2012.app" gives "2012", which is
							// accepted, while four non-digits parse to 0 and are rejected.
							String yearString = name.substring(12, name.length()-4);
							if(yearString.length() == 4)
							{
								int year = 0;
								try{
									year = Integer.parseInt(yearString);   
								} 
								catch(NumberFormatException e) 
								{ 
									year = 0;
								}
								if(year>=2010)
								{
									application = files[i];
									applicationName = name;
									break;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			application = new File (locationFolder, m_searchProduct + ".exe");
			applicationName = m_searchProduct + ".exe";
		}

		WizardBean wizardBean = getWizardTree().findWizardBean(m_wrongHotfixDestinationPanelId);
		GSWelcomePanel wrongHotfixDestinationPanel = (GSWelcomePanel)wizardBean;
			
		// The warning panel starts inactive, so on every path only a later setActive(true) makes
		// it appear.
		wrongHotfixDestinationPanel.setActive(false);
		
		// Messages show the HFS form of the location on macOS and the path as given elsewhere.
		String showLocationFolder = productLocation;
		if (OS.isMacOSX())
		{
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
			if (mfService != null)
				showLocationFolder = mfService.toHfsStylePath(productLocation);

		}
		// See if a previous version is installed in product directory
		if (application.exists())
		{
			boolean bimServerManagerInBIMServer = false;
			if(!m_searchProduct.equals("ArchiCAD"))
			{
				// For products other than the specially named one, a destination whose upper-cased
				// path ends in the TEAMWORKSERVER folder (with either separator) is not checked
				// further and gets the no-product warning.
				if(locationFolder.getAbsolutePath().toUpperCase().endsWith("\\TEAMWORKSERVER") || locationFolder.getAbsolutePath().toUpperCase().endsWith("/TEAMWORKSERVER"))
				{
					bimServerManagerInBIMServer = true;
				}
			}
			if (!bimServerManagerInBIMServer)
			{
				// A null result (no product detected in the folder) also falls through to the
				// no-product warning below.
				GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
				if(ip!= null)
				{	
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					String countryFilter = "";
					
					// The country filter bean is optional; without it the filter stays "" and only
					// the unfiltered comparison is made.
					WizardBean tempWizardBean = getWizardTree().findWizardBean("countryfilterwizardaction");
					if(tempWizardBean != null)
					{
						CountryFilterWizardAction countryFilterWizardAction = (CountryFilterWizardAction)tempWizardBean;
						countryFilter = countryFilterWizardAction.getCountryFilter();
					}
		
					boolean isSameProduct = false;
					// The comparison is first made with an empty filter; only when it matches and
					// a filter exists is it repeated with the filter. A failure there shows the
					// unsupported-country warning, and the chained assignment also updates
					// isSameProduct.
					isSameProduct = comparator.isSameProduct(ip.getProductVersion(), getHotfixProductVersion(), "");
					if(isSameProduct && !countryFilter.equals(""))
					{
						boolean goodForCountryFilter = isSameProduct = comparator.isSameProduct(ip.getProductVersion(), getHotfixProductVersion(), countryFilter);
						if(!goodForCountryFilter)
						{
							String message;
							if(m_searchProduct.equals("ArchiCAD"))
								message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNotSupportedCountry)", getMinimumProductVersion().getShortVersionString(), ip.getProductVersion().getLanguage(), showLocationFolder);
							else
								message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNotSupportedCountryBIMServerManager)", ip.getProductVersion().getLanguage(), showLocationFolder);
						
							wrongHotfixDestinationPanel.setNavigationOptions(5);
							wrongHotfixDestinationPanel.setText(message);
							wrongHotfixDestinationPanel.setActive(true);

							return true;
						}
					}
					if(isSameProduct)
					{
						// The comparator's sign is used: >= 0 against the minimum means the
						// installed version is at least the minimum. A version below the minimum
						// skips this block and gets the no-product warning.
						int cmpResultMinimum = comparator.compare(ip.getProductVersion(), getMinimumProductVersion());
						int cmpResultHotfix = comparator.compare(ip.getProductVersion(), getHotfixProductVersion());
						
						// When the applyhotfixtoself bean exists, equal versions go to the else
						// branch, where a difference of 0 is not > 0, so only the writability
						// check runs and no hotfixed warning is shown.
						WizardBean applyHotfixToSelf = getWizardTree().findWizardBean("applyhotfixtoself");
						
						if (cmpResultMinimum >= 0)
						{
							// the installed product version is the same as the hotfix version
							if(cmpResultHotfix == 0 && applyHotfixToSelf == null)
							{
								// With equal versions, finding no older add-on means the product
								// is already hotfixed. Finding one means the hotfix is still worth
								// applying, provided the folder is writable.
								if(!foundOldAddOn(getMinimumProductVersion().getBuildNumber(), destination))
								{
									String message;
									if(m_searchProduct.equals("ArchiCAD"))
										message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProduct)", getMinimumProductVersion().getShortVersionString(), showLocationFolder);
									else
										message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProductBIMServerManager)", showLocationFolder);
								
									wrongHotfixDestinationPanel.setNavigationOptions(5);
									wrongHotfixDestinationPanel.setText(message);
									wrongHotfixDestinationPanel.setActive(true);

									return true;
								}
								else 
								{
									try
									{
										FileService fileService = (FileService) getService("fileService");
										fileService.validateFileName(destination);
										if (isDirectoryWritable(fileService, destination))
										{
											if(m_searchProduct.equals("ArchiCAD"))
											{
												String message = myResolveString("$L(GR_Strings, GSInstalledProductCheckPanel.descriptionProductFoundButOlderAddOn)", getHotfixProductVersion().getShortVersionString(), Integer.toString(getHotfixProductVersion().getBuildNumber()), showLocationFolder);
												
												message = message + "\n\n";
												message = message + resolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningOlderAddOn)");
												message = message.replaceAll("\n", "<br>");
												// Only the specially named product gets the add-on
												// notice; for the others the panel stays off and the
												// user simply continues.
												wrongHotfixDestinationPanel.setNavigationOptions(0);
												wrongHotfixDestinationPanel.setText(message);
												wrongHotfixDestinationPanel.setActive(true);
											}
											return true;
										}
										showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[]{ destination } );
										return false;
									}
									catch ( ServiceException sex )
									{
										showErrorMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage() );
										return false;
									}
								}
							}
							else
							{	
								// Newer than the hotfix: warn and let the user leave. Otherwise
								// the version lies between the minimum and the hotfix, and only a
								// writable folder is required.
								if(cmpResultHotfix > 0)//Newer Product than the hotfix
								{
									String message;
									if(m_searchProduct.equals("ArchiCAD"))
										message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProduct)", getMinimumProductVersion().getShortVersionString(), showLocationFolder);
									else
										message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductBIMServerManager)", showLocationFolder);
								
									wrongHotfixDestinationPanel.setNavigationOptions(5);
									wrongHotfixDestinationPanel.setText(message);
									wrongHotfixDestinationPanel.setActive(true);
	
									return true;
								}
								else
								{
									try
									{
										FileService fileService = (FileService) getService("fileService");
										fileService.validateFileName( destination );
										if ( isDirectoryWritable(fileService, destination) )
										{
											return true;
										}
										else
										{
											showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[]{ destination } );
											return false;
										}
									}
									catch ( ServiceException sex )
									{
										showErrorMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage() );
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Reached when no application exists, the folder is a server folder, no product is
		// detected, the product differs, or its version is below the minimum.
		String message;
		if(m_searchProduct.equals("ArchiCAD"))
			message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProduct)", getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationName);
		else
			message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProductBIMServerManager)", showLocationFolder, applicationName);
		
		wrongHotfixDestinationPanel.setNavigationOptions(5);
		wrongHotfixDestinationPanel.setText(message);
		wrongHotfixDestinationPanel.setActive(true);

		return true;
	}

	private boolean foundOldAddOn(int minimumBuildNumber, String destination)
	{
		// Without the version-check bean, or when the platform service cannot be obtained, the
		// answer is false, meaning no old add-on.
		WizardBean wizardBean = getWizardTree().findWizardBean("VERSIONCHECKSECTIONWizardAction");
		if( wizardBean == null )
			return false;
		
		VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)wizardBean;
		String[] versionCheckFiles = versionCheckWizardAction.getFiles();

		Win32Service ws = null;
		GSMacPropertyListService pls = null;
		String pListFilePath = "";
		if (!OS.isMacOSX())
		{
			try
			{
				ws = (Win32Service) getServices().getService( "win32Service" );
			}
			catch ( ServiceException se )
			{
				return false;
			}
		}
		else
		{
			try
			{
				pls = (GSMacPropertyListService)GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				return false;
			}
		}
		/* Search the files based on path, loads from source list if first time */
		GSFileList fileList = GSFileListCache.getFileList(new File(destination));
		fileList = fileList.filter("_backup");
		fileList = fileList.filter("PreviousLP_XMLConverter");
		fileList = fileList.filter("Start BIM Server Control Center.app");
		fileList = fileList.filter("uninstaller.app");

		for (int i=0; i < versionCheckFiles.length; ++i)
		{
			File f[] = null;

			try
			{
				if (!OS.isMacOSX())
				{
					// Off macOS each listed file is searched directly; on macOS the bundle's
					// Info.plist is searched. When a name matches more than once, that file is
					// skipped.
					f = fileList.searchMore(new File(versionCheckFiles[i]));
				}
				else
				{
					f = fileList.searchMore(new File(versionCheckFiles[i] + "/Info.plist"));
				}
			}
			catch (GSFileList.MulipleMatchesException e)
			{
				f = null; // Just skip
			}

			if (f != null && f.length > 0)
			{
				for (int j = 0; j < f.length; ++j)
				{

					int posDot;
					if (!OS.isMacOSX())
					{
						String foundFilePath = f[j].getAbsolutePath();

						int mostVersionOriginalFile; //most important 32 bit
						int leastVersionOriginalFile; // least important 32 bit
						try {
							// A ServiceException while reading the file's version info skips only
							// that file.
							mostVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionMS();
							leastVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionLS();
						}
						catch (ServiceException se)
						{
							continue;
						}

						String versionString = versionCheckWizardAction.getVersion();
						String versionStringMinor = "0";

						//"12.2" ==> "12",  "2"
						posDot = versionString.indexOf(".");
						if (posDot != -1) 
						{
							versionStringMinor = versionString.substring(posDot+1);
							versionString = versionString.substring(0, posDot);
						}

						// Packs the hotfix version like the most significant 32 bits of a Windows
						// fixed file version: major in the high 16 bits and minor in the low 16
						// bits. "12.2" gives 12 * 65536 + 2 = 786434; "12" gives minor "0" and
						// 786432.
						int mostVersionHotfixFile = Integer.parseInt(versionString) * 0x10000 + Integer.parseInt(versionStringMinor);
						int leastVersionHotfixFile = Integer.parseInt(versionCheckWizardAction.getBuildNumber());
						
						// A file with a different major or minor version is ignored; with the same
						// one, a least-significant part below the hotfix build number marks an old
						// add-on.
						if (mostVersionOriginalFile != mostVersionHotfixFile) continue;

						if (leastVersionOriginalFile < leastVersionHotfixFile)
							return true; //found old add-on
					}
					else
					{
						pListFilePath = f[j].getAbsolutePath();

						GSMacPropertyList propertyList = null;
						try
						{
							// An IOException leaves propertyList null, so the file is skipped.
							propertyList = pls.openPropertyList(pListFilePath);
						}
						catch (IOException ioex)
						{
						}

						if (propertyList != null)
						{
							// Example: "12.2.0 (4020)" gives major "12", minor "2" and build
							// "4020". A value with fewer than two dots, such as "12.2 (4020)", or
							// without both parentheses is skipped.
							String longVersionString = propertyList.getProperty("/CFBundleShortVersionString");

							// major version: before the first dot
							String versionString;
							String versionStringMinor;
							String versionStringFix;
							posDot = longVersionString.indexOf(".");
							if (posDot != -1) 
								versionString = longVersionString.substring(0, posDot);
							else
								continue;

							// minor version: between the first and the second dot
							int posDot2 = longVersionString.indexOf(".",posDot+1);
							if (posDot2 != -1) 
								versionStringMinor = longVersionString.substring(posDot+1, posDot2);
							else
								continue;

							// build number: between the last brackets
							int posBeginBracket = longVersionString.lastIndexOf("(");
							int posEndBracket = longVersionString.lastIndexOf(")");

							if (posBeginBracket != -1 && posEndBracket != -1) 
								versionStringFix = longVersionString.substring(posBeginBracket+1, posEndBracket-0);
							else
								continue;

							int versionNum = 0;
							int versionMinorNum = 0;
							// The hotfix version is split the same way, with minor 0 when it has
							// no dot. The add-on is old only when major and minor both match and
							// the installed build number is lower.
							posDot = versionCheckWizardAction.getVersion().indexOf(".");
							if (posDot == -1)
								versionNum = Integer.parseInt(versionCheckWizardAction.getVersion());
							else
							{
								versionNum = Integer.parseInt(versionCheckWizardAction.getVersion().substring(0, posDot));
								versionMinorNum = Integer.parseInt(versionCheckWizardAction.getVersion().substring(posDot+1));
							}
							if(Integer.parseInt(versionString) == versionNum && Integer.parseInt(versionStringMinor) == versionMinorNum)
							{
								if(Integer.parseInt(versionStringFix) < Integer.parseInt(versionCheckWizardAction.getBuildNumber()))
								{
									return true;
								}
							}
						}
					}
				} //endfor
			} 
		}

		// No checked file was older, or none was found at all.
		return false;
	}

	private boolean validateDestinationImpl(String destination, String productLocation)
	{
		// On macOS an HFS path must name a volume found in listVolumes (compared without case);
		// otherwise the user is told and false is returned. If the service lookup fails,
		// destination keeps the value passed in.
		if (OS.isMacOSX() && productLocation.indexOf(':') != -1)	// It is mac style path
		{
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}

			if (mfService != null)
			{
				String volume = mfService.getVolumeFromHfsPath(productLocation);
				String[] volumes = mfService.listVolumes();
				boolean found = false;
				if (volumes != null && volumes.length > 0)
				{
					for (int i = 0; i < volumes.length; ++i)
					{
						if (volumes[i].equalsIgnoreCase(volume))
						{
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					try
					{
						getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.invalidVolume"), 4 );
						return false;
					}
					catch (ServiceException sex)
					{
						// A failure to show the message becomes an unchecked Error that propagates
						// out of the validation.
						throw new Error("Failed to show error message.");
					}
				}

				destination = mfService.toUnxStylePath(productLocation);
			}
		}
		else
		{
			destination = productLocation;
		}

		// Whitespace-only paths get the specify-directory message before any file-system checks
		// run.
		if ( com.installshield.util.StringUtils.isWhitespace( destination ) )
		{
			showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "DestinationPanel.specifyDirectory" );
			return false;
		}
		else if (destination.indexOf('!') != -1)
		{
			// Paths containing a '!' character are rejected.
			String title = LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory");
			String message = LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.invalidCharacter");
			showErrorMessage( title, message);
			return false;
		}
		try
		{
			FileService fileService = (FileService) getService( "fileService" );
			// validateFileName reports an invalid name as a ServiceException; its message is shown
			// and false is returned.
			fileService.validateFileName( destination );
			if ( isDirectoryWritable(fileService, destination) )
			{
				return true;
			}
			else
			{
				showLocalizedErrorMessage( "com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory", "notWritable", new String[]{ destination } );
				return false;
			}
		}
		catch ( ServiceException sex )
		{
			showErrorMessage( LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources", "DestinationPanel.destinationDirectory"), sex.getMessage() );
			return false;
		}
	}

	private boolean isDirectoryWritable(FileService fileService, String directory)
	{
		try
		{
			// An existing directory must be writable; otherwise the IOException below is logged as
			// a warning and false is returned.
			if(fileService.fileExists(directory))
			{
				if(!fileService.isDirectoryWritable(directory))
				{
					throw new IOException("Directory exists and its read-only");
				}
			}
			ArrayList<String> create = new ArrayList<String>();
			ArrayList<String> delete = new ArrayList<String>();
			// Collects each missing level up to the first existing ancestor. For /a/b/c where only
			// /a exists, this gives [/a/b/c, /a/b], and reversing it creates parents first: /a/b,
			// then /a/b/c.
			for ( String dir = directory; dir != null && !fileService.fileExists( dir ); dir = fileService.getParent( dir ) )
			{
				create.add( dir );
			}
			Collections.reverse( create );
			try
			{
				for(Iterator<String> ci = create.iterator(); ci.hasNext(); )
				{
					String dir = ci.next();
					fileService.createDirectory( dir );
					delete.add( dir );
				}
			}
			finally
			{
				Collections.reverse( delete );
				for(Iterator<String> di = delete.iterator(); di.hasNext(); )
				{
					String dir = di.next();
					fileService.deleteDirectory( dir );
				}
			}
			// Success means every missing level could be created; an existing writable directory
			// has nothing to create and passes directly.
			return true;
		}
		catch ( ServiceException sex )
		{
			logEvent(this, "wrn", sex.getMessage() );
		}
		catch ( IOException ioex )
		{
			logEvent(this, "wrn", ioex.getMessage() );
		}
		return false;
	}

	private String myResolveString( String theString, String param1 )
	{
		// Resolves the localized key, then replaces every literal "{0}" with the argument; no
		// MessageFormat parsing takes place, so quotes and format types in the text are left
		// untouched.
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		return ret;
	}

	private String myResolveString( String theString, String param1, String param2 )
	{
		// Same literal replacement for "{0}" and "{1}", in that order.
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		return ret;
	}

	private String myResolveString( String theString, String param1, String param2, String param3 )
	{
		// Same literal replacement for "{0}", "{1}" and "{2}"; the three-argument messages pass
		// the version, a language or location, and a location or application name.
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		ret = ret.replace("{2}", param3);
		return ret;
	}
	
	private void showErrorMessage( String title, String message )
	{
		try
		{
			// Failing to display the message is turned into an Error rather than being ignored.
			getWizard().getServices().displayUserMessage( title, message, 4 );
		}
		catch ( ServiceException sex )
		{
			throw new Error( "Failed to show error message." );
		}
	}

	private void showLocalizedErrorMessage( String bundle, String title, String message )
	{
		try
		{
			// The title and message are both resolved from the same bundle before display.
			getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve(bundle, title),
				LocalizedStringResolver.resolve(bundle, message), 4 );
		}
		catch ( ServiceException sex )
		{
			throw new Error( "Failed to show error message." );
		}
	}

	private void showLocalizedErrorMessage( String bundle, String title, String message, String[] messageArguments )
	{
		try
		{
			// The message is resolved with its arguments, so the destination path appears in the
			// not-writable text.
			getWizard().getServices().displayUserMessage( LocalizedStringResolver.resolve(bundle, title),
				LocalizedStringResolver.resolve(bundle, message, messageArguments), 4 );
		}
		catch ( ServiceException sex )
		{
			throw new Error( "Failed to show error message." );
		}
	}
	
	public String getProductLocation()
	{
		// On macOS the caller gets the HFS form, which validateDestinationImpl and
		// setProductInstallLocation convert back when they see a ':'.
		if (OS.isMacOSX())
		{
			return getProductLocationImplMac();
		}
		else
		{
			return getProductLocationImpl();
		}
	}

	public String getRealProductLocation()
	{
		// Returns the plain absolute path whatever the platform, so it skips the HFS conversion.
		return getProductLocationImpl();
	}

	private String getProductLocationImplMac()
	{
		GSInstalledProduct product = getProduct();
		// With no product the result is null here, while getProductLocationImpl returns "". If the
		// service lookup fails, the Unix absolute path is returned instead.
		if (product != null)
		{
			// Convert the Unix path to Mac style path
			GSMacFileUtilsService mfService = null;
			try
			{
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, this);
			}
			catch (GSServiceException gssex)
			{
				logEvent(this, "err", gssex);
			}
	
			if (mfService != null)
				return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
			else
				return getProductLocationImpl();
		}
		return null;
	}

	private String getProductLocationImpl()
	{
		GSInstalledProduct product = getProduct();
		if (product != null)
		{
			// Uses the product's install folder as an absolute path; "" when no product was found.
			return product.getProductInstallLocation().getAbsolutePath();
		}
		return "";
	}
}
