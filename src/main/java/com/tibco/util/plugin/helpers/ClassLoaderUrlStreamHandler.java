/*
 * Stream handler that gives each opened URL a fresh ClassLoaderUrlConnection, all sharing the
 * RawBytesProvider passed at construction.
 */
package com.tibco.util.plugin.helpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class ClassLoaderUrlStreamHandler extends URLStreamHandler {

    ClassLoaderUrlStreamHandler(RawBytesProvider iloader) {
        provider = iloader;
    }

    protected URLConnection openConnection(URL urlparm)
        throws IOException
    {
        return new ClassLoaderUrlConnection(urlparm, provider);
    }

    private RawBytesProvider provider;

}
