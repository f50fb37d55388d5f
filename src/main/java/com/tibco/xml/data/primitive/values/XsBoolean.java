package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.XmlAtomicValue;

/**
 * An xs:boolean value, written "true" or "false".
 */
public class XsBoolean extends XmlAtomicValue {

    public XsBoolean(boolean value) {
        super(Boolean.toString(value));
    }
}
