/*
 * Prepares a fresh install each time it runs. It sets the status of the isalreadyinstalled bean to
 * "notinstalled" and may copy its own installLocation, after variable resolution, onto the
 * product's installLocation property. It then activates the deletesoftwareobjectwizardaction bean.
 * The location is applied when no searchpathwizardaction bean exists, or when the
 * searchpathwarninguserinputpanel bean exists and is active.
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

public class PrepareFreshWizardAction extends WizardAction {
    private String installLocation = "";

    public void execute(WizardBeanEvent event) {
         WizardBean mywizard = getWizardTree().findWizardBean("isalreadyinstalled");
         // Requires a bean with id isalreadyinstalled of type IsAlreadyInstalled in the wizard
         // tree.
         IsAlreadyInstalled isAlreadyInstalled = (IsAlreadyInstalled)mywizard;
         isAlreadyInstalled.setInstalledStatus("notinstalled");
         mywizard = getWizardTree().findWizardBean("searchpathwizardaction");

         // Without a search path action, the configured location is always applied; with one, it
         // is applied only while the warning panel is active.
         if (mywizard==null)
             SetInstallLocationOfProduct(resolveString(installLocation));
         else {
             mywizard = getWizardTree().findWizardBean("searchpathwarninguserinputpanel");
             if (mywizard!=null)
             {
                 GSUserInputPanel gsSUserInputPanel = (GSUserInputPanel)mywizard;
                 if (gsSUserInputPanel.isActive())
                     SetInstallLocationOfProduct(resolveString(installLocation));
             }
         }

         // Requires a DeleteSoftwareObjectWizardAction bean with this id, which is set active
         // every time this action runs.
         mywizard =getWizardTree().findWizardBean("deletesoftwareobjectwizardaction");
         DeleteSoftwareObjectWizardAction deleteSoftwareObjectWizardAction = (DeleteSoftwareObjectWizardAction)mywizard;
         deleteSoftwareObjectWizardAction.setActive(true);        
    }

    /**
     * Sets the install location.
     * @param installLocation  The install location.
     */
    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

    /**
     * Get the install location.
     * @return The install location.
     */
    public String getInstallLocation() {
        return this.installLocation;
    }

    /**
     * Writes the given location onto the root product bean's installLocation property; service
     * failures are ignored.
     */
    private void SetInstallLocationOfProduct(String installLocation)
    {
        try {
            ProductService ps = (ProductService)getService( "productService");
            ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
            ProductBean root = t.getRoot();
            Product product = (Product)root;
            String productID=product.getBeanId();
            ps.setProductBeanProperty("/product.xml",productID,"installLocation",installLocation);

        } catch(ServiceException e){
            return;
        }
    }

    public void build(WizardBuilderSupport support) {
        support.putRequiredService("productService");
    }
}
