package com.installshield.product.actions;

import com.installshield.product.Locatable;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.File;

/**
 * Stand-in for the installer framework's uninstaller bean of a product: its install location is
 * the uninstaller's folder (relative to the product's location), where the product keeps the
 * files its uninstall reads. The stand-in builds no uninstaller program; its install creates the
 * folder.
 */
public class UninstallerArchive extends com.installshield.product.ProductAction implements Locatable {

    private String installLocation = "_uninst";

    public String getInstallLocation() {
        return installLocation;
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

    public void install(ProductActionSupport support) throws ProductException {
        File folder = new File(getProductTree().getInstallLocation(this));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new ProductException(601, "err", "cannot create the uninstaller folder " + folder);
        }
        support.putInstalledDirectory(folder.getAbsolutePath());
    }
}
