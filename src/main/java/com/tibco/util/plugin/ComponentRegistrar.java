package com.tibco.util.plugin;

/**
 * Handed to Plugin.registerComponents so a plugin can publish its factories, group members and
 * startup components.
 */
public interface ComponentRegistrar {

    void registerComponent(String componentName, ComponentFactory factory) throws PluginException;
    void registerGroupMember(String groupName, String componentName, java.util.Map env) throws PluginException;
    void registerStartupComponent(String startupComponentName) throws PluginException;

    ComponentSource getComponentSource();
    java.lang.ClassLoader getPluginClassLoader();

    /**
     * Opens a stream to the named resource by using the plugin classloader
     * and returns this stream
     */
    java.io.InputStream getLoadContextStream(String resourceName);

    String getUniquePath();
}
