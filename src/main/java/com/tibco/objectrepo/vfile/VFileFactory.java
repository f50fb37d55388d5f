package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;

/**
 * A virtual file tree.
 */
public interface VFileFactory {

    /** The file at a URI relative to the root ("sub/a.txt"), or null when there is none. */
    VFile get(String uri) throws ObjectRepoException;

    boolean exists(String uri) throws ObjectRepoException;

    VFileDirectory getRootDirectory();

    void destroy();
}
