/*
 * Unchecked error for licensing failures; it extends AssertionError and returns its own cause
 * field from getCause.
 */
package com.bellano.archicad.studserialization;

public class LicenseException extends AssertionError {
    Throwable cause;

    LicenseException(String message) {
        super(message);
    }

    LicenseException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
