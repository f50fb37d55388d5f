/*
 * Holds one authentication deployment descriptor: a list of candidate authentication
 * configurations, the one selected among them, and the class name of the request context
 * implementation. setHttpServletConfiguration fills a fresh descriptor with a preset of five
 * configurations and selects the HTTP session one. toXiNode writes the inherited fields, then
 * every configuration, then the selected name, then the request context class name. fromXiNode
 * reads the same layout back, building each configuration from its element type and resolving the
 * selected name against the configurations already added.
 */
package com.tibco.dd.authentication;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.AbstractSelectableDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public class RequiresAuthentication extends AbstractSelectableDeploymentDescriptor implements DeploymentDescriptor {

	static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/authentication/RequiresAuthentication";
	static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/authentication";
	/**
	 * Returned by getType; configuration element names and this descriptor's own child elements
	 * share this namespace.
	 */
	public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "RequiresAuthentication");
	public static final String HTTP_SERVLET_DEPLOYMENT_DESCRIPTOR_NAME = "HttpServlet Authentication";
	
	/**
	 * The name set here is what isConfigured requires and what toString prints.
	 */
	public RequiresAuthentication(String name) {
		super();
		this.mName = name;
	}

	/**
	 * Leaves the inherited name unset, which setHttpServletConfiguration needs before it can apply
	 * its preset.
	 */
	public RequiresAuthentication() {
		super();
	}

	public void setHttpServletConfiguration() {
		// The preset may only be applied to an empty descriptor: any name or any configuration
		// already added makes this throw before anything changes.
		if (mName != null || mAvailableConfigurations.size() > 0) {
			throw new IllegalArgumentException("Cannot call setHttpServletConfiguration once a name or available AuthenticationConfiguration is set.");
		}
		mName = HTTP_SERVLET_DEPLOYMENT_DESCRIPTOR_NAME;
		
		// Setting the request context class here lets a preset descriptor pass the non-empty check
		// in toXiNode.
		setRequestContextImplementationClassName("com.tibco.pof.authorization.http.HttpRequestContext");
		HttpSessionAuthenticationConfiguration httpSession = new HttpSessionAuthenticationConfiguration();
		
		this.addAvailableConfiguration(httpSession);
		// The HTTP session configuration is both the first in the list and the initial selection.
		setSelectedAuthenticationConfiguration(httpSession);

		CookieAuthenticationConfiguration cookie = new CookieAuthenticationConfiguration();
		// Each preset gets its own random signature password, so no two deployments share one.
		byte[] signaturePassword = new byte[24];
		// 24 random bytes Base64-encode to exactly 32 characters, with no padding because 24 is a
		// multiple of 3.
		new SecureRandom().nextBytes(signaturePassword);
		cookie.setSignaturePassword(Base64.getEncoder().encodeToString(signaturePassword).toCharArray());
		this.addAvailableConfiguration(cookie);
		
		// The last three configurations are added with their constructor defaults and need no
		// further setup.
		this.addAvailableConfiguration(new WebServerAuthenticationConfiguration());
		this.addAvailableConfiguration(new URLAuthenticationConfiguration());
		this.addAvailableConfiguration(new CustomAuthenticationConfiguration());
	}
	
	public List getAvailableConfigurations() {
		return mAvailableConfigurations;
	}
	
	public void addAvailableConfiguration(AuthenticationConfiguration config) {
		addConfiguration(config);
	}
	
	public void removeAvailableConfiguration(AuthenticationConfiguration config) {
		removeConfiguration(config);
	}
	
	public AuthenticationConfiguration getSelectedAuthenticationConfiguration() {
		return (AuthenticationConfiguration)mSelectedConfiguration;
	}
	
	public void setSelectedAuthenticationConfiguration(AuthenticationConfiguration config) {
		mSelectedConfiguration = config;
	}

	public ExpandedName getType() {
		return DEPLOYMENT_DESCRIPTOR_TYPE;
	}
	
	/**
	 * The inherited fields are read first; each named child is then matched against the five
	 * configuration element types or this descriptor's two own elements, and any other child is
	 * ignored.
	 */
	public void fromXiNode(XiNode startNode) throws XmlAtomicValueCastException {
		super.fromXiNode(startNode);
		Iterator iterChildren = startNode.getChildren();
		while (iterChildren.hasNext()) {
			XiNode child = (XiNode) iterChildren.next();
			// Children without a name, such as text between elements, are skipped.
			if (child.getName() == null) {
				continue;
			}
			AuthenticationConfiguration config = null;
			if (child.getName().equals(HttpSessionAuthenticationConfiguration.ELEMENT_TYPE)) {
				config = new HttpSessionAuthenticationConfiguration();
			} else if (child.getName().equals(CookieAuthenticationConfiguration.ELEMENT_TYPE)) {
				config = new CookieAuthenticationConfiguration();
			} else if (child.getName().equals(WebServerAuthenticationConfiguration.ELEMENT_TYPE)) {
				config = new WebServerAuthenticationConfiguration();
			} else if (child.getName().equals(URLAuthenticationConfiguration.ELEMENT_TYPE)) {
				config = new URLAuthenticationConfiguration();
			} else if (child.getName().equals(CustomAuthenticationConfiguration.ELEMENT_TYPE)) {
				config = new CustomAuthenticationConfiguration();
			} else if ((child.getName() != null) && (child.getName().equals(ELEMENT_SELECTED_AUTHENTICATION_CONFIGURATION_NAME))) {
				// The name is only looked up among configurations added earlier in this loop, so
				// the selection element must follow the configuration elements; toXiNode writes
				// them in that order.
				String selectedName = child.getStringValue();
				Iterator iterator = getAvailableConfigurations().iterator();
				while (iterator.hasNext()) {
					AuthenticationConfiguration availableConfig = (AuthenticationConfiguration)iterator.next();
					// If no configuration has this name, the current selection is left unchanged.
					if (availableConfig.getName().equals(selectedName)) {
						mSelectedConfiguration = availableConfig;
						break;
					}
				}
			} else if ((child.getName() != null) && (child.getName().equals(ELEMENT_REQUEST_CONTEXT_IMPLEMENTATION_CLASS_NAME))) {
				setRequestContextImplementationClassName(child.getStringValue());
			}
			if (config != null) {
				// Each configuration parses its own child element and is then appended to the
				// inherited list.
				config.fromXiNode(child);
				addConfiguration(config);
			}
		}
	}

	public XiNode toXiNode(final XiFactory factory) {
		// A null or empty request context class name makes serialization fail with the
		// descriptor's name in the message.
		if(getRequestContextImplementationClassName() == null || getRequestContextImplementationClassName().length() == 0) {
			throw new IllegalArgumentException(
				"The RequiresAuthentication DD with name " + getName() + " must set the RequestContextImplementation");
		}
		
		final XiNode parentNode = super.toXiNode(factory);

		// Binds the authentication prefix to the descriptor namespace on the root element so the
		// child elements below are written under it.
		parentNode.setNamespace(factory.createNamespace(AUTHENTICATION_PREFIX, DEPLOYMENT_DESCRIPTOR_NAMESPACE));
		
		// Configurations are written in list order, which is the order fromXiNode adds them back.
		for (int i = 0; i < mAvailableConfigurations.size(); i++) {
			final AuthenticationConfiguration authenticationConfiguration = 
				(AuthenticationConfiguration) mAvailableConfigurations.get(i);
				
			parentNode.appendChild(authenticationConfiguration.toXiNode(factory));
		}
		
		// With no selection, the selection element is omitted and a reload leaves the selection
		// unset.
		if (getSelectedAuthenticationConfiguration() != null) {
			final Element selectedConfiguration =
				new Element(ELEMENT_SELECTED_AUTHENTICATION_CONFIGURATION_NAME ,
					getSelectedAuthenticationConfiguration().getName());

			parentNode.appendChild(selectedConfiguration);
		}
		final Element requestContextImpl = 
			new Element(ELEMENT_REQUEST_CONTEXT_IMPLEMENTATION_CLASS_NAME, getRequestContextImplementationClassName());
		parentNode.appendChild(requestContextImpl);
		
		return parentNode;
	}
	
	/**
	 * Configured only when a name is set, a configuration is selected and that configuration
	 * reports itself configured.
	 */
	public boolean isConfigured() {
		if (getName() == null) {
			return false;
		}
		if (getSelectedAuthenticationConfiguration() == null) {
			return false;
		}
		return getSelectedAuthenticationConfiguration().isConfigured();
	}
	
	/**
	 * This should never be called on a RequiresAuthentication DD.
	 */
	public Object getRuntime() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A configured preset prints as "HttpServlet Authentication=" followed by the selected
	 * configuration's string; otherwise only the name is printed, or "null" when no name is set.
	 */
	public String toString() {
		if (isConfigured()) {
			return mName + "=" + getSelectedAuthenticationConfiguration();
		}
		else {
			return String.valueOf(mName);
		}
	}
	
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.authentication.RequiresAuthenticationEditor"; 
	}

	private String requestContextImplementationClassName = null;
	private static final String AUTHENTICATION_PREFIX = "authentication";

	public String getRequestContextImplementationClassName() {
		return requestContextImplementationClassName;
	}

	public void setRequestContextImplementationClassName(String newrequestContextImplementationClassName) {
		requestContextImplementationClassName = newrequestContextImplementationClassName;
	}
	
	private static final ExpandedName ELEMENT_SELECTED_AUTHENTICATION_CONFIGURATION_NAME = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "selectedAuthenticationConfigurationName");
	private static final ExpandedName ELEMENT_REQUEST_CONTEXT_IMPLEMENTATION_CLASS_NAME = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "requestContextImplementationClassName");

	protected String getXsdFileNameStem() {
		return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
	}
	
	/**
	 * Returns true when the descriptors differ: first anything the superclass compares, then the
	 * request context class name.
	 */
	public boolean diff(DeploymentDescriptor otherDescriptor, boolean ignoreRuntime) {
		if (super.diff(otherDescriptor, ignoreRuntime)) {
			return true;
		}
		// The other descriptor must be a RequiresAuthentication, otherwise this cast throws
		// ClassCastException.
		RequiresAuthentication otherRequiresAuth = (RequiresAuthentication) otherDescriptor;
		if (!equals(otherRequiresAuth.getRequestContextImplementationClassName(),getRequestContextImplementationClassName())) {
			return true;
		}
		return false;
	}
	
	public void onAdd(MutableServiceArchive mutableArchive) throws IllegalArgumentException {
		// The archive-type check runs before the superclass onAdd, so an application archive is
		// rejected before the superclass handles the add.
		if (mutableArchive instanceof ApplicationArchive) {
			throw new IllegalArgumentException("RequiresAuthentication cannot be added to application archive: " + mutableArchive.getName());
		}
		super.onAdd(mutableArchive);
	}
}
