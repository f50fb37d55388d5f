/*
 * Tests the virtual file trees over a folder and over a zip, and their use as a plugin class path.
 * tree builds one disk layout that checkTree then expects from either factory, covering lookups,
 * sizes, parent URIs and updates. The zip case also checks that destroy drops the tree and
 * disables streams obtained earlier. The class path test serves a folder through source and loads
 * a resource, a class from the folder and a class from a jar named in the manifest's Class-Path.
 */
package com.tibco.archive.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.archive.impl.filevff.DirectoryVFileFactory;
import com.tibco.archive.impl.filevff.ZipFileVFileFactory;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.Jars;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginClassPathContext;
import com.tibco.util.plugin.PluginManager;
import com.tibco.util.plugin.PluginSourceFormat;
import com.tibco.util.plugin.helpers.PluginManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String read(InputStream in) throws Exception {
        // Closes the stream after reading all of it as UTF-8.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), "UTF-8");
        }
    }

    static List<String> names(VFileDirectory dir) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator i = dir.getChildren(); i.hasNext();) names.add(((VFile) i.next()).getName());
        // Sorted, so the comparison does not depend on listing order.
        names.sort(null);
        return names;
    }

    /** A plug-in source that serves a VFile tree as the plug-in's class path. */
    public static PluginSourceFormat source(final VFileFactory vff, final Plugin plugin) {
        // Turns a VFile factory into a plugin source: the root directory becomes a class path
        // resolver, and the given plugin is returned unchanged.
        return new PluginSourceFormat() {
            public Plugin loadSource(PluginClassPathContext ctx) throws java.io.IOException {
                try {
                    ctx.addClassPathResolver(new VFileDirectoryClassPathResolver(vff.getRootDirectory(), ctx));
                } catch (com.tibco.objectrepo.ObjectRepoException e) {
                    // A repository error while building the resolver surfaces as IOException, the
                    // only checked exception loadSource declares.
                    throw new java.io.IOException(e);
                }
                return plugin;
            }
            // A fixed modification time of 0 and no load-context stream; the unique path uses the
            // factory's toString.
            public long lastModified() { return 0; }
            public String getUniquePath() { return "vfile:" + vff; }
            public InputStream getLoadContextStream(String name) { return null; }
        };
    }

    File tree() throws Exception {
        File dir = tmp.newFolder("tree");
        Files.writeString(new File(dir, "a.txt").toPath(), "alpha");
        // Both directory levels are made before b.txt is written into them.
        new File(dir, "sub/deeper").mkdirs();
        Files.writeString(new File(dir, "sub/deeper/b.txt").toPath(), "beta");
        return dir;
    }

    static void checkTree(VFileFactory vff) throws Exception {
        assertEquals(List.of("a.txt", "sub"), names(vff.getRootDirectory()));
        // Nested paths resolve without a leading slash.
        VFileStream b = (VFileStream) vff.get("sub/deeper/b.txt");
        assertEquals("beta", read(b.getInputStream()));
        assertEquals(4, b.getSize());
        // Directory URIs end in a slash, so the parent of b.txt is "sub/deeper/".
        assertEquals("sub/deeper/", b.getParent().getURI());
        assertTrue(vff.exists("sub/deeper/b.txt"));
        assertFalse(vff.exists("sub/none.txt"));
        assertNull(vff.get("sub/none.txt"));
        // update replaces the content seen through the tree: a fresh get reads the new bytes, and
        // the held stream's size goes from 4 to 8.
        b.update(new ByteArrayInputStream("changed!".getBytes()));
        assertEquals("changed!", read(((VFileStream) vff.get("sub/deeper/b.txt")).getInputStream()));
        assertEquals(8, b.getSize());
    }

    @Test
    public void foldersAndZipsReadAsVFileTrees() throws Exception {
        File dir = tree();
        File a = new File(dir, "a.txt");
        // A fixed time, so the tree's modification time can be compared exactly.
        a.setLastModified(1_000_000_000_000L);
        DirectoryVFileFactory folder = new DirectoryVFileFactory(dir);
        checkTree(folder);
        assertEquals(1_000_000_000_000L, folder.get("a.txt").getModificationTime());
        // The file on disk still reads "beta" after the update inside checkTree.
        assertEquals("beta", Files.readString(new File(dir, "sub/deeper/b.txt").toPath()));

        // Jars.zip takes pairs of entry name and content, so the zip holds the same two files as
        // the folder, with sub/deeper implied only by an entry path.
        File zip = Jars.zip(tmp.newFile("t.zip"), "a.txt", "alpha", "sub/deeper/b.txt", "beta");
        ZipFileVFileFactory zipped = new ZipFileVFileFactory(zip);
        checkTree(zipped);
        VFileStream held = (VFileStream) zipped.get("a.txt");
        assertEquals("alpha", read(held.getInputStream()));
        // After destroy, lookups return null, and opening a stream object obtained earlier throws
        // IllegalStateException.
        zipped.destroy();
        assertNull(zipped.get("a.txt"));
        try {
            held.getInputStream();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void vfileTreeServesAPluginClassPath() throws Exception {
        // Compiles two classes in memory; E goes into a separate jar, and R goes into the folder
        // as a loose class file.
        Map<String, Object> classes = Jars.compile("e.E", "package e; public class E {}", "r.R", "package r; public class R {}");
        File ext = Jars.zip(tmp.newFile("ext.jar"), "e/E.class", classes.get("e/E.class"));
        File dir = tree();
        Files.writeString(new File(dir, "TIBCO.xml").toPath(), "<registry/>");
        new File(dir, "META-INF").mkdir();
        Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(),
                "Manifest-Version: 1.0\nClass-Path: " + ext.toURI() + " missing.jar\n");
        new File(dir, "r").mkdir();
        Files.write(new File(dir, "r/R.class").toPath(), (byte[]) classes.get("r/R.class"));
        final VFileFactory vff = new DirectoryVFileFactory(dir);

        PluginManager m = PluginManagerFactory.createPluginManager();
        m.loadPluginSourceSet(List.of(source(vff, new Plugin() {
            public void registerComponents(ComponentRegistrar r) throws com.tibco.util.plugin.PluginException {
                // Exposes the plugin's own class loader as a component so the test can reach it.
                r.registerComponent("loader", s -> r.getPluginClassLoader());
            }
            public String getDisplayName(Locale l) { return "vfile"; }
            public String getInternalName() { return "vfile"; }
            public long getVersionNumber() { return 1; }
        })).iterator(), null);

        ClassLoader loader = (ClassLoader) m.getComponentSource().getComponent("loader");
        assertEquals("<registry/>", read(loader.getResourceAsStream("TIBCO.xml")));
        assertEquals("beta", read(loader.getResource("sub/deeper/b.txt").openStream()));
        // Both classes report this loader, so classes from the folder and from the manifest jar
        // are defined by the plugin loader itself.
        assertEquals(loader, loader.loadClass("r.R").getClassLoader());
        assertEquals(loader, loader.loadClass("e.E").getClassLoader());

        // Counts this process's open file descriptors through Linux /proc. Opening and reading 50
        // resource streams must leave fewer than 25 extra, so reads through the loader must not
        // keep files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) read(loader.getResource("sub/deeper/b.txt").openStream());
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }
}
