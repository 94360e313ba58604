/*
 * Prepares the wizard for a fresh install in three steps. First it marks the "isalreadyinstalled"
 * bean as not installed. Then it writes the resolved install location into the installLocation
 * property of the root product bean of /product.xml. Last, it turns on the delete software object
 * action. build declares productService, which SetInstallLocationOfProduct later looks up by that
 * name.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class PrepareFreshWizardAction
extends WizardAction
{
    /**
     * Passed through resolveString before use, so it may hold wizard placeholders; left at "", the
     * product's installLocation is set to the resolved empty string.
     */
    private String installLocation = "";

    	public void execute( WizardBeanEvent event )
	{
            // The bean's status is changed before the location is written, and the delete action
            // is activated only after both steps have run.
            WizardBean mywizard = getWizardTree().findWizardBean( "isalreadyinstalled" );
            IsAlreadyInstalled isAlreadyInstalled = ( IsAlreadyInstalled )mywizard;
            isAlreadyInstalled.setInstalledStatus( "notinstalled" );

            SetInstallLocationOfProduct( resolveString( installLocation ) );

            mywizard = getWizardTree().findWizardBean( "deletesoftwareobjectwizardaction" );
            DeleteSoftwareObjectWizardAction deleteSoftwareObjectWizardAction = ( DeleteSoftwareObjectWizardAction )mywizard;
            deleteSoftwareObjectWizardAction.setActive( true );
    }

        public void setInstallLocation( String installLocation )
	{
		this.installLocation = installLocation;
	}	

	public String getInstallLocation()
	{
		return installLocation;
	}

        private void SetInstallLocationOfProduct( String installLocation  )
	{
		// A ServiceException from any step leaves the property as it was and is not reported.
		try
                {
			ProductService ps = (ProductService) getService( "productService" );
                        ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
			ProductBean root = t.getRoot();
                        // The tree's root is taken to be the Product, and its bean id selects
                        // which bean's property is written.
                        Product product = ( Product )root;
                        String productID = product.getBeanId();
                        ps.setProductBeanProperty( "/product.xml", productID, "installLocation", installLocation );
		}
		catch( ServiceException e )
                {
                }
	}
	
	/**
	 * Registering productService here is what lets getService( "productService" ) succeed when the
	 * action runs.
	 */
	public void build(WizardBuilderSupport builder)
	{
            builder.putRequiredService( "productService" );
	}
}
