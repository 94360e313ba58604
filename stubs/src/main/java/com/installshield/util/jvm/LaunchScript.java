package com.installshield.util.jvm;

/**
 * Stand-in for the installer framework's launch script of a launcher: the class path it starts
 * the application with.
 */
public class LaunchScript {

    private String[] classPath = new String[0];

    public String[] getClassPath() {
        return classPath;
    }

    public void setClassPath(String[] classPath) {
        this.classPath = classPath;
    }
}
