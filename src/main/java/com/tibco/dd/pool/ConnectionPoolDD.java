/*
 * Describes a connection pool for deployment: a list of available connection factory
 * configurations, the one selected among them, and five integer pool settings, all kept in an XML
 * element in the pool namespace. The list and selection fields come from
 * AbstractSelectableDeploymentDescriptor. toXiNode and fromXiNode each call the superclass first
 * and then add their own children. Reading rebuilds the configurations from child elements and
 * then resolves the selection by name, which depends on the order in which toXiNode writes the
 * children.
 */
package com.tibco.dd.pool;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractSelectableDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;
import java.util.List;

/**
 * DD class that holds the selectable connection factory configurations and the
 * pool settings of a connection pool.
 */
public class ConnectionPoolDD extends AbstractSelectableDeploymentDescriptor implements DeploymentDescriptor {

	/**
	 * File name stem of the XSD for this DD.
	 */
	static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/pool/ConnectionPoolDD"; //$NON-NLS-1$

	/**
	 * Prefix bound to the pool namespace on the root element when writing. Only the namespace URI
	 * takes part when names are matched on read.
	 */
	private static final String POOL_PREFIX = "pool"; //$NON-NLS-1$

	/** Namespace for the Deployment Descriptor for the Connection Pool. */
	static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/pool"; //$NON-NLS-1$

	/** Element for the Deployment Descriptor for the Connection Pool. */

	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"ConnectionPoolDD");

	/* DD Elements */
	private static final ExpandedName SELECTED_CONFIGURATION_NAME = ExpandedName.makeName(
			DEPLOYMENT_DESCRIPTOR_NAMESPACE, "selectedConnectionFactoryConfigurationName"); //$NON-NLS-1$
	private static final ExpandedName SERVER_PING_INTERVAL = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"serverPingInterval"); //$NON-NLS-1$
	private static final ExpandedName SERVER_RETRY_INTERVAL = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"serverRetryInterval"); //$NON-NLS-1$
	private static final ExpandedName EXPIRY_INTERVAL = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"expiryInterval"); //$NON-NLS-1$
	private static final ExpandedName MIN_SIZE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "minSize"); //$NON-NLS-1$
	private static final ExpandedName MAX_SIZE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "maxSize"); //$NON-NLS-1$

	/**
	 * The five pool settings are 0 until they are set or read, and no range or relation between
	 * them is checked here; for example, minSize may exceed maxSize.
	 */
	private int serverPingInterval;

	private int serverRetryInterval;

	private int expiryInterval;

	private int minSize;
	private int maxSize;

	public ConnectionPoolDD() {
	}

	/**
	 * Constructor with the parameter of DD name.
	 */
	public ConnectionPoolDD(String name) {
		mName = name;
	}

	@Override
	public List getAvailableConfigurations() {
		return mAvailableConfigurations;
	}

	/**
	 * Thin wrappers over the superclass list operations, typed to connection factory
	 * configurations.
	 */
	public void addAvailableConfiguration(ConnectionFactoryConfiguration config) {
		addConfiguration(config);
	}

	public void removeAvailableConfiguration(ConnectionFactoryConfiguration config) {
		removeConfiguration(config);
	}

	public ConnectionFactoryConfiguration getSelectedConnectionFactoryConfiguration() {
		return (ConnectionFactoryConfiguration) mSelectedConfiguration;
	}

	/**
	 * The configuration is not checked against the available list. toXiNode stores only its name,
	 * and reading restores the selection only if an available configuration has that name.
	 */
	public void setSelectedConnectionFactoryConfiguration(ConnectionFactoryConfiguration config) {
		mSelectedConfiguration = config;
	}

	@Override
	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}

	@Override
	public void fromXiNode(XiNode element) throws XmlAtomicValueCastException {
		super.fromXiNode(element);

		Iterator children = element.getChildren();
		while (children.hasNext()) {
			XiNode node = (XiNode) children.next();

			// Unnamed children are skipped before any comparison below, including the
			// configuration check, which calls equals on the name without a null test.
			if (node.getName() == null) {
				continue;
			}

			// Selected Configuration Name
			if ((node.getName() != null) && node.getName().equals(SELECTED_CONFIGURATION_NAME)) {
				// The first available configuration whose name equals the stored one becomes
				// selected; if none matches, the selection keeps its prior value. The list is
				// searched at this moment, so configuration elements must come earlier among the
				// children, which is how toXiNode writes them.
				String selectedConfigurationName = node.getStringValue();
				Iterator i = getAvailableConfigurations().iterator();
				while (i.hasNext()) {
					ConnectionFactoryConfiguration config = (ConnectionFactoryConfiguration) i.next();
					if (selectedConfigurationName.equals(config.getName())) {
						mSelectedConfiguration = config;
						break;
					}
				}

			}

			if ((node.getName() != null) && node.getName().equals(SERVER_PING_INTERVAL)) {
				// Takes the first atom of the typed value and casts it to int. A value that cannot
				// be cast throws XmlAtomicValueCastException and stops reading, and settings from
				// earlier children stay applied.
				setServerPingInterval(node.getTypedValue().getAtom(0).castAsInt());
			}

			if ((node.getName() != null) && node.getName().equals(SERVER_RETRY_INTERVAL)) {
				setServerRetryInterval(node.getTypedValue().getAtom(0).castAsInt());
			}

			if ((node.getName() != null) && node.getName().equals(EXPIRY_INTERVAL)) {
				setExpiryInterval(node.getTypedValue().getAtom(0).castAsInt());
			}

			if ((node.getName() != null) && node.getName().equals(MIN_SIZE)) {
				setMinSize(node.getTypedValue().getAtom(0).castAsInt());
			}

			if ((node.getName() != null) && node.getName().equals(MAX_SIZE)) {
				setMaxSize(node.getTypedValue().getAtom(0).castAsInt());
			}

			// Configurations
			ConnectionFactoryConfiguration config = null;
			// Only JDBC configuration elements are recognized. Each one is parsed and appended to
			// the list already held, which this loop does not clear, and any other child adds no
			// configuration.
			if (node.getName().equals(JdbcConnectionFactoryConfiguration.ELEMENT_TYPE)) {
				config = new JdbcConnectionFactoryConfiguration();
			}

			if (config != null) {
				config.fromXiNode(node);
				addConfiguration(config);
			}
		}
	}

	@Override
	public XiNode toXiNode(XiFactory xiFactory) {
		XiNode element = super.toXiNode(xiFactory);

		element.setNamespace(xiFactory.createNamespace(POOL_PREFIX, DEPLOYMENT_DESCRIPTOR_NAMESPACE));

		// Configurations are written before the settings and the selected name, which gives
		// fromXiNode the order it needs to resolve the selection.
		for (int i = 0; i < mAvailableConfigurations.size(); i++) {
			ConnectionFactoryConfiguration ecfg = (ConnectionFactoryConfiguration) mAvailableConfigurations.get(i);
			element.appendChild(ecfg.toXiNode(xiFactory));
		}

		// The five settings are written unconditionally, even when 0, so every written descriptor
		// carries all of them.
		element.appendChild(new Element(SERVER_PING_INTERVAL, new XsInt(getServerPingInterval())));

		element.appendChild(new Element(SERVER_RETRY_INTERVAL, new XsInt(getServerRetryInterval())));

		element.appendChild(new Element(EXPIRY_INTERVAL, new XsInt(getExpiryInterval())));

		element.appendChild(new Element(MIN_SIZE, new XsInt(getMinSize())));

		element.appendChild(new Element(MAX_SIZE, new XsInt(getMaxSize())));

		// Only the name is stored. If two available configurations share that name, reading
		// resolves to the earlier one in the list.
		if (mSelectedConfiguration != null) {
			XiNode snode = xiFactory.createElement(SELECTED_CONFIGURATION_NAME);
			snode.setStringValue(mSelectedConfiguration.getName());
			element.appendChild(snode);
		}

		return element;
	}

	@Override
	public boolean isConfigured() {
		// Returns true only when a selection exists and that selection reports itself configured;
		// for a JDBC selection, that means it has a name.
		if (getSelectedConnectionFactoryConfiguration() == null) {
			return false;
		}

		return getSelectedConnectionFactoryConfiguration().isConfigured();
	}

	/**
	 * Returns name if not configured -- name/value if configured.
	 */
	@Override
	public String toString() {
		// Example: a pool named pool1 whose selected configuration is named cfg gives pool1=cfg,
		// because the configuration's toString returns its name.
		if (isConfigured()) {
			return (mName.toString() + '=' + getSelectedConnectionFactoryConfiguration());
		} else {
			return (mName.toString());
		}
	}

	@Override
	protected String getXsdFileNameStem() {
		return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
	}

	@Override
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.pool.ConnectionPoolEditor"; //$NON-NLS-1$
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getServerPingInterval() {
		return serverPingInterval;
	}

	public void setServerPingInterval(int serverPingInterval) {
		this.serverPingInterval = serverPingInterval;
	}

	public int getServerRetryInterval() {
		return serverRetryInterval;
	}

	public void setServerRetryInterval(int serverRetryInterval) {
		this.serverRetryInterval = serverRetryInterval;
	}

	public int getExpiryInterval() {
		return expiryInterval;
	}

	public void setExpiryInterval(int expiryInterval) {
		this.expiryInterval = expiryInterval;
	}

	public int getMinSize() {
		return minSize;
	}

	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}
}
