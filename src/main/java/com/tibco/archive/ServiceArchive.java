package com.tibco.archive;

import com.tibco.xml.data.primitive.ExpandedName;

/**
 * An archive of a service: its descriptors and the class loader of its code. The library's
 * caller supplies it.
 */
public interface ServiceArchive {

    String getName();

    ClassLoader getClassLoader();

    /** The descriptor of that type and name, or null. */
    DeploymentDescriptor getDeploymentDescriptorByName(ExpandedName type, String name);
}
