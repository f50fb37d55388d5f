/*
 * A virtual file with content, read through a stream, sized in bytes and replaced whole by update.
 */
package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.ObjectRepoException;

import java.io.InputStream;

/**
 * A virtual file with content.
 */
public interface VFileStream extends VFile {

    InputStream getInputStream() throws ObjectRepoException;

    long getSize() throws ObjectRepoException;

    void update(InputStream content) throws ObjectRepoException;
}
