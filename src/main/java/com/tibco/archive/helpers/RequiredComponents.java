/*
 * Lists the components a service requires as ComponentSoftwareReferences kept in the inherited
 * configuration list; it always reports itself as configured.
 */
package com.tibco.archive.helpers;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.List;

/**
 * The components a service requires: a list of ComponentSoftwareReferences.
 */
public class RequiredComponents extends AbstractListDeploymentDescriptor {

    public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DD_NAMESPACE, "RequiredComponents");

    public RequiredComponents() {
        // The default name, which fromXiNode keeps when the element has no name child.
        mName = "RequiredComponents";
    }

    public ExpandedName getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public boolean isConfigured() {
        return true;
    }

    /** The live list of ComponentSoftwareReferences. */
    public List getComponentSoftwareReferences() {
        // Edits to the returned list change this descriptor directly.
        return mAvailableConfigurations;
    }
}
