package com.installshield.wizard.platform.win32;

/**
 * Stand-in for the installer framework's fixed version information of a Windows program file: the
 * file version as two 32-bit numbers (major * 65536 + minor, build * 65536 + revision).
 */
public class FixedFileInfo {

    private final int fileVersionMS;
    private final int fileVersionLS;

    public FixedFileInfo(int fileVersionMS, int fileVersionLS) {
        this.fileVersionMS = fileVersionMS;
        this.fileVersionLS = fileVersionLS;
    }

    public int getFileVersionMS() {
        return fileVersionMS;
    }

    public int getFileVersionLS() {
        return fileVersionLS;
    }
}
