/*
 * Holds the name and optional description shared by connection factory configurations, and maps
 * them to and from child elements of an element whose name the subclass supplies through getType.
 * Subclasses call toXiNode and fromXiNode from their own overrides to handle these two fields
 * before adding their own. Only the name decides isConfigured.
 */
package com.tibco.dd.pool;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * Parent class for all connection factory configurations.
 *
 * This class is not localized.
 */
public abstract class AbstractConnectionFactoryConfiguration implements XMLSerializable, ConnectionFactoryConfiguration,
		Cloneable {
	/**
	 * Child names are qualified by the pool namespace, so a child with the same local name in
	 * another namespace is not matched when reading.
	 */
	static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"configName");
	static final ExpandedName ELEMENT_DESCRIPTION = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"configDescription");
	protected String mName;
	protected String mDescription = null;

	private static final String SECURITY_VENDOR_PROPERTY = "SECURITY_VENDOR";

	/**
	 * Falls back to j2se if a security vendor name is not specified on the
	 * command line.
	 */
	static {
		String securityVendor = System.getProperty(SECURITY_VENDOR_PROPERTY);
		if ((securityVendor == null) || (securityVendor.length() == 0)) {
			securityVendor = "j2se";
		}
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public void setDescription(String description) {
		mDescription = description;
	}

	@Override
	public boolean diff(Configuration config) {

		return false;
	}

	/**
	 * Only the name is checked, so a configuration that has a name but no other settings still
	 * counts as configured.
	 */
	@Override
	public boolean isConfigured() {
		return (mName != null);
	}

	@Override
	public XiNode toXiNode(XiFactory factory) {

		// getType comes from the concrete subclass, so each configuration kind gets its own
		// wrapper element. A null name or description writes no child, and reading that XML back
		// leaves the field at its prior value.
		XiNode element = factory.createElement(getType());

		if (mName != null) {
			XiNode elementName = factory.createElement(ELEMENT_NAME);
			elementName.setStringValue(mName);
			element.appendChild(elementName);
		}

		if (mDescription != null) {
			XiNode elementDescription = factory.createElement(ELEMENT_DESCRIPTION);
			elementDescription.setStringValue(mDescription);
			element.appendChild(elementDescription);
		}

		return element;
	}

	@Override
	public void fromXiNode(XiNode element) throws XmlAtomicValueCastException {
		// Children are scanned in document order, so if a name or description element repeats, the
		// last one wins. Nodes without a name are passed over by the null checks.
		Iterator children = element.getChildren();
		while (children.hasNext()) {
			XiNode node = (XiNode) children.next();

			if ((node.getName() != null) && node.getName().equals(ELEMENT_NAME)) {
				mName = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_DESCRIPTION)) {
				mDescription = node.getStringValue();
			}
		}
	}

	/**
	 * Returns display string.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * used to clone.
	 */
	@Override
	public Configuration cloneConfig() {
		// Object.clone copies fields shallowly. Both fields here are immutable strings, but a
		// subclass that holds mutable state has to copy that state itself.
		try {
			return (ConnectionFactoryConfiguration) super.clone();
		} catch (CloneNotSupportedException e) {
			// Should never happen.
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public boolean isDisableConfigureAtDeployment() {
		return false;
	}

}
