/*
 * A deployment descriptor with no settings of its own. It reports itself as always configured and
 * has no runtime object. When written, it takes the node built by the base class and adds its own
 * namespace. When read, it passes the node to the base class and then walks the children without
 * storing anything from them.
 */
package com.tibco.dd.serialdeployment;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

public class SerialDeployment extends AbstractDeploymentDescriptor implements
		DeploymentDescriptor {

	public SerialDeployment() {
		super();
		// The name is fixed, so every instance carries the same name, and toString prints exactly
		// this value.
		mName = DEPLOYMENT_DESCRIPTOR_NAME;
	}

	@Override
	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}

	@Override
	public boolean isConfigured() {
		// There is nothing to configure, so the answer does not depend on any state.
		return true;
	}
	
	@Override
	public Object getRuntime() {
		// No runtime object exists for this descriptor, so any caller that asks for one gets this
		// exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return mName.toString();
	}

	@Override
	public XiNode toXiNode(XiFactory factory) {
		XiNode node = super.toXiNode(factory);
		// Declares the descriptor namespace under the fixed prefix on the node the base class
		// built; the base node comes first so that the namespace is attached to it.
		node.setNamespace(factory.createNamespace(NAMESPACE_PREFIX, DEPLOYMENT_DESCRIPTOR_NAMESPACE));
		return node;
	}

	@Override
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		Iterator i = node.getChildren();
		while(i.hasNext()){
			XiNode child = (XiNode)i.next();
			if(child.getName() == null){
				// Not a node we care about.
				continue;
			}
		}
	}
	
	@Override
	protected String getXsdFileNameStem() {
		// A resource path stem inside this package's directory, returned without any file
		// extension.
		return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
	}
	
	// Attributes
	
	public static final String DEPLOYMENT_DESCRIPTOR_NAME = "SerialDeployment";
	
	static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/serialdeployment/SerialDeployment";
	
	/**
	 * Used only in toXiNode; changing it changes the prefix that is written, not the namespace
	 * itself.
	 */
	private static final String NAMESPACE_PREFIX = "serialDeployment";
	
	// Change if you don't want to store this Deployment descriptor in the com.tibco.dd.serialdeployment namespace.
	static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/serialdeployment"; 
	
	// To be used for persisting.
	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, DEPLOYMENT_DESCRIPTOR_NAME);
	
}
