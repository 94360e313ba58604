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

/** Update actions may be country specific.
 *  That is, there may be a GER, ENU, etc. version of an action.
 *
 *  First we will know the country of the already installed product.
 *  Second we will know the country of the hot fix.
 *
 *  1. If the hot fix is not generic, then this code will not do anything.
 *
 *  2. If the hot fix is generic, then this code will:
 *     a. Iterate the product tree and turn off all features of other countries' code replace, new and file replace sections
 *     b. Iterate the installwizard actions and turn off all remove or rename section actions of other countries
 *
 */
public class TurnOffOtherCountryActions extends WizardAction{
	//
	// The id of the GSInstalledProductCheckPanel bean,
	// it will be used to interrogate the hotfix country.
	//
	private String GSInstalledProductCheckPanelId = "";


    /**
     * Applies a generic ("GEN") hot fix to one country. Features and install wizard actions whose
     * country prefix differs from the installed product's country are switched off.
     */
    public void execute( WizardBeanEvent event ){

		//
		// Determine install location and the country of the installed product.
		//
		String installLocation = this.resolveString("$P(absoluteInstallLocation)");
		File locationFolder = new File( installLocation );

		GSInstalledProduct installedProduct = GSInstalledProductFinder.createInstalledProduct(locationFolder);
		if( installedProduct == null)
		{
			// If no installed product is recognised at the install location, every feature and
			// action stays as it is.
			return;
		}
		String installedCountry = installedProduct.getProductVersion().getLanguage();

		//
		// Determine the country of the hot fix.
		//
		WizardBean wizardBean = this.getWizardTree ().findWizardBean ( this.GSInstalledProductCheckPanelId );
		// The panel bean must exist under the configured id, as it is used without a null check.
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		GSProductVersion hotfixIp = gsInstalledProductCheckPanel.getHotfixProductVersion();
		String hotfixCountry = hotfixIp.getLanguage();

		//
		// The hot fix is country neutral, then this code will perform actions
		// If the hot fix is country specific, then this code will do nothing.
		//
		if( hotfixCountry.compareTo( "GEN" ) != 0 )
		{
			// A country-specific hot fix keeps every section active.
			return;
		}
    	//
    	//a. Iterate the product tree top-level nodes, and check if they are features.
		//   ( The code replacement features are siblings. )
		//   If a feature is a replacement code section feature, and it does not start with the
		//   identified country id then update the product tree to turn it off.
    	//
    	this.turnOffFeatures( installedCountry );
    	//
    	//b. Iterate the installwizard actions, and turn off all country specific remove or rename sections.
    	//
		this.turnOffRemoveActions( installedCountry );
		this.turnOffRenameActions( installedCountry );
    }

    /**
     * Only direct children of the product root are examined. Any ServiceException stops the scan,
     * and features already switched off stay off.
     */
    private void turnOffFeatures(String installedCountry){
		try
		{
	        String PRODUCT_MAP = "/product.xml";
			ProductService productService = (ProductService)this.getService( "productService" );
			ProductTree productTree = productService.getSoftwareObjectTree(PRODUCT_MAP,null);
			ProductBean root = productTree.getRoot();
			int childCount = productTree.getChildCount(root);
			for( int i=0; i<childCount; i++ )
			{
				ProductBean bean = productTree.getChild( root, i );
				if(bean instanceof ProductFeature)
				{
					String beanId = bean.getBeanId();
					String displayName = "";
					try
					{
						displayName = (String)productService.getProductBeanProperty(PRODUCT_MAP,beanId,"displayName");
					}
					catch(ServiceException e)
					{
						return;
					}
					// A bare section name has no country prefix and is never switched off. The
					// leading space in each suffix ensures a prefix exists, so "GER NEW SECTION"
					// is handled and "NEW SECTION" is skipped.
					if( ( 	( displayName.compareTo( "CODE REPLACE SECTION" ) != 0 && displayName.endsWith( " CODE REPLACE SECTION" ) ) ||
							( displayName.compareTo( "NEW SECTION" ) != 0 && displayName.endsWith( " NEW SECTION" ) ) ||
							( displayName.compareTo( "FILE REPLACE SECTION" ) != 0 && displayName.endsWith( " FILE REPLACE SECTION" ) ) ) )
					{
						// The country is the text before the first space, so "GER FILE REPLACE
						// SECTION" gives "GER".
						int pos = displayName.indexOf( ' ' );
						String featureCountry = displayName.substring( 0, pos );
						if( featureCountry.compareTo( installedCountry ) != 0 )
						{
					        // because the hot fix is country neutral, and this feature is not of the installed country
					        // we'll have to get rid of it.
							try
							{
								// The property value is passed as the string "False", not a
								// boolean.
								productService.setProductBeanProperty(PRODUCT_MAP, beanId, "active", "False" );
							}
							catch(ServiceException e)
							{
								return;
							}
						}
					}
				}
			}
		}
		catch(ServiceException e)
		{
			return;
		}
	}


	private void turnOffRemoveActions( String installedCountry )
	{
		//
		// Iterate the installwizard actions, and turn off all country specific remove sections.
		//
		WizardBean installWizardSequence = this.getWizardTree ().findWizardBean( "installwizardsequence" );
    	// Only direct children of installwizardsequence are visited; actions nested deeper keep
    	// their state.
    	WizardBean wizardBean = this.getWizardTree ().getFirstChild( installWizardSequence );
    	for(;;)
    	{
    		if( wizardBean == null )
    		{
    			break;
    		}

    		String beanId = wizardBean.getBeanId();

    		// The bare id with no prefix is left active.
    		if( ( beanId.compareTo( "REMOVESECTIONWizardAction" ) != 0 &&
    			  beanId.endsWith  ( "REMOVESECTIONWizardAction" ) ) )
    		{
    			// The country is always the first three characters, so
    			// "GERREMOVESECTIONWizardAction" gives "GER". A prefix of any other length yields
    			// a mismatch, and the action is switched off.
    			String removeActionCountry = beanId.substring( 0, 3 );
    			if( removeActionCountry.compareTo( installedCountry ) != 0 )
    			{
    				wizardBean.setActive( false );
    			}
    		}

    		wizardBean = getWizardTree ().getNextSibling( wizardBean );
    	}
    }


    private void turnOffRenameActions( String installedCountry )
	{
		//
		// Iterate the installwizard actions, and turn off all country specific rename sections.
		//
		WizardBean installWizardSequence = this.getWizardTree ().findWizardBean( "installwizardsequence" );
    	WizardBean wizardBean = this.getWizardTree ().getFirstChild( installWizardSequence );
    	for(;;)
    	{
    		if( wizardBean == null )
    		{
    			break;
    		}

    		String beanId = wizardBean.getBeanId();

    		if( ( beanId.compareTo( "RENAMESECTIONWizardAction" ) != 0 &&
    			  beanId.endsWith  ( "RENAMESECTIONWizardAction" ) ) )
    		{
    			// Same three-character rule as for remove sections.
    			String renameActionCountry = beanId.substring( 0, 3 );
    			if( renameActionCountry.compareTo( installedCountry ) != 0 )
    			{
    				wizardBean.setActive( false );
    			}
    		}

    		wizardBean = getWizardTree ().getNextSibling( wizardBean );
    	}
    }


	public void build( WizardBuilderSupport support ){
		// productService must be declared here so that getService can supply it at run time.
		support.putRequiredService("productService");
	}

	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId)
	{
	    this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}
	public String getGSInstalledProductCheckPanelId()
	{
		return this.GSInstalledProductCheckPanelId;
	}
	}
