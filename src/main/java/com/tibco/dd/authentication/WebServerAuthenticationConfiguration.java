/*
 * Configures authentication handled by the web server, carrying a cookie domain and path, an
 * optional wrapper class name and two boolean flags. toXiNode appends these as child elements
 * after the superclass elements, writing the three strings only when they are non-null and always
 * writing both flags. fromXiNode reads them back by element name, so any element that is absent
 * keeps its field default. diff checks the two flags, the cookie domain and the path before
 * deferring to the superclass, and the class also names its editor and runtime plug-in classes.
 */
package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsBoolean;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

public class WebServerAuthenticationConfiguration
	extends AbstractAuthenticationConfiguration {
	
	public WebServerAuthenticationConfiguration() {
		super();
		// This display name is what RequiresAuthentication matches against a stored selection
		// name.
		this.mName = "Web Server";
	}

	public ExpandedName getType() {
		return ELEMENT_TYPE;
	}

	/**
	 * RequiresAuthentication.fromXiNode uses this element name to decide when to build a
	 * configuration of this class.
	 */
	public static final ExpandedName ELEMENT_TYPE =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"WebServerAuthenticationConfiguration");

	static final ExpandedName ELEMENT_REQUIRE_NEW_SESSION_FOR_VERIFY =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"requireNewSessionForVerify");

	static final ExpandedName ELEMENT_PROTECT_WEB_SERVER =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"protectWebServer");

	static final ExpandedName ELEMENT_COOKIE_DOMAIN =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"cookieDomain");

	static final ExpandedName ELEMENT_COOKIE_PATH =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"cookiePath");

	static final ExpandedName ELEMENT_WRAPPER_CLASS_NAME =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"wrapperClassName");

	/**
	 * Both flags default to true, and a newly constructed configuration keeps that value until it
	 * is set or read.
	 */
	protected boolean mRequireNewSessionForVerify = true;

	protected boolean mProtectWebServer = true;

	/**
	 * A null domain is not serialized, so a reload leaves it null.
	 */
	protected String mDomain = null;
	
	/**
	 * The path defaults to "/", so a new configuration always writes a cookiePath element.
	 */
	protected String mPath = "/";

	/**
	 * Null by default and written only when set.
	 */
	protected String mWrapperClassName = null;

	public String getCookieDomain() {
		return mDomain;
	}

	public void setCookieDomain(String domain) {
		this.mDomain = domain;
	}
	
	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}
	
	public String getWrapperClassName() {
		return mWrapperClassName;
	}

	public void setWrapperClassName(String wrapperClassName) {
		this.mWrapperClassName = wrapperClassName;
	}

	public boolean getRequireNewSessionForVerify() {
		return mRequireNewSessionForVerify;
	}

	public void setRequireNewSessionForVerify(
		boolean requireNewSessionForVerify) {
		this.mRequireNewSessionForVerify = requireNewSessionForVerify;
	}

	public boolean getProtectWebServer() {
		return mProtectWebServer;
	}

	public void setProtectWebServer(boolean protectWebServer) {
		this.mProtectWebServer = protectWebServer;
	}

	public XiNode toXiNode(final XiFactory factory) {
		final XiNode factoryRoot = super.toXiNode(factory);

		String domain = getCookieDomain();
		// Each optional string is written only when non-null, and an absent element is read back
		// as the field default.
		if (domain != null) {
			final Element elem =
				new Element(ELEMENT_COOKIE_DOMAIN, getCookieDomain());
			factoryRoot.appendChild(elem);
		}

		String path = getPath();
		if (path != null) {
			final Element elem = new Element(ELEMENT_COOKIE_PATH, getPath());
			factoryRoot.appendChild(elem);
		}

		String className = getWrapperClassName();
		if (className != null) {
			final Element elem =
				new Element(ELEMENT_WRAPPER_CLASS_NAME, getWrapperClassName());
			factoryRoot.appendChild(elem);
		}

		// Both flags are always written, so a reload restores them explicitly rather than relying
		// on the defaults.
		final Element newSession =
			new Element(
				ELEMENT_REQUIRE_NEW_SESSION_FOR_VERIFY,
				new XsBoolean(getRequireNewSessionForVerify()));
		factoryRoot.appendChild(newSession);

		final Element protectWebServer =
			new Element(
				ELEMENT_PROTECT_WEB_SERVER,
				new XsBoolean(getProtectWebServer()));
		factoryRoot.appendChild(protectWebServer);

		return factoryRoot;
	}

	public void fromXiNode(final XiNode factoryRoot)
	throws XmlAtomicValueCastException {
		super.fromXiNode(factoryRoot);
		final Iterator iterChildren = factoryRoot.getChildren();
		while (iterChildren.hasNext()) {
			final XiNode child = (XiNode) iterChildren.next();
			// The checks are independent ifs, so each child is compared against every element
			// name, and an element that appears twice keeps its last value.
			if ((child.getName() != null)
					&& (child.getName().equals(ELEMENT_COOKIE_DOMAIN))) {
				setCookieDomain(child.getStringValue());
			}
			if ((child.getName() != null)
					&& (child.getName().equals(ELEMENT_COOKIE_PATH))) {
				setPath(child.getStringValue());
			}
			if ((child.getName() != null)
					&& (child.getName().equals(ELEMENT_WRAPPER_CLASS_NAME))) {
				setWrapperClassName(child.getStringValue());
			}
			if ((child.getName() != null)
					&& (child
							.getName()
							.equals(ELEMENT_REQUIRE_NEW_SESSION_FOR_VERIFY))) {
				// Boolean parses only "true", ignoring case, as true; any other text, such as "1"
				// or "yes", sets the flag to false.
				setRequireNewSessionForVerify(new Boolean(child.getStringValue())
						.booleanValue());
			}
			if ((child.getName() != null)
					&& (child.getName().equals(ELEMENT_PROTECT_WEB_SERVER))) {
				setProtectWebServer(new Boolean(child.getStringValue())
						.booleanValue());
			}
		}
	}

	public boolean diff(Configuration otherConfiguration) {
		// The other configuration must be a WebServerAuthenticationConfiguration, otherwise each
		// cast throws ClassCastException.
		if (getProtectWebServer() != ((WebServerAuthenticationConfiguration) otherConfiguration)
				.getProtectWebServer()) {
			return true;
		}
		if (getRequireNewSessionForVerify() != ((WebServerAuthenticationConfiguration) otherConfiguration)
				.getRequireNewSessionForVerify()) {
			return true;
		}
		// Cookie domain, then path, are compared through the inherited diff helper, and the first
		// difference found returns true before the superclass is consulted.
		if (diff(
				getCookieDomain(),
				((WebServerAuthenticationConfiguration) otherConfiguration)
						.getCookieDomain())) {
			return true;
		}
		if (diff(
				getPath(),
				((WebServerAuthenticationConfiguration) otherConfiguration)
						.getPath())) {
			return true;
		}
		return super.diff(otherConfiguration);
	}

	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.authentication.WebServerAuthenticationConfigurationEditor";
	}
	
	protected String getAuthenticationPlugInClassName() {
		return "com.tibco.pof.authorization.http.WebserverAuthenticationPlugIn";
	}

}
