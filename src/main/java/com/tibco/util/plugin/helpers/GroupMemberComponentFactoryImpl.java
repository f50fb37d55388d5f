package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.GroupMemberComponentFactory;
import com.tibco.util.plugin.PluginException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple helper implementation of the interface.
 */
class GroupMemberComponentFactoryImpl 
		implements GroupMemberComponentFactory, Serializable 
{
	/**
	 * The map is stored, not copied, so later changes by the caller show through
	 * getMemberAttributes; serializing this object serializes every value in it.
	 */
	public GroupMemberComponentFactoryImpl(String componentName, 
		HashMap memberAttributes) 
	{
		this.componentName = componentName;
		this.memberAttributes = memberAttributes;
	}
	
	/**
	 * Gets the attributes supplied for this member.
	 */
	public Map getMemberAttributes() 
	{
		return this.memberAttributes;
	}

	/**
	 * Gets the name of the component that provides the instances of the group's members
	 */
	public String getComponentName() 
	{
		return this.componentName;
	}

	/**
	 * Obtains the member's component from the given source
	 */
	public Object getInstance(ComponentSource forSource) 
			throws PluginException
	{
		// The component is looked up by name on every call, so what comes back depends on the
		// source passed in.
		return forSource.getComponent(this.componentName);
	}
	
	/**
	 * The name of the component that provides the member instance
	 */
	private String componentName;
	
	/**
	 * The member attributes of this group member
	 */
	private HashMap memberAttributes;
}
