package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A virtual directory held in memory; its children keep the order they were added in.
 */
public class MemVFileDirectory extends MemVFile implements VFileDirectory {

    private final Map mChildren = new LinkedHashMap();

    public MemVFileDirectory(String name, String uri, MemVFileDirectory parent, VFileFactory factory) {
        super(name, uri, parent, factory);
    }

    public String getType() { return "directory"; }

    public Iterator getChildren() { return mChildren.values().iterator(); }

    public VFile getChild(String name) { return (VFile) mChildren.get(name); }

    /** Adds a child, replacing the one of the same name in its place. */
    public void addChild(VFile child, boolean markDirty) {
        mChildren.put(child.getName(), child);
        if (markDirty) mDirty = true;
    }

    void removeChild(VFile child) {
        mChildren.remove(child.getName());
    }
}
