package com.installshield.product.service.registry;

import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's product registry service ("registryService"): the
 * software objects installed on this machine, by UID, with the parent each was installed under.
 * Changes are kept until finalizeRegistry writes them.
 */
public interface RegistryService {

    /**
     * Reads the registry again, dropping changes not yet written.
     */
    void initializeRegistry() throws ServiceException;

    /**
     * Writes the changes.
     */
    void finalizeRegistry() throws ServiceException;

    String[] getAllSoftwareObjectUIDs() throws ServiceException;

    /**
     * The installed instances of a UID (an empty array when there is none).
     */
    SoftwareObject[] getSoftwareObjects(String uid) throws ServiceException;

    SoftwareObjectKey[] getSoftwareObjectKeysWithParent(SoftwareObjectKey parent) throws ServiceException;

    /**
     * Records an installed software object under its parent (null for a top object); an object
     * with the same UID and install location is replaced, else it gets the next instance number.
     * Returns the key it is recorded under.
     */
    SoftwareObjectKey registerSoftwareObject(SoftwareObject object, SoftwareObjectKey parent) throws ServiceException;

    void removeSoftwareObject(SoftwareObjectKey key) throws ServiceException;
}
