package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's Windows registry service ("win32RegistryService"). Roots
 * are numbered as its callers use them: 3 HKEY_CURRENT_USER, 4 HKEY_LOCAL_MACHINE (and, in the
 * same alphabetical order, 1 HKEY_CLASSES_ROOT, 2 HKEY_CURRENT_CONFIG, 5 HKEY_USERS). A value
 * name "" is the key's default value.
 */
public interface Win32RegistryService {

    boolean keyExists(int root, String key) throws ServiceException;

    /**
     * Creates the key newKey below parentKey (and parentKey where it is missing).
     */
    void createKey(int root, String parentKey, String newKey) throws ServiceException;

    /**
     * A string value; expand replaces %NAME% with the environment variable NAME.
     */
    String getStringValue(int root, String key, String name, boolean expand) throws ServiceException;

    void setStringValue(int root, String key, String name, boolean expand, String value) throws ServiceException;
}
