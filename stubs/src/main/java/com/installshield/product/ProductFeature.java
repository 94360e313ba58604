package com.installshield.product;

/**
 * Stand-in for the installer framework's product feature: a part of the product that the user can
 * select (its active flag), holding components; it has a key, so the product registry records it
 * once installed.
 */
public class ProductFeature extends ProductBean implements SoftwareObject {

    private SoftwareObjectKey key = new SoftwareObjectKey();

    public SoftwareObjectKey getKey() {
        return key;
    }

    public void setKey(SoftwareObjectKey key) {
        this.key = key;
    }

    public String getInstallLocation() {
        return getProductTree() == null ? "" : getProductTree().getInstallLocation(this);
    }

    /**
     * Features are removed by the product's uninstaller.
     */
    public String getUninstaller() {
        ProductBean root = getProductTree() == null ? null : getProductTree().getRoot();
        return root instanceof Product ? ((Product) root).getUninstaller() : "";
    }
}
