/*
 * Names a component software with optional dotted minimum versions of the component and of the
 * runtime. The getters turn a missing version into 0. Its fields are final, so the object never
 * changes after construction.
 */
package com.tibco.archive.helpers;

import com.tibco.util.VersionNumber;

/**
 * A reference to a component software by name, with the minimum versions of it and of the
 * runtime it needs (dotted, or null for none).
 */
public class ComponentSoftwareReference implements Configuration {

    private final String mSoftwareName;
    private final String mMinimumVersion;
    private final String mMinimumTRAVersion;

    public ComponentSoftwareReference(String softwareName, String minimumVersion, String minimumTRAVersion) {
        mSoftwareName = softwareName;
        mMinimumVersion = minimumVersion;
        mMinimumTRAVersion = minimumTRAVersion;
    }

    public String getComponentSoftwareName() {
        return mSoftwareName;
    }

    public long getMinimumComponentSoftwareVersionNumber() {
        // A null minimum gives 0, meaning no minimum.
        return mMinimumVersion == null ? 0 : VersionNumber.getVersionNumber(mMinimumVersion);
    }

    public long getMinimumTRAVersionNumber() {
        // 0 stands for no minimum, and usesTra51ByAnyService skips it.
        return mMinimumTRAVersion == null ? 0 : VersionNumber.getVersionNumber(mMinimumTRAVersion);
    }

    public String getName() {
        return mSoftwareName;
    }

    public boolean diff(Configuration other) {
        // instanceof accepts subclasses, unlike the exact-class test in AbstractNVPair.
        if (!(other instanceof ComponentSoftwareReference)) return true;
        ComponentSoftwareReference ref = (ComponentSoftwareReference) other;
        // The version strings are compared as written, not as version numbers.
        return !AbstractDeploymentDescriptor.equals(mSoftwareName, ref.mSoftwareName)
                || !AbstractDeploymentDescriptor.equals(mMinimumVersion, ref.mMinimumVersion)
                || !AbstractDeploymentDescriptor.equals(mMinimumTRAVersion, ref.mMinimumTRAVersion);
    }

    public Configuration cloneConfig() {
        // Returns itself; since every field is final, a list copy can share it.
        return this;
    }

    public boolean isDisableConfigureAtDeployment() {
        return false;
    }
}
