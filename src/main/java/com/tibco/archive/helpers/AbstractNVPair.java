/*
 * Holds one name/value pair and serializes it as an element named by getType, with name, value,
 * description and requiresConfiguration children in the descriptor namespace. fromXiNode reads the
 * same children back. diff compares only the class, the value and the requirement flag. The value
 * is kept in its stored form on both paths, so nothing is decoded here.
 */
package com.tibco.archive.helpers;

import com.tibco.dd.XMLSerializable;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

/**
 * The base of the name/value pairs: name, value (in its stored form), description and whether
 * it requires configuration, written as children of the pair's element.
 */
public abstract class AbstractNVPair implements NVPair, XMLSerializable, Cloneable {

    /**
     * These four element names are shared by toXiNode and fromXiNode and must stay in step between
     * them.
     */
    private static final ExpandedName NAME = ExpandedName.makeName(AbstractDeploymentDescriptor.DD_NAMESPACE, "name");
    private static final ExpandedName VALUE = ExpandedName.makeName(AbstractDeploymentDescriptor.DD_NAMESPACE, "value");
    private static final ExpandedName DESCRIPTION = ExpandedName.makeName(AbstractDeploymentDescriptor.DD_NAMESPACE, "description");
    private static final ExpandedName REQUIRES_CONFIGURATION = ExpandedName.makeName(AbstractDeploymentDescriptor.DD_NAMESPACE, "requiresConfiguration");

    protected String mName;
    protected String mValue;
    protected String mDescription;
    protected boolean mRequiresConfiguration;

    /** The descriptor holding this pair, whose archive's class loader serves enumeration factories. */
    AbstractDeploymentDescriptor mNameValuePairs;

    /**
     * Fields stay null, and the flag false, until fromXiNode or a subclass sets them.
     */
    public AbstractNVPair() {
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean getRequiresConfiguration() {
        return mRequiresConfiguration;
    }

    public abstract ExpandedName getType();

    /** Writes the stored value, so a password pair stays encoded. */
    public XiNode toXiNode(XiFactory factory) {
        XiNode node = factory.createElement(getType());
        // The name child is always written, while value and description are written only when not
        // null.
        node.appendChild(new Element(NAME, mName));
        if (mValue != null) node.appendChild(new Element(VALUE, mValue));
        if (mDescription != null) node.appendChild(new Element(DESCRIPTION, mDescription));
        // The flag is always written, as "true" or "false".
        node.appendChild(new Element(REQUIRES_CONFIGURATION, Boolean.toString(mRequiresConfiguration)));
        return node;
    }

    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
        for (Iterator i = node.getChildren(); i.hasNext();) {
            XiNode child = (XiNode) i.next();
            // Unknown children are ignored, a repeated child overwrites the earlier one, and a
            // child that is missing leaves its field unchanged.
            if (NAME.equals(child.getName())) mName = child.getStringValue();
            else if (VALUE.equals(child.getName())) mValue = child.getStringValue();
            else if (DESCRIPTION.equals(child.getName())) mDescription = child.getStringValue();
            else if (REQUIRES_CONFIGURATION.equals(child.getName())) mRequiresConfiguration = child.getTypedValue().castAsBoolean();
        }
    }

    /** True when the other pair is of another class, or its value or requirement differs. */
    public boolean diff(Configuration other) {
        // The exact class must match, so a subclass pair always differs from its parent class.
        if (other == null || other.getClass() != getClass()) return true;
        AbstractNVPair pair = (AbstractNVPair) other;
        // Name and description are not compared. Two pairs with the same value and flag but
        // different descriptions do not differ.
        return mRequiresConfiguration != pair.mRequiresConfiguration || !AbstractDeploymentDescriptor.equals(mValue, pair.mValue);
    }

    public Configuration cloneConfig() {
        try {
            // A shallow copy, so the copy shares the owning descriptor reference.
            return (Configuration) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isDisableConfigureAtDeployment() {
        return false;
    }

    public String toString() {
        // A pair named "port" with value "8080" prints "port=8080", and a null value prints
        // "port=null".
        return mName + "=" + mValue;
    }
}
