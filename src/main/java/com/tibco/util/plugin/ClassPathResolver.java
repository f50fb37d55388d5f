package com.tibco.util.plugin;

public interface ClassPathResolver {
    /**
     * If 'exact' is true, then the pathStr is assumed to correspond directly
     * to a file (like as in the open method of a ZipFile object). If 'exact'
     * is false, the pathStr corresponds to a possibly packaged class.
     * This method should throw an IllegalStateException if a resource
     * maps to pathStr but cannot be opened - that is, the resource is
     * valid but could not be converted into a stream for wahtever reason
     */
    java.io.InputStream resolvePathAsStream(String pathStr, boolean exact) throws IllegalStateException;
    /**
     * Callers such as ClassPathResolverCollection read a null result as not found here and try the
     * next resolver.
     */
    byte [] resolvePathAsBytes(String pathStr, boolean exact);
    boolean doesPathExist(String pathStr);
}
