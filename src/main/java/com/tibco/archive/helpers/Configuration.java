package com.tibco.archive.helpers;

/**
 * One named configuration of a descriptor that holds several.
 */
public interface Configuration {

    String getName();

    /** True when this configuration differs from the other one. */
    boolean diff(Configuration other);

    Configuration cloneConfig();

    boolean isDisableConfigureAtDeployment();
}
