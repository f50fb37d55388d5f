/*
 * Session-based credential configuration: it adds no fields and only supplies its XML element
 * name, the default name "Http Session" and the fixed class names of its editor and authentication
 * plug-in.
 */
package com.tibco.dd.authentication;

import com.tibco.xml.data.primitive.ExpandedName;

/**
 * HttpSessionAuthenticationConfiguration
 */
public class HttpSessionAuthenticationConfiguration extends AbstractCredentialAuthenticationConfiguration {

    //XML Type name
    public static final ExpandedName ELEMENT_TYPE = ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "HttpSessionAuthenticationConfiguration");

    public HttpSessionAuthenticationConfiguration() {
        super();
        // Subclasses such as the cookie configuration replace this name again in their own
        // constructors.
        mName = "Http Session";
    }

    /* (non-Javadoc)
     * @see com.tibco.dd.XMLSerializable#getType()
     */
    public ExpandedName getType() {
        return ELEMENT_TYPE;
    }

    /**
     * returns the UI plug-in class name
     *
     * @return 	The full name of the class
     */
    public String getAdministratorComponentClassName() {
        return "com.tibco.administrator.dd.authentication.HttpSessionAuthenticationConfigurationEditor";
    }


    /**
     * @see com.tibco.dd.authentication.AbstractAuthenticationConfiguration#getAuthenticationPlugInClassName()
     */
    protected String getAuthenticationPlugInClassName() {
        return "com.tibco.pof.authorization.http.HttpSessionAuthenticationPlugIn";
    }


}
