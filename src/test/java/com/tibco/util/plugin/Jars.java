/*
 * Builds plug-in material on disk at test time. compile writes Java sources into a temporary
 * folder, runs the system compiler against the test class path, and returns each class file's
 * bytes keyed by its entry path. zip writes those maps, or single entry/value pairs, into a zip or
 * jar. plugin produces the source of a minimal plug-in class. Tests chain them, as in zip(file,
 * ..., compile(name, plugin(...))).
 */
package com.tibco.util.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/** Builds classes, jars and zips at test time. */
public class Jars {

    /** Compiles sources given as (name, text) pairs; the class files by entry path ("p/P.class"). */
    public static Map<String, Object> compile(String... namesAndSources) throws IOException {
        Path dir = Files.createTempDirectory("classes");
        // Four slots hold the -d and -cp options and their values, followed by one source path per
        // (name, source) pair, so the arguments come in pairs.
        String[] args = new String[namesAndSources.length / 2 + 4];
        args[0] = "-d";
        args[1] = dir.toString();
        args[2] = "-cp";
        // Compiling against the running test class path lets the sources import the library's
        // plug-in interfaces.
        args[3] = System.getProperty("java.class.path");
        for (int i = 0; i < namesAndSources.length; i += 2) {
            // A dotted class name becomes its package path, so "p.P" is written to dir/p/P.java.
            Path src = dir.resolve(namesAndSources[i].replace('.', '/') + ".java");
            Files.createDirectories(src.getParent());
            Files.writeString(src, namesAndSources[i + 1]);
            args[4 + i / 2] = src.toString();
        }
        // run returns zero on success; the null streams send compiler input and output to the
        // process's standard streams.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) throw new IOException("compile failed");
        Map<String, Object> classes = new HashMap<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Keys use forward slashes on every platform, so they serve directly as zip entry
                // names such as "p/P.class".
                if (p.toString().endsWith(".class")) classes.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        return classes;
    }

    /** Writes a zip of (entry, String or byte[]) pairs and maps of such pairs. */
    public static File zip(File file, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i++) {
                // A Map argument contributes all of its entries; any other argument is taken as an
                // entry name and consumes the next argument as its value.
                Map<?, ?> map = entries[i] instanceof Map ? (Map<?, ?>) entries[i] : Map.of(entries[i], entries[++i]);
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    out.putNextEntry(new ZipEntry((String) e.getKey()));
                    Object v = e.getValue();
                    // String values are stored as UTF-8 text; any other value is cast to byte[],
                    // which is the form of the class bytes from compile.
                    out.write(v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
                }
            }
        }
        return file;
    }

    /** The source of a Plugin class p.NAME whose registerComponents body is given. */
    public static String plugin(String name, String body) {
        // The generated class sits in package p, its display and internal names both equal name,
        // and its version is 1. body is pasted into registerComponents, where r is the registrar.
        return "package p; import com.tibco.util.plugin.*; import java.util.*;\n"
                + "public class " + name + " implements Plugin {\n"
                + " public void registerComponents(ComponentRegistrar r) throws PluginException {\n" + body + "\n }\n"
                + " public String getDisplayName(Locale l) { return \"" + name + "\"; }\n"
                + " public String getInternalName() { return \"" + name + "\"; }\n"
                + " public long getVersionNumber() { return 1; }\n}\n";
    }
}
