package com.bellano.ishield;

/**
 * Thrown when GSServiceManager cannot put a service into the build or cannot hand it out.
 */
public class GSServiceException extends Exception {

    public GSServiceException(String message) {
        super(message);
    }

    public GSServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
