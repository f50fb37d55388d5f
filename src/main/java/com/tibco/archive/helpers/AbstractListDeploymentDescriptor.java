package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A descriptor holding a list of configurations. Subclasses write and read the list themselves.
 */
public abstract class AbstractListDeploymentDescriptor extends AbstractDeploymentDescriptor {

    protected List mAvailableConfigurations = new ArrayList();

    protected void addConfiguration(Configuration config) {
        mAvailableConfigurations.add(config);
    }

    protected void removeConfiguration(Configuration config) {
        mAvailableConfigurations.remove(config);
    }

    /** The first configuration of that name, or null. */
    public Configuration getConfigurationByName(String name) {
        for (Iterator i = mAvailableConfigurations.iterator(); i.hasNext();) {
            Configuration config = (Configuration) i.next();
            if (equals(config.getName(), name)) return config;
        }
        return null;
    }

    public List getAvailableConfigurations() {
        return mAvailableConfigurations;
    }

    /** A copy whose list holds copies of the configurations. */
    public DeploymentDescriptor cloneConfig() {
        AbstractListDeploymentDescriptor copy = (AbstractListDeploymentDescriptor) super.cloneConfig();
        copy.mAvailableConfigurations = new ArrayList();
        for (Iterator i = mAvailableConfigurations.iterator(); i.hasNext();) {
            copy.mAvailableConfigurations.add(((Configuration) i.next()).cloneConfig());
        }
        return copy;
    }
}
