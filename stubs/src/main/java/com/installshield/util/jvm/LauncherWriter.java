package com.installshield.util.jvm;

import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the installer framework's launcher writer: it writes a native launcher for an
 * application archive to a file, from a launcher stub and a launch script.
 */
public abstract class LauncherWriter {

    private String fileName;
    private ApplicationArchive applicationArchive;
    private URL launcherStub;
    private LaunchScript launchScript = new LaunchScript();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ApplicationArchive getApplicationArchive() {
        return applicationArchive;
    }

    public void setApplicationArchive(ApplicationArchive applicationArchive) {
        this.applicationArchive = applicationArchive;
    }

    public URL getLauncherStub() {
        return launcherStub;
    }

    public void setLauncherStub(URL launcherStub) {
        this.launcherStub = launcherStub;
    }

    public LaunchScript getLaunchScript() {
        return launchScript;
    }

    public void setLaunchScript(LaunchScript launchScript) {
        this.launchScript = launchScript;
    }

    public abstract void write() throws IOException;
}
