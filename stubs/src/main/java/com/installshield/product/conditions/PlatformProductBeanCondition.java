package com.installshield.product.conditions;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.WizardServices;

/**
 * Stand-in for the installer framework's platform condition of a product bean: the bean is
 * installed only where the condition holds. The project's conditions subclass it and decide by
 * themselves; this base holds everywhere.
 */
public class PlatformProductBeanCondition extends WizardBeanCondition {

    public ProductBean getProductBean() {
        return (ProductBean) getWizardBean();
    }

    public void build(ProductBuilderSupport support) {
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.log(source, type, message);
    }
}
