/*
 * Creates a fresh instance of the configured class on each getInstance call. It attaches the
 * archive held by the service archive passing factory when the instance is a descriptor, then
 * fills the instance from the node held by the XiNode passing factory. Either passing component
 * may be absent, and its step is then skipped.
 */
package com.tibco.archive.impl;

import com.tibco.archive.ServiceArchive;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.dd.XMLSerializable;
import com.tibco.util.plugin.ComponentFactory;
import com.tibco.util.plugin.ComponentSource;
import com.tibco.util.plugin.PluginException;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;

/**
 * Builds a new object of one XMLSerializable class, given the archive that the
 * ServiceArchivePassingFactory holds and filled from the node that the XiNodePassingFactory
 * holds.
 */
public class DefaultFactory implements ComponentFactory {

    /**
     * setXMLSerializableClass must be called before getInstance.
     */
    private Class mClass;

    public void setXMLSerializableClass(Class c) {
        mClass = c;
    }

    public Object getInstance(ComponentSource source) throws PluginException {
        try {
            // The class needs an accessible no-argument constructor; otherwise the exception is
            // wrapped in a PluginException below.
            XMLSerializable instance = (XMLSerializable) mClass.newInstance();
            ServiceArchive archive = (ServiceArchive) lookUp(source, ServiceArchivePassingFactory.SERVICE_ARCHIVE_PASSING_FACTORY);
            // The archive is attached before fromXiNode, so reading can already use it.
            if (archive != null && instance instanceof AbstractDeploymentDescriptor) {
                ((AbstractDeploymentDescriptor) instance).setServiceArchive(archive);
            }
            XiNode node = (XiNode) lookUp(source, XiNodePassingFactory.XINODE_PASSING_FACTORY);
            // Without a node, the instance keeps its constructor defaults.
            if (node != null) instance.fromXiNode(node);
            return instance;
        } catch (InstantiationException | IllegalAccessException | XmlAtomicValueCastException e) {
            throw new PluginException(PluginException.INSTANTIATION_EXCEPTION, mClass.getName(), e);
        }
    }

    /** The component of that name, or null when none is registered. */
    private static Object lookUp(ComponentSource source, String name) {
        try {
            return source.getComponent(name);
        } catch (PluginException e) {
            // A missing component is treated as none, which makes both passing factories optional.
            return null;
        }
    }
}
