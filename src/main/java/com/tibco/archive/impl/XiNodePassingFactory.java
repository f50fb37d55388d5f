/*
 * Plugin and component factory in one object: registering it places this same instance under a
 * fixed name. Lookups then return whatever node was last passed to setNode, or null before any
 * call. That node is state shared with every consumer of the component.
 */
package com.tibco.archive.impl;

import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.datamodel.XiNode;

import java.util.Locale;

public class XiNodePassingFactory implements Plugin, ComponentFactory {
  public static String XINODE_PASSING_FACTORY = "XiNodePassingFactory";
  
  XiNode mNode;
  
  /**
   * Package-private; instances come from DeploymentDescriptorRegistry when no node factory is
   * registered yet.
   */
  XiNodePassingFactory() {
  };
  
  public void registerComponents(ComponentRegistrar componentregistrar) throws PluginException {
    componentregistrar.registerComponent(XINODE_PASSING_FACTORY, this);
  }
  public String getDisplayName(Locale locale) {
    return XINODE_PASSING_FACTORY;
  }

  public String getInternalName() {
    return XINODE_PASSING_FACTORY;
  }

  public long getVersionNumber() {
    return 1L << 48;
  }
  
  public XiNode getNode() {
    return mNode;
  }
  
  public void setNode(XiNode node) {
    mNode = node;
  }
  
  public Object getInstance(ComponentSource componentsource) throws PluginException {
    return mNode;
  }
}
