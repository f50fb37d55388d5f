package com.tibco.xml.data.primitive;

/**
 * Thrown when a value's text cannot be read as the type asked for.
 */
public class XmlAtomicValueCastException extends Exception {

    public XmlAtomicValueCastException(String message) {
        super(message);
    }

    public XmlAtomicValueCastException(String message, Throwable cause) {
        super(message, cause);
    }
}
