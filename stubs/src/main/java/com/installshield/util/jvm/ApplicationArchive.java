package com.installshield.util.jvm;

import java.io.File;

/**
 * Stand-in for the installer framework's application archive: the archive file a launcher
 * starts.
 */
public class ApplicationArchive {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return new File(fileName).getName();
    }
}
