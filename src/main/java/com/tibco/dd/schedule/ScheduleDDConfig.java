/*
 * Combines XML serialization, schedule settings, next-fire-time queries and deployment
 * configuration into the one type that the schedule configurations here implement through
 * AbstractScheduleDDConfig, and adds a description getter.
 */
package com.tibco.dd.schedule;

import com.tibco.archive.helpers.Configuration;
import com.tibco.dd.XMLSerializable;
import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.xml.data.primitive.ExpandedName;

public interface ScheduleDDConfig  
  extends XMLSerializable, ScheduleConfig, ScheduleProvider, Configuration
{
  static final ExpandedName SCHEDULE_CONFIGURATION_SUBGROUP =
    ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                        "ScheduleConfiguration");

    public String getDescription();
}
