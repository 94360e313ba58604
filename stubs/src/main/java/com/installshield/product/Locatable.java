package com.installshield.product;

/**
 * Stand-in for the installer framework's interface of product beans that have an install
 * location of their own (relative locations are taken under the parent's location).
 */
public interface Locatable {

    String getInstallLocation();

    void setInstallLocation(String installLocation);
}
