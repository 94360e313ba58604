package com.installshield.util.jvm;

/**
 * Stand-in for the installer framework's JVM installer program, which a build puts into the
 * wizard by its class name. The stand-in's JVMService unpacks bundled JVMs itself.
 */
public class JVMInstaller {
}
