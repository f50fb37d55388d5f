package com.tibco.archive.helpers;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.List;

/**
 * The components of which a service starts as one: a list of ComponentSoftwareReferences.
 */
public class StartAsOneOf extends AbstractListDeploymentDescriptor {

    public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DD_NAMESPACE, "StartAsOneOf");

    public StartAsOneOf() {
        mName = "StartAsOneOf";
    }

    public ExpandedName getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public boolean isConfigured() {
        return true;
    }

    /** The live list of ComponentSoftwareReferences. */
    public List getComponentSoftwareReferences() {
        return mAvailableConfigurations;
    }
}
