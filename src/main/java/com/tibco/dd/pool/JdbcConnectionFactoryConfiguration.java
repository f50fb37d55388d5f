/*
 * Holds the JDBC settings of one connection factory configuration: driver, data source name,
 * account, password, and a list of per-driver default driver and DSN pairs. toXiNode and
 * fromXiNode add these as children of the element the superclass writes and reads.
 * getConnectionFactory builds a JdbcConnectionFactory from the settings after decrypting the
 * password. The password field keeps the encrypted text as it appears in the XML; only getPassword
 * and setPassword convert between it and plain characters.
 */
package com.tibco.dd.pool;

import com.tibco.archive.helpers.Configuration;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.jdbc.JdbcConnectionFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Connection factory configuration for JDBC. This class extends
 * AbstractConnectionFactoryConfiguration.
 *
 * This class is not localized.
 */
public class JdbcConnectionFactoryConfiguration extends AbstractConnectionFactoryConfiguration {

	/**
	 * DD Elements.
	 */
	static final ExpandedName ELEMENT_TYPE = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"JdbcConnectionFactoryConfiguration");
	static final ExpandedName ELEMENT_DRIVER = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"driver");
	static final ExpandedName ELEMENT_DSN = ExpandedName
			.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "dsn");
	static final ExpandedName ELEMENT_ACCOUNT = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"account");
	static final ExpandedName ELEMENT_PASSWORD = ExpandedName.makeName(ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"password");
	static final ExpandedName ELEMENT_AVAILABLE_DRIVER_NAME = ExpandedName.makeName(
			ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "availableDriverName");
	/**
	 * A driver-default entry is written as up to three flat siblings rather than one nested
	 * element; fromXiNode regroups them.
	 */
	static final ExpandedName ELEMENT_AVAILABLE_DRIVER = ExpandedName.makeName(
			ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "defaultDriver");
	static final ExpandedName ELEMENT_AVAILABLE_DSN = ExpandedName.makeName(
			ConnectionPoolDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "defaultDsn");

	protected String mDriver = null;
	protected String mDsn = null;
	protected String mAccount = null;
	/**
	 * Holds the encrypted text exactly as written to and read from the XML.
	 */
	protected String mPassword = null;

	/**
	 * Raw list of AvailableDriverDefault entries. getAvailableDriverDefaults returns this same
	 * list, so changes a caller makes to it affect what toXiNode writes.
	 */
	protected ArrayList mAvailableDriverDefaults = new ArrayList();

	/**
	 * @return The name of the class that provides custom administration UI
	 *         for this ConnectionFactoryConfiguration
	 */
	@Override
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.repo.HttpConnectionPoolConfigurationEditor"; //$NON-NLS-1$
	}

	@Override
	public boolean isConfigured() {
		return super.isConfigured();
	}

	@Override
	public ConnectionFactory getConnectionFactory() {
		// The password is decrypted on each call and passed as a String. The other fields are
		// passed as they stand, including any that are null.
		return new JdbcConnectionFactory(mDriver, mDsn, mAccount, new String(getPassword()), null);
	}

	@Override
	public ExpandedName getType() {
		return ELEMENT_TYPE;
	}

	public List getAvailableDriverDefaults() {
		return mAvailableDriverDefaults;
	}

	public void addAvailableDriverDefault(AvailableDriverDefault driverDefault) {
		mAvailableDriverDefaults.add(driverDefault);
	}

	/**
	 * AvailableDriverDefault does not override equals, so only the same instance is removed.
	 * Returns false if that instance was not in the list.
	 */
	public boolean removeAvailableDriverDefault(AvailableDriverDefault driverDefault) {
		return mAvailableDriverDefaults.remove(driverDefault);
	}

	/**
	 * Generate an XI Node.
	 */
	@Override
	public XiNode toXiNode(XiFactory factory) {
		XiNode element = super.toXiNode(factory);

		// Each entry writes its name, then its driver, then its DSN, skipping parts that are null.
		// Writing the name first lets fromXiNode start a new entry at each name.
		Iterator i = mAvailableDriverDefaults.iterator();
		while (i.hasNext()) {
			AvailableDriverDefault add = (AvailableDriverDefault) i.next();
			if (add.getDriverName() != null)
				element.appendChild(new Element(ELEMENT_AVAILABLE_DRIVER_NAME, add.getDriverName()));

			if (add.getDefaultDriver() != null)
				element.appendChild(new Element(ELEMENT_AVAILABLE_DRIVER, add.getDefaultDriver()));

			if (add.getDefaultDsn() != null)
				element.appendChild(new Element(ELEMENT_AVAILABLE_DSN, add.getDefaultDsn()));
		}

		if (mDriver != null) {
			element.appendChild(new Element(ELEMENT_DRIVER, mDriver));
		}

		if (mDsn != null) {
			element.appendChild(new Element(ELEMENT_DSN, mDsn));
		}

		if (mAccount != null) {
			element.appendChild(new Element(ELEMENT_ACCOUNT, mAccount));
		}

		// Written as stored, so the XML holds the encrypted text and fromXiNode restores it
		// without encrypting it again.
		if (mPassword != null) {
			element.appendChild(new Element(ELEMENT_PASSWORD, mPassword));
		}

		return element;
	}

	/**
	 * Generate data from an XI Node.
	 */
	@Override
	public void fromXiNode(XiNode element) throws XmlAtomicValueCastException {
		super.fromXiNode(element);

		// Driver defaults are flat sibling runs. An availableDriverName starts a new entry, and
		// the defaultDriver and defaultDsn that follow it fill that entry. The next name, or the
		// end of the children, moves the previous entry into the list.
		AvailableDriverDefault currentDriverDefault = null;

		// Entries read here are appended to the list already held; this method does not clear the
		// list first.
		Iterator children = element.getChildren();
		while (children.hasNext()) {
			XiNode node = (XiNode) children.next();

			if ((node.getName() != null) && node.getName().equals(ELEMENT_DRIVER)) {
				mDriver = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_DRIVER)) {
				mDriver = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_DSN)) {
				mDsn = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_ACCOUNT)) {
				mAccount = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_PASSWORD)) {
				mPassword = node.getStringValue();
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_AVAILABLE_DRIVER_NAME)) {
				if (currentDriverDefault != null)
					mAvailableDriverDefaults.add(currentDriverDefault);

				currentDriverDefault = new AvailableDriverDefault(node.getStringValue());
			}

			// Example: the children availableDriverName A, defaultDriver d1, availableDriverName
			// B, defaultDsn s2 give two entries: A with driver d1 and no DSN, and B with DSN s2
			// and no driver. A defaultDriver or defaultDsn that comes before any name throws.
			if ((node.getName() != null) && node.getName().equals(ELEMENT_AVAILABLE_DRIVER)) {
				if (currentDriverDefault == null)
					throw new IllegalArgumentException("Missing AvailableDriverName.");

				currentDriverDefault.setDriver(node.getStringValue());
			}

			if ((node.getName() != null) && node.getName().equals(ELEMENT_AVAILABLE_DSN)) {
				if (currentDriverDefault == null)
					throw new IllegalArgumentException("Missing AvailableDriverName.");

				currentDriverDefault.setDsn(node.getStringValue());
			}
		}
		if (currentDriverDefault != null)
			mAvailableDriverDefaults.add(currentDriverDefault);
	}

	/**
	 * The password is encrypted in the DD.
	 */
	public char[] getPassword() {
		try {
			// Decrypts the stored text on every call. If decryption fails, the caller gets null
			// instead of an exception.
			return ObfuscationEngine.decrypt(mPassword);
		} catch (AXSecurityException e) {
			// This should never happen.
			return null;
		}
	}

	public void setPassword(char[] password) {
		try {
			// Force the ObfuscationEngine to do the encryption.
			String str = ObfuscationEngine.encrypt(password);

			// Make sure the encrypted string has the #! prefix.
			if (!str.startsWith("#!"))
				str = "#!" + str;

			mPassword = str;
		} catch (AXSecurityException e) {
			// This shouldn't happen. The password is left unchanged.
		}
	}

	/**
	 * used to clone & handle AvailableDriverDefaults.
	 */
	@Override
	public Configuration cloneConfig() {
		// The superclass clone copies fields shallowly, so the list is cloned to give the copy a
		// list of its own. ArrayList.clone is itself shallow, so both lists still share the same
		// AvailableDriverDefault objects.
		JdbcConnectionFactoryConfiguration cfg = (JdbcConnectionFactoryConfiguration) super.cloneConfig();
		cfg.mAvailableDriverDefaults = (ArrayList) mAvailableDriverDefaults.clone();
		return cfg;
	}
}
