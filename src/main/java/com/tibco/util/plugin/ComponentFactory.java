package com.tibco.util.plugin;

/**
 * Each call may return a new object or one shared cached instance.
 */
public interface ComponentFactory {
    /** instantiates or retrieves from cache and returns the new instance.
     * @throws com.tibco.util.plugin.PluginException
     */
    Object getInstance(ComponentSource source) throws PluginException;
};
