/*
 * Tests DeploymentDescriptorRegistry through a plugin manager. Added as a class path plugin, it
 * must register a class loader component and a DefaultFactory for each kind in KINDS. It must also
 * build a descriptor from a parsed element and an archive passed in through two factories. Loading
 * a plugin set must fail when the archive's TIBCO.xml holds a DOCTYPE.
 */
package com.tibco.archive.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.archive.TestArchive;
import com.tibco.archive.impl.filevff.DirectoryVFileFactory;
import com.tibco.dd.serialdeployment.SerialDeployment;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.PluginException;
import com.tibco.util.plugin.PluginManager;
import com.tibco.util.plugin.helpers.PluginManagerFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentDescriptorRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Component names are expanded element names of the form "{namespace}local", the same form
     * getExpandedForm gives.
     */
    static final String[] KINDS = {
        "{http://www.tibco.com/xmlns/authentication}RequiresAuthentication",
        "{http://www.tibco.com/xmlns/command}CommandPlugins",
        "{http://www.tibco.com/xmlns/dd}CustomTSMPlugInConfiguration",
        "{http://www.tibco.com/xmlns/serialdeployment}SerialDeployment",
        "{http://www.tibco.com/xmlns/pdconfiguration}BwBPConfigurations",
        "{http://www.tibco.com/xmlns/checkpoint}BwCheckpoint",
        "{http://www.tibco.com/xmlns/pool}ConnectionPoolDD",
        "{http://www.tibco.com/xmlns/repoinstance}RepoInstance",
        "{http://www.tibco.com/xmlns/configurl}RepoConfigUrl",
        "{http://www.tibco.com/xmlns/schedule}Schedule",
    };

    @Test
    public void registryRegistersTheDeclaredKinds() throws Exception {
        PluginManager m = PluginManagerFactory.createPluginManager();
        m.addClassPathPlugin(new DeploymentDescriptorRegistry(), null);
        ComponentSource source = m.getComponentSource();
        assertTrue(source.getComponent(DeploymentDescriptorRegistry.CLASS_LOADER_COMPONENT_NAME) instanceof ClassLoader);
        for (String kind : KINDS) {
            // The kind is the assertion message, so a failure names the missing kind.
            assertTrue(kind, source.getComponentFactory(kind) instanceof DefaultFactory);
        }
    }

    @Test
    public void parsedElementBecomesItsDescriptor() throws Exception {
        PluginManager m = PluginManagerFactory.createPluginManager();
        m.addClassPathPlugin(new DeploymentDescriptorRegistry(), null);
        ComponentSource source = m.getComponentSource();
        // The name child sits in the dd namespace, unlike its SerialDeployment parent.
        XiNode element = XiParserTest.parse("<s:SerialDeployment xmlns:s='http://www.tibco.com/xmlns/serialdeployment'>"
                + "<name xmlns='http://www.tibco.com/xmlns/dd'>Nightly</name></s:SerialDeployment>").getFirstChild();
        // The element and the archive are set on the passing factories before the component is
        // requested, and the built descriptor is expected to carry both.
        TestArchive archive = new TestArchive("orders");
        ((XiNodePassingFactory) source.getComponentFactory(XiNodePassingFactory.XINODE_PASSING_FACTORY)).setNode(element);
        ((ServiceArchivePassingFactory) source.getComponentFactory(ServiceArchivePassingFactory.SERVICE_ARCHIVE_PASSING_FACTORY)).setServiceArchive(archive);

        // The component is looked up by the element's expanded name, which matches a KINDS entry.
        SerialDeployment dd = (SerialDeployment) source.getComponent(element.getName().getExpandedForm());
        assertEquals("Nightly", dd.getName());
        // assertSame requires the very archive passed in, not an equal one.
        assertSame(archive, dd.getServiceArchive());
    }

    @Test
    public void doctypeInTheArchivesDeclarationsIsRefused() throws Exception {
        File dir = tmp.newFolder();
        // An internal DTD declaring an entity that the body then references.
        Files.writeString(new File(dir, "TIBCO.xml").toPath(), "<!DOCTYPE registry [<!ENTITY x 'y'>]><registry>&x;</registry>");
        PluginManager m = PluginManagerFactory.createPluginManager();
        try {
            // The folder is served as the plugin's class path through VFileTest.source, with the
            // registry as the plugin.
            m.loadPluginSourceSet(List.of(VFileTest.source(new DirectoryVFileFactory(dir), new DeploymentDescriptorRegistry())).iterator(), null);
            fail();
        } catch (PluginException e) {
            // The message is also the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("malicious"));
        }
    }
}
