package com.installshield.product;

/**
 * Stand-in for the installer framework's key of a software object: its UID, its version and the
 * instance number that tells apart several installs of one UID.
 */
public class SoftwareObjectKey {

    private String UID = "";
    private SoftwareVersion version = new SoftwareVersion();
    private int instance;

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public SoftwareVersion getVersion() {
        return version;
    }

    public void setVersion(SoftwareVersion version) {
        this.version = version;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public boolean equals(Object o) {
        return o instanceof SoftwareObjectKey && ((SoftwareObjectKey) o).UID.equals(UID)
            && ((SoftwareObjectKey) o).instance == instance;
    }

    public int hashCode() {
        return UID.hashCode() + instance;
    }

    public String toString() {
        return UID + " " + version + " " + instance;
    }
}
