package com.tibco.objectrepo;

/**
 * An operation that was tried and failed; the detail adds to the message when not empty.
 */
public class OperationFailedException extends ObjectRepoException {

    public OperationFailedException(String message, String detail, Throwable cause) {
        super(detail == null || detail.length() == 0 ? message : message + ": " + detail, cause);
    }
}
