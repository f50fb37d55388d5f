/*
 * Tests the name-value pair descriptors. Each test parses an XML fragment in the dd namespace into
 * a pair, writes it back through toXiNode and reads that node into a fresh object. It then checks
 * values, constraints, diff and cloneConfig. The read and reread helpers capture this round trip,
 * and child pulls one child's text out of a written node.
 */
package com.tibco.archive.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserTest;

import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class NameValuePairTest {

    /**
     * Supplies a fixed list, so a pair naming this class reports it as its enumeration elements.
     */
    public static class Colors implements EnumerationElementFactory {
        public List getEnumerationElements() {
            return List.of("cyan", "magenta");
        }
    }

    /**
     * A default namespace declaration that puts the fragment's unprefixed elements in the dd
     * namespace.
     */
    static final String DD = "xmlns='http://www.tibco.com/xmlns/dd'";

    static <T extends AbstractNVPair> T read(T pair, String xml) throws Exception {
        // parse yields a document node, and its first child is the root element the pair reads.
        pair.fromXiNode(XiParserTest.parse(xml).getFirstChild());
        return pair;
    }

    static <T extends AbstractNVPair> T reread(T pair, T fresh) throws Exception {
        // Writing with a new factory and reading into a separate object shows whether the fields
        // survive the XML form.
        fresh.fromXiNode(pair.toXiNode(new XiFactory()));
        return fresh;
    }

    public static String child(XiNode node, String namespace, String local) {
        for (Iterator i = node.getChildren(); i.hasNext();) {
            XiNode c = (XiNode) i.next();
            // Names are compared as namespace plus local name, so a matching local name in another
            // namespace is skipped; null is returned when no child matches.
            if (ExpandedName.makeName(namespace, local).equals(c.getName())) return c.getStringValue();
        }
        return null;
    }

    @Test
    public void pairsOfEachKindReadWriteCompareAndClone() throws Exception {
        NameValuePair color = read(new NameValuePair(), "<NameValuePair " + DD + "><name>color</name><value>red</value>"
                + "<requiresConfiguration>true</requiresConfiguration>"
                + "<enumerationElement>red</enumerationElement><enumerationElement>blue</enumerationElement></NameValuePair>");
        assertEquals("red", color.getValue());
        assertEquals(List.of("red", "blue"), color.getEnumerationElements());
        NameValuePair copy = reread(color, new NameValuePair());
        assertEquals(List.of("red", "blue"), copy.getEnumerationElements());
        // diff is false for the round-tripped copy and true once the clone's value changes, which
        // also shows the clone is separate from the original.
        assertFalse(color.diff(copy));
        NameValuePair clone = (NameValuePair) color.cloneConfig();
        clone.setValue("blue");
        assertTrue(color.diff(clone));

        NameValuePairInteger size = read(new NameValuePairInteger(), "<NameValuePairInteger " + DD + "><name>size</name><value>5</value>"
                + "<minInclusive>1</minInclusive><maxInclusive>10</maxInclusive></NameValuePairInteger>");
        NameValuePairInteger sizeCopy = reread(size, new NameValuePairInteger());
        assertEquals(Integer.valueOf(1), sizeCopy.getMinInclusive());
        assertEquals(Integer.valueOf(10), sizeCopy.getMaxInclusive());
        assertEquals("5", sizeCopy.getValue());
        // The constraint text "-20" is read as no lower bound and an upper bound of 20, replacing
        // the parsed 1 and 10.
        size.setConstraint("-20");
        assertEquals(null, size.getMinInclusive());
        assertEquals(Integer.valueOf(20), size.getMaxInclusive());

        // After a round trip, the value reads as the string "true" and requiresConfiguration stays
        // false; a pair that differs only in its value is reported by diff.
        NameValuePairBoolean flag = reread(new NameValuePairBoolean("flag", true, "a flag", false), new NameValuePairBoolean());
        assertEquals("true", flag.getValue());
        assertFalse(flag.getRequiresConfiguration());
        assertTrue(flag.diff(new NameValuePairBoolean("flag", false, "a flag", false)));
    }

    @Test
    public void enumerationFactoryRules() throws Exception {
        NameValuePair pair = new NameValuePair("color");
        // The factory is named by class name, and its list is what the pair then reports.
        pair.setEnumerationElementFactoryClassName(Colors.class.getName());
        assertEquals(List.of("cyan", "magenta"), pair.getEnumerationElements());
        try {
            // Literal elements and a factory class name in one fragment must be rejected with
            // IllegalArgumentException.
            read(new NameValuePair(), "<NameValuePair " + DD + "><enumerationElement>red</enumerationElement>"
                    + "<enumerationElementFactoryClassName>x.F</enumerationElementFactoryClassName></NameValuePair>");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void passwordPairKeepsItsValueEncoded() throws Exception {
        NameValuePairPassword secret = new NameValuePairPassword("secret", "s3cret".toCharArray());
        XiNode node = secret.toXiNode(new XiFactory());
        // The value is read straight from the written XML to see its stored form.
        String stored = child(node, "http://www.tibco.com/xmlns/dd", "value");
        // The stored form carries the "#!" prefix and not the clear text, and toString hides the
        // clear text as well.
        assertTrue(stored.startsWith("#!"));
        assertFalse(stored.contains("s3cret"));
        assertFalse(secret.toString().contains("s3cret"));
        NameValuePairPassword copy = new NameValuePairPassword();
        copy.fromXiNode(node);
        // Reading the node back decodes to the original characters.
        assertEquals("s3cret", copy.getValue());
        assertFalse(secret.diff(copy));
        copy.setValue("other".toCharArray());
        assertTrue(secret.diff(copy));
    }
}
