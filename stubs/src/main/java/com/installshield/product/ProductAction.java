package com.installshield.product;

/**
 * Stand-in for the installer framework's product action: a product bean that does the work of an
 * install (copying files, ...), run by the install action for its component. It tells the disk
 * space and time it needs, and undoes its work on uninstall.
 */
public class ProductAction extends ProductBean {

    private final java.util.Hashtable extendedProperties = new java.util.Hashtable();

    public void install(ProductActionSupport support) throws ProductException {
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
    }

    /**
     * Runs when a product that is already installed is installed again; oldAction is the
     * installed one.
     */
    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
        install(support);
    }

    public RequiredBytesTable getRequiredBytes() throws ProductException {
        return new RequiredBytesTable();
    }

    public RequiredBytesTable getRequiredBytesForReplace() throws ProductException {
        return getRequiredBytes();
    }

    public int getEstimatedTimeToInstall() {
        return 1;
    }

    public int getEstimatedTimeToReplace() {
        return getEstimatedTimeToInstall();
    }

    /**
     * The component this action belongs to: its nearest component parent.
     */
    public ProductComponent getParentComponent() {
        for (ProductBean b = getProductTree().getParent(this); b != null; b = getProductTree().getParent(b)) {
            if (b instanceof ProductComponent) {
                return (ProductComponent) b;
            }
        }
        return null;
    }

    /**
     * Values kept with the action besides its properties, by key.
     */
    public java.util.Dictionary getExtendedProperties() {
        return extendedProperties;
    }
}
