/*
 * Builds a node tree from SAX events with a stack of open nodes that starts with a nameless
 * document node. Each start tag appends a new element to the top of the stack and pushes it, and
 * each end tag pops it. Character data and comments are appended to the top as nameless text or
 * comment nodes. The constructor throws IllegalStateException when no namespace-aware parser can
 * be made, and features set through setParserFeature stay on this parser's reader for later
 * parses.
 */
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.nodes.Comment;
import com.tibco.xml.datamodel.nodes.Element;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reads XML text into a tree through the JDK's namespace-aware SAX parser. The document node
 * holds the root element only: comments and processing instructions outside it are dropped.
 */
public class XiParser {

    private final XMLReader mReader;

    XiParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            mReader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setParserFeature(String featureUri, boolean value) throws SAXException {
        mReader.setFeature(featureUri, value);
    }

    public XiNode parse(InputSource in) throws SAXException, IOException {
        final Deque<XiNode> open = new ArrayDeque<>();
        final XiNode document = new Element(null, (String) null);
        open.push(document);
        DefaultHandler2 handler = new DefaultHandler2() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                // Namespace awareness fills uri and localName; the prefixed qName is ignored.
                open.push(open.peek().appendChild(new Element(ExpandedName.makeName(uri, localName), (String) null)));
            }

            public void endElement(String uri, String localName, String qName) {
                open.pop();
            }

            public void characters(char[] ch, int start, int length) {
                // SAX may split one text run over several calls, so an element can get several
                // adjacent text children, which getStringValue joins.
                open.peek().appendChild(new Element(null, new String(ch, start, length)));
            }

            public void comment(char[] ch, int start, int length) {
                // A stack size of one means only the document node is open, so comments before or
                // after the root element are dropped.
                if (open.size() > 1) open.peek().appendChild(new Comment(new String(ch, start, length)));
            }
        };
        mReader.setContentHandler(handler);
        // As error handler, DefaultHandler2 ignores warnings and recoverable errors and rethrows
        // fatal ones.
        mReader.setErrorHandler(handler);
        // Comments reach the handler only through this lexical-handler property.
        mReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        mReader.parse(in);
        return document;
    }
}
