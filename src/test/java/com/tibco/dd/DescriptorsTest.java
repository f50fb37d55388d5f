/*
 * Checks four small deployment descriptors. Each test parses XML into a descriptor, writes it back
 * out with an XiFactory and reads that output into a fresh instance, so each assertion covers both
 * directions. Command plug-ins are found by name, and a repeated name is rejected. A TSM plug-in
 * configuration is tied to the service archive it is added to, and a serial deployment carries
 * only its name. Archives come from TestArchive, whose add returns the descriptor it was given.
 */
package com.tibco.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.archive.TestArchive;
import com.tibco.dd.command.CustomCommandPlugin;
import com.tibco.dd.command.CustomCommandPlugins;
import com.tibco.dd.serialdeployment.SerialDeployment;
import com.tibco.dd.tsm.CustomTSMPlugInConfiguration;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiParserTest;

import org.junit.Test;

public class DescriptorsTest {

    /**
     * Left without its closing tag so each test appends its own ending: either the plain close, or
     * a third plug-in that repeats the name deploy. The second plug-in has only a name, so the
     * round trip must cope with absent optional fields.
     */
    static final String COMMAND = "<c:CommandPlugins xmlns:c='http://www.tibco.com/xmlns/command'>"
            + "<c:CommandPlugin><c:name>deploy</c:name><c:customCommandPlugInClassName>x.Deploy</c:customCommandPlugInClassName>"
            + "<c:version>1.2</c:version><c:isInstanceLevel>true</c:isInstanceLevel></c:CommandPlugin>"
            + "<c:CommandPlugin><c:name>undeploy</c:name></c:CommandPlugin>";

    @Test
    public void commandPluginsReadAndWrite() throws Exception {
        CustomCommandPlugins dd = new CustomCommandPlugins();
        assertEquals(CustomCommandPlugins.DEPLOYMENT_DESCRIPTOR_NAME, dd.getName());
        // getFirstChild steps from the parsed document to the CommandPlugins element, which is the
        // node fromXiNode reads.
        dd.fromXiNode(XiParserTest.parse(COMMAND + "</c:CommandPlugins>").getFirstChild());
        CustomCommandPlugins copy = new CustomCommandPlugins();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        assertEquals(2, copy.getCustomCommandPlugins().size());
        CustomCommandPlugin deploy = (CustomCommandPlugin) copy.getConfigurationByName("deploy");
        assertEquals("x.Deploy", deploy.getCustomCommandPlugInClassName());
        assertEquals("1.2", deploy.getVersion());
        assertTrue(deploy.getIsInstanceLevel());
        assertEquals(CustomCommandPlugins.DEPLOYMENT_DESCRIPTOR_NAME, copy.getName());
    }

    @Test
    public void duplicateCommandPluginIsRefused() throws Exception {
        CustomCommandPlugins dd = new CustomCommandPlugins();
        try {
            // The third entry reuses the name deploy, so the read throws IllegalArgumentException.
            dd.fromXiNode(XiParserTest.parse(COMMAND + "<c:CommandPlugin><c:name>deploy</c:name></c:CommandPlugin></c:CommandPlugins>").getFirstChild());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The two plug-ins read before the duplicate stay in the descriptor after the failed read.
        assertEquals(2, dd.getCustomCommandPlugins().size());
    }

    @Test
    public void tsmConfigurationIsAddedOnceToAServiceArchiveOnly() throws Exception {
        TestArchive archive = new TestArchive("svc");
        CustomTSMPlugInConfiguration tsm = archive.add(new CustomTSMPlugInConfiguration("x.Tsm"));
        // Adding sets the descriptor's service archive to the archive it went into.
        assertSame(archive, tsm.getServiceArchive());
        CustomTSMPlugInConfiguration copy = new CustomTSMPlugInConfiguration();
        copy.fromXiNode(tsm.toXiNode(new XiFactory()));
        assertEquals("x.Tsm", copy.getCustomTSMPlugInClassName());
        assertTrue(copy.isConfigured());
        // An archive that already holds a TSM configuration and an application archive both reject
        // a further one.
        for (TestArchive refusing : new TestArchive[] {archive, new TestArchive.Application()}) {
            try {
                refusing.add(new CustomTSMPlugInConfiguration("x.Other"));
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void serialDeploymentReadsAndWritesItsName() throws Exception {
        SerialDeployment dd = new SerialDeployment();
        dd.fromXiNode(XiParserTest.parse("<s:SerialDeployment xmlns:s='http://www.tibco.com/xmlns/serialdeployment'>"
                + "<n:name xmlns:n='http://www.tibco.com/xmlns/dd'>Ordered</n:name></s:SerialDeployment>").getFirstChild());
        SerialDeployment copy = new SerialDeployment();
        copy.fromXiNode(dd.toXiNode(new XiFactory()));
        assertEquals("Ordered", copy.getName());
        // A descriptor that was never added to an archive has no service archive.
        assertNull(new SerialDeployment().getServiceArchive());
    }
}
