/*
 * Adds one boolean, whether passwords must be supplied in cleartext, to the shared authentication
 * settings and extends serialization, parsing and comparison with it.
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

/**
 * Provides a base class for Forms/Simple Credential based Authentication (ie user/password providing)
 */
public abstract class AbstractCredentialAuthenticationConfiguration extends AbstractAuthenticationConfiguration {
	
	static final ExpandedName ELEMENT_REQUIRES_PASSWORD_IN_CLEAR_TEXT		= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "requiresPasswordInCleartext");
	
    /**
     * Indicates if passwords must be supplied in cleartext
     */
	protected boolean mRequirePasswordsInClearText = true;
	
	public boolean getRequirePasswordsInClearText() {
		return mRequirePasswordsInClearText;
	}
	
	public void setRequirePasswordsInClearText(boolean requirePasswordsInClearText) {
		mRequirePasswordsInClearText = requirePasswordsInClearText;
	}

	public XiNode toXiNode(XiFactory factory) {
		XiNode node = super.toXiNode(factory);
		
        // Always written, after the shared elements.
        node.appendChild(new Element(ELEMENT_REQUIRES_PASSWORD_IN_CLEAR_TEXT, new XsBoolean(getRequirePasswordsInClearText())));
        
        return node;
	}
	
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		
		// Children are walked a second time after the superclass pass; if the flag is absent the
		// current value, true by default, is kept.
		Iterator iter = node.getChildren();
		
		while(iter.hasNext()) {
			XiNode xiNode = (XiNode)iter.next();
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_REQUIRES_PASSWORD_IN_CLEAR_TEXT) ) {
				// Boolean parsing gives true only for "true" in any case; other text such as "1"
				// or "yes" gives false.
				setRequirePasswordsInClearText(new Boolean(xiNode.getStringValue()).booleanValue());
			}
		}
	}
	
	public boolean diff(Configuration configuration) {
		// Checked before the shared fields; the argument must be an
		// AbstractCredentialAuthenticationConfiguration or the cast throws ClassCastException.
		if(getRequirePasswordsInClearText()!=((AbstractCredentialAuthenticationConfiguration)configuration).getRequirePasswordsInClearText())
			return true;
		
        return super.diff(configuration);
	}
	
}
