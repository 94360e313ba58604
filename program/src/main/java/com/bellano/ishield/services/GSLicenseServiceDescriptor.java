package com.bellano.ishield.services;

import com.bellano.ishield.GSServiceDescriptor;

/**
 * Lists the native library the service needs from its home directory.
 */
public class GSLicenseServiceDescriptor extends GSServiceDescriptor {

    /* (non-Javadoc)
     * @see com.bellano.ishield.GSServiceDescriptor#getRequiredLibraries()
     */
    public String[] getRequiredLibraries() {
        // GetEthernetCardAddress loads this library from the directory set by the service's init.
        return new String[] { "GetEthernetJNI.dll" };
    }
}
