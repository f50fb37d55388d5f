package com.tibco.dd.schedule;

import com.tibco.archive.DeploymentDescriptor;
import com.tibco.archive.helpers.AbstractSelectableDeploymentDescriptor;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;
import java.util.List;

/**
 * Schedule deployment descriptor
 */
public class ScheduleDD
  extends AbstractSelectableDeploymentDescriptor
  implements DeploymentDescriptor
{
  static final String DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM =
      "com/tibco/dd/schedule/ScheduleDD";
  
  private static final String NAMESPACE_PREFIX = "schedule";
  
  /**
   * The namespace for this deployment descriptor.
   */
  static final String DEPLOYMENT_DESCRIPTOR_NAMESPACE =
    "http://www.tibco.com/xmlns/schedule";
  
  /**
   * The type of this deployment descriptor, which is also the name of the root
   * element in the deployment descriptor XML.
   */
  public static final ExpandedName DEPLOYMENT_DESCRIPTOR_TYPE =
      ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE, "Schedule");

  /**
   * This element holds the name of the selected configuration, not a copy of it.
   */
  private static final ExpandedName SELECTED_SCHEDULE_CONFIGURATION_NAME =
    ExpandedName.makeName(DEPLOYMENT_DESCRIPTOR_NAMESPACE,
    "selectedScheduleConfigurationName");

  /**
   * Construct a deployment descriptor without a name, intended for later use
   * with <code>fromXiNode</code>.
   */
  public ScheduleDD()
  {
  }
  
  /**
   * Creates a new instance of ScheduleDD.
   * 
   * @param name the name of the instance of ScheduleDD.
   */
  public ScheduleDD(String name)
  {
    mName = name;
  }


  /**
   * Gets the type, which is also the root element name, of this deployment
   * descriptor.
   * 
   * @see com.tibco.archive.DeploymentDescriptor#getType()
   */
  public ExpandedName getType()
  {
    return DEPLOYMENT_DESCRIPTOR_TYPE;
  }


  /**
   * @see com.tibco.archive.DeploymentDescriptor#getName()
   */
  public String getName()
  {
    return mName;
  }

  /**
   * This method is used by configuration applications to obtain the set of
   * available configuration objects.
   * <p>
   * This method is used by the configuration application to obtain a list of
   * available configuration objects for this deployment descriptor. Note that
   * the list of configuration objects contained in the collection returned
   * from this method is intended to be similar to the combo box one might
   * populate with the available choices and the caller is not expected or
   * expected to modify this collection.
   * 
   * @return   Returns the available configurations
   */
  public List getAvailableConfigurations()
  {
    return mAvailableConfigurations;
  }

  /**
   * This is a convenience method and is equivalent to calling
   * <code>addConfiguration</code>.
   *
   * @param   config   The configuration add to be added to this deployment
   *                    descriptor.
   */
  public void addAvailableConfiguration(ScheduleDDConfig config)
  {
    addConfiguration(config);
  }

  /**
   * This is a convenience method and is equivalent to calling
   * <code>removeConfiguration</code>.
   *
   * @param   config   The configuration to be removed from this deployment
   *                    descriptor.
   */
  public void removeAvailableConfiguration(ScheduleDDConfig config)
  {
    removeConfiguration(config);
  }

  /**
   * This method is used by the consumer of this deployment descriptor to obtain
   * the currently selected configuration object.
   *
   * @return  Returns the selected configuration object.
   */
  public ScheduleDDConfig getSelectedScheduleConfiguration()
  {
    return (ScheduleDDConfig) mSelectedConfiguration;
  }

  /**
   * This method is used to indicate which of the configuration objects in the
   * collection retrieved via <code>getAvailableConfigurations</code> is the
   * "selected" configuration object for this deployment descriptor.
   * <p>
   * The specified value must be one of the objects in the collection returned
   * by <code>getAvailableConfigurations</code>.
   */
  public void setSelectedScheduleConfiguration(ScheduleDDConfig config)
  {
    mSelectedConfiguration = config;
  }

  /* (non-Javadoc)
   * @see com.tibco.archive.DeploymentDescriptor#isConfigured()
   */
  public boolean isConfigured()
  {
    // Configured only once a selection exists, whether it was set directly or resolved from XML.
    if (getSelectedScheduleConfiguration() == null)
    {
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see com.tibco.archive.DeploymentDescriptor#getRuntime()
   */
  public Object getRuntime()
  {
    throw new UnsupportedOperationException();
  }

  public String toString()
  {
    return mName + "=" + getSelectedScheduleConfiguration();
  }

  /* (non-Javadoc)
   * @see com.tibco.dd.XMLSerializable#toXiNode(com.tibco.xml.datamodel.XiFactory)
   */
  public XiNode toXiNode(XiFactory factory)
  {
    XiNode node = super.toXiNode(factory);
    node.setNamespace(factory.createNamespace(NAMESPACE_PREFIX, DEPLOYMENT_DESCRIPTOR_NAMESPACE));

    // Configurations are written before the selection element. fromXiNode relies on this order,
    // since it resolves the selection against the configurations already read.
    for (int i = 0; i < mAvailableConfigurations.size(); i++)
    {
      node.appendChild(
        ((ScheduleDDConfig)mAvailableConfigurations.get(i)).toXiNode(factory));
    }
    
    if (mSelectedConfiguration != null)
    {
      XiNode selectedConfig =
          factory.createElement(SELECTED_SCHEDULE_CONFIGURATION_NAME);
      
      // The selection is stored by name, so configuration names must be distinct for the same one
      // to reload.
      selectedConfig.setStringValue(mSelectedConfiguration.getName());
      node.appendChild(selectedConfig);
    }
    
    return node;
  }

  /* (non-Javadoc)
   * @see com.tibco.dd.XMLSerializable#fromXiNode(com.tibco.xml.datamodel.XiNode)
   */
  public void fromXiNode(XiNode node) throws XmlAtomicValueCastException
  {
    super.fromXiNode(node);
    ScheduleDDConfig config = null;

    final Iterator iterator = node.getChildren();
    while (iterator.hasNext())
    {
        XiNode child = (XiNode) iterator.next();

        // Text and other unnamed nodes are skipped.
        if (child.getName() == null)
        {
            continue;
        }

        if (!(child.getName() == null) &&
            (child.getName().equals(SELECTED_SCHEDULE_CONFIGURATION_NAME)))
        {
            String selectedConfiguration = child.getStringValue();

            // Only configurations read before this element can match. The first with an equal name
            // wins, and an unmatched name leaves the selection as it was.
            for(Iterator i = getAvailableConfigurations().iterator(); i.hasNext();)
            {
                ScheduleDDConfig availableConfig = (ScheduleDDConfig) i.next();

                if (availableConfig.getName().equals(selectedConfiguration))
                {
                    mSelectedConfiguration = availableConfig;
                    break;
                }
            }

            continue;
        }        

        // Each configuration element becomes a new object added to the available list. Elements
        // with other names are skipped.
        if (child.getName().equals(IntervalScheduleDDConfig.ELEMENT_TYPE))
        {
          config = new IntervalScheduleDDConfig();
          config.fromXiNode(child);
          addConfiguration(config);
        }
        else if (child.getName().equals(TimeOfDayScheduleDDConfig.ELEMENT_TYPE))
        {
          config = new TimeOfDayScheduleDDConfig();
          config.fromXiNode(child);
          addConfiguration(config);
        }
    }
  }

  /* (non-Javadoc)
   * @see com.tibco.archive.helpers.AbstractSelectableDeploymentDescriptor#getXsdFileNameStem()
   */
  protected String getXsdFileNameStem()
  {
    return DEPLOYMENT_DESCRIPTOR_XSD_FILE_NAME_STEM;
  }
}
