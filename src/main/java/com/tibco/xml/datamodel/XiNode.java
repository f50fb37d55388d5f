package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValue;

import java.util.Iterator;

/**
 * A node of an XML tree: a document, an element, a text, a comment or a namespace declaration.
 * Only elements have a name.
 */
public interface XiNode {

    Iterator getChildren();

    XiNode getFirstChild();

    ExpandedName getName();

    /** An element's text (all descendant text), or a text or comment node's own text. */
    String getStringValue();

    void setStringValue(String value);

    XmlAtomicValue getTypedValue();

    void setTypedValue(XmlAtomicValue value);

    XiNode appendChild(XiNode child);

    void setNamespace(XiNode namespace);
}
