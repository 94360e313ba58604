package com.installshield.wizard.service.file;

/**
 * Stand-in for the installer framework's platform implementation of the file service, which a
 * caller may load by class name.
 */
public interface FileServiceImplementor {
}
