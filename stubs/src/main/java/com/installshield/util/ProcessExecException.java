package com.installshield.util;

/**
 * Stand-in for the installer framework's failure to run a process.
 */
public class ProcessExecException extends Exception {

    public ProcessExecException(String message) {
        super(message);
    }
}
