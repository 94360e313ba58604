package com.installshield.wizard;

/**
 * Stand-in for the installer framework's wizard exception.
 */
public class WizardException extends Exception {

    private final int errorCode;

    public WizardException(String message) {
        this(0, message);
    }

    public WizardException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
