/*
 * Holds one command plugin's configuration (name, class name, XSD file name, version and an
 * instance-level flag) and moves it to and from an XiNode element named CommandPlugin in the
 * command namespace. fromXiNode copies matching child elements into the fields, and toXiNode
 * writes one child per non-null string field plus the flag only when it is true. cloneConfig and
 * diff meet the Configuration contract with a field-by-field copy and a null-aware comparison of
 * all five values. An instance is either built empty and filled by fromXiNode, or built directly
 * with the five-argument constructor.
 */
package com.tibco.dd.command;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

/**
 * A single custom command plugin.
 * 
 */
public class CustomCommandPlugin implements XMLSerializable, Configuration,
        Cloneable
{
    //
    // Configuration fields
    //
    private String name = null;

    /**
     * Serialized under the element customCommandPlugInClassName.
     */
    private String customCommandPlugInClassName = null;

    /**
     * Serialized under the element customXsdFileName, not under a name matching this field, so
     * both fromXiNode and toXiNode go through CUSTOM_XSD_FILE_NAME.
     */
    private String deploymentDescriptorXsdFileName = null;

    private String version = null;

    /**
     * The false default matters: toXiNode omits the element when false, and fromXiNode leaves the
     * field untouched when the element is absent, so false still survives a write and read.
     */
    private boolean isInstanceLevel = false;

    //
    // Xi Names of configuration fields
    //
    private static final String NAMESPACE = "http://www.tibco.com/xmlns/command";

    /**
     * Package-private so that CustomCommandPlugins can pick out plugin children by this name while
     * parsing its own node.
     */
    static final ExpandedName ELEMENT_NAME = ExpandedName.makeName(
            NAMESPACE, "CommandPlugin");

    private static final ExpandedName NAME = ExpandedName.makeName(
            NAMESPACE, "name");

    private static final ExpandedName CUSTOM_COMMAND_PLUGIN_CLASS_NAME = ExpandedName.makeName(
            NAMESPACE, "customCommandPlugInClassName");

    private static final ExpandedName CUSTOM_XSD_FILE_NAME = ExpandedName.makeName(
            NAMESPACE, "customXsdFileName");

    private static final ExpandedName VERSION = ExpandedName.makeName(
            NAMESPACE, "version");

    private static final ExpandedName IS_INSTANCE_LEVEL = ExpandedName.makeName(
            NAMESPACE, "isInstanceLevel");

    /**
     * Creates an empty custom command plugin.
     */
    public CustomCommandPlugin()
    {
    }

    /**
     * Stores the values exactly as given, with no null checks; a null string is later skipped by
     * toXiNode and treated as equal to another null by diff.
     */
    public CustomCommandPlugin(String name,
            String customCommandPlugInClassName,
            String deploymentDescriptorXsdFileName,
            String version,
            boolean isInstanceLevel)
    {
        this.name = name;
        this.customCommandPlugInClassName = customCommandPlugInClassName;
        this.deploymentDescriptorXsdFileName = deploymentDescriptorXsdFileName;
        this.version = version;
        this.isInstanceLevel = isInstanceLevel;
    }

    /**
     * Returns the <code>name</code>.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the <code>name</code>.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Get the <code>Custom Command PlugIn Class Name</code>.
     */
    public String getCustomCommandPlugInClassName()
    {
        return customCommandPlugInClassName;
    }

    /**
     * Set the <code>Custom Command PlugIn Class Name</code>.
     */
    public void setCustomCommandPlugInClassName(String customCommandPlugInClassName)
    {
        this.customCommandPlugInClassName = customCommandPlugInClassName;
    }
    
    /**
     * Get the <code>Deployment Descriptor Xsd File Name</code>.
     */
    public String getDeploymentDescriptorXsdFileName()
    {
        return deploymentDescriptorXsdFileName;
    }

    /**
     * Set the <code>Deployment Descriptor Xsd File Name</code>.
     */
    public void setDeploymentDescriptorXsdFileName(String deploymentDescriptorXsdFileName)
    {
        this.deploymentDescriptorXsdFileName = deploymentDescriptorXsdFileName;
    }

    /**
     * Get the <code>version</code>.
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Set the <code>version</code>.
     */
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    /**
     * Get the <code>Is Instance Level</code>.
     */
    public boolean getIsInstanceLevel()
    {
        return isInstanceLevel;
    }

    /**
     * Set the <code>Is Instance Level</code>.
     */
    public void setIsInstanceLevel(boolean isInstanceLevel)
    {
        this.isInstanceLevel = isInstanceLevel;
    }      

    /*
     * @see com.tibco.dd.XMLSerializable#getType()
     */
    public ExpandedName getType()
    {
        return ELEMENT_NAME;
    }

    /*
     * @see com.tibco.dd.XMLSerializable#fromXiNode(com.tibco.xml.datamodel.XiNode)
     */
    public void fromXiNode(XiNode node) throws XmlAtomicValueCastException
    {
        if (node == null) throw new IllegalArgumentException("A XiNode must be specified.");
        // Children whose names match none of the five constants are ignored, and if an element
        // appears twice the later value overwrites the earlier one.
        Iterator children = node.getChildren();
        while (children.hasNext()) {
            XiNode child = (XiNode) children.next();
            // The null check on getName skips children that have no name, so only named elements
            // are compared.
            if (child.getName() != null && child.getName().equals(NAME)) {
                name = child.getStringValue();
            }
            if (child.getName() != null && child.getName().equals(CUSTOM_COMMAND_PLUGIN_CLASS_NAME)) {
                customCommandPlugInClassName = child.getStringValue();
            }
            if (child.getName() != null && child.getName().equals(CUSTOM_XSD_FILE_NAME)) {
                deploymentDescriptorXsdFileName = child.getStringValue();
            }
            if (child.getName() != null && child.getName().equals(VERSION)) {
                version = child.getStringValue();
            }
            if (child.getName() != null && child.getName().equals(IS_INSTANCE_LEVEL)) {
                // Boolean(String) yields true only for "true" in any letter case; for example
                // "TRUE" gives true, while "yes", "1" or empty text give false.
                isInstanceLevel = new Boolean(child.getStringValue()).booleanValue();
            }
        }
    }

    /*
     * @see com.tibco.dd.XMLSerializable#toXiNode(com.tibco.xml.datamodel.XiFactory)
     */
    public XiNode toXiNode(XiFactory factory)
    {
        if (factory == null)  throw new IllegalArgumentException("A XiFactory must be specified.");
        // The root element is named by getType, so it is always CommandPlugin in the command
        // namespace.
        XiNode node = factory.createElement(this.getType());
        if (name != null) {
            XiNode child = factory.createElement(NAME);
            child.setStringValue(name);
            node.appendChild(child);
        }
        if (customCommandPlugInClassName != null) {
            XiNode child = factory.createElement(CUSTOM_COMMAND_PLUGIN_CLASS_NAME);
            child.setStringValue(customCommandPlugInClassName);
            node.appendChild(child);
        }
        if (deploymentDescriptorXsdFileName != null) {
            XiNode child = factory.createElement(CUSTOM_XSD_FILE_NAME);
            child.setStringValue(deploymentDescriptorXsdFileName);
            node.appendChild(child);
        }
        if (version != null) {
            XiNode child = factory.createElement(VERSION);
            child.setStringValue(version);
            node.appendChild(child);
        }
        // Only a true flag is written, as the text "true"; a false flag produces no element, which
        // fromXiNode reads back as the default false.
        if (isInstanceLevel) {
            XiNode child = factory.createElement(IS_INSTANCE_LEVEL);
            child.setStringValue("" + isInstanceLevel);
            node.appendChild(child);
        }
        return node;
    }

    /*
     * @see com.tibco.archive.helpers.Configuration#cloneConfig()
     */
    public Configuration cloneConfig()
    {
        try {
            // Because the class implements Cloneable, super.clone already yields a shallow copy of
            // every field; the assignments below repeat that copy, and since the fields are
            // Strings and a boolean, the two objects share no mutable state.
            CustomCommandPlugin clone = (CustomCommandPlugin) super.clone();
            clone.name = name;
            clone.customCommandPlugInClassName = customCommandPlugInClassName;
            clone.deploymentDescriptorXsdFileName = deploymentDescriptorXsdFileName;
            clone.version = version;
            clone.isInstanceLevel = isInstanceLevel;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            // Not expected to be reached given Cloneable; the checked exception would be rethrown
            // unchecked, keeping only its message text.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Disabled configure at deployment
     * @return true.
     */
    public boolean isDisableConfigureAtDeployment()
    {
        // Returns true whatever the field values are.
        return true;
    }
    
    /*
     * @see com.tibco.archive.helpers.Configuration#diff(com.tibco.archive.helpers.Configuration)
     */
    public boolean diff(Configuration configuration)
    {
        // The cast throws ClassCastException for any other Configuration type, and a null argument
        // fails at the first getter call.
        CustomCommandPlugin newCustomCommandPlugin = (CustomCommandPlugin) configuration;
        
        // Each string field uses the same three tests: one side null and the other not, or both
        // non-null and unequal, means a difference; both null counts as equal. For example, a null
        // name here against "a" there returns true.
        if (newCustomCommandPlugin.getName() == null && getName() != null) return true;
        if (newCustomCommandPlugin.getName() != null && getName() == null) return true;
        if (newCustomCommandPlugin.getName() != null && getName() != null && !newCustomCommandPlugin.getName().equals(getName())) return true;
        
        if (newCustomCommandPlugin.getCustomCommandPlugInClassName() == null && getCustomCommandPlugInClassName() != null) return true;
        if (newCustomCommandPlugin.getCustomCommandPlugInClassName() != null && getCustomCommandPlugInClassName() == null) return true;
        if (newCustomCommandPlugin.getCustomCommandPlugInClassName() != null && getCustomCommandPlugInClassName() != null && !newCustomCommandPlugin.getCustomCommandPlugInClassName().equals(getCustomCommandPlugInClassName())) return true;
        
        if (newCustomCommandPlugin.getDeploymentDescriptorXsdFileName() == null && getDeploymentDescriptorXsdFileName() != null) return true;
        if (newCustomCommandPlugin.getDeploymentDescriptorXsdFileName() != null && getDeploymentDescriptorXsdFileName() == null) return true;
        if (newCustomCommandPlugin.getDeploymentDescriptorXsdFileName() != null && getDeploymentDescriptorXsdFileName() != null && !newCustomCommandPlugin.getDeploymentDescriptorXsdFileName().equals(getDeploymentDescriptorXsdFileName())) return true;
        
        if (newCustomCommandPlugin.getVersion() == null && getVersion() != null) return true;
        if (newCustomCommandPlugin.getVersion() != null && getVersion() == null) return true;
        if (newCustomCommandPlugin.getVersion() != null && getVersion() != null && !newCustomCommandPlugin.getVersion().equals(getVersion())) return true;
        
        // The flag is compared directly, since a boolean cannot be null.
        if (newCustomCommandPlugin.getIsInstanceLevel() != getIsInstanceLevel()) return true;

        // Reached only when all five values match.
        return false;
    }
}
