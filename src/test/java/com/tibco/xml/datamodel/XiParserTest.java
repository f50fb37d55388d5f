/*
 * Checks the XML tree model. parse turns text into nodes through a parser that refuses document
 * type declarations and has external entities turned off. The tests read back names, typed values,
 * text and comments in the way descriptor code reads them, and check a hand-built tree the same
 * way. named keeps only the children that have a name, so the whitespace text and comments between
 * elements do not shift the indexes the tests use.
 */
package com.tibco.xml.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.nodes.Comment;
import com.tibco.xml.datamodel.nodes.Element;
import com.tibco.xml.data.primitive.values.XsBoolean;
import com.tibco.xml.data.primitive.values.XsInt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XiParserTest {

    public static XiNode parse(String xml) throws Exception {
        XiParser parser = XiParserFactory.newInstance();
        // Because doctype declarations are refused, a document with a DOCTYPE fails to parse,
        // which doctypeIsRefused relies on.
        parser.setParserFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parser.setParserFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setParserFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return parser.parse(new InputSource(new StringReader(xml)));
    }

    static List<XiNode> named(XiNode parent) {
        List<XiNode> out = new ArrayList<>();
        // getChildren yields a raw Iterator, hence the cast of each child.
        for (Iterator i = parent.getChildren(); i.hasNext();) {
            XiNode n = (XiNode) i.next();
            if (n.getName() != null) out.add(n);
        }
        return out;
    }

    @Test
    public void parsedTreeReadsAsTheDescriptorsReadIt() throws Exception {
        XiNode doc = parse("<?xml version='1.0'?><!-- prolog --><pool:root xmlns:pool='urn:p' xmlns='urn:d'>\n"
                + "  <pool:minSize> 7 </pool:minSize>\n  <flag>1</flag>\n  <x>a &amp; b</x>\n"
                + "  <!--<pd:flowLimit>10</pd:flowLimit>-->\n</pool:root>");
        // The document node itself has no name; the root element is reached through getFirstChild.
        assertNull(doc.getName());
        XiNode root = doc.getFirstChild();
        assertEquals("{urn:p}root", root.getName().getExpandedForm());
        List<XiNode> kids = named(root);
        assertEquals(ExpandedName.makeName("urn:p", "minSize"), kids.get(0).getName());
        // The typed value of " 7 " casts to the int 7 despite the surrounding spaces; on the next
        // line, "1" casts to the boolean true.
        assertEquals(7, kids.get(0).getTypedValue().getAtom(0).castAsInt());
        assertTrue(kids.get(1).getTypedValue().getAtom(0).castAsBoolean());
        // flag has no prefix, so it takes the default namespace urn:d.
        assertEquals("{urn:d}flag", kids.get(1).getName().getExpandedForm());
        // The string value has the entity resolved: "a &amp; b" reads as "a & b".
        assertEquals("a & b", kids.get(2).getStringValue());
        XiNode comment = null;
        for (Iterator i = root.getChildren(); i.hasNext();) {
            XiNode n = (XiNode) i.next();
            if (n instanceof Comment) comment = n;
            else if (n.getName() == null) assertEquals("", n.getStringValue().trim());
        }
        assertNull(comment.getName());
        // The comment's value is its content as plain text; the element markup inside it is not
        // parsed.
        assertEquals("<pd:flowLimit>10</pd:flowLimit>", comment.getStringValue());
        try {
            // "a & b" cannot be read as an int, so the cast throws XmlAtomicValueCastException.
            kids.get(2).getTypedValue().getAtom(0).castAsInt();
            fail();
        } catch (XmlAtomicValueCastException expected) {
        }
    }

    @Test
    public void doctypeIsRefused() throws Exception {
        try {
            parse("<!DOCTYPE r [<!ENTITY e 'x'>]><r>&e;</r>");
            fail();
        } catch (SAXException e) {
            // The parser's message for the refused declaration contains the word "doctype".
            assertTrue(e.getMessage(), e.getMessage().contains("doctype"));
        }
    }

    @Test
    public void builtTreesKeepTypedAndTextValues() throws Exception {
        XiNode root = new XiFactory().createElement(ExpandedName.makeName("urn:a", "r"));
        root.appendChild(new Element(ExpandedName.makeName("urn:a", "i"), new XsInt(42)));
        root.appendChild(new Element(ExpandedName.makeName("urn:a", "b"), new XsBoolean(false)));
        // A null String value gives an element whose string value is empty.
        root.appendChild(new Element(ExpandedName.makeName("urn:a", "s"), (String) null));
        List<XiNode> kids = named(root);
        assertEquals("42", kids.get(0).getStringValue());
        // Here getTypedValue is cast directly, whereas for parsed nodes getAtom(0) is taken first.
        assertFalse(kids.get(1).getTypedValue().castAsBoolean());
        assertEquals("", kids.get(2).getStringValue());
        // The root's string value joins its children's text in order: "42", "false" and "" give
        // "42false".
        assertEquals("42false", root.getStringValue());
    }
}
