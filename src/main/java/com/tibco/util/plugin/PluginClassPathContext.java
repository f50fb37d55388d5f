package com.tibco.util.plugin;

/**
 * Passed to PluginSourceFormat.loadSource so a plugin can add locations to the loader returned by
 * getClassLoader.
 */
public interface PluginClassPathContext {
        
    /** Adds a URL to one of the locations where this class will look for packaged classes */
    void addUrlToClassPath(java.net.URL url);
    /** Adds an input stream to one of the locations where this class will look for packaged classes */
    void addJarInputStreamToClassPath(java.io.InputStream str) throws java.io.IOException;
    
    void addClassPathResolver(ClassPathResolver resolver);
    
    void addSharedJarNames(String str);
    
    java.lang.ClassLoader getClassLoader();
}
