/*
 * URL connection that serves the bytes a RawBytesProvider returns for the URL's path, without
 * touching a network or a file. connect fetches and caches those bytes once. The stream, length
 * and content type all come from that cached array.
 */
package com.tibco.util.plugin.helpers;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ClassLoaderUrlConnection extends URLConnection {

    public ClassLoaderUrlConnection(URL url, RawBytesProvider iloader) {
        super(url);
        provider = iloader;
    }

    public void connect()
        throws IOException
    {
        // The provider is asked only on the first connect; later calls reuse m_rawBytes, even when
        // it stayed null.
        if (!connected) {
            connected = true;
            String pathStr = url.getPath();
            if (provider != null)
                m_rawBytes = provider.getBytesAtPath(pathStr);
        }
        // A null provider or an unknown path is reported as FileNotFoundException, on every call.
        if(m_rawBytes == null) {
            throw new FileNotFoundException(url.toString());
        }
    }

    public int getContentLength()
    {
        connectQuietly();
        // -1 reports an unknown length, following URLConnection's convention, when the path yields
        // no bytes.
        return m_rawBytes != null ? m_rawBytes.length : -1;
    }

    public InputStream getInputStream()
        throws IOException
    {
        connect();
        return new ByteArrayInputStream(m_rawBytes);
    }

    public String getContentType()
    {
        String ret = null;
        try {
            connect();
            if(m_rawBytes != null) {
                ByteArrayInputStream str = new ByteArrayInputStream(m_rawBytes);
                ret = guessContentTypeFromStream(str);
                str.close();

                // Sniffing the content comes first; the path's file name is only a fallback when
                // the bytes are not recognised.
                if(ret == null) {
                    ret = guessContentTypeFromName(url.getPath());
                }
            }
        }
        catch(IOException ex) {

        }
        return ret;
    }

    private void connectQuietly() {
        try {
            this.connect();
        } catch (IOException ex) {

        }
    }

    byte m_rawBytes [] = null;
    private RawBytesProvider provider;
}
