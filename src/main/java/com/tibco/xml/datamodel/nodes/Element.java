/*
 * A node that holds raw text, a typed value or a list of children, and derives its string value
 * from whichever is set. A named element stores its text as one nameless child, while a nameless
 * node keeps it in mText directly. Setting a typed value clears the children, and getStringValue
 * prefers it.
 */
package com.tibco.xml.datamodel.nodes;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.datamodel.XiNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An element; with a null name, a text node (or, holding children, a document).
 */
public class Element implements XiNode {

    private final ExpandedName mName;
    private String mText;
    private XmlAtomicValue mTyped;
    private final List mChildren = new ArrayList();
    private final List mNamespaces = new ArrayList();

    public Element(ExpandedName name, String text) {
        mName = name;
        // Text and comment nodes keep their text here, so getStringValue returns it without
        // recursing.
        if (name == null) mText = text;
        else setStringValue(text);
    }

    public Element(ExpandedName name, XmlAtomicValue value) {
        mName = name;
        mTyped = value;
    }

    public Iterator getChildren() {
        return mChildren.iterator();
    }

    public XiNode getFirstChild() {
        return mChildren.isEmpty() ? null : (XiNode) mChildren.get(0);
    }

    public ExpandedName getName() {
        return mName;
    }

    public String getStringValue() {
        if (mTyped != null) return mTyped.toString();
        if (mText != null) return mText;
        StringBuilder b = new StringBuilder();
        for (Iterator i = mChildren.iterator(); i.hasNext();) {
            XiNode child = (XiNode) i.next();
            // Comments are skipped, so for <a>x<!--c-->y</a> the value is "xy".
            if (!(child instanceof Comment)) b.append(child.getStringValue());
        }
        return b.toString();
    }

    public void setStringValue(String value) {
        // Replacing the text drops every existing child, nested elements included.
        mChildren.clear();
        mTyped = null;
        if (value != null) mChildren.add(new Element(null, value));
    }

    public XmlAtomicValue getTypedValue() {
        // Without a typed value, the string is wrapped anew on each call, so castAsInt works on
        // element text such as "5".
        return mTyped != null ? mTyped : new XmlAtomicValue(getStringValue());
    }

    public void setTypedValue(XmlAtomicValue value) {
        mChildren.clear();
        mTyped = value;
    }

    public XiNode appendChild(XiNode child) {
        mChildren.add(child);
        return child;
    }

    public void setNamespace(XiNode namespace) {
        mNamespaces.add(namespace);
    }
}
