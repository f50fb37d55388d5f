package com.tibco.archive.helpers;

import com.tibco.objectrepo.NotSupportedException;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * NVPair subclass for Integer type NVPairs
 */
public class NameValuePairInteger extends AbstractNVPair {
	/**
	 * Each flag is true exactly when its bound is non-null. The setters keep the two in step, and
	 * toXiNode writes only the bounds whose flag is set.
	 */
	private boolean maxInclusiveSet = false;
	private boolean minInclusiveSet = false;
	private Integer maxInclusive = null;
	private Integer minInclusive = null;

	static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "NameValuePairInteger");
	static final ExpandedName MIN_INCLUSIVE = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "minInclusive");
	static final ExpandedName MAX_INCLUSIVE = ExpandedName.makeName(
	        "http://www.tibco.com/xmlns/dd", "maxInclusive");

	/**
	 * Constructor - used when deserializing form Node tree
	 */
	public NameValuePairInteger() {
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
	public NameValuePairInteger(String inName, int inValue, String inDesc,
	        boolean inRequiresConfiguration) {
		this(inName, inValue);
		mDescription = inDesc;
		mRequiresConfiguration = inRequiresConfiguration;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 */
	public NameValuePairInteger(String inName) {
		super();
		mName = inName;
		mRequiresConfiguration = true;
	}

	/**
	 * Constructor - used when creating new NVPair
	 * @param inName the name of this NVPair
	 * @param inValue the value of this NVPair
	 */
	public NameValuePairInteger(String inName, int inValue) {
		this(inName);
		mValue = "" + inValue;
	}

	/**
	 * Default setter method
	 * @param inValue the new value to use
	 */
	public void setValue(int inValue) {
		mValue = "" + inValue;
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
		XiNode e = super.toXiNode(inFactory);
		if (this.minInclusiveSet) {
			XiNode constraintNode = inFactory.createElement(MIN_INCLUSIVE);
			// Bounds are written as typed xs:int values rather than text, matching the castAsInt
			// read in fromXiNode.
			constraintNode.setTypedValue(new XsInt(this.minInclusive
			        .intValue()));
			e.appendChild(constraintNode);
		}
		if (this.maxInclusiveSet) {
			XiNode constraintNode = inFactory.createElement(MAX_INCLUSIVE);
			constraintNode.setTypedValue(new XsInt(this.maxInclusive
			        .intValue()));
			e.appendChild(constraintNode);
		}
		return e;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromXiNode(XiNode inNode) throws XmlAtomicValueCastException {
		super.fromXiNode(inNode);
		// Min & Max are optional, so iterate thru the children
		Iterator itr = inNode.getChildren();
		while (itr.hasNext()) {
			XiNode childNode = (XiNode) itr.next();
			if (childNode.getName() != null && childNode.getName().equals(MAX_INCLUSIVE)) {
				// If the child is a maxInclusive, set it
				// Integers are ints, not Strings, so cast it so
				this.setMaxInclusive(new Integer(childNode.getTypedValue()
				        .getAtom(0).castAsInt()));
			}
			if (childNode.getName() != null && childNode.getName().equals(MIN_INCLUSIVE)) {
				// If the child is a minInclusive, set it
				// Integers are ints, not Strings, so cast it so
				this.setMinInclusive(new Integer(childNode.getTypedValue()
				        .getAtom(0).castAsInt()));
			}
		}
	}

	/**
	 * Access method
	 * @return The value to use for Maximum in a referential NVPair
	 */
	public Integer getMaxInclusive() {
		return this.maxInclusive;
	}

	/**
	 * Access method
	 * @param inValue The value to use for Maximum in a referential NVPair
	 */
	public void setMaxInclusive(Integer inValue) {
		maxInclusiveSet = false;
		if (inValue != null) {
			maxInclusiveSet = true;
		}
		this.maxInclusive = inValue;
	}

	/**
	 * Access method
	 * @return The value to use for Minimum in a referential NVPair
	 */
	public Integer getMinInclusive() {
		return this.minInclusive;
	}

	/**
	 * Access method
	 * @param inValue The value to use for Minimum in a referential NVPair
	 */
	public void setMinInclusive(Integer inValue) {
		minInclusiveSet = false;
		if (inValue != null) {
			minInclusiveSet = true;
		}
		this.minInclusive = inValue;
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
		// Null, empty, or a lone "-" clears both bounds.
		if (null == inConstraint || inConstraint.equals("")
		        || inConstraint.trim().equals("-")) {
			this.setMinInclusive(null);
			this.setMaxInclusive(null);
			return;
		}
		
		int index = inConstraint.indexOf('-');
		// With no dash, a single value sets both bounds: "5" gives min 5 and max 5. Text that is
		// not an integer becomes an IllegalArgumentException.
		if (index < 0) {
			try {
				this.setMinInclusive(new Integer(inConstraint.trim()));
				this.setMaxInclusive(new Integer(inConstraint.trim()));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
				        "Constraint not in legal format (X-Y): \""
				                + inConstraint + '"');
			}
		} else if (index == 0) {
			// A leading dash gives only an upper bound: "-20" gives no min and max 20.
			this.setMinInclusive(null);
			this.setMaxInclusive(new Integer(inConstraint.substring(1).trim()));
		}else {
			// Otherwise the text is split at the first dash and each side is trimmed. "10-20"
			// gives min 10 and max 20, and "10-" gives min 10 with no max.
			String min = inConstraint.substring(0, index).trim();
			if (!min.equals(""))
				this.setMinInclusive(new Integer(min));
			else
				this.setMinInclusive(null);

			// A dash in last position leaves nothing after it, so the maximum is cleared.
			if (index < inConstraint.length() - 1) {
				String max = inConstraint.substring(index + 1).trim();
				if (!max.equals(""))
					this.setMaxInclusive(new Integer(max));
				else
					this.setMaxInclusive(null);
			} else
				this.setMaxInclusive(null);
		}
		return;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toDebugString() {
		// Bounds appear only when set, e.g. ";Min=10;Max=20".
		StringBuffer s = new StringBuffer(super.toString());
		if (null != this.minInclusive)
			s.append(";Min=" + this.minInclusive);
		if (null != this.maxInclusive)
			s.append(";Max=" + this.maxInclusive);
		return s.toString();
	}
}
