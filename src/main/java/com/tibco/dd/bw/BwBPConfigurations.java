package com.tibco.dd.bw;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractListDeploymentDescriptor;
import com.tibco.archive.helpers.ComponentSoftwareReference;
import com.tibco.archive.helpers.RequiredComponents;
import com.tibco.archive.helpers.StartAsOneOf;
import com.tibco.util.VersionNumber;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class models the BW configuration deployment descriptor for the individual processes that are configured.
 *
 */
public class BwBPConfigurations extends AbstractListDeploymentDescriptor implements DeploymentDescriptor{

  // Namespace used at the top level for this XMLSerializable descriptor.
  static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE = "http://www.tibco.com/xmlns/pdconfiguration";
  
  /**
   * The prefix must stay "pd" to match the "<pd:flowLimit>" comment tags that BwBPConfiguration
   * writes and parses.
   */
  private static final String NAMESPACE_PREFIX = "pd";
  
  /**
   * The base name used for the XSD file for this deployment descriptor.
   */
  public static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM = "com/tibco/dd/bw/" + "BwBPConfigurations";

  /**
   * The name of this deployment descriptor.
   */
  public static final String DEPLOYMENT_DESCRIPTOR_NAME = "TIBCO BusinessWorks Process Configurations";
  
  /**
   * The type of this deployment descriptor.
   */
  public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "BwBPConfigurations");

  /**
   * Construct.
   */
  public BwBPConfigurations() {
    mName = DEPLOYMENT_DESCRIPTOR_NAME;
  }

  /**
   * Defined by XMLSerializable interface.
   */
  public ExpandedName getType() {
    return DEPLOYMENT_DESCRIPTOR_TYPE;
  }

  /**
   * Defined by XMLSerializable interface.
   */
  public XiNode toXiNode(XiFactory factory) {
    XiNode node = super.toXiNode(factory);

    // Namespace must be provided at the top level of this XMLSerializable.
    node.setNamespace(factory.createNamespace(NAMESPACE_PREFIX, DEPLOYMENT_DESCRIPTOR_NAMESPACE));

    for(int i=0; i<mAvailableConfigurations.size(); i++)
      node.appendChild(((BwBPConfiguration) mAvailableConfigurations.get(i)).toXiNode(factory));

    return node;
  }

  /**
   * Defined by XMLSerializable interface.
   */
  public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
    // Only children of the BwBPConfiguration type are built here. Other children are left to the
    // superclass.
    super.fromXiNode(node);
    for (Iterator i = node.getChildren(); i.hasNext();) {
      XiNode childNode = (XiNode) i.next();
      if (childNode.getName() != null && childNode.getName().equals(BwBPConfiguration.DEPLOYMENT_DESCRIPTOR_TYPE)) {
        BwBPConfiguration config = new BwBPConfiguration();
        config.fromXiNode(childNode);
        // Adding through this method links each entry to this descriptor, which its toXiNode
        // needs. Entries keep document order.
        addBwBPConfiguration(config);
      }
    }
  }

  /**
   * Defined by AbstractListDeploymentDescriptor interface.
   */
  public boolean isConfigured() {
    // An empty list counts as configured.
    for(int i=0; i<mAvailableConfigurations.size(); i++)
      if(!((BwBPConfiguration) mAvailableConfigurations.get(i)).isConfigured())
        return false;
    return true;
  }

  /**
   * Defined by AbstractListDeploymentDescriptor interface.
   */
  public Object getRuntime() {
    throw new UnsupportedOperationException();
  }

  /**
   * Defined by Object.
   */
  public String toString() {
    return mName.toString() + "=" + mAvailableConfigurations;
  }

  /**
   * Add an BwBPConfiguration.
   */
  public void addBwBPConfiguration(BwBPConfiguration processToSchedule) {
    addConfiguration(processToSchedule);
    // Links the child back to this descriptor so it can check flow-limit support when serialized.
    processToSchedule.setParentDescriptor(this);
  }

  /**
   * Remove an BwBPConfiguration.
   */
  public void removeBwBPConfiguration(BwBPConfiguration processToUnSchedule) {
    removeConfiguration(processToUnSchedule);
    // Clears the link set by addBwBPConfiguration.
    processToUnSchedule.setParentDescriptor(null);
  }

  /**
   * Get the List of BwBPConfiguration objects for this descriptor.
   */
  public List getBwBPConfigurations() {
    // Read-only view. Changes go through add and remove so the parent links stay in step.
    return Collections.unmodifiableList(mAvailableConfigurations);
  }

  /**
   * Find the BwBPConfiguration.
   */
  public BwBPConfiguration getBwBPConfiguration(String processDefinitionName) {
    // Returns the first entry whose name matches, or null if none does.
    for(Iterator i = mAvailableConfigurations.iterator(); i.hasNext();) {
      BwBPConfiguration config = (BwBPConfiguration) i.next();
      if(config.getProcessDefinitionName().equals(processDefinitionName))
        return config;
    }
    return null;
  }

  /**
   * Get the name of the descriptor editor component.
   */
  public String getAdministratorComponentClassName() {
    return "com.tibco.administrator.dd.bw.BwBPConfigurationsEditor";
  }

  /**
   * Implemented to provide the XSD stem to AbstractDeploymentDescriptor
   * @return String
   */
  protected String getXsdFileNameStem() {
    return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
  }

  /**
   * Get required engine version.
   */
  private static final long MIN_BWENGINE_VERSION = VersionNumber.getVersionNumber("5.2");
  /**
   * Versions are held as longs so they can be compared with >=.
   */
  private static final long MIN_TRA_VERSION = VersionNumber.getVersionNumber("5.2");

  /**
   * Check whether the required engine and TRA versions support a flow limit.
   */
  public boolean getSupportsFlowLimit() {
    // Support is checked first against StartAsOneOf references, then against RequiredComponents.
    // It is false if neither descriptor has a qualifying reference.
    // An archive without StartAsOneOf, or without its references, goes on to RequiredComponents.
    StartAsOneOf startAsOneOf = (StartAsOneOf) getServiceArchive().getDeploymentDescriptorByName(StartAsOneOf.DEPLOYMENT_DESCRIPTOR_TYPE, "StartAsOneOf");
    List refs = null == startAsOneOf ? null : startAsOneOf.getComponentSoftwareReferences();
    if(null == refs) {
      refs = Collections.EMPTY_LIST;
    }
    for(Iterator itr = refs.iterator(); itr.hasNext();) {
      ComponentSoftwareReference ref = (ComponentSoftwareReference)itr.next();
      if(ref == null) {
        continue;
      }
      // Needs the name "bwengine" and both minimum versions at or above 5.2. A reference requiring
      // only 5.1 of either does not qualify.
      if(ref.getComponentSoftwareName() != null &&
          ref.getComponentSoftwareName().equals("bwengine") &&
          ref.getMinimumComponentSoftwareVersionNumber() >= MIN_BWENGINE_VERSION &&
          ref.getMinimumTRAVersionNumber() >= MIN_TRA_VERSION) {
        return true;
      }
    }
    RequiredComponents requiredComponent = (RequiredComponents) getServiceArchive().getDeploymentDescriptorByName(RequiredComponents.DEPLOYMENT_DESCRIPTOR_TYPE, "RequiredComponents");
    if(requiredComponent != null) {
      refs = requiredComponent.getComponentSoftwareReferences();
      if(null == refs) {
        // A RequiredComponents descriptor with no reference list means no support.
        return false;
      }
      for(Iterator itr = refs.iterator(); itr.hasNext();) {
        ComponentSoftwareReference ref = (ComponentSoftwareReference)itr.next();
        if(ref == null) {
          continue;
        }
        // References here are accepted whatever their component name.
        if(ref.getMinimumComponentSoftwareVersionNumber() >= MIN_BWENGINE_VERSION &&
            ref.getMinimumTRAVersionNumber() >= MIN_BWENGINE_VERSION) {
          return true;
        }
      }
    }
    return false;
  }
}
