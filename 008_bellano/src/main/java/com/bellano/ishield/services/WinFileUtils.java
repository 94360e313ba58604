package com.bellano.ishield.services;

import java.io.File;
import java.io.IOException;

/**
 * This class implements some utility functions (<code>addAllAccess(File)</code> and <code>updateDLL</code>)
 * by using the native WIN32 methods.
 */
public class WinFileUtils {

    static {
        // Checked once, when the class is initialized; setting the property later has no effect.
        if (System.getProperty("com.bellano.ishield.services.WinFileUtils.library.path") != null) {
            // Loads the library from an explicit path, e.g. "<dir>\FileUtils.dll" on Windows.
            System.load(new File(System.getProperty("com.bellano.ishield.services.WinFileUtils.library.path"), System.mapLibraryName("FileUtils")).getAbsolutePath());
        } else {
            // Without the property, the library is searched for on java.library.path.
            System.loadLibrary("FileUtils");
        }
    }

    // It's a utility class.
    private WinFileUtils() {
    }

    /**
     * Add the full access rights for everyone to the specified file.
     *
     * @param file  The specified file.
     * @throws java.io.IOException
     */
    public static void addAllAccess(File file) throws IOException {
        // Bad arguments are reported as IllegalArgumentException; IOException comes only from the
        // native call.
        if (file == null) {
            throw new IllegalArgumentException("Invalid file.");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("The specified file is not exist.");
        }

        // The native side always receives the absolute form of the path.
        addAllAccess(file.getAbsolutePath());
    }

    /**
     * Replaces an old DLL loaded by the JVM by using a new one.
     * @param oldDLL    The old DLL.
     * @param newDLL    The new DLL.
     * @throws IOException  If some error occurs.
     */
    public static void updateDLL(File oldDLL, File newDLL) throws IOException {
        // Checking the old DLL.
        if (oldDLL == null) {
            // The old DLL is validated before the new one, so with both invalid the old-DLL
            // message is reported.
            throw new IllegalArgumentException("Invalid old DLL.");
        }
        if (!oldDLL.exists()) {
            throw new IllegalArgumentException("Invalid old DLL: the specified DLL doesn't exist.");
        }

        // Checking the new DLL.
        if (newDLL == null) {
            throw new IllegalArgumentException("Invalid new DLL.");
        }
        if (!newDLL.exists()) {
            throw new IllegalArgumentException("Invalid new DLL: the specified DLL doesn't exist.");
        }

        // Both files exist at this point; the native side receives absolute paths.
        updateDLL(oldDLL.getAbsolutePath(), newDLL.getAbsolutePath());
    }

    /*
     * Native methods
     */

    private static native void addAllAccess(String filePath) throws IOException;

    private static native void updateDLL(String oldDLLPath, String newDLLPath) throws IOException;
}
