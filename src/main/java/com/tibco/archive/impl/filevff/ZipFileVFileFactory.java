/*
 * Builds an in-memory virtual file tree from a zip file on disk. For each file entry, it creates a
 * tree entry at the entry's name and replaces it in its parent with a ZipEntryVFileStream. That
 * stream reads from the zip, which stays open until destroy. A missing or zero-length file gives
 * an empty tree and no open zip.
 */
package com.tibco.archive.impl.filevff;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.memfile.MemVFileDirectory;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileVFileFactory extends ZipVFileFactory {
  private ZipFile zipFile;
  
  public ZipFileVFileFactory(File file) throws ObjectRepoException {
    super();
    
    try {
      // Returning early leaves zipFile null, which destroy allows for.
      if (!file.exists() || file.length() <= 0) {
        return;
      }
      
      zipFile = new ZipFile(file);
      
      Enumeration entries = zipFile.entries();
      
      while(entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        
        // Directory entries add nothing themselves; parent directories come from creating the
        // files inside them.
        if (!entry.isDirectory()) {
          VFileStream child = (VFileStream)create(entry.getName(), true);
          
          ((MemVFileDirectory)child.getParent()).addChild(new ZipEntryVFileStream(child, entry, zipFile), false);
        }
      }
    } catch (IOException e) {
      throw new OperationFailedException("Error loading zip archive from ZipInputStream", "", e);
    }
  }
  
  @Override
  public void destroy() {
    try {
      if (zipFile != null) {
        // Closing ends reads for every zip-backed entry that has not switched to its wrapped
        // entry.
        zipFile.close();
      }
      
      // Cleared so that a second destroy does not close the file again; a failure while closing is
      // ignored.
      zipFile = null;
    } catch (IOException e) {
    }
    
    super.destroy();
  }
}
