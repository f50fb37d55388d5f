/*
 * Configures cookie-based authentication: on top of the session and credential settings it holds
 * the cookie's domain, path, lifetime and a signature password kept only as an encrypted string.
 * The password is encrypted when set and decrypted when read, while XML writing and parsing move
 * the stored string as is. The plug-in and editor class names are fixed strings handed to the base
 * class.
 */
package com.tibco.dd.authentication;

import com.tibco.archive.helpers.Configuration;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

/**
 * CookieAuthenticationConfiguration
 */
public class CookieAuthenticationConfiguration extends HttpSessionAuthenticationConfiguration {
	
	// XML Element names for the serializer.
	public static final ExpandedName ELEMENT_TYPE				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "CookieAuthenticationConfiguration");
	/**
	 * fromXiNode looks for these among the same children the superclass passes have already read.
	 */
	static final ExpandedName ELEMENT_COOKIE_DOMAIN				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "cookieDomain");
	static final ExpandedName ELEMENT_COOKIE_PATH				= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "cookiePath");
	static final ExpandedName ELEMENT_COOKIE_KEEP_EXPIRE			= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "cookieKeepExpire");
	static final ExpandedName ELEMENT_SIGNATURE_PASSWORD			= ExpandedName.makeName("http://www.tibco.com/xmlns/authentication", "signaturePassword");
	
	// Attributes
	protected String mDomain = null;													//Domain for the cookie, can be null
	protected String mPath = "/";														//Cookie path, defaults to a single /
	/**
	 * 60*60*24*365 = 31,536,000, one 365-day year counted in seconds.
	 */
	protected int mCookieKeepExpire = (60*60*24*365);								//Length of time to keep the cookie alive. Defaults to 1 year.
	
	protected String mSignaturePassword = null;											//obfuscated form, encrypted/decrypted via property accessors

	
	public CookieAuthenticationConfiguration() {
		super();
		// Replaces the "Http Session" name set by the superclass constructor.
		mName = "Cookie";
	}
	
	public ExpandedName getType() {
		return ELEMENT_TYPE;
	}
	
	public String getCookieDomain() {
		return mDomain;
	}
	
	public void setCookieDomain(String domain) {
		mDomain = domain;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	public int getCookieKeepExpire() {
		return mCookieKeepExpire;
	}
	
	public void setCookieKeepExpire(int cookieKeepExpire) {
		mCookieKeepExpire = cookieKeepExpire;
	}
	
	public char[] getSignaturePassword() {
		try {
			// A decryption failure becomes null, which diff then treats like an unset password.
			return ObfuscationEngine.decrypt(mSignaturePassword);
		} catch (AXSecurityException e) {
			return null;
		}
	}
	
	public void setSignaturePassword(char[] signaturePassword) {
		try {
			String signaturePasswordStr = ObfuscationEngine.encrypt(signaturePassword);
			// Makes the stored form set here begin with "#!", adding it when the encrypted text
			// lacks it.
			if (!signaturePasswordStr.startsWith("#!"))
				signaturePasswordStr = "#!" + signaturePasswordStr;
			// If encryption throws, this assignment is skipped and the previous stored value
			// stays.
			mSignaturePassword = signaturePasswordStr;
		} catch (AXSecurityException e) {
			//do nothing
		}
	}
	
	public XiNode toXiNode(XiFactory factory) {
		XiNode result = super.toXiNode(factory);
		
        if (getCookieDomain() != null) {
        	result.appendChild(new Element(ELEMENT_COOKIE_DOMAIN, getCookieDomain()));
        }

        // A null path is left out, so reading the XML back keeps the default "/" instead of null.
        if (getPath() != null) {
        	result.appendChild(new Element(ELEMENT_COOKIE_PATH, getPath()));
        }
        
        // Always written, so the lifetime round-trips even when zero.
        result.appendChild(new Element(ELEMENT_COOKIE_KEEP_EXPIRE, new XsInt(getCookieKeepExpire())));

        if (mSignaturePassword != null) {
			result.appendChild(new Element(ELEMENT_SIGNATURE_PASSWORD, mSignaturePassword));
        }
        
        return result;
	}
	
	public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
		super.fromXiNode(node);
		
		Iterator iter = node.getChildren();
		
		while(iter.hasNext()) {
			XiNode xiNode = (XiNode)iter.next();
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_COOKIE_DOMAIN) ) {
				setCookieDomain(xiNode.getStringValue());
			}
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_COOKIE_PATH) ) {
				setPath(xiNode.getStringValue());
			}
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_COOKIE_KEEP_EXPIRE) ) {
				// Non-numeric text throws NumberFormatException from new Integer.
				setCookieKeepExpire(new Integer(xiNode.getStringValue()).intValue());
			}
			if( xiNode.getName() != null && xiNode.getName().equals(ELEMENT_SIGNATURE_PASSWORD) ) {
				// Stored as read, bypassing setSignaturePassword, so text from XML is not
				// encrypted again or given the prefix.
				mSignaturePassword = xiNode.getStringValue();
			}
		}
	}
	
	
	/**
	 * Compares decrypted passwords, so two stored strings that decrypt to the same characters
	 * count as equal; the argument must be a CookieAuthenticationConfiguration, and the credential
	 * and shared checks run last.
	 */
	public boolean diff(Configuration configuration) {
		if (getCookieKeepExpire() != ((CookieAuthenticationConfiguration)configuration).getCookieKeepExpire())
			return true;
		if (diff(getCookieDomain(), ((CookieAuthenticationConfiguration)configuration).getCookieDomain()))
			return true;
		if (diff(getPath(), ((CookieAuthenticationConfiguration)configuration).getPath()))
			return true;
		if (diff(getSignaturePassword(), ((CookieAuthenticationConfiguration)configuration).getSignaturePassword()))
			return true;
        
        return super.diff(configuration);
	}

	/**
	 * returns the UI plug-in class name
	 */
	public String getAdministratorComponentClassName() {
		return "com.tibco.administrator.dd.authentication.CookieAuthenticationConfigurationEditor";
	}

	/**
	 * @see com.tibco.dd.authentication.AbstractAuthenticationConfiguration#getAuthenticationPlugInClassName()
	 */
	protected String getAuthenticationPlugInClassName()  {
		return "com.tibco.pof.authorization.http.CookieAuthenticationPlugIn"; //$NON-NLS-1$
	}
	
}
