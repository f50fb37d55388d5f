package com.tibco.xml.datamodel;

/**
 * Hands out parsers; each call gives a new one, since features are set per parser.
 */
public class XiParserFactory {

    public static XiParser newInstance() {
        return new XiParser();
    }
}
