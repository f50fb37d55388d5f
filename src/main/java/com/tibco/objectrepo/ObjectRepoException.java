package com.tibco.objectrepo;

/**
 * A failure of an object repository (virtual file) operation.
 */
public class ObjectRepoException extends Exception {

    public ObjectRepoException(String message) {
        super(message);
    }

    public ObjectRepoException(String message, Throwable cause) {
        super(message, cause);
    }
}
