package com.installshield.qjml;

/**
 * Stand-in for the installer framework's marker of a value whose bean properties the framework
 * reads and writes (e.g. in a wizard or product definition).
 */
public interface PropertyAccessible {
}
