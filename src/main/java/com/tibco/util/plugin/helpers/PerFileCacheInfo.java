package com.tibco.util.plugin.helpers;

import com.tibco.util.plugin.GroupMemberComponentFactory;
import com.tibco.util.plugin.PluginSourceFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*package*/ class PerFileCacheInfo implements Serializable
{
	/**
	 * Records the plugin's identity and modification time when the cache entry is built; the
	 * plugin source is set separately.
	 */
	public PerFileCacheInfo(String aUniquePath, long aModTime, String internalName,
									long versionNumber, String displayName)
	{
		this.uniquePath = aUniquePath;
		this.modTime = aModTime;
		
		this.internalName = internalName;
		this.versionNumber = versionNumber;
		this.displayName = displayName;
	}
	
	//
	// Access
	//
	
	/*package*/ void setPluginSource(PluginSourceFormat pSource)
	{
		this.pluginSource = pSource;
	}
	
	/*package*/ PluginSourceFormat getPluginSource()
	{
		// Returns null after deserialization until setPluginSource is called again, because the
		// field is transient.
		return this.pluginSource;
	}
	
	/*package*/ long getModTime() { return this.modTime; }
	/*package*/ long getVersionNumber() { return this.versionNumber; }
	/*package*/ String getInternalName() { return this.internalName; }
	/*package*/ String getDisplayName() { return this.displayName; }
	/*package*/ String getUniquePath() { return this.uniquePath; }
	
	/**
	 * Adds the name of a startup singleton to this information source
	 */
	/*package*/ void addStartupSingleton(String componentName)
	{
		this.startupSingletons.add(componentName);
	}
	
	/**
	 * Adds a group member factory under the given group name
	 */
	/*package*/ void addGroupMember(String groupName, GroupMemberComponentFactory factory)
	{
		addGroupMember(this.cachedGroupInfo, groupName, factory);
	}
	
	/*package*/ static void addGroupMember(Map groupMap, String groupName, 
			GroupMemberComponentFactory member)
	{
		List list = ensureGroupMemberList(groupMap, groupName);
		list.add(member);
	}
	
	/*package*/ static List ensureGroupMemberList(Map groupMap, String groupName)
	{
		// Creates and stores the group's list on first use, so callers can always add to the
		// result; members keep insertion order.
		List list = (List)groupMap.get(groupName);
		if(list==null)
		{
			list = new ArrayList();
			groupMap.put(groupName, list);
		}
		return list;
	}
	
	/**
	 * Gets a map keyed by group names and values containing lists of the 
	 * dependency injected group member factories.
	 */
	/*package*/ Map getCachedGroupInfo()
	{
		// Returns the live map, not a copy; adding to it changes this cache entry.
		return this.cachedGroupInfo;
	}

	/**
	 * Adds a raw component name to the this cache object.
	 */
	/*package*/ void addComponentName(String componentName)
	{
		this.componentNames.add(componentName);
	}

	/**
	 * Determines if the nominated plug-in contains a component with the nominated
	 * name.
	 */
	/*package*/ boolean pluginContainsComponent(String componentName)
	{
		// A linear search over a list that allows duplicate names.
		return this.componentNames.contains(componentName);
	}

	/*package*/ Iterator iterateComponentNames()
	{
		return this.componentNames.iterator();
	}
	
	/*package*/ Iterator iterateStartupSingletons()
	{
		return this.startupSingletons.iterator();
	}
	
	//
	// Member variables
	//
	private List startupSingletons = new ArrayList();
	private Map cachedGroupInfo = new HashMap();
	private List componentNames = new ArrayList();
	
	// The plugin internal name, version and display name used at the time
	// the cache was created.
	private String internalName;
	private long versionNumber;
	private String displayName;

	/** The unique plugin path */
	private String uniquePath;
	
	/** The modification time at the time this mapping was created */
	private long modTime;

	/**
	 * The plug-in source associated with this identifier.  This source will
	 * not be serialised as it is not serialisable.  
	 */
	private transient PluginSourceFormat pluginSource;
}
