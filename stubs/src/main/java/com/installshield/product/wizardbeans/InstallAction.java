package com.installshield.product.wizardbeans;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the installer framework's install action of a product wizard. Its build runs the
 * build of every product bean. Its execute installs the product tree: each product action that is
 * active, whose parents are active and whose conditions hold, runs install (replace when its
 * component is installed already), in tree order; then every installed software object (product,
 * features, components with a UID) is recorded in the product registry under its parent.
 * Cancelable tells whether the user may cancel the install.
 */
public class InstallAction extends AsynchronousWizardAction {

    private boolean cancelable = true;

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void cancel() throws OperationRejectedException {
        if (!cancelable) {
            throw new OperationRejectedException();
        }
        super.cancel();
    }

    private ProductTree getProductTree() throws ServiceException {
        return ((ProductService) getService("productService")).getSoftwareObjectTree("/product.xml", null);
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        try {
            ProductBuilderSupport productSupport = new ProductBuilderSupport(support.getWizard());
            Vector beans = getProductTree().getBeans();
            for (int i = 0; i < beans.size(); i++) {
                ((ProductBean) beans.elementAt(i)).build(productSupport);
            }
        } catch (ServiceException e) {
            support.logEvent(this, "err", e);
        }
    }

    /**
     * A bean is installed when it and its parents are active and their conditions hold.
     */
    private static boolean isInstallable(ProductTree tree, ProductBean bean) {
        for (ProductBean b = bean; b != null; b = tree.getParent(b)) {
            if (!b.isActive() || !b.conditionsTrue()) {
                return false;
            }
        }
        return true;
    }

    public void execute(WizardBeanEvent event) {
        try {
            ProductTree tree = getProductTree();
            Vector beans = tree.getBeans();
            ProductActionSupport support = new ProductActionSupport(getState());
            for (int i = 0; i < beans.size() && !getState().isCanceled(); i++) {
                ProductBean bean = (ProductBean) beans.elementAt(i);
                if (!isInstallable(tree, bean)) {
                    continue;
                }
                if (bean instanceof ProductAction) {
                    ProductAction action = (ProductAction) bean;
                    String name = action.getLocalizedDisplayName();
                    getState().setStatusDescription(name.length() > 0 ? name : action.getBeanId());
                    try {
                        if (action.getParentComponent() != null && action.getParentComponent().isInstalled()) {
                            action.replace(action, support);
                        } else {
                            action.install(support);
                        }
                    } catch (ProductException e) {
                        logEvent(this, "err", action.getBeanId() + ": " + e.getMessage());
                    }
                }
                getState().setPercentComplete(i + 1, beans.size());
            }
            if (!getState().isCanceled()) {
                register(tree, beans);
            }
        } catch (ServiceException e) {
            logEvent(this, "err", e);
        }
    }

    /**
     * Records the installed software objects in the product registry and marks them installed.
     */
    private void register(ProductTree tree, Vector beans) throws ServiceException {
        RegistryService registry = (RegistryService) getService("registryService");
        registry.initializeRegistry();
        Hashtable keys = new Hashtable();
        for (int i = 0; i < beans.size(); i++) {
            ProductBean bean = (ProductBean) beans.elementAt(i);
            if (!(bean instanceof SoftwareObject) || !isInstallable(tree, bean)) {
                continue;
            }
            SoftwareObject object = (SoftwareObject) bean;
            SoftwareObjectKey parent = null;
            for (ProductBean b = tree.getParent(bean); b != null && parent == null; b = tree.getParent(b)) {
                parent = (SoftwareObjectKey) keys.get(b);
            }
            if (object.getKey().getUID().length() > 0) {
                keys.put(bean, registry.registerSoftwareObject(object, parent));
            }
            bean.setInstalled(true);
        }
        registry.finalizeRegistry();
    }
}
