package com.tibco.xml.schema.helpers;

/**
 * The namespace URI of names that are in no namespace.
 */
public class NoNamespace {

    public static final String URI = "";
}
