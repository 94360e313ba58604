/*
 * Sets the installLocation property of the /product.xml product bean to the location that the BIM
 * Server finder action reported. If that finder bean is not in the wizard tree, nothing is
 * changed, and a ServiceException is logged rather than thrown.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetInstallLocationToBS extends WizardAction
{
	public	void	execute( WizardBeanEvent event )
	{
		WizardBean wizardBean = getWizardTree().findWizardBean( "gsinstalledbimserverfinderaction" );
		if ( wizardBean == null )
			return;
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction)wizardBean;	
		// The "Real" variant of the found location is stored here, while the multi-hotfix preview
		// displays getFoundInstallLocation instead.
		String	location = gsInstalledBIMServerFinderAction.getFoundInstallLocationReal();
		try {
			( (ProductService) getService( "productService" )).setProductBeanProperty( "/product.xml", null, "installLocation", location );
		} catch ( ServiceException sex ) {
			logEvent( this, "err", sex );
		}
	}
	public	void	build( WizardBuilderSupport support )
	{
		// Declares productService as required so that getService("productService") in execute can
		// obtain it.
		support.putRequiredService( "productService" );
	}
}
