package com.tibco.archive.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

/**
 * The declaration of one kind of descriptor, as TIBCO.xml lists it: the component name it is
 * registered under and the descriptor class to build.
 */
public class DeploymentDescriptorFactory extends AbstractDeploymentDescriptor {

    public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DD_NAMESPACE, "DeploymentDescriptorFactory");
    private static final ExpandedName CLASS_NAME = ExpandedName.makeName(DD_NAMESPACE, "deploymentDescriptorFactoryClassName");

    private String mClassName;

    public ExpandedName getType() {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    public boolean isConfigured() {
        return mName != null && mClassName != null;
    }

    /** The descriptor class that the declared factory builds. */
    public String getDeploymentDescriptorFactoryClassName() {
        return mClassName;
    }

    public XiNode toXiNode(XiFactory factory) {
        XiNode node = super.toXiNode(factory);
        if (mClassName != null) node.appendChild(new Element(CLASS_NAME, mClassName));
        return node;
    }

    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
        super.fromXiNode(node);
        for (Iterator i = node.getChildren(); i.hasNext();) {
            XiNode child = (XiNode) i.next();
            if (CLASS_NAME.equals(child.getName())) mClassName = child.getStringValue().trim();
        }
    }
}
