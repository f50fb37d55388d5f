/*
 * Checks the process-settings and checkpoint descriptors against archives built by archive().
 * Process settings read a flow limit even from inside an XML comment. When written, the limit
 * becomes a real element only if the archive references the bwengine component and no older
 * component; with an older component it stays a comment, and with no engine it is dropped. The
 * checkpoint descriptor is round-tripped, cloned, merged into a fresh one and reset, with diff
 * telling versions apart. written() and comments() pull out the written element and its commented
 * text for the assertions.
 */
package com.tibco.dd.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.archive.TestArchive;
import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.NameValuePairTest;
import com.tibco.archive.helpers.RequiredComponents;
import com.tibco.archive.helpers.StartAsOneOf;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserTest;
import com.tibco.xml.datamodel.nodes.Comment;

import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class BwDescriptorsTest {

    static final String PD = "http://www.tibco.com/xmlns/pdconfiguration";

    /** An archive whose engine takes flow limits; with an older runtime too when olderTra is set. */
    static TestArchive archive(boolean withEngine, boolean olderTra) {
        // The archive name also shows up in the checkpoint table prefix that reset generates,
        // which the last assertion expects to begin orders_ser_.
        TestArchive archive = new TestArchive("orders.service-app");
        StartAsOneOf startAs = archive.add(new StartAsOneOf());
        if (withEngine) startAs.getComponentSoftwareReferences().add(new ComponentSoftwareReference("bwengine", "5.2", "5.2"));
        // add returns the RequiredComponents it was given, so the adapter reference goes straight
        // into its list.
        if (olderTra) archive.add(new RequiredComponents()).getComponentSoftwareReferences().add(new ComponentSoftwareReference("adapter", "5.0", "5.1"));
        return archive;
    }

    /**
     * Joins the text of the node's comment children only, skipping elements and text, so an empty
     * result means nothing was commented out.
     */
    static String comments(XiNode node) {
        StringBuilder b = new StringBuilder();
        for (Iterator i = node.getChildren(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof Comment) b.append(((XiNode) c).getStringValue());
        }
        return b.toString();
    }

    static BwBPConfigurations processes(TestArchive archive) throws Exception {
        // The descriptor is added to the archive before reading, so it sees the archive's
        // component references.
        BwBPConfigurations dd = archive.add(new BwBPConfigurations());
        // The process name has escaped markup text ahead of Orders.process, yet the test finds the
        // process by the bare name; the flow limit exists only inside an XML comment.
        dd.fromXiNode(XiParserTest.parse("<pd:BwBPConfigurations xmlns:pd='" + PD + "'><pd:BwBPConfiguration>"
                + "<pd:processDefinitionName>&lt;script&gt;alert(1)&lt;/script&gt;Orders.process</pd:processDefinitionName>"
                + "<pd:isDynamicCallProcess>false</pd:isDynamicCallProcess><pd:processDefinitionStarterName>Timer</pd:processDefinitionStarterName>"
                + "<pd:enabled>true</pd:enabled><pd:maxJobs>4</pd:maxJobs><pd:activation>true</pd:activation>"
                + "<!--<pd:flowLimit>5</pd:flowLimit>--></pd:BwBPConfiguration></pd:BwBPConfigurations>").getFirstChild());
        return dd;
    }

    static XiNode written(BwBPConfigurations dd) {
        // Returns the first written child named like a single process setting; the loop ends only
        // by returning, so the descriptor must hold at least one process.
        for (Iterator i = dd.toXiNode(new XiFactory()).getChildren();;) {
            XiNode c = (XiNode) i.next();
            if (BwBPConfiguration.DEPLOYMENT_DESCRIPTOR_TYPE.equals(c.getName())) return c;
        }
    }

    @Test
    public void processSettingsReadAndWriteTheFlowLimitInTheFormTheArchiveNeeds() throws Exception {
        BwBPConfigurations dd = processes(archive(true, false));
        BwBPConfiguration process = dd.getBwBPConfiguration("Orders.process");
        // The commented-out flow limit of 5 is read as a real value.
        assertEquals(5, process.getFlowLimit());
        assertEquals(4, process.getMaxJobs());
        assertTrue(process.isEnabled());

        XiNode element = written(dd);
        assertEquals("5", NameValuePairTest.child(element, PD, "flowLimit"));
        BwBPConfigurations copy = archive(true, false).add(new BwBPConfigurations());
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        assertEquals(5, copy.getBwBPConfiguration("Orders.process").getFlowLimit());

        // With an older component required as well, the limit is written only as a comment
        // containing the element.
        XiNode older = written(processes(archive(true, true)));
        assertNull(NameValuePairTest.child(older, PD, "flowLimit"));
        assertEquals("<pd:flowLimit>5</pd:flowLimit>", comments(older));

        // Without the engine reference the limit is left out entirely, not even as a comment.
        XiNode noEngine = written(processes(archive(false, false)));
        assertNull(NameValuePairTest.child(noEngine, PD, "flowLimit"));
        assertEquals("", comments(noEngine));

        // Listing the engine under RequiredComponents instead of StartAsOneOf is enough for the
        // element form.
        TestArchive required = new TestArchive("orders.service-app");
        required.add(new RequiredComponents()).getComponentSoftwareReferences().add(new ComponentSoftwareReference("bwengine", "5.2", "5.2"));
        assertEquals("5", NameValuePairTest.child(written(processes(required)), PD, "flowLimit"));
    }

    /**
     * JDBC1 is both the selected resource and the first of the two available ones.
     */
    static final String CHK = "<chk:BwCheckpoint xmlns:chk='http://www.tibco.com/xmlns/checkpoint'>"
            + "<chk:selectedSharedResourceName>JDBC1</chk:selectedSharedResourceName>"
            + "<chk:availableSharedResourceName>JDBC1</chk:availableSharedResourceName>"
            + "<chk:availableSharedResourceName>JDBC2</chk:availableSharedResourceName>"
            + "<chk:useSharedResource>true</chk:useSharedResource><chk:tablePrefix>P1</chk:tablePrefix></chk:BwCheckpoint>";

    @Test
    public void checkpointReadsWritesMergesResetsAndCompares() throws Exception {
        BwCheckpoint old = archive(true, false).add(new BwCheckpoint());
        old.fromXiNode(XiParserTest.parse(CHK).getFirstChild());
        BwCheckpoint copy = new BwCheckpoint();
        copy.fromXiNode(old.toXiNode(new XiFactory()));
        assertEquals("JDBC1", copy.getSelectedSharedResourceName());
        assertEquals(List.of("JDBC1", "JDBC2"), copy.getAvailableSharedResourceNames());
        assertTrue(copy.isUseSharedResource());
        assertEquals("P1", copy.getTablePrefix());
        assertFalse(old.diff(copy, false));
        // cloneConfig yields an independent copy: changing its selection makes diff report a
        // difference, while the original stays on JDBC1.
        BwCheckpoint clone = (BwCheckpoint) old.cloneConfig();
        clone.setSelectedSharedResourceName("JDBC2");
        assertTrue(old.diff(clone, false));
        assertEquals("JDBC1", old.getSelectedSharedResourceName());

        BwCheckpoint redeployed = archive(true, false).add(new BwCheckpoint());
        redeployed.addAvailableSharedResourceName("JDBC3");
        // Merging replaces the available list with the old one, so JDBC3 disappears, and it
        // carries over the old selection and table prefix.
        redeployed.merge(old);
        assertEquals(List.of("JDBC1", "JDBC2"), redeployed.getAvailableSharedResourceNames());
        assertEquals("JDBC1", redeployed.getSelectedSharedResourceName());
        assertEquals("P1", redeployed.getTablePrefix());

        // Resetting against an empty checkpoint clears the selection and swaps the table prefix
        // for a generated one, whose start here matches the archive name.
        redeployed.reset(new BwCheckpoint());
        assertNull(redeployed.getSelectedSharedResourceName());
        assertNotEquals("P1", redeployed.getTablePrefix());
        assertTrue(redeployed.getTablePrefix(), redeployed.getTablePrefix().startsWith("orders_ser_"));
    }
}
