/*
 * Deployment descriptor that keeps a list of CustomCommandPlugin configurations in the
 * superclass's mAvailableConfigurations and serializes them as child elements. toXiNode appends
 * one CommandPlugin element per entry after the superclass content. fromXiNode first lets the
 * superclass read its own part, then builds a plugin from each CommandPlugin child and adds it
 * through addCustomCommandPlugin, which rejects repeated names. The descriptor always reports
 * itself as configured.
 */
package com.tibco.dd.command;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractListDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of CustomCommandPlugin configurations.
 * 
 */
public class CustomCommandPlugins extends AbstractListDeploymentDescriptor
        implements DeploymentDescriptor
{
    static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE_PREFIX = "command"; //$NON-NLS-1$

    static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/command"; //$NON-NLS-1$

    static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/command/CustomCommandPlugins"; //$NON-NLS-1$

    public static final String DEPLOYMENT_DESCRIPTOR_NAME = "Application Scripting Deployment Plugin";

    /**
     * The descriptor's own element is CommandPlugins, in the same namespace as the CommandPlugin
     * child elements.
     */
    public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(
            DEPLOYMENT_DESCRIPTOR_NAMESPACE, "CommandPlugins");

    public CustomCommandPlugins()
    {
        mName = DEPLOYMENT_DESCRIPTOR_NAME;
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#isConfigured()
     */
    public boolean isConfigured()
    {
        // Always configured.
        return true;
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#getType()
     */
    public ExpandedName getType()
    {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
    }

    /**
     * Gets the list of all possible custom command plugins for this deployment.
     */
    public List getCustomCommandPlugins()
    {
        // A read-only view over the live list: later additions show up in it, but callers cannot
        // change it through the view.
        return Collections.unmodifiableList(mAvailableConfigurations);
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#toXiNode(com.tibco.xml.datamodel.XiFactory)
     */
    public XiNode toXiNode(XiFactory factory)
    {
        XiNode node = super.toXiNode(factory);
        // Declares the command prefix on the root element, so the child plugin elements in that
        // namespace can be written with it.
        node.setNamespace(factory.createNamespace(DEPLOYMENT_DESCRIPTOR_NAMESPACE_PREFIX,
                DEPLOYMENT_DESCRIPTOR_NAMESPACE));
        for (int i = 0; i < mAvailableConfigurations.size(); i++) {
            // The cast assumes every entry in the list is a CustomCommandPlugin; any other type
            // would throw ClassCastException here.
            CustomCommandPlugin config = (CustomCommandPlugin) mAvailableConfigurations.get(i);
            node.appendChild(config.toXiNode(factory));
        }

        return node;
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#fromXiNode(com.tibco.xml.datamodel.XiNode)
     */
    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException
    {
        super.fromXiNode(node);
        Iterator children = node.getChildren();
        while (children.hasNext()) {
            XiNode child = (XiNode) children.next();
            // Unnamed children and children with other names are skipped.
            if (child.getName() != null && child.getName().equals(CustomCommandPlugin.ELEMENT_NAME)) {
                CustomCommandPlugin configuration = new CustomCommandPlugin();
                configuration.fromXiNode(child);
                // A plugin name repeated in the document makes fromXiNode throw
                // IllegalArgumentException, and the plugins read before it stay in the list.
                addCustomCommandPlugin(configuration);
            }

        }
    }

    /*
     * Adds a configuration to the existing configurations, rejecting one whose name is already present.
     * 
     * @param configuration The configuration to be added.
     */
    public void addCustomCommandPlugin(CustomCommandPlugin configuration)
    {
        // The name check runs before addConfiguration, so a rejected plugin never reaches the
        // list.
        if (getConfigurationByName(configuration.getName()) != null) { throw new IllegalArgumentException(
                "Duplicate customCommandPlugin detected when trying to add plugin " + configuration.getName()); //$NON-NLS-1$
        }
        addConfiguration(configuration);
    }

    public String getAdministratorComponentClassName()
    {
        // No administrator editor class is named for this descriptor.
        return null;
    }
}
