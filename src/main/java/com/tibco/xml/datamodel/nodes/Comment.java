package com.tibco.xml.datamodel.nodes;

/**
 * A comment: no name, no children, and its raw text as its string value.
 */
public class Comment extends Element {

    public Comment(String text) {
        super(null, text);
    }
}
