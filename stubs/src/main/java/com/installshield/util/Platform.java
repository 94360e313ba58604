package com.installshield.util;

/**
 * Stand-in for the installer framework's platform: the one this wizard runs on, named as the
 * system property os.name says (so a run may set it to a Windows or Mac OS X value).
 */
public class Platform {

    public static final Platform currentPlatform = new Platform();

    public String getName() {
        return System.getProperty("os.name");
    }
}
