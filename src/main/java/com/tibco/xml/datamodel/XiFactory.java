package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.nodes.Comment;
import com.tibco.xml.datamodel.nodes.Element;

/**
 * Creates the nodes of a tree.
 */
public class XiFactory {

    public XiNode createElement(ExpandedName name) {
        return new Element(name, (String) null);
    }

    public XiNode createComment(String text) {
        return new Comment(text);
    }

    /**
     * A namespace declaration: as in XPath, its name is the prefix and its string value the URI.
     */
    public XiNode createNamespace(String prefix, String namespaceURI) {
        return new Element(ExpandedName.makeName("", prefix), namespaceURI);
    }
}
