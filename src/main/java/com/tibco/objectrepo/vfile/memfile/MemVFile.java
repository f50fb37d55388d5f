/*
 * Holds the state shared by in-memory files and directories: name, URI, parent, factory,
 * properties, modification time, and the dirty and deleted flags. delete removes the file from its
 * parent by name, so the parent directory's child map and this flag stay in step. Moving and
 * renaming are refused, and refresh has nothing to reload.
 */
package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * What in-memory files and directories share: name, URI, parent, factory, properties and flags.
 */
abstract class MemVFile implements VFile {

    private final String mName;
    private final String mURI;
    private final MemVFileDirectory mParent;
    private final VFileFactory mFactory;
    /**
     * Properties are keyed by ExpandedName; as a HashMap, its iteration order is not defined.
     */
    private final Map mProperties = new HashMap();
    /**
     * The modification time starts as the construction time.
     */
    private long mModificationTime = System.currentTimeMillis();
    /**
     * Package-private so that subclasses can set it when their content changes; nothing in these
     * classes clears it.
     */
    boolean mDirty;
    private boolean mDeleted;

    MemVFile(String name, String uri, MemVFileDirectory parent, VFileFactory factory) {
        mName = name;
        mURI = uri;
        mParent = parent;
        mFactory = factory;
    }

    public String getName() { return mName; }

    public String getURI() { return mURI; }

    /**
     * The full URI is the same as the relative one for in-memory files.
     */
    public String getFullURI() { return mURI; }

    public VFileDirectory getParent() { return mParent; }

    public VFileFactory getFactory() { return mFactory; }

    public long getModificationTime() { return mModificationTime; }

    public void setModificationTime(long time) { mModificationTime = time; }

    public Object getProperty(ExpandedName name) { return mProperties.get(name); }

    public Object setProperty(ExpandedName name, Object value) { return mProperties.put(name, value); }

    public Object removeProperty(ExpandedName name) { return mProperties.remove(name); }

    public Set getPropertyNames() { return mProperties.keySet(); }

    public Iterator getAllProperties() { return mProperties.entrySet().iterator(); }

    public boolean isDeleted() { return mDeleted; }

    public boolean isDirty() { return mDirty; }

    /**
     * Always false, even for files that were just created.
     */
    public boolean isNew() { return false; }

    public boolean isValid() { return !mDeleted; }

    /**
     * Writability depends only on the deleted flag.
     */
    public boolean isWritable() { return !mDeleted; }

    /** Marks this file deleted and takes it out of its directory. */
    public void delete() {
        mDeleted = true;
        // The root directory has no parent, so deleting it only sets the flag.
        if (mParent != null) mParent.removeChild(this);
    }

    public void moveTo(String uri, boolean overwrite) throws ObjectRepoException {
        throw new NotSupportedException("In-memory files cannot be moved: " + mURI);
    }

    public void renameTo(String name) throws ObjectRepoException {
        throw new NotSupportedException("In-memory files cannot be renamed: " + mURI);
    }

    /**
     * Does nothing, since there is no backing store to reload from.
     */
    public void refresh() {
    }
}
