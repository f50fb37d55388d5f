/*
 * Exercises the plug-in manager through its loading paths: jar plug-ins found by file suffix in a
 * folder, zip plug-ins described by an XML file that carry their own lib jar and icon, plug-ins
 * added directly from the class path, and jars shared between plug-ins. Plug-ins are compiled and
 * packed at test time with Jars, and each manager is loaded first and then queried through its
 * component source. A cache written by one manager and read by a second before it loads the same
 * folder is checked three ways: it skips progress callbacks, it hands out proxy factories, and
 * lookups fail once the jar is gone.
 */
package com.tibco.util.plugin.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.DefaultClassComponentFactory;
import com.tibco.util.plugin.GroupMemberComponentFactory;
import com.tibco.util.plugin.ImageIconCache;
import com.tibco.util.plugin.Jars;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginException;
import com.tibco.util.plugin.PluginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry path of the properties file. Its PluginClass key names the plug-in's main class, and
     * its SharedJars key lists the shared jars.
     */
    static final String PROPS = "PLUGIN-INF/plugin.properties";

    /** A folder holding one simple plug-in jar whose plug-in registers "one" and "two", both at startup. */
    File simplePluginFolder() throws Exception {
        File folder = tmp.newFolder();
        // Component "one" returns the simple class name of the plug-in class's class loader, so
        // tests can see which loader loaded the plug-in.
        Jars.zip(new File(folder, "a.jar"), PROPS, "com.tibco.util.plugin.PluginClass=p.P\n", Jars.compile("p.P", Jars.plugin("P",
                "r.registerComponent(\"one\", s -> getClass().getClassLoader().getClass().getSimpleName());"
                + "r.registerComponent(\"two\", s -> \"two\");"
                + "r.registerGroupMember(\"g\", \"one\", Collections.singletonMap(\"k\", \"v\"));"
                + "r.registerStartupComponent(\"one\"); r.registerStartupComponent(\"two\");")));
        return folder;
    }

    static int reasonCode(PluginManager m, File jar) throws Exception {
        try {
            // getPluginSources is given the jar's folder, so each bad jar is put in a folder of
            // its own.
            m.loadPluginSourceSet(SimplePluginSourceFormat.getPluginSources(jar.getParentFile(), ".jar").iterator(), null);
            fail();
        } catch (PluginException e) {
            return e.getReasonCode();
        }
        // Only reached if fail returns; it exists to satisfy the compiler's need for a return
        // value.
        return -1;
    }

    @Test
    public void loadsSimplePluginJarsFromAFolder() throws Exception {
        PluginManager m = PluginManagerFactory.createPluginManager();
        List<String> progress = new ArrayList<>();
        m.loadPluginSourceSet(SimplePluginSourceFormat.getPluginSources(simplePluginFolder(), ".jar").iterator(),
                (i, n) -> progress.add(i + "/" + n));
        assertEquals(List.of("1/1"), progress);
        // The plug-in class from a simple jar was loaded by an InputStreamAndJarClassLoader.
        assertEquals("InputStreamAndJarClassLoader", m.getComponentSource().getComponent("one"));

        // A jar with no properties entry and a jar whose main class does not implement Plugin are
        // each rejected with their own reason code.
        assertEquals(PluginException.MISSING_PLUGIN_PROPERTIES,
                reasonCode(m, Jars.zip(new File(tmp.newFolder(), "x.jar"), "readme.txt", "no properties")));
        assertEquals(PluginException.MAIN_CLASS_NOT_PLUGIN_INTERFACE,
                reasonCode(m, Jars.zip(new File(tmp.newFolder(), "y.jar"), PROPS, "com.tibco.util.plugin.PluginClass=java.lang.Object")));
    }

    @Test
    public void loadsCompoundPluginZips() throws Exception {
        // The descriptor declares two things. Component echo is built by q.EchoFactory, takes its
        // two string children as constructor arguments, and is marked as startup. Group actions
        // gets a member with a label string and an icon image path.
        String xml = "<definitions xmlns='http://www.tibco.com/namespaces/2003/PluginDefinition' version='3' displayName='Echo' internalName='echo'>"
                + "<component name='echo' factoryClass='q.EchoFactory' startup='true'><string>A</string><string>B</string></component>"
                + "<groupMember groupName='actions' componentName='echo'><string name='label'>Echo action</string>"
                + "<image name='icon'>PLUGIN-INF/icons/a.gif</image></groupMember></definitions>";
        String factory = "package q; import com.tibco.util.plugin.*;\n"
                + "public class EchoFactory implements ComponentFactory { String a, b;\n"
                + " public EchoFactory(String a, String b) { this.a = a; this.b = b; }\n"
                + " public Object getInstance(ComponentSource s) { System.setProperty(\"echo.started\", \"yes\"); return a + b; } }";
        // The factory class is packed in its own jar, which the zip then carries under
        // PLUGIN-INF/lib.
        File lib = Jars.zip(tmp.newFile("f.jar"), Jars.compile("q.EchoFactory", factory));
        File zip = Jars.zip(new File(tmp.newFolder(), "echo.zip"), "PLUGIN-INF/components.xml", xml,
                "PLUGIN-INF/lib/f.jar", java.nio.file.Files.readAllBytes(lib.toPath()),
                "PLUGIN-INF/icons/a.gif", new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'});

        PluginManager m = PluginManagerFactory.createPluginManager();
        Collection sources = CompoundXmlPluginSourceFormat.getPluginSources(zip.getParentFile(), ".zip");
        m.loadPluginSourceSet(sources.iterator(), null);
        // Clearing the property right before activateSingletons shows that the startup component
        // is created by that call.
        System.clearProperty("echo.started");
        m.activateSingletons();
        assertEquals("yes", System.getProperty("echo.started"));
        // The factory returns its two constructor strings joined, so "A" and "B" give "AB".
        assertEquals("AB", m.getComponentSource().getComponent("echo"));
        GroupMemberComponentFactory member = (GroupMemberComponentFactory) m.getComponentSource().getGroupMemberFactories("actions").get(0);
        assertEquals("echo", member.getComponentName());
        assertEquals("Echo action", member.getMemberAttributes().get("label"));
        // An image attribute from the descriptor is held as an ImageIconCache, not as its path
        // text.
        assertTrue(member.getMemberAttributes().get("icon") instanceof ImageIconCache);
    }

    @Test
    public void classPathPluginComponentsAreLookedUp() throws Exception {
        PluginManager m = PluginManagerFactory.createPluginManager();
        m.addClassPathPlugin(new Plugin() {
            public void registerComponents(ComponentRegistrar r) throws PluginException {
                r.registerComponent("list", new DefaultClassComponentFactory(ArrayList.class, false, true));
                r.registerGroupMember("lists", "list", Map.of("order", "1"));
                r.registerStartupComponent("list");
            }
            public String getDisplayName(Locale l) { return "cp"; }
            public String getInternalName() { return "cp"; }
            public long getVersionNumber() { return 1; }
        }, null);
        ComponentSource source = m.getComponentSource();
        m.activateSingletons();
        Object list = source.getComponent("list");
        assertTrue(list instanceof ArrayList);
        // After activateSingletons the factory returns the very instance that getComponent gave.
        assertSame(list, source.getComponentFactory("list").getInstance(source));
        // The manager is reachable as a component of its own source under
        // PLUGIN_MANAGER_COMPONENT_NAME.
        assertSame(m, source.getComponent(PluginManager.PLUGIN_MANAGER_COMPONENT_NAME));
        GroupMemberComponentFactory member = (GroupMemberComponentFactory) source.getGroupMemberFactories("lists").get(0);
        assertEquals("1", member.getMemberAttributes().get("order"));
        try {
            // An unknown name raises a PluginException with reason UNKNOWN_COMPONENT, and its
            // message names the component.
            source.getComponent("nope");
            fail();
        } catch (PluginException e) {
            assertEquals(PluginException.UNKNOWN_COMPONENT, e.getReasonCode());
            assertEquals("Unknown component nope", e.getMessage(Locale.ROOT));
        }
    }

    /** A second manager that loads the same plug-in folder after restoring the first one's cache. */
    PluginManager restoredFromCache(List<String> progress) throws Exception {
        // Each call to simplePluginFolder makes a new folder under tmp; both managers here read
        // that same folder.
        File folder = simplePluginFolder();
        PluginManager first = PluginManagerFactory.createPluginManager();
        first.loadPluginSourceSet(SimplePluginSourceFormat.getPluginSources(folder, ".jar").iterator(), null);
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // The first manager's cache info goes to memory and is read back by the second manager
        // before it loads the same sources.
        first.saveCacheInfo(cache);

        PluginManager second = PluginManagerFactory.createPluginManager();
        second.loadCacheInfo(new ByteArrayInputStream(cache.toByteArray()));
        second.loadPluginSourceSet(SimplePluginSourceFormat.getPluginSources(folder, ".jar").iterator(), (i, n) -> progress.add(i + "/" + n));
        return second;
    }

    @Test
    public void startupCacheRestoresUnchangedSourcesThroughProxies() throws Exception {
        List<String> progress = new ArrayList<>();
        PluginManager second = restoredFromCache(progress);
        // With the cache restored and the jar unchanged, the second load makes no progress
        // callback.
        assertEquals(List.of(), progress);
        ComponentSource source = second.getComponentSource();
        ComponentFactory held = source.getComponentFactory("one");
        // The restored factory is a ComponentFactoryProxy. Calling it twice shows that repeated
        // calls give the same result, with the plug-in class still loaded by an
        // InputStreamAndJarClassLoader.
        assertTrue(held instanceof ComponentFactoryProxy);
        assertEquals("InputStreamAndJarClassLoader", held.getInstance(source));
        assertEquals("InputStreamAndJarClassLoader", held.getInstance(source));
        assertEquals("two", source.getComponent("two"));
        // The group membership registered by the plug-in is still present after the cache restore.
        assertEquals(1, source.getGroupMemberFactories("g").size());
    }

    @Test
    public void activateSingletonsAfterACacheRestore() throws Exception {
        PluginManager second = restoredFromCache(new ArrayList<>());
        // Activation runs on a manager whose factories came from the cache, and the startup
        // component "two" stays reachable by name afterwards.
        second.activateSingletons();
        assertEquals("two", second.getComponentSource().getComponent("two"));
    }

    @Test
    public void aCachedPluginWhoseSourceIsGoneFailsToReload() throws Exception {
        PluginManager second = restoredFromCache(new ArrayList<>());
        // The plug-in folder is not kept, so every folder under tmp is tried; deleting a.jar where
        // it exists removes the source the cache refers to.
        for (File folder : tmp.getRoot().listFiles()) new File(folder, "a.jar").delete();
        try {
            second.getComponentSource().getComponent("two");
            fail();
        } catch (PluginException e) {
            // The lookup needs the cached plug-in's jar, and its absence surfaces as reason code
            // 8.
            assertEquals(8, e.getReasonCode());
        }
    }

    @Test
    public void sharedJarsAreFoundInSharedFolders() throws Exception {
        // Q's component uses s.Shared, so the two classes are compiled together and then packed
        // into separate jars.
        Map<String, Object> classes = Jars.compile("s.Shared", "package s; public class Shared { public String toString() { return \"shared\"; } }",
                "p.Q", Jars.plugin("Q", "r.registerComponent(\"q\", src -> new s.Shared().toString() + \" by \" + s.Shared.class.getClassLoader().getClass().getSimpleName());"));
        File shared = tmp.newFolder();
        Jars.zip(new File(shared, "shared.jar"), "s/Shared.class", classes.get("s/Shared.class"));
        File plugins = tmp.newFolder();
        // SharedJars names shared.jar, which does not sit beside q.jar but in the folder given to
        // addSharedJarFolder.
        Jars.zip(new File(plugins, "q.jar"), PROPS, "com.tibco.util.plugin.PluginClass=p.Q\ncom.tibco.util.plugin.SharedJars=shared.jar\n",
                "p/Q.class", classes.get("p/Q.class"));

        PluginManager m = PluginManagerFactory.createPluginManager();
        m.addSharedJarFolder(shared);
        m.loadPluginSourceSet(SimplePluginSourceFormat.getPluginSources(plugins, ".jar").iterator(), null);
        // The result shows that Shared was loaded by a SharedJarClassLoader and not by the plug-in
        // jar's own loader.
        assertEquals("shared by SharedJarClassLoader", m.getComponentSource().getComponent("q"));
    }
}
