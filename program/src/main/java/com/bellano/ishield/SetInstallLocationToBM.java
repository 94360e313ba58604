package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetInstallLocationToBM extends WizardAction {

	/**
	 * Writes the chosen manager location into installLocation in product.xml. Selected action
	 * ACTION_APPLY_HOTFIX takes the installed product's location; any other value takes the panel's
	 * alternative location. Without the panel bean nothing changes.
	 */
	public void execute(WizardBeanEvent event) {
		WizardBean mywizard					= null;
		mywizard							= getWizardTree().findWizardBean("gsinstalledproductcheckpanelbimservermanager");
		if (mywizard == null)
			return;
		GSInstalledProductCheckPanel gsInstalledProductCheckPanelBIMServerManager = (GSInstalledProductCheckPanel)mywizard;
		
		String location = "";
		if (gsInstalledProductCheckPanelBIMServerManager.getSelectedAction() == GSInstalledProductCheckPanel.ACTION_APPLY_HOTFIX)
			location = gsInstalledProductCheckPanelBIMServerManager.getProduct().getProductInstallLocation().getAbsolutePath();
		else
			location = gsInstalledProductCheckPanelBIMServerManager.getAnotherLocation();
		
		try {			
			((ProductService)getService("productService")).setProductBeanProperty("/product.xml",null,"installLocation", location);
		}
		catch( ServiceException sex ) {
			logEvent( this, "err", sex );
		}
	}

	public void build(WizardBuilderSupport support) {
		// productService must be declared here for getService("productService") to work in
		// execute.
		support.putRequiredService("productService");
	}
}
