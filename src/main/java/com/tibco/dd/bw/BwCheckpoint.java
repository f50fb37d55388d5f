package com.tibco.dd.bw;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.RequiredComponents;
import com.tibco.archive.helpers.StartAsOneOf;
import com.tibco.util.VersionNumber;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Deployment descriptor for checkpointing.
 * 
 */
public class BwCheckpoint extends AbstractDeploymentDescriptor implements
        DeploymentDescriptor
{

    /**
     * The shared resource shared by this engine and possibly other BW engines.
     */
    private String selectedSharedResourceName = null;

    /**
     * Use the shared resource for checkpoints.
     */
    private boolean useSharedResource = false;

    /**
     * Names offered for selection. Duplicates are allowed, and "Local File" is kept out only when
     * names go through addAvailableSharedResourceName.
     */
    private ArrayList availableSharedResourceNames = new ArrayList();

    private String tablePrefix = null;

    private static final String NAMESPACE_PREFIX = "chk";

    private static final String NAMESPACE = "http://www.tibco.com/xmlns/checkpoint";

    // name of this deployment descriptor's XSD file
    static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/bw/BwCheckpoint"; //$NON-NLS-1$

    public static final String LOCAL_FILE_REPOSITORY = "Local File";

    public static final String DEPLOYMENT_DESCRIPTOR_NAME = "TIBCO BusinessWorks Checkpoint Data Repository";

    public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(
            NAMESPACE, "BwCheckpoint");

    private static final ExpandedName SELECTED_SHARED_RESOURCE_NAME = ExpandedName.makeName(
            NAMESPACE, "selectedSharedResourceName");

    private static final ExpandedName AVAILABLE_SHARED_RESOURCE_NAME = ExpandedName.makeName(
            NAMESPACE, "availableSharedResourceName");

    private static final ExpandedName USE_SHARED_RESOURCE = ExpandedName.makeName(
            NAMESPACE, "useSharedResource");

    private static final ExpandedName TABLE_PREFIX = ExpandedName.makeName(
            NAMESPACE, "tablePrefix");

    private static final long MIN_COMPONENT_SOFTWARE_VERSION = VersionNumber.getVersionNumber("5.2"); //$NON-NLS-1$

    private static final long MIN_TRA_VERSION = VersionNumber.getVersionNumber("5.2"); //$NON-NLS-1$

    /**
     * Literal tags for the table prefix element. fromXiNode matches them in comment text, so they
     * must stay identical to what toXiNode writes.
     */
    private static final String TABLE_PREFIX_START_TAG = "<" + NAMESPACE_PREFIX + ":tablePrefix>";

    /**
     * "<chk:tablePrefix>" is 17 characters and the end tag is 18. For the comment
     * "<chk:tablePrefix>abc</chk:tablePrefix>" (38 chars), fromXiNode takes substring(17, 20),
     * which is "abc".
     */
    private static final int TABLE_PREFIX_START_TAG_LENGTH = TABLE_PREFIX_START_TAG.length();

    private static final String TABLE_PREFIX_END_TAG = "</" + NAMESPACE_PREFIX + ":tablePrefix>";

    private static final int TABLE_PREFIX_END_TAG_LENGTH = TABLE_PREFIX_END_TAG.length();

    private static Random random = new Random();

    /**
     * Returns the <code>SharedResourceName</code>.
     */
    public String getSelectedSharedResourceName()
    {
        return this.selectedSharedResourceName;
    }

    /**
     * Sets the <code>SharedResourceName</code>.
     */
    public void setSelectedSharedResourceName(String sharedResourceName)
    {
        this.selectedSharedResourceName = sharedResourceName;
    }

    public boolean isUseSharedResource()
    {
        return this.useSharedResource;
    }

    public void setUseSharedResource(boolean useSharedResource)
    {
        this.useSharedResource = useSharedResource;
    }

    /**
     * Returns the shared resource names that are available for selection.
     */
    public List getAvailableSharedResourceNames()
    {
        // Returns the live list. Adding through it skips the reserved-name check.
        return this.availableSharedResourceNames;
    }

    /**
     * @param name the shared resource name to add. Cannot be "Local File", which is reserved.
     */
    public void addAvailableSharedResourceName(String name)
    {
        // A null name throws NullPointerException here.
        if (name.equals(LOCAL_FILE_REPOSITORY))
            throw new IllegalArgumentException("Please don't use reserved shared resource name: " + LOCAL_FILE_REPOSITORY);
        this.availableSharedResourceNames.add(name);
    }

    public void removeAvailableSharedResourceName(String name)
    {
        // Removes only the first matching entry when the name appears more than once.
        this.availableSharedResourceNames.remove(name);
    }

    /**
     * Returns the table prefix, generating a default one if none is set.
     * 
     * @return table prefix.
     */
    public String getTablePrefix()
    {
        // This getter has a side effect. The first call with no prefix set stores a random
        // default, so toXiNode, diff, merge and cloneConfig all fix a prefix as soon as they read
        // it.
        if (tablePrefix == null) {
            setDefaultTableName();
        }
        return tablePrefix;
    }

    public void setTablePrefix(String tablePrefix)
    {
        this.tablePrefix = tablePrefix;
    }

    /**
     * Generates a default table prefix: the first ten characters of the service archive name plus a random number,
     * with '.', '-' and ' ' replaced by '_'.
     */
    public void setDefaultTableName()
    {
        // Requires a service archive with a non-null name. Example: "my-app.v2 test" is cut to its
        // first ten characters "my-app.v2 ", then "_12345" is appended, and the replacements give
        // "my_app_v2__12345". The random part runs from 0 to 99999998.
        int maxNameLength = 10;
        String name = mServiceArchive.getName();
        if (name.length() > maxNameLength) {
            name = name.substring(0, maxNameLength);
        }

        String s = String.valueOf(random.nextInt(99999999));
        this.tablePrefix = name + "_" + s;
        // The replacements run after the number is appended, so they apply to the whole prefix.
        // Digits are never affected.
        this.tablePrefix = tablePrefix.replace('.', '_');
        this.tablePrefix = tablePrefix.replace('-', '_');
        this.tablePrefix = tablePrefix.replace(' ', '_');
    }

    public BwCheckpoint()
    {
        super();
        mName = DEPLOYMENT_DESCRIPTOR_NAME;
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#getType()
     */
    public ExpandedName getType()
    {
        return DEPLOYMENT_DESCRIPTOR_TYPE;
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
            // read an element that this version of the RAD does not support
            // in order to support an older deployment service plugin that
            // embeds this unsupported info inside a comment
            if (child instanceof Comment) {

                // A table prefix wrapped in a comment is read from the comment's text. When both
                // the comment and a tablePrefix element appear, the one later in document order
                // wins.
                String v = child.getStringValue();
                // check for commented-out table prefix
                if (v.startsWith(TABLE_PREFIX_START_TAG) && v.endsWith(TABLE_PREFIX_END_TAG)) {
                    setTablePrefix(v.substring(TABLE_PREFIX_START_TAG_LENGTH, v.length() - TABLE_PREFIX_END_TAG_LENGTH));
                }
            }
            //filter out other comment elements
            if (child.getName() == null)
                continue;
            if (child.getName().equals(SELECTED_SHARED_RESOURCE_NAME)) {
                setSelectedSharedResourceName(child.getStringValue());
            }
            else if (child.getName().equals(AVAILABLE_SHARED_RESOURCE_NAME)) {
                // Goes through the reserved-name check. A stored "Local File" entry therefore
                // throws IllegalArgumentException during parsing.
                addAvailableSharedResourceName(child.getStringValue());
            }
            else if (child.getName().equals(USE_SHARED_RESOURCE)) {
                // Only "true", in any letter case, gives true. Any other text gives false.
                setUseSharedResource(new Boolean(child.getStringValue()).booleanValue());
            }
            else if (child.getName().equals(TABLE_PREFIX)) {
                setTablePrefix(child.getStringValue());
            }
        }
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#toXiNode(com.tibco.xml.datamodel.XiFactory)
     */
    public XiNode toXiNode(XiFactory factory)
    {
        XiNode node = super.toXiNode(factory);
        node.setNamespace(factory.createNamespace(NAMESPACE_PREFIX, NAMESPACE));
        if (this.selectedSharedResourceName != null) {
            XiNode child = factory.createElement(SELECTED_SHARED_RESOURCE_NAME);
            child.setStringValue(this.selectedSharedResourceName);
            node.appendChild(child);
        }
        for (int i = 0; i < this.availableSharedResourceNames.size(); i++) {
            String name = (String) this.availableSharedResourceNames.get(i);
            XiNode child = factory.createElement(AVAILABLE_SHARED_RESOURCE_NAME);
            // A null entry throws after earlier children have been appended. The partly built node
            // is never returned.
            if (name == null)
                throw new IllegalArgumentException("Name must be specified for a shared resource");
            child.setStringValue(name);
            node.appendChild(child);
        }

        XiNode child = factory.createElement(USE_SHARED_RESOURCE);
        // Always written, including when false, so a reread restores the flag exactly.
        child.setStringValue("" + this.useSharedResource);
        node.appendChild(child);

        // A table prefix is written only when there is at least one available shared resource.
        // This call may generate a random default as a side effect.
        if (this.availableSharedResourceNames.size() > 0 && getTablePrefix() != null) {
            if (usesTra51ByAnyService()) {
                //in order to support 5.1 TRA, we add a table prefix string as a comment
                node.appendChild(factory.createComment(TABLE_PREFIX_START_TAG + getTablePrefix() + TABLE_PREFIX_END_TAG));
            }
            else {
                child = factory.createElement(TABLE_PREFIX);
                child.setStringValue(this.getTablePrefix());
                node.appendChild(child);
            }
        }
        return node;
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#isConfigured()
     */
    public boolean isConfigured()
    {
        // Without a shared resource nothing else needs setting. With one, a non-empty selected
        // name is required.
        if (!this.useSharedResource) {
            return true;
        }
        else { // this.useSharedResource
            if (this.selectedSharedResourceName == null || this.selectedSharedResourceName.length() == 0) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /*
     * @see com.tibco.archive.DeploymentDescriptor#getRuntime()
     */
    public Object getRuntime()
    {
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        if (this.useSharedResource) {
            return mName.toString() + "=" + this.useSharedResource;
        }
        else {
            return mName.toString() + "=" + this.useSharedResource;
        }
    }

    /**
     * Returns the class name of the administrator editor for this descriptor.
     */
    public String getAdministratorComponentClassName()
    {
        return "com.tibco.administrator.dd.bw.BwCheckpointEditor";
    }

    /*
     * Copies the user configuration from a source DD into this DD.
     */
    public void merge(DeploymentDescriptor source)
    {
        // A null source fails the instanceof test and then throws NullPointerException when its
        // class name is read.
        if (!(source instanceof BwCheckpoint))
            throw new IllegalArgumentException("DD " + source + " of class " + source.getClass().getName() + " must be of type BwCheckpoint");

        super.merge(source);
        //handle the available shared resources: remove the names that are no longer in the source; add all the new ones
        Map sourceSharedResourceNameMap = new HashMap();
        BwCheckpoint migrateCheckpoint = (BwCheckpoint) source;
        for (String sourceName : (List<String>) migrateCheckpoint.getAvailableSharedResourceNames()) {
            //call List.contains so we can use the same equals method as the List class.
            sourceSharedResourceNameMap.put(sourceName, null);
            if (!getAvailableSharedResourceNames().contains(sourceName)) {
                addAvailableSharedResourceName(sourceName);
            }
        }
        //remove existing names that were not shared resources in the source.
        for (String destName : new ArrayList<String>(getAvailableSharedResourceNames())) {
            if (!sourceSharedResourceNameMap.containsKey(destName)) {
                // Afterwards the available names match the source's. Retained names keep their
                // order, and new ones follow in source order.
                removeAvailableSharedResourceName(destName);
            }
        }

        /*
         * If the selected shared resource is unset or no longer available, take the source's selection when it is
         * Local File or one of the available shared resources.
         */
        String oldSharedName = getSelectedSharedResourceName();
        // "Local File" never passes add's check into the available list. An existing "Local File"
        // selection therefore always reaches this branch, and the source's choice replaces it when
        // acceptable.
        if (oldSharedName == null || !getAvailableSharedResourceNames().contains(oldSharedName)) {
            String sourceSharedName = ((BwCheckpoint) source).getSelectedSharedResourceName();
            if (sourceSharedName != null) {
                if (sourceSharedName.equals(LOCAL_FILE_REPOSITORY) || getAvailableSharedResourceNames().contains(sourceSharedName))
                    setSelectedSharedResourceName(sourceSharedName);
            }
        }
        // The fields are read, since getTablePrefix generates a default when none is set.
        if (tablePrefix == null && migrateCheckpoint.tablePrefix != null) {
            setTablePrefix(migrateCheckpoint.tablePrefix);
        }

    }

    /**
     * Resets the configured values of this DD with that of a new (generated) DD's default values. This operation does <b>not</b>
     * reset the available configuration values.
     */
    public void reset(DeploymentDescriptor newDefault) throws ClassCastException
    {
        if (!(newDefault instanceof BwCheckpoint)) {
            throw new ClassCastException(newDefault.getClass().getName());
        }
        super.reset(newDefault);
        this.selectedSharedResourceName = ((BwCheckpoint) newDefault).selectedSharedResourceName;
        this.useSharedResource = ((BwCheckpoint) newDefault).useSharedResource;
        // The prefix is regenerated with a new random number instead of being copied from
        // newDefault. Available names are left as they are.
        setDefaultTableName();
    }

    protected String getXsdFileNameStem()
    {
        return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
    }

    /**
     * Compares the current DD with a supplied DD to determine if any configuration values are different
     * 
     * @param descriptor new DD to compare with.
     * @param ignoreProduct Product value is ignored in the comparison
     * @return True if the descriptor configuration values differ, false otherwise.
     */
    public boolean diff(DeploymentDescriptor descriptor, boolean ignoreProduct)
    {
        if (!(descriptor instanceof BwCheckpoint)) {
            return true;
        }

        BwCheckpoint newCheckpointDD = (BwCheckpoint) descriptor;

        // check shared resource
        if (!this.isUseSharedResource() && !newCheckpointDD.isUseSharedResource()) {
            return false;
        }
        else if (!this.isUseSharedResource() && newCheckpointDD.isUseSharedResource()) {
            return true;
        }
        else if (this.isUseSharedResource() && !newCheckpointDD.isUseSharedResource()) {
            return true;
        }

        //check table prefix
        if (this.getTablePrefix() == null && newCheckpointDD.getTablePrefix() != null || getTablePrefix() != null && newCheckpointDD.getTablePrefix() == null || !getTablePrefix().equals(
                newCheckpointDD.getTablePrefix())) {
            return true;
        }

        // if the local file or external shared resource is not the same, a redeploy must be done.
        if (!equals(this.getSelectedSharedResourceName(), ((BwCheckpoint) descriptor).getSelectedSharedResourceName())) {
            return true;
        }

        return false;
    }

    public DeploymentDescriptor cloneConfig()
    {
        BwCheckpoint dd = (BwCheckpoint) super.cloneConfig();
        // The list is copied so that adding to or removing from the clone's names leaves this
        // descriptor's list unchanged.
        dd.availableSharedResourceNames = (ArrayList) availableSharedResourceNames.clone();
        if (getTablePrefix() != null) {
            dd.tablePrefix = new String(getTablePrefix());
        }
        return dd;
    }

    /**
     * Tests whether the table prefix is supported by the service's target engine. It is supported if Start As OneOf
     * contains a bwengine component of version 5.2 or later whose required TRA is also 5.2 or later.
     * 
     * @return true if the Start As OneOf contains such a bwengine reference, or if the Required Components contain a
     *         named component of version 5.2 or later.
     */
    public boolean getSupportsTablePrefix()
    {
        // Assumes the archive has a StartAsOneOf descriptor. A missing one causes a
        // NullPointerException on the next line.
        StartAsOneOf startAs = (StartAsOneOf) getServiceArchive().getDeploymentDescriptorByName(StartAsOneOf.DEPLOYMENT_DESCRIPTOR_TYPE, "StartAsOneOf");

        for (ComponentSoftwareReference compReferences : (List<ComponentSoftwareReference>) startAs.getComponentSoftwareReferences()) {
            if (compReferences.getComponentSoftwareName() == null) {
                continue;
            }
            // Both the bwengine version and its required TRA version must be at least 5.2.
            // Versions are compared as the long values VersionNumber produces.
            if (compReferences.getComponentSoftwareName().equals("bwengine") && compReferences.getMinimumComponentSoftwareVersionNumber() >= MIN_COMPONENT_SOFTWARE_VERSION && compReferences.getMinimumTRAVersionNumber() >= MIN_TRA_VERSION) {
                return true;
            }
        }
        //Start As did not have the reference. Use the Required Components to check for the oldest possible version.
        RequiredComponents requiredComponents = (RequiredComponents) getServiceArchive().getDeploymentDescriptorByName(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents");
        if (requiredComponents != null) {
            for (ComponentSoftwareReference compReferences : (List<ComponentSoftwareReference>) requiredComponents.getComponentSoftwareReferences()) {
                if (compReferences.getComponentSoftwareName() == null) {
                    continue;
                }
                // Here any named component at version 5.2 or later is enough, whatever its name.
                // The TRA version is not checked.
                if (compReferences.getMinimumComponentSoftwareVersionNumber() >= MIN_COMPONENT_SOFTWARE_VERSION) {
                    return true;
                }
            }
        }
        return false;
    }

}
