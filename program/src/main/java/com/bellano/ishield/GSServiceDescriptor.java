package com.bellano.ishield;

/**
 * Lists the archives and native libraries a service needs in its home directory. The descriptor
 * of a service is the class named as the service followed by "Descriptor"; a service without one
 * needs neither.
 */
public abstract class GSServiceDescriptor {

    /**
     * @return the file names of the archives the service needs
     */
    public String[] getRequiredArchives() {
        return new String[0];
    }

    /**
     * @return the file names of the native libraries the service needs, e.g. "FileUtils.dll"
     */
    public String[] getRequiredLibraries() {
        return new String[0];
    }
}
