package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginClassPathContext;
import com.tibco.util.plugin.PluginException;
import com.tibco.util.plugin.PluginSourceFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This class provides an implementation of a PluginSourceFormat which loads entire
 * JAR files as plugins.
 *
 */
public class SimplePluginSourceFormat implements PluginSourceFormat
{
   /**
    * The canonical file makes different spellings of one path yield the same unique path, which
    * keys the cache.
    */
   public SimplePluginSourceFormat(File pluginFile) {
      try {
         m_pluginFile = pluginFile.getCanonicalFile();
         m_canonicalPath = m_pluginFile.toURL().toString();
      }
      catch (IOException ex) {
         throw new IllegalArgumentException("Unable to convert passed file into a URL: " + pluginFile.getPath());
      }
   }

   /**
    * Convert a collection of plugin files to a list of plugin sources.
    * @return the converted list is not null.
    */
   public static List convertFilesToSources(Collection files) {
      // Every element must be a File; a path that cannot be resolved throws
      // IllegalArgumentException.
      ArrayList sources = new ArrayList(files.size());
      Iterator fileIter = files.iterator();
      while (fileIter.hasNext()) {
         File file = (File) fileIter.next();
         sources.add(new SimplePluginSourceFormat(file));
      }

      return sources;
   }

   /**
    * Search the specified folder and get all the files with a given extension
    * @return Collection of File objects, could be empty but will not be null.
    */
   public static Collection getPluginFiles(File pluginFolder, String extension) {
      List files = new ArrayList();
      // listFiles gives null when the folder is not a directory or cannot be read, and that yields
      // an empty collection. The match is a case-sensitive suffix: extension "jar" also matches
      // "xjar".
      File[] children = pluginFolder.listFiles();
      if (children != null) {
         Iterator iter = Arrays.asList(children).iterator();
         while (iter.hasNext()) {
            File file = (File) iter.next();
            if (file.getName().endsWith(extension)) {
               files.add(file);
            }
         }
      }

      return files;
   }

   /**
    * Get all the plugin files with a given extension converted to plugin sources
    * @return A collection of plugin source objects, could be empty but will not be null.
    */
   public static Collection getPluginSources(File pluginFolder, String extension) {
      return convertFilesToSources(getPluginFiles(pluginFolder, extension));
   }

   //------------------------------------------------------------------------------------
   //------------ Implement PluginSourceFormat --------------------------------------------
   public Plugin loadSource(PluginClassPathContext urlTarget)
      throws PluginException, ClassNotFoundException, InstantiationException,
             IllegalAccessException, IOException {

      // set up and sanity test
      ClassLoader loader = urlTarget.getClassLoader();
      // An instance loads only once; a second call throws even with another context.
      if (m_loaded) {
         throw new IllegalStateException("Already loaded");
      }

      try {
         // need to do in order so that url is added but code isn't loaded
         Plugin retPlugin = null;
         JarFile jar = new JarFile(m_pluginFile);
         Properties plugprops;
         // Properties are read before the class path changes, so a jar without them fails with
         // code 9 and is never added. The jar is closed either way.
         try {
            plugprops = getPluginProperties(jar);
         } finally {
            jar.close();
         }

         urlTarget.addUrlToClassPath(m_pluginFile.toURL());
         // The value is null when the jar names no shared jars.
         urlTarget.addSharedJarNames(plugprops.getProperty(PLUGIN_SHARED_JARS_PROPERTY));
         String pluginMainClass = plugprops.getProperty(PLUGIN_MAIN_CLASS_PROPERTY);

         Class pluginClass = loader.loadClass(pluginMainClass);
         retPlugin = (Plugin) pluginClass.newInstance();
         m_loaded = true;
         return retPlugin;
      }
      catch (ClassCastException cc) {
         // A main class that does not implement Plugin is reported as code 13.
         throw new PluginException(PluginException.MAIN_CLASS_NOT_PLUGIN_INTERFACE, m_canonicalPath);
      }
   }

   public long lastModified() {
      return m_pluginFile.lastModified();
   }

   public String getUniquePath() {
      return m_canonicalPath;
   }

   public InputStream getLoadContextStream(String componentName) {
      // Always null; this format provides no load context.
      return null;
   }

   //--------------------------------------------------------------------------

   //---------------- private helper methods -----------------------------------
   private Properties getPluginProperties(JarFile jar) throws PluginException, IOException {
      ZipEntry entry = jar.getEntry(PLUGIN_PROPERTIES_PATH);
      if (entry == null) {
         throw new PluginException(PluginException.MISSING_PLUGIN_PROPERTIES, m_canonicalPath);
      }

      InputStream instream = jar.getInputStream(entry);
      Properties props = new Properties();
      props.load(instream);
      instream.close();
      return props;
   }

   //------------------------------ fields -----------------------------------
   private boolean m_loaded = false;
   private File m_pluginFile;
   private String m_canonicalPath;

   //---------- constants ---------------
   public final String PLUGIN_PROPERTIES_PATH = "PLUGIN-INF/plugin.properties";
   public static final String PLUGIN_MAIN_CLASS_PROPERTY = "com.tibco.util.plugin.PluginClass";
   public static final String PLUGIN_SHARED_JARS_PROPERTY = "com.tibco.util.plugin.SharedJars";
}
