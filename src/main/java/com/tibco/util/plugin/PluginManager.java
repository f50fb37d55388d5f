package com.tibco.util.plugin;

import java.util.Iterator;

public interface PluginManager {
    /**
     * Its value is the fully qualified name of this interface.
     */
    static final String PLUGIN_MANAGER_COMPONENT_NAME = "com.tibco.util.plugin.PluginManager";

    void addSharedJarFolder(java.io.File folder);

    /** Get all singletons instantiated to spawn initialization */
    void activateSingletons() throws PluginException;

    /**
     * Reads the cache information that saveCacheInfo writes.
     */
    void loadCacheInfo(java.io.InputStream str) throws java.io.IOException;

    void saveCacheInfo(java.io.OutputStream str) throws java.io.IOException;

    /** Takes an iterator of PluginSourceFormat objects and loads them */
    void loadPluginSourceSet(Iterator sourceSet, LoadProgressListener listener) throws java.io.IOException, PluginException;



    /** adds a plugin to the component context and registers it with the classpath.
     *  This method may be called for libraries which are expected statically but may
     *  be changed by software updates
     */
    void addClassPathPlugin(Plugin plugin, PluginSourceFormat sourceFmt) throws PluginException;


    /**
     * Returns an object that can be used to retrieve components created by plugins. This interface
     * should be private to the application, rather than to the plugin developer.
     */
    ComponentSource getComponentSource();

}
