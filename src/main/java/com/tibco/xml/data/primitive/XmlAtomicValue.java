package com.tibco.xml.data.primitive;

/**
 * A single typed value held in its lexical form; an element's text read as a value is one
 * of these.
 */
public class XmlAtomicValue {

    private final String mLexical;

    public XmlAtomicValue(String lexical) {
        mLexical = lexical;
    }

    public XmlAtomicValue getAtom(int index) {
        return this;
    }

    public int castAsInt() throws XmlAtomicValueCastException {
        try {
            return Integer.parseInt(mLexical.trim());
        } catch (NumberFormatException e) {
            throw new XmlAtomicValueCastException("Not an int: " + mLexical, e);
        }
    }

    public boolean castAsBoolean() throws XmlAtomicValueCastException {
        String s = mLexical.trim();
        if (s.equals("true") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("0")) return false;
        throw new XmlAtomicValueCastException("Not a boolean: " + mLexical);
    }

    public String toString() {
        return mLexical;
    }
}
