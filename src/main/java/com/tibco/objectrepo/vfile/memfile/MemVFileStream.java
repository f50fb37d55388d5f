/*
 * Holds the content as a byte array, which update replaces whole and marks the file dirty and
 * newly modified.
 */
package com.tibco.objectrepo.vfile.memfile;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A virtual file whose content is held in memory.
 */
public class MemVFileStream extends MemVFile implements VFileStream {

    /**
     * A new stream starts empty, with size 0.
     */
    private byte[] mData = new byte[0];

    public MemVFileStream(String name, String uri, MemVFileDirectory parent, VFileFactory factory) {
        super(name, uri, parent, factory);
    }

    public String getType() { return "stream"; }

    /**
     * Each call returns a new stream over the current array, which a later update replaces rather
     * than changes.
     */
    public InputStream getInputStream() { return new ByteArrayInputStream(mData); }

    public long getSize() { return mData.length; }

    public void update(InputStream content) throws OperationFailedException {
        try {
            // If reading fails, the old content, the dirty flag and the modification time all stay
            // as they were.
            mData = content.readAllBytes();
        } catch (IOException e) {
            throw new OperationFailedException("Could not update VFile " + getURI(), "", e);
        }
        mDirty = true;
        setModificationTime(System.currentTimeMillis());
    }
}
