package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.PluginException;

/**
 * Adapter interface allowing the plug-in manager to be slightly independent 
 * on the loader it is using while still allowing the sharing of the 
 * ComponentFactory interface and the startup component registration.
 */
interface DynamicLoader
{	
	/**
	 * Attempts to reload the plug-ins.
	 */
	public void reload() throws PluginException;
	
	/**
	 * Allows the engine to load the ComponentFactory instance into the component source.
	 */
	public ComponentFactory getComponentFactory(String factoryClass);
	
	/**
	 * Get the component source that components should be loaded into.
	 */
	public ComponentSource getComponentSource();
}
