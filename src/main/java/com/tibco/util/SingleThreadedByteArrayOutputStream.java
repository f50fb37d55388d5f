package com.tibco.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose array can be taken without a copy; only its first getCount() bytes are
 * content.
 */
public class SingleThreadedByteArrayOutputStream extends ByteArrayOutputStream {

    public byte[] toByteArrayNoCopy() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
