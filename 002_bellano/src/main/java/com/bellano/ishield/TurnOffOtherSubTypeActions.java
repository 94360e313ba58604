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
 * Wizard action that deactivates FILE REPLACE SECTION features whose name begins with a sub-type
 * other than the installed product's type.
 */
public class TurnOffOtherSubTypeActions extends WizardAction
{
	// "GSInstalledProductCheckPanel" bean's id that is used to get information about the installed GS product
	private	String	GSInstalledProductCheckPanelId = "";
	
	/**
	 * Does nothing when no product is installed at the install location. There is no hotfix
	 * country check and no BIM server fallback here.
	 */
	public void execute( WizardBeanEvent event )
	{
		// get the current installation location
		String	installLocation = resolveString( "$P(absoluteInstallLocation)" );
		String	bimServerSubFolder = "";
		File	locationFolder = new File( installLocation );
		
		// get an installed GS product for the current directory
		GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct( locationFolder );
		if(ip == null)
		{
			return;
		}
		
		// get subtype of the installed product
		String installedSubType = ip.getProductVersion().getProductType();

		// get information about the installed GS product
		WizardBean wizardBean = getWizardTree().findWizardBean( GSInstalledProductCheckPanelId );
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		
		// turn off other subtype installation features
		turnOffFeatures(installedSubType);
	}
	
	// turn off other subtype installation features
	private void	turnOffFeatures(String installedSubType)
	{
		// A feature that cannot be turned off is logged and the pass goes on. Any other
		// ServiceException ends the pass, leaving features already deactivated off and the rest
		// unchanged.
		try
		{
			ProductService ps = (ProductService) getService("productService");
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			ProductBean root = t.getRoot();
			int c = t.getChildCount(root);
			// Only direct children of the product root are examined.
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
						// The bare name belongs to the base product and stays active.
						if (displayName.compareTo("FILE REPLACE SECTION") == 0)
						{	// this is a real installed product: don't turn it off
						}
						else if (displayName.endsWith(" FILE REPLACE SECTION"))
						{	// this is a hotfix section for a sub-type specific installed product
							// The sub-type is the text up to the first space, so "PRO FILE REPLACE
							// SECTION" gives "PRO". It must equal the installed product type
							// exactly.
							int pos = displayName.indexOf( ' ' );
							String featureSubType = displayName.substring( 0, pos );
							if(featureSubType.compareTo( installedSubType ) == 0)
							{	// installed sub-type and feature sub-type are the same: don't turn it off
							}
							else
							{	// installed sub-type and feature sub-type differ: turn it off
								try
								{
									ps.setProductBeanProperty("/product.xml",
																		beanId,
																		"active",
																		"False");
								}
								catch(ServiceException ex)
								{	// log it and go on with the other features
									logEvent( this, "err", ex );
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

	/**
	 * Declares productService so that getService can find it when the wizard runs.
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
}
