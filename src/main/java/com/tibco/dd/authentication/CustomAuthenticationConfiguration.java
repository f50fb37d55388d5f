package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

/**
 * Adds the class name of the custom plug-in to the credential settings. This name is kept separate
 * from the class that getAuthenticationPlugIn loads.
 */
public class CustomAuthenticationConfiguration extends AbstractCredentialAuthenticationConfiguration {

	//XML Type name
	public static final ExpandedName ELEMENT_TYPE		= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "CustomAuthenticationConfiguration");
	
	static final ExpandedName ELEMENT_CLASS_NAME				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "className");
	
	/**
	 * The class name of the actual custom plugin.
	 */
	private String customAuthenticationPlugInClassName = null;

	public CustomAuthenticationConfiguration() {
		super();
		// Replaces the name set by the superclass constructor.
		mName = "Custom";
	}

	/* (non-Javadoc)
	 * @see com.tibco.dd.XMLSerializable#getType()
	 */
	public ExpandedName getType() {
		return ELEMENT_TYPE;
	}

	/**
	 * Gets the complete class name for the authentication plug-in
	 * that wraps the custom plugin.
	 * 
	 * @return	The full name of the class
	 */
	public String getAuthenticationPlugInClassName()  {
		// Public here, widening the protected base method. getAuthenticationPlugIn always loads
		// this fixed class, never the custom class name.
		return "com.tibco.pof.authorization.impl.CustomAuthenticationPlugIn"; //$NON-NLS-1$
	}

	/**
	 * Gets the class name of the actual custom plugin.
	 * @return	The class name of the custom plugin.
	 */
	public String getCustomAuthenticationPlugInClassName()  {
		return customAuthenticationPlugInClassName;
	}
	
	/**
	 * Sets the class name of the custom plugin
	 * @param className	The class name of the custom plugin.
	 */
	public void setCustomAuthenticationPlugInClassName(String className)  {
		customAuthenticationPlugInClassName = className;
	}

	/**
	 * returns the UI plug-in class name
	 * 
	 * @return	The full name of the class
	 */
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.authentication.CustomAuthenticationConfigurationEditor";
	}

	public XiNode toXiNode(XiFactory factory) {
		XiNode result = super.toXiNode(factory);
		
        // A null class name is omitted, and reading such XML back leaves the field null.
        if (getCustomAuthenticationPlugInClassName() != null) {
        	result.appendChild(new Element(ELEMENT_CLASS_NAME, getCustomAuthenticationPlugInClassName()));
        }
        
        return result;
	}
	
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		
		Iterator iter = node.getChildren();
		
		while(iter.hasNext()) {
			XiNode xiNode = (XiNode)iter.next();
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_CLASS_NAME) ) {
				setCustomAuthenticationPlugInClassName(xiNode.getStringValue());
			}
		}
	}

	/**
	 * The argument must be a CustomAuthenticationConfiguration or the cast throws
	 * ClassCastException.
	 */
	public boolean diff(Configuration configuration) {
		if(diff(getCustomAuthenticationPlugInClassName(), ((CustomAuthenticationConfiguration)configuration).getCustomAuthenticationPlugInClassName()))
			return true;
		
        return super.diff(configuration);
	}
	
}
