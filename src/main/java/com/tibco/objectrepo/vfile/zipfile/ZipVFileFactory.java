package com.tibco.objectrepo.vfile.zipfile;

import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.memfile.MemVFileDirectory;
import com.tibco.objectrepo.vfile.memfile.MemVFileStream;

/**
 * A virtual file tree held in memory, filled path by path with create; subclasses back its
 * streams with zip entries or files.
 */
public class ZipVFileFactory implements VFileFactory {

    private MemVFileDirectory mRoot = new MemVFileDirectory("", "/", null, this);

    /**
     * Creates the file at a relative path, and any directories above it that are missing.
     */
    protected VFile create(String uri, boolean isStream) {
        MemVFileDirectory dir = mRoot;
        String[] parts = uri.split("/");
        String path = "";
        for (int i = 0; i < parts.length - 1; i++) {
            path += parts[i] + "/";
            VFile next = dir.getChild(parts[i]);
            if (!(next instanceof MemVFileDirectory)) {
                next = new MemVFileDirectory(parts[i], path, dir, this);
                dir.addChild(next, false);
            }
            dir = (MemVFileDirectory) next;
        }
        String name = parts[parts.length - 1];
        VFile file = isStream ? new MemVFileStream(name, path + name, dir, this)
                : new MemVFileDirectory(name, path + name + "/", dir, this);
        dir.addChild(file, false);
        return file;
    }

    public VFile get(String uri) {
        VFile file = mRoot;
        for (String part : uri.split("/")) {
            if (part.length() == 0) continue;
            if (!(file instanceof MemVFileDirectory)) return null;
            file = ((MemVFileDirectory) file).getChild(part);
        }
        return file;
    }

    public boolean exists(String uri) {
        return get(uri) != null;
    }

    public VFileDirectory getRootDirectory() {
        return mRoot;
    }

    /** Drops the tree. */
    public void destroy() {
        mRoot = new MemVFileDirectory("", "/", null, this);
    }
}
