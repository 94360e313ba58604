/*
 * Checks File arguments and passes their absolute paths to native methods in the FileUtils
 * library, which is loaded once when the class is first initialized. Null or missing files raise
 * IllegalArgumentException, except a missing file to delete, which is ignored.
 */
package com.bellano.ishield.services;

import java.io.File;
import java.io.IOException;

public class WinFileUtils {

    /**
     * Only static methods exist, so instances are never created.
     */
    private WinFileUtils() {
    }

    static {
        // If the service set a directory, FileUtils is loaded from it by absolute path. Otherwise
        // it is looked up on java.library.path. A failure here makes the class unusable.
        if (System.getProperty("com.bellano.ishield.services.WinFileUtils.library.path") != null) {
            // The property is read only at class initialization, so setting it later has no
            // effect.
            System.load(new File(System.getProperty("com.bellano.ishield.services.WinFileUtils.library.path"), System.mapLibraryName("FileUtils")).getAbsolutePath());
        } else {
            System.loadLibrary("FileUtils");
        }
    }

    public static void addAllAccess(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Invalid file.");
        }

        // Existence is checked in Java so the native call only receives paths of existing files.
        if (!file.exists()) {
            throw new IllegalArgumentException("The specified file is not exist.");
        }

        addAllAccess(file.getAbsolutePath());
    }

    public static void updateDLL(File oldDLL, File newDLL) throws IOException {
        if (oldDLL == null) {
            throw new IllegalArgumentException("Invalid old DLL.");
        }

        if (!oldDLL.exists()) {
            throw new IllegalArgumentException("Invalid old DLL: the specified DLL doesn't exist.");
        }

        if (newDLL == null) {
            throw new IllegalArgumentException("Invalid new DLL.");
        }

        // Both DLLs must exist before the native update runs.
        if (!newDLL.exists()) {
            throw new IllegalArgumentException("Invalid new DLL: the specified DLL doesn't exist.");
        }

        updateDLL(oldDLL.getAbsolutePath(), newDLL.getAbsolutePath());
    }
    
    public static void deleteFileAfterRestart(File fileToDelete) throws IOException {
        if (fileToDelete == null) {
            throw new IllegalArgumentException("Invalid file to delete.");
        }

        // A file that is already gone needs no deletion, so this returns quietly.
        if (!fileToDelete.exists()) {
            return;
        }

        deleteFileAfterRestart(fileToDelete.getAbsolutePath());
    }

    /**
     * Native methods receive absolute paths and report their own failures as IOException.
     */
    private static native void addAllAccess(String file) throws IOException;

    private static native void updateDLL(String oldDLL, String newDLL) throws IOException;
    
    private static native void deleteFileAfterRestart(String fileToDelete) throws IOException;

}
