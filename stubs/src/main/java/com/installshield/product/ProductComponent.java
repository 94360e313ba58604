package com.installshield.product;

/**
 * Stand-in for the installer framework's product component: a unit of installed files with its
 * own key and install location; the product registry records it once installed.
 */
public class ProductComponent extends ProductBean implements SoftwareObject, Locatable {

    private SoftwareObjectKey key = new SoftwareObjectKey();
    private String installLocation = "";

    public SoftwareObjectKey getKey() {
        return key;
    }

    public void setKey(SoftwareObjectKey key) {
        this.key = key;
    }

    public String getInstallLocation() {
        return installLocation;
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

    public String getAbsoluteInstallLocation() {
        return getProductTree() == null ? resolveString(installLocation) : getProductTree().getInstallLocation(this);
    }

    /**
     * Components are removed by the product's uninstaller.
     */
    public String getUninstaller() {
        ProductBean root = getProductTree() == null ? null : getProductTree().getRoot();
        return root instanceof Product && root != this ? ((Product) root).getUninstaller() : "";
    }
}
