/*
 * Configures credential-based authentication against a form login URL, extending the credential
 * configuration with one authentication URL. toXiNode appends the URL, URL-encoded as UTF-8, after
 * the superclass elements, and fromXiNode decodes it back, so a round trip restores the original
 * text. diff compares the URL before delegating to the superclass, and the class also names its
 * editor and runtime plug-in classes.
 */
package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.pof.util.URLDecoder;
import com.tibco.pof.util.URLEncoder;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public class URLAuthenticationConfiguration
	extends AbstractCredentialAuthenticationConfiguration {
	
	public URLAuthenticationConfiguration() {
		super();
		// This display name is what RequiresAuthentication matches against a stored selection
		// name.
		this.mName = "Form based Web Server";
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
			"URLAuthenticationConfiguration");

	static final ExpandedName ELEMENT_AUTHENTICATION_URL =
		ExpandedName.makeName(
			RequiresAuthentication.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
			"authenticationURL");

	/**
	 * Null until set or read; a null URL is simply not serialized.
	 */
	protected String mAuthenticationURL = null;

	public String getAuthenticationURL() {
		return mAuthenticationURL;
	}

	public void setAuthenticationURL(String authenticationURL) {
		this.mAuthenticationURL = authenticationURL;
	}

	public XiNode toXiNode(final XiFactory factory) {
		final XiNode factoryRoot = super.toXiNode(factory);

		String str = getAuthenticationURL();
		if (null != str) {
			try {
				// The URL is encoded before it is stored as element text; fromXiNode decodes it
				// again with the same charset.
				str = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// A missing UTF-8 charset is reported as an unchecked exception, so callers of
				// toXiNode need no checked handler.
				throw new RuntimeException(e.toString());
			}
		}

		if (str != null) {
			final Element elem = new Element(ELEMENT_AUTHENTICATION_URL, str);
			factoryRoot.appendChild(elem);
		}

		return factoryRoot;
	}

	public void fromXiNode(final XiNode factoryRoot)
	throws XmlAtomicValueCastException {
		super.fromXiNode(factoryRoot);
		final Iterator iterChildren = factoryRoot.getChildren();
		while (iterChildren.hasNext()) {
			final XiNode child = (XiNode) iterChildren.next();
			if ((child.getName() != null)
					&& (child.getName().equals(ELEMENT_AUTHENTICATION_URL))) {
				// Only an authenticationURL child changes the field, so a missing element leaves
				// the URL as it was.
				String s = child.getStringValue();
				String str = null;
				try {
					str = URLDecoder.decode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e.toString());
				}

				if (null != str) {
					setAuthenticationURL(str);
				}
			}
		}
	}

	public boolean diff(Configuration otherConfiguration) {
		// The other configuration must be a URLAuthenticationConfiguration, otherwise the cast
		// throws ClassCastException; a URL difference returns true before the superclass fields
		// are compared.
		if (diff(
				getAuthenticationURL(),
				((URLAuthenticationConfiguration) otherConfiguration)
						.getAuthenticationURL())) {
			return true;
		}
		return super.diff(otherConfiguration);
	}

	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.authentication.URLAuthenticationConfigurationEditor";
	}
	
	protected String getAuthenticationPlugInClassName() {
		return "com.tibco.pof.authorization.http.URLAuthenticationPlugIn";
	}
}
