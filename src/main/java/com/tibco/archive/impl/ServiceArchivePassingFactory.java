/*
 * Plugin and component factory in one object: registering it places this same instance under a
 * fixed name. Lookups through the registrar then return whatever archive was last given to
 * setServiceArchive. Until that setter is called, getInstance returns null. The value is shared
 * mutable state, so every consumer of the component sees the most recent archive.
 */
package com.tibco.archive.impl;

import com.tibco.archive.ServiceArchive;
import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentRegistrar;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.Plugin;
import com.tibco.util.plugin.PluginException;

import java.util.Locale;

public class ServiceArchivePassingFactory implements Plugin, ComponentFactory {
  public static String SERVICE_ARCHIVE_PASSING_FACTORY = "ServiceArchivePassingFactory";
  
  ServiceArchive mServiceArchive;
  
  /**
   * Package-private; instances come from DeploymentDescriptorRegistry when no passing factory is
   * registered yet.
   */
  ServiceArchivePassingFactory() {
  };
  
  public void registerComponents(ComponentRegistrar componentregistrar) throws PluginException {
    componentregistrar.registerComponent(SERVICE_ARCHIVE_PASSING_FACTORY, this);
  }
  public String getDisplayName(Locale locale) {
    return SERVICE_ARCHIVE_PASSING_FACTORY;
  }

  public String getInternalName() {
    return SERVICE_ARCHIVE_PASSING_FACTORY;
  }

  public long getVersionNumber() {
    return 1L << 48;
  }
  
  public ServiceArchive getServiceArchive() {
    return mServiceArchive;
  }
  
  public void setServiceArchive(ServiceArchive sa) {
    mServiceArchive = sa;
  }
  
  /**
   * Hands back the stored archive as is; the source argument is not consulted.
   */
  public Object getInstance(ComponentSource componentsource) throws PluginException {
    return mServiceArchive;
  }
}
