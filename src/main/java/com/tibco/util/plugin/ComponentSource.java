/*
 * Lookup interface for components by name: one factory or instance, or lists of group member
 * factories or fresh members.
 */
package com.tibco.util.plugin;

import java.util.List;

public interface ComponentSource {
    ComponentFactory getComponentFactory(String name) throws PluginException;
    Object getComponent(String name) throws PluginException;
    List getGroupMemberFactories(String name) throws PluginException;
    List newGroupMembers(String name) throws PluginException;
}
