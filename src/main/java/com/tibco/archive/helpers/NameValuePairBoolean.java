package com.tibco.archive.helpers;

import com.tibco.xml.data.primitive.ExpandedName;

/**
 * NVPair subclass for Boolean type NVPairs
 */
public class NameValuePairBoolean extends AbstractNVPair {
	/**
	 * Element name under which this type is identified. getType returns it.
	 */
	static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "NameValuePairBoolean");

	/**
	 * Constructor - used when deserializing form Node tree
	 */
	public NameValuePairBoolean() {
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
	public NameValuePairBoolean(String inName, boolean inValue, String inDesc,
	        boolean inRequiresConfiguration) {
		this(inName, inValue);
		mDescription = inDesc;
		mRequiresConfiguration = inRequiresConfiguration;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 */
	public NameValuePairBoolean(String inName) {
		super();
		mName = inName;
		// Pairs created by name start out requiring configuration. The four-argument constructor
		// overwrites this after chaining here.
		mRequiresConfiguration = true;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 * @param inValue the value of this NVPair
	 */
	public NameValuePairBoolean(String inName, boolean inValue) {
		this(inName);
		// The value is kept as the text "true" or "false", the same form setValue writes.
		mValue = "" + inValue;
	}

	/**
	 * Default setter method
	 * @param inValue the new value to use
	 */
	public void setValue(boolean inValue) {
		mValue = "" + inValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public ExpandedName getType() {
		return ELEMENT_NAME;
	}
}
