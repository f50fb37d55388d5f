package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.PluginManager;

public class PluginManagerFactory
{
	/**
	 * Creates the default plug-in manager instance
	 */
	public static PluginManager createPluginManager()
	{
		// Every call builds a new manager; no instance is cached here.
		return new PluginManagerImpl();
	}
	
	/**
	 * Creates a plug-in manager instance that loads plugins using the
	 * given class loader as a parent.
	 */
	public static PluginManager createPluginManager(ClassLoader parent)
	{
		return new PluginManagerImpl(parent);
	}
}
