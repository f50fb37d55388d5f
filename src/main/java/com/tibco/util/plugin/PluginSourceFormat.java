package com.tibco.util.plugin;

/**
 * A place a plugin can be loaded from; each call to loadSource returns a new Plugin built with the
 * given classpath context.
 */
public interface PluginSourceFormat {

   /** Loads the source, and returns a new plugin object that contains information
     * about the source, including the registration mechanism.  Plugins may load classpath
     * resources from the context
     * @param context Information about the plugin context
     */
    Plugin loadSource(PluginClassPathContext context) throws PluginException, ClassNotFoundException, InstantiationException, IllegalAccessException, java.io.IOException;

    /** Returns a date as a long */
    long lastModified();

    String getUniquePath();

    /**
     * Opens a stream to the named resource by using the plugin classloader
     */
    java.io.InputStream getLoadContextStream(String resourceName);

}
