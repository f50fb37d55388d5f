package com.tibco.archive;

import com.tibco.dd.XMLSerializable;

/**
 * A deployment descriptor: one named, XML-serializable piece of an archive's configuration.
 */
public interface DeploymentDescriptor extends XMLSerializable {

    String getName();

    boolean isConfigured();

    Object getRuntime();

    String getAdministratorComponentClassName();
}
