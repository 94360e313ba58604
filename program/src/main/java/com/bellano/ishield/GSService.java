package com.bellano.ishield;

import java.io.File;

/**
 * Base of the project's services (com.bellano.ishield.services). GSServiceManager creates a
 * service by its class name, calls init with the service's home directory and hands it out.
 */
public abstract class GSService {

    /**
     * Initializes the service.
     *
     * @param homeDirectory the directory holding the archives and native libraries the service's
     * descriptor names
     */
    public abstract void init(File homeDirectory);
}
