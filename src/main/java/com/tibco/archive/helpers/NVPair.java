package com.tibco.archive.helpers;

/**
 * A named value of a descriptor, which may have to be configured before deployment.
 */
public interface NVPair extends Configuration {

    boolean getRequiresConfiguration();
}
