/*
 * Copies the installed portal server folder path reported by the EBS information action into the
 * installLocation property of /product.xml through the product service, then logs that location. A
 * ServiceException from the product service is logged and does not stop the action, so the log
 * line still runs. build declares productService as required so that getService can supply it at
 * run time.
 */
package com.bellano.ishield;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

public class SetInstallLocationToBS extends WizardAction {

    public SetInstallLocationToBS() {
        super();
    }

    public void execute(WizardBeanEvent event) {
        // The EBS information bean is used without a null check, so it has to be present in the
        // wizard tree when this action runs.
        WizardBean mywizard = getWizardTree().findWizardBean("getebsinformationwizardaction");
        GetEBSInformationWizardAction getEBSInformationWizardAction = (GetEBSInformationWizardAction) mywizard;
        String location = getEBSInformationWizardAction.getInstalledPortalServerFolderPath();
        try {
            ProductService productSvc = (ProductService)getService( "productService" );
            productSvc.setProductBeanProperty("/product.xml", null, "installLocation", location);
		} catch ( ServiceException sex ) {
			logEvent( this, "err", sex);
		};
        GSLogAll gsLogAll = null;
        
        WizardBean wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null){
            gsLogAll = (GSLogAll) wizardBean; 
        }
        if (gsLogAll != null){
            gsLogAll.log( "SetInstallLocationToBS: location"+location);
        }
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService( "productService" );
    }
}
