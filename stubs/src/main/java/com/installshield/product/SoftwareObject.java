package com.installshield.product;

/**
 * Stand-in for the installer framework's software object: something installed that the product
 * registry records, with its key (UID, version, instance), install location and uninstaller.
 */
public interface SoftwareObject {

    SoftwareObjectKey getKey();

    String getInstallLocation();

    String getUninstaller();
}
