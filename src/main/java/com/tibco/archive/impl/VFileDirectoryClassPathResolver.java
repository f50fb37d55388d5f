/*
 * Serves class and resource lookups for a plugin class loader from a virtual file directory. Each
 * requested path is prefixed with the directory's URI and looked up through the directory's own
 * factory. At construction, it walks the whole directory tree and reads extension jars listed by
 * any META-INF/MANIFEST.MF entry. It then adds one jar-stream resolver per jar to the class path
 * context. Missing entries and repository errors turn into null or false rather than exceptions.
 */
package com.tibco.archive.impl;

import com.tibco.archive.helpers.JarInputStreamClassPathResolver;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.util.plugin.ClassPathResolver;
import com.tibco.util.plugin.PluginClassPathContext;
import com.tibco.util.plugin.helpers.JarStreamClassPathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarInputStream;

/**
* This class resolves class path entries from a virtual file directory.
*/
public class VFileDirectoryClassPathResolver implements ClassPathResolver {
  /**
   * Factory of the directory given at construction; every lookup goes through it.
   */
  protected VFileFactory mVFF;
  /**
   * Prefix joined directly to each requested path, with no separator added.
   */
  private String basePath;
  
  /**
  * Create a class path resolver for a virtual file directory.
  * @param vfd the directory
  * @param pcpc the context that receives resolvers for extension jars
  * @throws IOException thrown by <code>JarInputStream</code>
  */
  public VFileDirectoryClassPathResolver(VFileDirectory vfd, PluginClassPathContext pcpc) throws IOException, ObjectRepoException
  {
    mVFF = vfd.getFactory();
    basePath = vfd.getURI();
    
    // The root URI "/" becomes empty, so a lookup for "a/B.class" asks the factory for "a/B.class"
    // instead of "/a/B.class".
    if (basePath.equals("/")) {
      basePath = "";
    }
    
    addJarClassPaths(vfd, pcpc);
  }
  
  private void addJarClassPaths(VFileDirectory vfd, PluginClassPathContext pcpc) throws IOException, ObjectRepoException {
    // Local to each recursion level; each subdirectory call adds its own jars to the context.
    List jarPaths = new ArrayList();
    
    for(Iterator iter = vfd.getChildren(); iter.hasNext();) {
      VFile child = (VFile)iter.next();
      
      if (child instanceof VFileDirectory) {
        addJarClassPaths((VFileDirectory) child, pcpc);
      } else if (child instanceof VFileStream) {
        // Compares the child's whole URI, ignoring case, so only an entry whose URI is exactly
        // this relative path matches.
        if ("META-INF/MANIFEST.MF".equalsIgnoreCase(child.getURI())) {
          VFileStream file = (VFileStream)child;
          
          InputStream is = file.getInputStream();
          
          List extensions;
          try {
            extensions = JarInputStreamClassPathResolver.getExtensionJars(is);
          } finally {
            // The manifest stream is closed even when reading the extension list throws.
            is.close();
          }

          jarPaths.addAll(extensions);
        }
      }
    }
    
    // The jar streams opened here are not closed; each is handed to its new resolver.
    for (Iterator iter = jarPaths.iterator(); iter.hasNext();) {
      File jarFile = (File)iter.next();
      
      FileInputStream fileInputStream = new FileInputStream(jarFile);
      JarInputStream jarInputStream = new JarInputStream(fileInputStream);
      
      pcpc.addClassPathResolver(new JarInputStreamClassPathResolver(jarInputStream, pcpc));
    }
    
  }
  
  /**
  * {@inheritDoc}
  */
  public InputStream resolvePathAsStream(String path, boolean isResource) throws IllegalStateException {
    VFileStream entry = null;
    try {
      // A repository error is treated the same as a missing entry.
      entry = (VFileStream)mVFF.get(basePath + path);
    } catch (ObjectRepoException e) {
    }
    
    if (entry == null) {
      return null;
    } else {
      try {
        return entry.getInputStream();
      } catch (ObjectRepoException e) {
        e.printStackTrace();
        return null;
      }
    }
  }
  
  /**
  * {@inheritDoc}
  */
  public byte[] resolvePathAsBytes(String path, boolean isResource) {
    // Reads the whole stream into an array and closes it in every case; an I/O failure gives null,
    // and a close failure is ignored.
    InputStream is = resolvePathAsStream(path, isResource);
    if (is == null) {
      return null;
    } else {
      try {
        return JarStreamClassPathResolver.streamToBytes(is);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } finally {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
  * {@inheritDoc}
  */
  public boolean doesPathExist(String path) {
    try {
      // Repository errors fall through to false.
      return mVFF.exists(basePath + path);
    } catch (ObjectRepoException e) {
    }
    
    return false;
  }

}
