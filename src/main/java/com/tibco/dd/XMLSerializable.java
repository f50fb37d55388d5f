package com.tibco.dd;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

/**
 * <p>XMLSerializable is an abstract interface class for a xml serializable object.</p>
 */
public interface XMLSerializable {

    /**
     * This must return the XSD Element which should represent this object, for example if in your schema you have
     * <pre>
     * &lt;xsd:element name="xxxx" type="zzz"/&gt;
     * </pre>
     * then this should return a {@link ExpandedName} representing {targetNamespace}xxxx
     *
     * @return ExpandedName representing the XSDElement which represents this class.
     */
    public ExpandedName getType();

    /**
     * This should create an actual {@link com.tibco.xml.datamodel.XiNode} (ie your XML Data representation) for
     * your object.
     * @param factory factory used to create the nodes.
     * @return XiNode representation of this Object.
     */
    public XiNode toXiNode(XiFactory factory);

    /**
     * This method populates itself from an XiNode instance
     *
     * @param node Node representing this Object.
     */
    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException;


}
