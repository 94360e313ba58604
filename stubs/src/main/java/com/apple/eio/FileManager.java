/*
 * Stand-in for Apple's Java extension class com.apple.eio.FileManager (Mac OS X Java 1.4 and
 * later), which is not to be had here. Holds only the members the project calls. There is no Mac
 * file system here, so setting a file's HFS type or creator code does nothing.
 */
package com.apple.eio;

import java.io.IOException;

public class FileManager {

    private FileManager() {
    }

    /** Sets the HFS file type code of the file at the given path; a no-op here. */
    public static void setFileType(String filename, int type) throws IOException {
    }

    /** Sets the HFS creator code of the file at the given path; a no-op here. */
    public static void setFileCreator(String filename, int creator) throws IOException {
    }
}
