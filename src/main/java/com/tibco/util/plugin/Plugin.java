/*
 * Contract a loadable plugin fulfils: it registers its components and reports its names and
 * version.
 */
package com.tibco.util.plugin;

public interface Plugin {

    void registerComponents(ComponentRegistrar registrar) throws PluginException;

    String getDisplayName(java.util.Locale locale);
    String getInternalName();
    long getVersionNumber();
}
