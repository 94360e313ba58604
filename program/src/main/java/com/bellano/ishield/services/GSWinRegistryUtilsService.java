package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.File;

/**
 * Service wrapper that passes each call straight to WinRegistryUtils.
 * <p>
 * Roots: 0 is HKEY_CURRENT_USER, 3 is HKEY_LOCAL_MACHINE. Views: 1 is the 32-bit registry view
 * (KEY_WOW64_32KEY), 2 is the 64-bit view (KEY_WOW64_64KEY). Key paths are separated by '\'; an
 * empty value name is the key's default value.
 */
public class GSWinRegistryUtilsService extends GSService {

    public final static String NAME = GSWinRegistryUtilsService.class.getName();

    @Override
    public void init(File homeDirectory) {
        // This must run before WinRegistryUtils is first loaded. Its static initializer reads the
        // property only once.
        System.setProperty("com.bellano.ishield.services.WinRegistryUtils.library.path", homeDirectory.getAbsolutePath());
    }

    /**
     * Returns null when the key doesn't exist and "" when the key has no such value. With expand
     * set, %NAME% references to environment variables are replaced by their values.
     */
    public String getRegistryValue(int root, int view, String key, String valueName, boolean expand) {
        return WinRegistryUtils.getRegistryValue(root, view, key, valueName, expand);
    }

    /**
     * Creates the key when it doesn't exist yet.
     */
    public void setRegistryValue(int root, int view, String key, String valueName, String value) {
        WinRegistryUtils.setRegistryValue(root, view, key, valueName, value);
    }

    /**
     * Returns 0 when the value doesn't exist.
     */
    public int get32BitValue(int root, int view, String key, String valueName) {
        return WinRegistryUtils.get32BitValue(root, view, key, valueName);
    }

    public void set32BitValue(int root, int view, String key, String valueName, int value) {
        WinRegistryUtils.set32BitValue(root, view, key, valueName, value);
    }

    public void deleteRegistryValue(int root, int view, String key, String valueName) {
        WinRegistryUtils.deleteRegistryValue(root, view, key, valueName);
    }

    public void createKey(int root, int view, String key) {
        WinRegistryUtils.createKey(root, view, key);
    }

    /**
     * A key that still has sub keys is left in place.
     */
    public void deleteKey(int root, int view, String key) {
        WinRegistryUtils.deleteKey(root, view, key);
    }

    public boolean keyExists(int root, int view, String key) {
        return WinRegistryUtils.keyExists(root, view, key);
    }

    public boolean valueExists(int root, int view, String key, String valueName) {
        return WinRegistryUtils.valueExists(root, view, key, valueName);
    }

    /**
     * Returns null when the key doesn't exist and an empty array when it has no sub keys.
     */
    public String[] getSubKeyNames(int root, int view, String key) {
        return WinRegistryUtils.getSubKeyNames(root, view, key);
    }

    public boolean is64BitOS() {
        return WinRegistryUtils.is64BitOS();
    }
}
