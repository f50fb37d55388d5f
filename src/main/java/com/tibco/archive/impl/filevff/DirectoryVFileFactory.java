/*
 * Builds an in-memory virtual file tree that mirrors a real directory and its subdirectories. For
 * each regular file, it first creates an entry at the file's path relative to the root. It then
 * replaces that entry in its parent with a FileVFileStream that reads the real file. Directories
 * add no entries of their own.
 */
package com.tibco.archive.impl.filevff;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.memfile.MemVFileDirectory;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;

import java.io.File;
import java.io.IOException;

public class DirectoryVFileFactory extends ZipVFileFactory {
  public DirectoryVFileFactory(File dir) throws IOException, ObjectRepoException {
    // Both checks run before any entry is created, so a bad argument leaves no partial tree.
    if (!dir.exists()) {
      throw new IllegalArgumentException("Directory not found: " + dir.getPath());
    }
    
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("Must be a directory at: " + dir.getPath());
    }
    
    // For an existing directory the URI path ends in "/". For example, root "/data/app/" and file
    // "/data/app/lib/a.jar" give the entry "lib/a.jar".
    String root = dir.toURI().getPath();
    
    addFiles(dir, root);
  }
  
  private void addFiles(File directory, String rootPath) throws IOException, ObjectRepoException {
    File[] entries = directory.listFiles();
    
    for (int ii = 0; ii < entries.length; ii++) {
      File entryFile = entries[ii];
      
      if (entryFile.isDirectory()) {
        // The root path is passed down unchanged, so nested files keep paths relative to the top
        // directory.
        addFiles(entryFile, rootPath);
      } else {
        String path = entryFile.toURI().getPath();
        VFileStream child = (VFileStream)create(path.substring(rootPath.length()), true);
        MemVFileDirectory parent = (MemVFileDirectory) child.getParent();
        
        // Replace the placeholder entry with one backed by the real file
        parent.addChild(new FileVFileStream(child, entryFile), false);
      }
    }
  }
}
