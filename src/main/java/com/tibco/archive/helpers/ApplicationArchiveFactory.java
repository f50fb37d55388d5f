package com.tibco.archive.helpers;

import com.tibco.util.SingleThreadedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers archive content in memory.
 */
public class ApplicationArchiveFactory {

    /** Reads a stream to its end into a buffer. */
    public static SingleThreadedByteArrayOutputStream getOutputStream(InputStream in) throws IOException {
        SingleThreadedByteArrayOutputStream out = new SingleThreadedByteArrayOutputStream();
        in.transferTo(out);
        return out;
    }
}
