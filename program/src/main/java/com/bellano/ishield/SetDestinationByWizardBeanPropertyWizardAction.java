/*
 * When run, sets the installLocation property of the root product bean in /product.xml to the
 * resolved destination. The product's bean ID is read from the root of the software object tree.
 * build declares productService so the lookup succeeds at runtime.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetDestinationByWizardBeanPropertyWizardAction extends WizardAction {

	private String destination = "";
	
	public void execute(WizardBeanEvent evt) {
		SetInstallLocation( destination );
	}
	
	private void SetInstallLocation(String p_intallLocationPath) {
		
		String productID = "";
		
		try {
			ProductService ps = (ProductService) getService("productService");
			
			ProductTree tree = ps.getSoftwareObjectTree("/product.xml",null);
			
			ProductBean root = tree.getRoot();
			// Assumes the tree root is a Product; any other type throws ClassCastException.
			Product product = (Product)root;
			productID = product.getBeanId();
			
			// Resolves at execute time, so variables in destination take their values from that
			// point in the wizard.
			ps.setProductBeanProperty( "/product.xml", productID, "installLocation", resolveString( p_intallLocationPath ));
		}
		catch (ServiceException se) {
			// On a service failure the install location is left unchanged, with no logging.
			return;
		}
	}
	
	public void build(WizardBuilderSupport support) {
		support.putRequiredService( "productService" );
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}
}
