package com.tibco.objectrepo;

/**
 * An operation that this object does not offer.
 */
public class NotSupportedException extends ObjectRepoException {

    public NotSupportedException(String message) {
        super(message);
    }
}
