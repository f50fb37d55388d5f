package com.tibco.security;

/**
 * A stored secret could not be encoded or decoded.
 */
public class AXSecurityException extends Exception {

    public AXSecurityException(String message) {
        super(message);
    }

    public AXSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
