package com.tibco.xml.data.primitive;

import javax.xml.namespace.QName;

/**
 * An element name: a namespace URI and a local name, compared by value.
 */
public final class ExpandedName extends QName {

    private ExpandedName(String namespaceURI, String localName) {
        super(namespaceURI == null ? "" : namespaceURI, localName);
    }

    public static ExpandedName makeName(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI, localName);
    }

    /**
     * "{namespace}local", or the local name alone when there is no namespace.
     */
    public String getExpandedForm() {
        return toString();
    }
}
