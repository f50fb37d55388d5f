package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;

/**
 * A list descriptor of which one configuration is selected. Subclasses write and read the
 * selected name themselves.
 */
public abstract class AbstractSelectableDeploymentDescriptor extends AbstractListDeploymentDescriptor {

    protected Configuration mSelectedConfiguration;

    protected void removeConfiguration(Configuration config) {
        super.removeConfiguration(config);
        if (config == mSelectedConfiguration) mSelectedConfiguration = null;
    }

    /** A copy whose selection is the copy of this one's selection. */
    public DeploymentDescriptor cloneConfig() {
        AbstractSelectableDeploymentDescriptor copy = (AbstractSelectableDeploymentDescriptor) super.cloneConfig();
        int index = mAvailableConfigurations.indexOf(mSelectedConfiguration);
        copy.mSelectedConfiguration = index < 0 ? null : (Configuration) copy.mAvailableConfigurations.get(index);
        return copy;
    }

    /** True when the other descriptor is of another class or its selection differs (in kind or content). */
    public boolean diff(DeploymentDescriptor other, boolean ignoreRuntime) {
        if (super.diff(other, ignoreRuntime)) return true;
        Configuration theirs = ((AbstractSelectableDeploymentDescriptor) other).mSelectedConfiguration;
        if (mSelectedConfiguration == null || theirs == null) return mSelectedConfiguration != theirs;
        return mSelectedConfiguration.getClass() != theirs.getClass() || mSelectedConfiguration.diff(theirs);
    }
}
