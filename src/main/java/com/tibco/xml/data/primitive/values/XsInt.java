/*
 * An int kept as decimal text; castAsInt parses back the same value.
 */
package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.XmlAtomicValue;

/**
 * An xs:int value.
 */
public class XsInt extends XmlAtomicValue {

    public XsInt(int value) {
        super(Integer.toString(value));
    }
}
