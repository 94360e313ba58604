package com.installshield.wizard.service;

/**
 * Stand-in for the installer framework's service exception, with the error code the callers test
 * (305: the operation is not supported here).
 */
public class ServiceException extends Exception {

    private final int errorCode;

    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceException(String message) {
        this(0, message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
