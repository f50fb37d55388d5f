/*
 * Virtual file entry whose content comes from a file on disk, while name, parent, URI and
 * properties come from the tree entry it wraps. Reads open the real file until update is called.
 * From then on, content and size come from an in-memory copy of the new bytes, and the file on
 * disk is not written. The modification time and delete always act on the real file.
 */
package com.tibco.archive.impl.filevff;

import com.tibco.archive.helpers.ApplicationArchiveFactory;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.util.SingleThreadedByteArrayOutputStream;
import com.tibco.xml.data.primitive.ExpandedName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

class FileVFileStream implements VFileStream {
  private VFileStream delegate;
  private File file;
  /**
   * Null until the first update; once set, it is never cleared.
   */
  private byte[] data = null;
  /**
   * Bytes of data that are valid; the array may be longer, since it is the buffer's own storage.
   */
  private int dataLength = 0;
  
  FileVFileStream(VFileStream delegate, File file) {
    this.delegate = delegate;
    this.file = file;
  }

  @Override
  public InputStream getInputStream() throws ObjectRepoException {
    if (data != null) {
      // Bounded by dataLength so spare capacity in the buffer array is never read.
      return new ByteArrayInputStream(data, 0, dataLength);
    }
    
    try {
      // A fresh stream on every call; the caller closes it.
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new OperationFailedException("Error retrieving stream for VFile " + getName(), "", e);
    }
  }

  @Override
  public long getSize() throws ObjectRepoException {
    if (data != null) {
      return dataLength;
    } else {
      return file.length();
    }
  }

  @Override
  public long getModificationTime() {
    // Taken from the disk file even after update, so it does not track in-memory changes.
    return file.lastModified();
  }

  @Override
  public void update(InputStream is) throws ObjectRepoException {
    try {
    // Drains the given stream fully into a buffer before any field changes, so a read failure
    // leaves the old content in place.
    SingleThreadedByteArrayOutputStream buffer = ApplicationArchiveFactory.getOutputStream(is);
    
    // The buffer's array is taken without copying, which is why its count is kept separately.
    data = buffer.toByteArrayNoCopy();
    dataLength = buffer.getCount();
    } catch (IOException e) {
      throw new OperationFailedException("Could not update VFile " + getURI(), "", e);
    }
  }

  @Override
  public void delete() {
    // Acts on the backing file on disk, not on the wrapped entry.
    file.delete();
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
