package com.tibco.archive.helpers;

import com.tibco.objectrepo.NotSupportedException;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * NVPair subclass for String type NVPairs
 */
public class NameValuePair extends AbstractNVPair {
	/**
	 * The list of enumeration elements
	 */
	protected List mEnumeration = new java.util.ArrayList();

	/**
	 * When non-null, enumeration values come from the named factory at read time and the stored
	 * list is expected to be empty. Add and remove refuse to run while it is set.
	 */
	private String enumerationElementFactoryClassName = null;
	static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "NameValuePair");
	static final ExpandedName ENUMERATION = ExpandedName
	        .makeName("http://www.tibco.com/xmlns/dd", "enumerationElement");
	static final ExpandedName ENUMERATION_ELEMENT_FACTORY_CLASS_NAME = ExpandedName
	        .makeName("http://www.tibco.com/xmlns/dd", "enumerationElementFactoryClassName");

	/**
	 * Constructor - used when deserializing form Node tree
	 */
	public NameValuePair() {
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
	public NameValuePair(String inName, String inValue, String inDesc,
	        boolean inRequiresConfiguration) {
		this(inName, inValue);
		mDescription = inDesc;
		mRequiresConfiguration = inRequiresConfiguration;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 */
	public NameValuePair(String inName) {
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
	public NameValuePair(String inName, String inValue) {
		this(inName);
		mValue = inValue;
	}

	/**
	 * Default setter method
	 * @param inValue the new value to use
	 */
	public void setValue(String inValue) {
		mValue = inValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public ExpandedName getType() {
		return ELEMENT_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public XiNode toXiNode(XiFactory inFactory) {
		XiNode retNode = super.toXiNode(inFactory);
		// The factory class name is written before the enumeration elements, so fromXiNode reads
		// it while the list is still empty.
		if (getEnumerationElementFactoryClassName() != null) {
			retNode
			        .appendChild(new Element(
			                ENUMERATION_ELEMENT_FACTORY_CLASS_NAME,
			                this.getEnumerationElementFactoryClassName()));
		}
		// Serialize enumeration as a set of Element nodes
		for (int i = 0; i < this.mEnumeration.size(); i++) {
			// Every stored element must be a String, or this cast fails.
			String enumerationElement = (String) this.mEnumeration.get(i);
			XiNode enumerationNode = inFactory.createElement(ENUMERATION);
			enumerationNode.setStringValue(enumerationElement);
			retNode.appendChild(enumerationNode);
		}
		return retNode;
	}

	/**
	 * Setter method. An EnumerationElementFactory is used dynamically to get
	 * the list of enumeration elements.
	 * @param inFactoryClassName the fully-qualified name of an
	 *            EnumerationElementFactory (implementation) class which is used
	 *            to get the list of enumeration elements for this NVPair
	 */
	public void setEnumerationElementFactoryClassName(String inFactoryClassName) {
		// Switching to a factory is rejected once static elements exist, so these setters never
		// leave both in place.
		if (mEnumeration.size() != 0) {
			throw new IllegalArgumentException(
			        "Cannot set an EnumerationElementFactory if enumeration elements are already set: "
			                + mEnumeration);
		}
		enumerationElementFactoryClassName = inFactoryClassName;
	}

	/**
	 * Access method
	 * @return the fully-qualified name of an EnumerationElementFactory
	 *         (implementation) class which is used to get the list of
	 *         enumeration elements for this NVPair
	 */
	public String getEnumerationElementFactoryClassName() {
		return enumerationElementFactoryClassName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromXiNode(XiNode inNode) throws XmlAtomicValueCastException {
		super.fromXiNode(inNode);
		// Enumeration is a set of Elements, so iterate thru the children
		Iterator itr = inNode.getChildren();
		while (itr.hasNext()) {
			XiNode childNode = (XiNode) itr.next();
			if (childNode.getName() != null && childNode.getName().equals(ENUMERATION)) {
				// If the child is an enumerationElement, append it
				this.mEnumeration.add(childNode.getStringValue());
			}
			// Document order matters here. If enumerationElement children come before this one,
			// the list is no longer empty and the setter throws IllegalArgumentException.
			if (childNode.getName() != null && childNode.getName().equals(
			        ENUMERATION_ELEMENT_FACTORY_CLASS_NAME)) {
				this.setEnumerationElementFactoryClassName(childNode
				        .getStringValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValue() {
		return super.getValue();
	}

	/**
	 * Method to add a single enumeration element for this String typed
	 * NVPair's enumerated values
	 * @param inValue the enumeration element to add to this NVPair
	 */
	public void addEnumerationElement(String inValue) {
		if (getEnumerationElementFactoryClassName() != null) {
			throw new IllegalArgumentException(
			        "Cannot add an enumeration element if"
			                + " EnumerationElementFactory class name is set: "
			                + getEnumerationElementFactoryClassName());
		}
		mEnumeration.add(inValue);
	}

	/**
	 * Method to remove an enumeration element for this String typed NVPair's
	 * enumerated values
	 * @param inValue the enumeration element to remove from this NVPair
	 */
	public void removeEnumerationElement(String inValue) {
		if (getEnumerationElementFactoryClassName() != null) {
			throw new IllegalArgumentException(
			        "Cannot remove an enumeration element if"
			                + " EnumerationElementFactory class name is set: "
			                + getEnumerationElementFactoryClassName());
		}
		mEnumeration.remove(inValue);
	}

	/**
	 * Returns a list of all enumeration elements for this String typed
	 * NVPair.
	 * @return The list of enumerated values
	 */
	public List getEnumerationElements() {
		if (getEnumerationElementFactoryClassName() != null) {
			try {
				// This class's loader is the default. When a service archive is attached, that
				// archive's loader is used instead.
				ClassLoader classloader = getClass().getClassLoader();
				if (mNameValuePairs != null && mNameValuePairs.mServiceArchive != null) {
					classloader = mNameValuePairs.mServiceArchive
					        .getClassLoader();
				}
				// Slash-separated names are accepted, so "com/x/F" loads as "com.x.F". The class
				// needs a public no-argument constructor.
				Object enumerationElementFactory = classloader.loadClass(
				        getEnumerationElementFactoryClassName().replace('/', '.'))
				        .newInstance();
				if (!(enumerationElementFactory instanceof EnumerationElementFactory)) {
					throw new IllegalArgumentException(
					        "Class "
					                + getEnumerationElementFactoryClassName()
					                + " must implement interface EnumerationElementFactory.");
				}
				List enumerationElements = ((EnumerationElementFactory) enumerationElementFactory)
				        .getEnumerationElements();
				// A null result from the factory becomes a new empty list.
				if (enumerationElements != null) {
					return enumerationElements;
				}
				return new ArrayList();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// This is a read-only view. Callers change the list through add, remove or setConstraint.
		return Collections.unmodifiableList(mEnumeration);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConstraintSupported() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraint(String inConstraint) throws NotSupportedException {
		// Existing elements are always discarded, so null or "" leaves an empty list.
		mEnumeration.clear();
		if (null == inConstraint || inConstraint.equals("")) {
			return;
		}
		// Entries are comma-separated, trimmed, and empty ones are dropped: " a, ,b " gives [a,
		// b].
		StringTokenizer st = new StringTokenizer(inConstraint, ",");
		String s = null;
		while (st.hasMoreTokens()) {
			s = st.nextToken().trim();
			if (!"".equals(s))
				mEnumeration.add(s);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public String toDebugString() {
		StringBuffer s = new StringBuffer(super.toString());
		// Elements are joined by commas after the base text, e.g. ";constraint=a,b".
		if (null != mEnumeration && !mEnumeration.isEmpty()) {
			Iterator i = this.mEnumeration.iterator();
			s.append(";constraint=" + i.next());
			while (i.hasNext())
				s.append("," + i.next());
		}
		return s.toString();
	}
}
