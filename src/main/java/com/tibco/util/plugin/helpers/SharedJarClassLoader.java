package com.tibco.util.plugin.helpers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class loader that adds shared JAR files, found in registered search folders,
 * to its class path.
 */
class SharedJarClassLoader extends URLClassLoader
{
   /**
    * Create a new class loader with the specified delegate loader.
    */
   public SharedJarClassLoader(ClassLoader delegateLoader) {
      // Starts with an empty class path; jars are added only through addSharedJarToPath.
      super(new URL[0], delegateLoader);
   }

   /**
    * Add a folder that contains shared JAR files which can be added to the class path.
    */
   void addSharedSearchFolder(File folder) {
      // Throws IllegalArgumentException when the path is not an existing directory.
      folder = folder.getAbsoluteFile();
      if (folder.isDirectory() == false)
         throw new IllegalArgumentException("Expected a folder, didn't get one.");

      m_sharedFolders.add(folder);
   }

   /**
    * The jar is added from every registered folder that holds it, in registration order, and each
    * URL is added once.
    */
   void addSharedJarToPath(String jarName) {
      Iterator iter = m_sharedFolders.iterator();
      while (iter.hasNext()) {
         File file = new File((File) iter.next(), jarName);
         if (file.exists() && file.isFile()) {
            try {
               URL url = file.getAbsoluteFile().toURL();
               String path = url.toString();
               if (!m_sharedJarUrls.contains(path)) {
                  addURL(url);
                  m_sharedJarUrls.add(path);
               }
            }
            catch (MalformedURLException ex) {
               ex.printStackTrace();
            }
         }
      }
   }

   /**
    * A null array is allowed and adds nothing.
    */
   public void addSharedJarsToPath(String[] jarNames) {
      if (jarNames != null) {
         for (int j = 0; j < jarNames.length; j++) {
            addSharedJarToPath(jarNames[j]);
         }
      }
   }

   private List m_sharedFolders = new ArrayList();
   private Set m_sharedJarUrls = new HashSet();
}
