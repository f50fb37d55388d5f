package com.tibco.archive.helpers;

import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.xml.data.primitive.ExpandedName;

/**
 * NVPair subclass for Password type NVPairs
 */
public class NameValuePairPassword extends AbstractNVPair {
	static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "NameValuePairPassword");

	private static final String SECURITY_VENDOR_PROPERTY = "SECURITY_VENDOR";
	
	static {
    	String vendor = System.getProperty(SECURITY_VENDOR_PROPERTY);
    	if (vendor == null || vendor.length() == 0) {
    		vendor = "j2se";
    	}
	}   
    
	
	/**
	 * Constructor - used when deserializing form Node tree
	 */
	public NameValuePairPassword() {
		super();
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of the new NVPair
	 * @param inValue the value of this new NVPair
	 * @param inDesc the description of this new NVPair
	 * @param inRequiresConfiguration true if this NVPair requires configuration
	 *            before service deployment
	 */
	public NameValuePairPassword(String inName, char[] inValue, String inDesc,
	        boolean inRequiresConfiguration) {
		this(inName, inValue);
		mDescription = inDesc;
		mRequiresConfiguration = inRequiresConfiguration;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 */
	public NameValuePairPassword(String inName) {
		super();
		mName = inName;
		mRequiresConfiguration = true;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 * @param inValue the value of this NVPair
	 */
	public NameValuePairPassword(String inName, char[] inValue) {
		this(inName);
		// Going through setValue means the constructor stores encrypted text, never the clear
		// password.
		setValue(inValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean diff(Configuration inNVPair) {
		/*
		 * The stored values are encrypted, so compare the decrypted values
		 * before falling back to super.diff().
		 */
		if (inNVPair instanceof NameValuePairPassword) {
			// A differing requires-configuration flag counts as a difference before any values are
			// compared.
			NVPair otherNVPair = (NVPair) inNVPair;
			if (this.getRequiresConfiguration() != otherNVPair
			        .getRequiresConfiguration()) {
				return true;
			} 

			String otherValue = ((NameValuePairPassword) inNVPair).getValue();
			// Equal decrypted values mean no difference, and super.diff is not consulted. A null
			// stored value against a non-null one is a difference. All other cases fall through to
			// super.diff.
			if (null != mValue) {
				if (getValue().equals(otherValue))
					return false;
			} else if (null != otherValue)
				return true;
		}
		return super.diff(inNVPair);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigured() {
		// This tests the stored encrypted text, so no decryption happens here.
		return ((mValue != null) || !this.getRequiresConfiguration());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValue() {
		if (mValue == null) {
			return mValue;
		}
		try {
			// The value is decrypted on every call. A null stored value is returned as null.
			return new String(ObfuscationEngine.decrypt(mValue));
		} catch (AXSecurityException e) {
			throw new RuntimeException("Should not happen - " + e.toString());
		}
	}

	/**
	 * We implement our own 'getClearTextValue' to get around the fact that
	 * String's cannot be blanked out (for security).
	 * @return The Decrypted value of the password
	 */
	public char[] getClearTextValue() {
		// Returns null when no password is stored.
		if (mValue == null) {
			return null;
		}
		try {
			return ObfuscationEngine.decrypt(mValue);
		} catch (AXSecurityException e) {
			throw new RuntimeException("Should not happen - " + e.toString());
		}
	}

	/**
	 * Access method
	 * @param inValue The password to encrypt
	 */
	public void setValue(char[] inValue) {
		// Null clears the password. isConfigured then depends only on requiresConfiguration.
		if (inValue == null) {
			mValue = null;
			return;
		}
		try {
			String data = ObfuscationEngine.encrypt(inValue);
			// The stored value always begins with "#!", whether or not the engine's output already
			// did.
			if (!data.startsWith("#!")) {
				data = "#!" + data;
			}
			mValue = data;
		} catch (AXSecurityException e) {
			throw new RuntimeException("Should not happen: " + e.toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ExpandedName getType() {
		return ELEMENT_NAME;
	}
	
}
