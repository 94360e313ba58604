/*
 * Writes the active property of the product bean named by stringBeanId in /product.xml as True or
 * False, following booleanActive. A ServiceException from the product service is logged and
 * execute returns without rethrowing.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

// Sets the active property of a product bean

public class SetFeatureActiveProperty extends WizardAction {

    /**
     * execute passes this id to the product service as it stands, so set it before the action
     * runs.
     */
    private String stringBeanId = "";
    /**
     * Defaults to true, so execute writes True unless setBooleanActive(false) was called first.
     */
    private boolean booleanActive = true;

	public void execute( WizardBeanEvent event )
	{
		try
		{
			ProductService ps = ( ProductService ) getService( "productService" );
            if ( booleanActive )
            {
    			// The property is written as the string True or False, not as a Java boolean.
    			ps.setProductBeanProperty( "/product.xml", stringBeanId, "active", "True" );
            }
            else
            {
    			ps.setProductBeanProperty( "/product.xml", stringBeanId, "active", "False" );
            }
		}
		catch ( ServiceException e )
		{
			// The error is only logged, so the wizard goes on with the property left unchanged.
			logEvent( this, "err", e );
		}
	}

    /**
     * @param stringBeanId the stringBeanId to set
     */
    public void setStringBeanId( String stringBeanId ) 
    {
        this.stringBeanId = stringBeanId;
    }

    /**
     * @return the stringBeanId
     */
    public String getStringBeanId() 
    {
        return stringBeanId;
    }

    /**
     * @param booleanActive the booleanActive to set
     */
    public void setBooleanActive( boolean booleanActive ) 
    {
        this.booleanActive = booleanActive;
    }

    /**
     * @return the booleanActive
     */
    public boolean isBooleanActive() 
    {
        return booleanActive;
    }
}
