/*
 * Virtual file entry that reads its content from one entry of an open zip file, while its name,
 * parent, URI and properties come from the tree entry it wraps. The first update or delete
 * switches it for good to the wrapped entry. After that, content, size and time come from the
 * wrapped entry, so the zip stays read-only. The ZipFile is shared by all entries of one factory.
 * Reads that are not delegated need it open, which lasts until the factory's destroy.
 */
package com.tibco.archive.impl.filevff;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.xml.data.primitive.ExpandedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipEntryVFileStream implements VFileStream {
  private VFileStream delegate;
  /**
   * One-way switch: set by update or delete and never reset.
   */
  private boolean delegated = false;
  private ZipEntry entry;
  private ZipFile zipFile;
  
  ZipEntryVFileStream(VFileStream delegate, ZipEntry entry, ZipFile zipFile) {
    this.delegate = delegate;
    this.entry = entry;
    this.zipFile = zipFile;
  }

  @Override
  public InputStream getInputStream() throws ObjectRepoException {
    if (delegated) {
      return delegate.getInputStream();
    }
    
    try {
      // A new stream from the shared ZipFile on each call; the caller closes it.
      return zipFile.getInputStream(entry);
    } catch (IOException e) {
      throw new OperationFailedException("Error retrieving stream " + entry.getName() + " from zipfile", "", e);
    }
  }

  @Override
  public long getSize() throws ObjectRepoException {
    if (delegated) {
      return delegate.getSize();
    }
    
    // ZipEntry reports -1 when the size is not known.
    return entry.getSize();
  }

  @Override
  public long getModificationTime() {
    if (delegated) {
      return delegate.getModificationTime();
    }
    
    // ZipEntry reports -1 when no time is recorded.
    return entry.getTime();
  }

  @Override
  public void update(InputStream content) throws ObjectRepoException {
    // The flag is set before forwarding, so even if the update throws, later reads go to the
    // wrapped entry.
    delegated = true;
    delegate.update(content);
  }

  @Override
  public void delete() {
    // As with update, the switch happens before the delete is forwarded.
    delegated = true;
    delegate.delete();
  }

  @Override
  public String getType() {
    // This and all the following methods forward to the wrapped entry unchanged.
    return delegate.getType();
  }

  @Override
  public Iterator getAllProperties() {
    return delegate.getAllProperties();
  }

  @Override
  public VFileFactory getFactory() {
    return delegate.getFactory();
  }

  @Override
  public String getFullURI() {
    return delegate.getFullURI();
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public VFileDirectory getParent() throws ObjectRepoException {
    return delegate.getParent();
  }

  @Override
  public Object getProperty(ExpandedName name) {
    return delegate.getProperty(name);
  }

  @Override
  public Set getPropertyNames() {
    return delegate.getPropertyNames();
  }

  @Override
  public String getURI() {
    return delegate.getURI();
  }

  @Override
  public boolean isDeleted() {
    return delegate.isDeleted();
  }

  @Override
  public boolean isDirty() {
    return delegate.isDirty();
  }

  @Override
  public boolean isNew() {
    return delegate.isNew();
  }

  @Override
  public boolean isValid() {
    return delegate.isValid();
  }

  @Override
  public boolean isWritable() {
    return delegate.isWritable();
  }

  @Override
  public void moveTo(String uri, boolean overwrite) throws ObjectRepoException {
    delegate.moveTo(uri, overwrite);
  }

  @Override
  public void refresh() {
    delegate.refresh();
  }

  @Override
  public Object removeProperty(ExpandedName name) {
    return delegate.removeProperty(name);
  }

  @Override
  public void renameTo(String name) throws ObjectRepoException {
    delegate.renameTo(name);
  }

  @Override
  public void setModificationTime(long time) throws ObjectRepoException {
    delegate.setModificationTime(time);
  }

  @Override
  public Object setProperty(ExpandedName name, Object value) {
    return delegate.setProperty(name, value); 
  }
}
