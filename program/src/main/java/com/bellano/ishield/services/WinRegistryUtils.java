package com.bellano.ishield.services;

import java.io.File;

/**
 * Reads and writes the Windows registry through native WIN32 methods. The root, view, key and
 * value arguments are those of GSWinRegistryUtilsService.
 */
public class WinRegistryUtils {

    private WinRegistryUtils() {
    }

    static {
        // If the service set a directory, the library is loaded from it by absolute path.
        // Otherwise it is looked up on java.library.path.
        if (System.getProperty("com.bellano.ishield.services.WinRegistryUtils.library.path") != null) {
            System.load(new File(System.getProperty("com.bellano.ishield.services.WinRegistryUtils.library.path"), System.mapLibraryName("WinRegistryUtils")).getAbsolutePath());
        } else {
            System.loadLibrary("WinRegistryUtils");
        }
    }

    /*
     * Native methods
     */

    public static native String getRegistryValue(int root, int view, String key, String valueName, boolean expand);

    public static native void setRegistryValue(int root, int view, String key, String valueName, String value);

    public static native int get32BitValue(int root, int view, String key, String valueName);

    public static native void set32BitValue(int root, int view, String key, String valueName, int value);

    public static native void deleteRegistryValue(int root, int view, String key, String valueName);

    public static native void createKey(int root, int view, String key);

    public static native void deleteKey(int root, int view, String key);

    public static native boolean keyExists(int root, int view, String key);

    public static native boolean valueExists(int root, int view, String key, String valueName);

    public static native String[] getSubKeyNames(int root, int view, String key);

    public static native boolean is64BitOS();
}
