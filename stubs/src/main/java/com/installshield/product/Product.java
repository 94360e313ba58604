package com.installshield.product;

import com.installshield.product.actions.UninstallerArchive;

/**
 * Stand-in for the installer framework's product: the root of the product tree, with the product's
 * key, vendor and install location (the folder the user chooses).
 */
public class Product extends ProductComponent {

    private String vendor = "";

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * The uninstaller as "folder" "arguments", the folder relative to the install location.
     */
    public String getUninstaller() {
        UninstallerArchive uninstaller = getProductTree() == null ? null : getProductTree().getUninstallerArchive();
        return uninstaller == null ? "" : "\"" + uninstaller.getInstallLocation() + "\" \"\"";
    }
}
