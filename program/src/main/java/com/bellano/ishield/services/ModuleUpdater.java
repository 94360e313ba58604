package com.bellano.ishield.services;

import java.io.File;
import java.io.IOException;

/**
 * Updates the code part of an installed module by using the native WIN32 methods.
 */
public class ModuleUpdater {

    private ModuleUpdater() {
    }

    static {
        // If the service set a directory, the library is loaded from it by absolute path.
        // Otherwise it is looked up on java.library.path.
        if (System.getProperty("com.bellano.ishield.services.ModuleUpdater.library.path") != null) {
            System.load(new File(System.getProperty("com.bellano.ishield.services.ModuleUpdater.library.path"), System.mapLibraryName("ModuleUpdater")).getAbsolutePath());
        } else {
            System.loadLibrary("ModuleUpdater");
        }
    }

    /**
     * Writes the original module from the code part of the modified one and the rest of the
     * backup (the module as it was installed).
     *
     * @param backup        The module as it was installed.
     * @param modified      The new module, as extracted from the archive.
     * @param original      The module to write.
     * @param asArchived    The path of the module in the archive.
     * @throws IOException  If some error occurs.
     */
    public static void update(File backup, File modified, File original, File asArchived) throws IOException {
        update(backup.getAbsolutePath(), modified.getAbsolutePath(), original.getAbsolutePath(), asArchived.getPath());
    }

    /*
     * Native methods
     */

    private static native void update(String backup, String modified, String original, String asArchived) throws IOException;
}
