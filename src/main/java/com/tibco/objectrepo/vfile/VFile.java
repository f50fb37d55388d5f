package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;
import java.util.Set;

/**
 * A node of a virtual file tree. The root directory's URI is "/"; other URIs are relative to it,
 * directories ending in "/" ("sub/deeper/") and streams not ("sub/a.txt").
 */
public interface VFile {

    String getName();

    String getURI();

    String getFullURI();

    String getType();

    VFileDirectory getParent() throws ObjectRepoException;

    VFileFactory getFactory();

    long getModificationTime();

    void setModificationTime(long time) throws ObjectRepoException;

    Object getProperty(ExpandedName name);

    Object setProperty(ExpandedName name, Object value);

    Object removeProperty(ExpandedName name);

    Set getPropertyNames();

    /** The properties as Map.Entry objects. */
    Iterator getAllProperties();

    boolean isDeleted();

    boolean isDirty();

    boolean isNew();

    boolean isValid();

    boolean isWritable();

    void delete();

    void moveTo(String uri, boolean overwrite) throws ObjectRepoException;

    void renameTo(String name) throws ObjectRepoException;

    void refresh();
}
