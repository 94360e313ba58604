/*
 * Stand-in for Apple's MRJ toolkit class com.apple.mrj.MRJFileUtils (Mac OS Java before 1.4),
 * which is not to be had here. Holds only the members the project calls. There is no Mac file
 * system here, so setting a file's HFS type or creator code does nothing.
 */
package com.apple.mrj;

import java.io.File;
import java.io.IOException;

public class MRJFileUtils {

    private MRJFileUtils() {
    }

    /** Sets the HFS file type code of the file; a no-op here. */
    public static void setFileType(File file, MRJOSType type) throws IOException {
    }

    /** Sets the HFS creator code of the file; a no-op here. */
    public static void setFileCreator(File file, MRJOSType creator) throws IOException {
    }
}
