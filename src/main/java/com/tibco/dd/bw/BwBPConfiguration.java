/*
 * Holds the settings for one process definition in a process-configurations deployment descriptor
 * and converts them to and from an XML node tree. fromXiNode walks the child nodes, passes each
 * text value through a script-pattern check and sets the matching field. toXiNode writes the
 * fields back as elements in a fixed order. The flow limit is written only when the parent
 * descriptor reports support for it, so setParentDescriptor must be called before toXiNode.
 * differs compares two instances field by field so that diff can report changes between
 * configurations.
 */
package com.tibco.dd.bw;

import com.tibco.archive.helpers.AbstractDeploymentDescriptor;
import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.util.ValidationUtil;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Comment;

import java.util.Iterator;

public class BwBPConfiguration implements XMLSerializable, Cloneable, Configuration {

  /**
   * BwBPConfigurations.fromXiNode compares child element names against this name to decide which
   * children to parse as instances of this class.
   */
  public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "BwBPConfiguration");
  private static final ExpandedName ELEMENT_PROCESS_DEFINITION_NAME = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "processDefinitionName");
  private static final ExpandedName ELEMENT_IS_DYNAMIC_CALL_PROCESS = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "isDynamicCallProcess");
  private static final ExpandedName ELEMENT_PROCESS_DEFINITION_STARTER_NAME = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "processDefinitionStarterName");
  private static final ExpandedName ELEMENT_ENABLED = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "enabled");
  private static final ExpandedName ELEMENT_MAX_JOBS = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "maxJobs");
  private static final ExpandedName ELEMENT_ACTIVATION = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "activation");
  private static final ExpandedName ELEMENT_FLOW_LIMIT = ExpandedName.makeName(BwBPConfigurations.DEPLOYMENT_DESCRIPTOR_NAMESPACE, "flowLimit");
  
  /**
   * Wrap the flow limit in an XML comment, written as "<pd:flowLimit>N</pd:flowLimit>", when the
   * parent says TRA 5.1 is in use by any service; fromXiNode reads this form back as well as the
   * plain element.
   */
  private static final String FLOW_LIMIT_OPEN_TAG = "<pd:flowLimit>";
  private static final String FLOW_LIMIT_CLOSE_TAG = "</pd:flowLimit>";

  /**
   * Prevents script injections.
   */
   private static final String SCRIPT_PATTERN = "<script>(.*?)</script>";

  private String mProcessDefinitionName = null;

  private String mProcessDefinitionStarterName = null;

  private boolean mEnabled = true;
  
  private int mMaxJobs = 0;

  private boolean mActivation = false;

  private boolean mIsDynamicCallProcess = false;

  /**
   * No initializer, so it is 0 until set from XML or by setFlowLimit.
   */
  private int mFlowLimit;

  // It's a parent deployment descriptor
  private BwBPConfigurations mParentDescriptor;

  /**
   * Set the parent descriptor.
   * @param descriptor Should only be the abstract list deployment descriptor.
   */
  public void setParentDescriptor(BwBPConfigurations descriptor) {
    // toXiNode dereferences this field, so it must be non-null before serialization;
    // BwBPConfigurations sets it in addBwBPConfiguration and clears it in removeBwBPConfiguration.
    mParentDescriptor = descriptor;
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
  public void fromXiNode(XiNode node) throws XmlAtomicValueCastException {
    // Unknown elements are ignored, and a repeated element overwrites the value set by an earlier
    // one, so the last occurrence wins.
    for (Iterator i = node.getChildren(); i.hasNext();) {
      XiNode childNode = (XiNode) i.next();
      if(childNode instanceof Comment) {
        String commentContent = childNode.getStringValue();
        if(commentContent.startsWith(FLOW_LIMIT_OPEN_TAG) && commentContent.endsWith(FLOW_LIMIT_CLOSE_TAG)) {
          // Strips the 14-character open tag and the 15-character close tag, so
          // "<pd:flowLimit>25</pd:flowLimit>" (31 chars) gives substring(14, 16) = "25".
          String flowLimitValue = commentContent.substring(FLOW_LIMIT_OPEN_TAG.length(), commentContent.length()-FLOW_LIMIT_CLOSE_TAG.length());
          // A non-numeric value throws NumberFormatException and stops parsing of the remaining
          // children.
          setFlowLimit(new Integer(flowLimitValue).intValue());
        }
      }else {
        // Nodes without a name, such as text between elements, are skipped.
        if (childNode.getName() == null)
          continue;
        if (childNode.getName().equals(ELEMENT_PROCESS_DEFINITION_NAME)) {
          String pdName = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(pdName, SCRIPT_PATTERN)){
            pdName = ValidationUtil.stripXSS(pdName);
          }
          setProcessDefinitionName(pdName);
        }
        else if (childNode.getName().equals(ELEMENT_IS_DYNAMIC_CALL_PROCESS)) {
          String isDynamicCallstr = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(isDynamicCallstr, SCRIPT_PATTERN)) {
            isDynamicCallstr = ValidationUtil.stripXSS(isDynamicCallstr);
          }
          // new Boolean(String) yields true only for "true" in any letter case; any other text,
          // including an empty string, gives false.
          setIsDynamicCallProcess(new Boolean(isDynamicCallstr).booleanValue());
        }
        else if (childNode.getName().equals(ELEMENT_PROCESS_DEFINITION_STARTER_NAME)) {
          String procDefStrName = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(procDefStrName, SCRIPT_PATTERN)) {
            procDefStrName = ValidationUtil.stripXSS(procDefStrName);
          }
          setProcessDefinitionStarterName(procDefStrName);
        }
        else if (childNode.getName().equals(ELEMENT_ENABLED)) {
          String enabled = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(enabled, SCRIPT_PATTERN)) {
            enabled = ValidationUtil.stripXSS(enabled);
          }
          setEnabled(new Boolean(enabled).booleanValue());
        }
        else if (childNode.getName().equals(ELEMENT_ACTIVATION)) {
          String isActivation = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(isActivation, SCRIPT_PATTERN)) {
            isActivation = ValidationUtil.stripXSS(isActivation);
          }
          setActivation(new Boolean(isActivation).booleanValue());
        }
        else if (childNode.getName().equals(ELEMENT_MAX_JOBS)) {
          String maxJobs = childNode.getStringValue();
          if(ValidationUtil.isBlackListed(maxJobs, SCRIPT_PATTERN)) {
            maxJobs = ValidationUtil.stripXSS(maxJobs);
          }
          // Non-numeric text throws NumberFormatException here.
          setMaxJobs(new Integer(maxJobs).intValue());
        }
        else if (childNode.getName().equals(ELEMENT_FLOW_LIMIT)) {
          String flowLimit= childNode.getStringValue();
          if(ValidationUtil.isBlackListed(flowLimit, SCRIPT_PATTERN)) {
            flowLimit = ValidationUtil.stripXSS(flowLimit);
          }
          // If both the comment form and this element are present, whichever comes later in the
          // node order sets the flow limit.
          setFlowLimit(new Integer(flowLimit).intValue());
        }
      }

    }
  }

  /**
   * Defined by XMLSerializable interface.
   */
  public XiNode toXiNode(XiFactory factory) {
    // The element is created before the name checks, so a failed check throws
    // IllegalArgumentException and nothing is returned.
    XiNode node = factory.createElement(getType());

    // validation
    if (mProcessDefinitionName == null)
      throw new IllegalArgumentException("Process definition name must be set.");
    if (mProcessDefinitionStarterName == null)
      throw new IllegalArgumentException("Process definition starter name must be set.");
    
    // Children are appended in a fixed order: name, dynamic-call flag, starter name, enabled, max
    // jobs, activation, then the optional flow limit.
    XiNode procNameNode = factory.createElement(ELEMENT_PROCESS_DEFINITION_NAME);
    procNameNode.setStringValue(mProcessDefinitionName);
    node.appendChild(procNameNode);

    XiNode isDynamicCallProcNode = factory.createElement(ELEMENT_IS_DYNAMIC_CALL_PROCESS);
    // Booleans and ints are written with string concatenation, giving "true"/"false" and decimal
    // digits that fromXiNode parses back.
    isDynamicCallProcNode.setStringValue(mIsDynamicCallProcess + "");
    node.appendChild(isDynamicCallProcNode);
    
    XiNode procStarterNameNode = factory.createElement(ELEMENT_PROCESS_DEFINITION_STARTER_NAME);
    procStarterNameNode.setStringValue(mProcessDefinitionStarterName);
    node.appendChild(procStarterNameNode);

    XiNode enabledNode = factory.createElement(ELEMENT_ENABLED);
    enabledNode.setStringValue(mEnabled + "");
    node.appendChild(enabledNode);
    
    XiNode maxJobsNode = factory.createElement(ELEMENT_MAX_JOBS);
    maxJobsNode.setStringValue(mMaxJobs + "");
    node.appendChild(maxJobsNode);
    
    XiNode activationNode = factory.createElement(ELEMENT_ACTIVATION);
    activationNode.setStringValue(mActivation + "");
    node.appendChild(activationNode);

    // With no flow-limit support nothing is written, so the value set by setFlowLimit is dropped
    // from the output.
    if(mParentDescriptor.getSupportsFlowLimit()) {
      if(mParentDescriptor.usesTra51ByAnyService()) {
        XiNode comment = factory.createComment(FLOW_LIMIT_OPEN_TAG + getFlowLimit() + FLOW_LIMIT_CLOSE_TAG);
        node.appendChild(comment);
      }else {
        XiNode flowLimitNode = factory.createElement(ELEMENT_FLOW_LIMIT);
        flowLimitNode.setStringValue(mFlowLimit + "");
        node.appendChild(flowLimitNode);
      }
    }

    return node;
  }

  public boolean isConfigured() {
    // Always true, so BwBPConfigurations.isConfigured never fails because of a single entry.
    return true;
  }

  public Object getRuntime() {
    throw new UnsupportedOperationException();
  }

  /**
   * Defined in Object.
   */
  public String toString() {
    // For example, a process named "Orders" that is enabled prints as "Orders:true".
    return mProcessDefinitionName + ":" + mEnabled;
  }

  public String getProcessDefinitionName() {
    return mProcessDefinitionName;
  }

  public void setProcessDefinitionName(String name) {
    mProcessDefinitionName = name;
  }

  public String getProcessDefinitionStarterName() {
    return mProcessDefinitionStarterName ;
  }

  public void setProcessDefinitionStarterName(String starterName) {
    mProcessDefinitionStarterName = starterName;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
  }
  
  public boolean isDynamicCallProcess() {
    return mIsDynamicCallProcess;
  }

  public void setIsDynamicCallProcess(boolean dynamicCallProcess) {
    mIsDynamicCallProcess = dynamicCallProcess;
  }
  
  public int getMaxJobs() {
    return mMaxJobs;
  }
  
  public void setMaxJobs(int maxJobs) {
    mMaxJobs = maxJobs;
  }
  
  public boolean isActivation() {
    return mActivation;
  }
  
  public void setActivation(boolean activation) {
    mActivation = activation;
  }

  public int getFlowLimit() {
    return mFlowLimit;
  }

  public void setFlowLimit(int flowLimit) {
    mFlowLimit = flowLimit;
  }

  // Configuration interface implementation.
  public Configuration cloneConfig() {
    try {
      // Object.clone makes a shallow copy, so the clone shares the same parent descriptor and
      // String references; because the class implements Cloneable, the catch below is not reached
      // through this call.
      return (Configuration)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public String getName() {
    // Reports the process definition name as the configuration's name, so getName is null until
    // that name is set.
    return getProcessDefinitionName();
  }

  public boolean isDisableConfigureAtDeployment() {
    return false;
  }

  /**
   * Checks the seven settings in declaration order and returns true at the first difference; the
   * parent descriptor is not compared.
   */
  private boolean differs(BwBPConfiguration e1, BwBPConfiguration e2) {
    if(!AbstractDeploymentDescriptor.equals(e1.getProcessDefinitionName(), e2.getProcessDefinitionName()))
      return true;

    if(!AbstractDeploymentDescriptor.equals(e1.getProcessDefinitionStarterName(), e2.getProcessDefinitionStarterName()))
      return true;

    if(e1.isEnabled() != e2.isEnabled())
      return true;
    
    if(e1.getMaxJobs() != e2.getMaxJobs())
    	return true;
    
    if(e1.isActivation() != e2.isActivation() )
    	return true;
    
    if(e1.isDynamicCallProcess() != e2.isDynamicCallProcess())
      return true;

    if (e1.getFlowLimit() != e2.getFlowLimit())
      return true;

    return false;
  }

  public boolean diff(Configuration c2) {
    // Throws ClassCastException if c2 is not a BwBPConfiguration.
    return differs(this, (BwBPConfiguration)c2);
  }
}
