package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.xml.data.primitive.ExpandedName;

import java.lang.reflect.InvocationTargetException;

/**
 * Combines XML serialization with Configuration. getAuthenticationPlugIn passes on the
 * class-loading and reflection exceptions raised while creating the plug-in and calling its init.
 */
public interface AuthenticationConfiguration  extends XMLSerializable, Configuration {
	/**
	 * Element name of the AuthenticationConfiguration subgroup.
	 */
	public static final ExpandedName AUTHENTICATION_CONFIGURATION_SUBGROUP = ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "AuthenticationConfiguration");
	
	// Common Properties
	public void setName(String name);
	public String getDescription();
	public void setDescription(String description);
	public int getIdleTimeout();
	public void setIdleTimeout(int idleTimeout);
	public String getWrapperAuthenticationPlugInClassName();
	public void setWrapperAuthenticationPlugInClassName(String wrapperAuthenticationPlugInClassName);
	public boolean isConfigured();

	/**
	 * This method should return the fully qualified class name for the
	 * administrator component plugin for the authentication configuration.
	 * @return The name of the class to use for the authentication configuration
	 */
	public String getAdministratorComponentClassName();
	
	/**
	 * Returns the AuthenticationPlugIn instance of the type specified in this configuration.
	 * The instance is created on first use and its init(AuthenticationConfiguration) method is called before it is returned.
	 * @return	The instance of the AuthenticationPlugIn
	 */
	public Object getAuthenticationPlugIn() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
	

}
