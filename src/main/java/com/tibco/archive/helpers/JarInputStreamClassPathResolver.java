package com.tibco.archive.helpers;

import com.tibco.util.plugin.PluginClassPathContext;
import com.tibco.util.plugin.helpers.JarStreamClassPathResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * A class path resolver over the entries of an open jar stream.
 */
public class JarInputStreamClassPathResolver extends JarStreamClassPathResolver {

    public JarInputStreamClassPathResolver(JarInputStream jis, PluginClassPathContext ctx) throws IOException {
        cacheJarStreamContents(jis);
    }

    /**
     * The existing files named by a manifest's Class-Path, in order; file: URLs and plain paths
     * are both taken.
     */
    public static List getExtensionJars(InputStream manifestStream) throws IOException {
        List jars = new ArrayList();
        String classPath = new Manifest(manifestStream).getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (classPath == null) return jars;
        for (String entry : classPath.trim().split("\\s+")) {
            File file = entry.startsWith("file:") ? new File(URI.create(entry)) : new File(entry);
            if (file.exists()) jars.add(file);
        }
        return jars;
    }
}
