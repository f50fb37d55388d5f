/*
 * Keeps a descriptor's name and its owning archive, and writes and reads the root element with its
 * single name child; subclasses add their own children by calling these methods first. The archive
 * is set by setServiceArchive or onAdd, and usesTra51ByAnyService reads the StartAsOneOf and
 * RequiredComponents descriptors through it. Cloning is a shallow field copy, so a copy shares the
 * archive with its source.
 */
package com.tibco.archive.helpers;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.util.VersionNumber;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;
import java.util.Objects;

/**
 * The base of every deployment descriptor: its name, the archive it was added to, and the root
 * element with the name child. Subclasses write and read the rest.
 */
public abstract class AbstractDeploymentDescriptor implements DeploymentDescriptor, Cloneable {

    static final String DD_NAMESPACE = "http://www.tibco.com/xmlns/dd";
    /**
     * The element name of the name child, in the descriptor namespace.
     */
    private static final ExpandedName NAME = ExpandedName.makeName(DD_NAMESPACE, "name");

    protected String mName;
    protected ServiceArchive mServiceArchive;

    public String getName() {
        return mName;
    }

    public abstract ExpandedName getType();

    public abstract boolean isConfigured();

    public Object getRuntime() {
        // Descriptors without a runtime object throw here.
        throw new UnsupportedOperationException();
    }

    public String getAdministratorComponentClassName() {
        return null;
    }

    protected String getXsdFileNameStem() {
        return null;
    }

    public ServiceArchive getServiceArchive() {
        return mServiceArchive;
    }

    public void setServiceArchive(ServiceArchive archive) {
        mServiceArchive = archive;
    }

    public void onAdd(MutableServiceArchive archive) throws IllegalArgumentException {
        mServiceArchive = archive;
    }

    public XiNode toXiNode(XiFactory factory) {
        XiNode node = factory.createElement(getType());
        // The name child is written only when a name is set.
        if (mName != null) node.appendChild(new Element(NAME, mName));
        return node;
    }

    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
        for (Iterator i = node.getChildren(); i.hasNext();) {
            XiNode child = (XiNode) i.next();
            // When several name children appear, the last one wins. When there is none, mName
            // keeps its value, such as the default set by a constructor.
            if (NAME.equals(child.getName())) mName = child.getStringValue();
        }
    }

    /** True when the other descriptor is missing or of another class. */
    public boolean diff(DeploymentDescriptor other, boolean ignoreRuntime) {
        // Only the class is compared here; names and contents are left to subclasses.
        return other == null || other.getClass() != getClass();
    }

    public DeploymentDescriptor cloneConfig() {
        try {
            // The class is Cloneable, so Object.clone makes a shallow copy and the archive
            // reference is shared.
            return (DeploymentDescriptor) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does nothing here.
     */
    public void merge(DeploymentDescriptor other) {
    }

    public void reset(DeploymentDescriptor other) throws ClassCastException {
    }

    public boolean isResetToDefaultsSupported() {
        return true;
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * True when a component of the archive (in its StartAsOneOf or RequiredComponents) names a
     * minimum runtime below 5.2, so new settings must be written in a form older runtimes skip.
     */
    public boolean usesTra51ByAnyService() {
        // Without an archive there is nothing to check, so the answer is false.
        if (mServiceArchive == null) return false;
        long tra52 = VersionNumber.getVersionNumber("5.2");
        DeploymentDescriptor[] lists = {
            mServiceArchive.getDeploymentDescriptorByName(StartAsOneOf.DEPLOYMENT_DESCRIPTOR_TYPE, "StartAsOneOf"),
            mServiceArchive.getDeploymentDescriptorByName(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents")};
        for (DeploymentDescriptor list : lists) {
            // Either list may be absent from the archive, and an absent list is skipped.
            if (list == null) continue;
            for (Iterator i = ((AbstractListDeploymentDescriptor) list).getAvailableConfigurations().iterator(); i.hasNext();) {
                long tra = ((ComponentSoftwareReference) i.next()).getMinimumTRAVersionNumber();
                // A minimum of 0 means none was given and is skipped. With minimums of null and
                // "5.2", the first gives 0 and the second equals tra52, so neither is below it and
                // the method returns false.
                if (tra != 0 && tra < tra52) return true;
            }
        }
        return false;
    }
}
