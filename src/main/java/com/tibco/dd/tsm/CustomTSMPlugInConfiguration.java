/*
 * A deployment descriptor that holds one optional setting, the fully qualified name of a custom
 * TSM plug-in class. fromXiNode reads that name from a child element, and toXiNode writes it back
 * only when it is set; both use the same qualified element name in the dd namespace. The
 * descriptor counts as configured only when the name is non-empty. onAdd refuses application
 * archives and lets at most one instance join a service archive.
 */
package com.tibco.dd.tsm;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

public class CustomTSMPlugInConfiguration extends AbstractDeploymentDescriptor
		implements DeploymentDescriptor {

	
	/**
	 * Null means no plug-in was given; it then causes toXiNode to write no element and
	 * isConfigured to return false.
	 */
	private String customTSMPlugInClassName = null;

	/**
	 * Get the fully qualified classname for the custom TSM plug-in class.
	 * @return class name. Can be null.
	 */
	public String getCustomTSMPlugInClassName() {
		return customTSMPlugInClassName;
	}

	/**
	 * Set the name of the custom TSM plug-in class name.
	 * @param customTSMPlugInClassName Fully qualified custom TSMPlug in class.
	 */
	public void setCustomTSMPlugInClassName(String customTSMPlugInClassName) {
		this.customTSMPlugInClassName = customTSMPlugInClassName;
		
	}

	public CustomTSMPlugInConfiguration() {
		super();
		mName = DEPLOYMENT_DESCRIPTOR_NAME;
	}

	public CustomTSMPlugInConfiguration(String className) {
		// Runs the no-argument constructor first so the fixed descriptor name is set before the
		// class name is stored.
		this();
		customTSMPlugInClassName = className;
	}

	@Override
	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}

	@Override
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		Iterator children = node.getChildren();
		while(children.hasNext()) {
			XiNode child = (XiNode)children.next();
			// Unnamed children, such as text nodes, would make the equals call below throw a
			// NullPointerException, so they are skipped.
			if(child.getName() == null)
				continue; //not interested in this type of node.
			// Other named children are ignored; if the element appears twice, the last value wins
			// because each match overwrites the field.
			if(child.getName().equals(CUSTOM_TSM_PLUG_IN_CLASS_NAME)) {
				setCustomTSMPlugInClassName(child.getStringValue());
			}
		}
	}
	
	@Override
	public XiNode toXiNode(XiFactory factory) {
		XiNode node = super.toXiNode(factory);
		
		// An unset name writes no element, so reading the node back into a new instance leaves the
		// field null.
		if (customTSMPlugInClassName != null) {
			XiNode customTSMPlugInClassNameNode = factory.createElement(CUSTOM_TSM_PLUG_IN_CLASS_NAME);
			customTSMPlugInClassNameNode.setStringValue(customTSMPlugInClassName);
			node.appendChild(customTSMPlugInClassNameNode);
		}
		return node;
	}

	@Override
	public boolean isConfigured() {
		final boolean configured;
		// An empty string counts as unconfigured: "" gives false, while "a.b.Plug" gives true.
		if (customTSMPlugInClassName != null && customTSMPlugInClassName.length() > 0) {
			configured = true;
		} else {
			configured = false;
		}
		return configured;
	}

	@Override
	public String getAdministratorComponentClassName() {
		return null;
	}

	@Override
	public Object getRuntime() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onAdd(MutableServiceArchive sar) throws IllegalArgumentException {
		if (sar instanceof ApplicationArchive) {
			throw new IllegalArgumentException("CustomTSMPlugInConfigurations cannot be added to application archive: "+sar.getName());
		}
		// Every instance has the same type and name, so any earlier instance in the archive
		// matches here.
		DeploymentDescriptor customTSMPlugInConfiguration = sar.getDeploymentDescriptorByName(DEPLOYMENT_DESCRIPTOR_TYPE, DEPLOYMENT_DESCRIPTOR_NAME);
		if (customTSMPlugInConfiguration != null) {
			throw new IllegalArgumentException("Cannot add more than one CustomTSMPlugInConfigurations to service archive: "+sar.getName());
		}
		// The base onAdd is reached only for a non-application archive that holds no descriptor of
		// this type and name yet.
		super.onAdd(sar);
	}

	@Override
	public String toString() {
		// Just after construction with no class name, this prints
		// "CustomTSMPlugInConfiguration=null".
		return mName.toString()+"="+customTSMPlugInClassName;
	}

	private static final String DD_NAMESPACE = "http://www.tibco.com/xmlns/dd";
	
	public static final String DEPLOYMENT_DESCRIPTOR_NAME = "CustomTSMPlugInConfiguration";

	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DD_NAMESPACE, DEPLOYMENT_DESCRIPTOR_NAME);
	/**
	 * The element name read by fromXiNode and written by toXiNode; both must agree for a written
	 * descriptor to load again.
	 */
	private static final ExpandedName CUSTOM_TSM_PLUG_IN_CLASS_NAME = ExpandedName.makeName(DD_NAMESPACE, "customTSMPlugInClassName");

}
