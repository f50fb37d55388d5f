/*
 * Holds an image's raw bytes, read eagerly from an array or a stream, and builds a Swing icon from
 * them on first request.
 */
package com.tibco.util.plugin;

public class ImageIconCache implements java.io.Serializable {

    public ImageIconCache(byte [] rawBytes) {
        this.data = rawBytes;
    }

    public ImageIconCache(java.io.InputStream is) throws java.io.IOException {
        byte buff[] = new byte[2048];
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        // i starts at 0, so the first write is empty; reading stops when read returns -1 at end of
        // stream.
        for (int i = 0; i >= 0; i = is.read(buff))
            baos.write(buff, 0, i);

        is.close();
        data = baos.toByteArray();
    }

    public javax.swing.ImageIcon getImageIcon() {
        synchronized (this) {
            if (icon == null)
                icon = new javax.swing.ImageIcon(data);
        }
        return icon;
    }

    private byte [] data = null;
    private transient javax.swing.ImageIcon icon = null;

}
