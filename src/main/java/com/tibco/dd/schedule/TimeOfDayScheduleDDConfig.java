/*
 * Holds a time-of-day schedule: a list of fire times, each in milliseconds after midnight, plus
 * the shared name, day and time-zone settings of the base class. Fire times come in through
 * setFireTimesOfDay or fromXiNode, and go out as an int array or as one XML element per time. The
 * next-fire computation is handed to a TimeOfDaySchedule created from this object on first use.
 * Cloning copies the list, so a clone and its original can change their times independently.
 */
package com.tibco.dd.schedule;

import com.tibco.archive.helpers.Configuration;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.runtime.schedule.TimeOfDayScheduleConfig;
import com.tibco.runtime.schedule.helpers.TimeOfDaySchedule;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The TimeOfDayScheduleConfig class encapsulates the configuration of
 * a Schedule instance which is based on times of day fires.
 */
public class TimeOfDayScheduleDDConfig extends AbstractScheduleDDConfig
        implements TimeOfDayScheduleConfig
{
    static final ExpandedName ELEMENT_TYPE =
      ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                          "TimeOfDayScheduleConfiguration");

    static ExpandedName ELEMENT_FIRE_TIMES_OF_DAY =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "fireTimeOfDay");

    static ExpandedName TYPE =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "TimeOfDayScheduleConfig");
    protected ArrayList apfiretimesofday = new ArrayList();

    private transient ScheduleProvider timeOfDaySchedule=null;

  public ExpandedName getType()
  {
    return ELEMENT_TYPE;
  }

    /**
     * Checks that every entry is at least 0 and below MILLISECONDS_PER_DAY, keeping the given
     * order and any duplicates. The field is replaced only after all entries pass, so one bad
     * entry leaves the old list in place.
     */
    public void setFireTimesOfDay(int times[]) throws IllegalArgumentException
    {
        int i;

        ArrayList timesOfDay= new ArrayList(times.length);

        int time;

        for (i = 0; i < times.length; i++)
        {
            time=times[i];

            if ((time < 0) || (time >= MILLISECONDS_PER_DAY))
            {
                throw new IllegalArgumentException(
                    "invalid time of day " +
                       time+
                        "%1 was requested. All fire times must be between " +
                        "0 and " + MILLISECONDS_PER_DAY);
            }
            timesOfDay.add(new Integer(time));
        }

        apfiretimesofday = timesOfDay;
    }

    public int[] getFireTimesOfDay()
    {
       List apfiretimesofday;
        apfiretimesofday=this.apfiretimesofday;

       // A null list yields a one-element array holding 0, not an empty array.
       if (apfiretimesofday== null)
       {
         return new int[1];
       }
       else
       {
            // Copies into a fresh array, so changing the result does not touch the stored list.
            final int[] timesOfDay= new int[apfiretimesofday.size()];

            for (int i = 0; i < apfiretimesofday.size(); i++)
            {
                timesOfDay[i] = ((Integer) apfiretimesofday.get(i)).intValue();
            }
            return timesOfDay;
       }
   }

    /**
     * Synchronized so that concurrent first calls create only one TimeOfDaySchedule; later calls
     * reuse it.
     */
    public synchronized long getNextTime(long currentTime)
    {
        if (timeOfDaySchedule == null)
        {
            timeOfDaySchedule = new TimeOfDaySchedule(this);
        }

        return timeOfDaySchedule.getNextTime(currentTime);
    }

    public XiNode toXiNode(XiFactory factory)
    {
        XiNode prolog = super.toXiNode(factory);
        
        if (apfiretimesofday != null)
        {
            // Writes one element per entry, in list order; an empty list writes none.
            for (Iterator i = apfiretimesofday.iterator(); i.hasNext();)
            {
                prolog.appendChild(new Element(ELEMENT_FIRE_TIMES_OF_DAY,
                                   new XsInt(((Integer)i.next()).intValue()) ));
            }

        }
        return prolog;
    }

  public void fromXiNode(XiNode xmlNode) throws XmlAtomicValueCastException
    {
        super.fromXiNode(xmlNode);
        XiNode child;

        final Iterator iterator = xmlNode.getChildren();
        while (iterator.hasNext())
        {
            child = (XiNode) iterator.next();

             if (!(child.getName() == null) &&
                 (child.getName().equals(ELEMENT_FIRE_TIMES_OF_DAY)))
             {
                 // Appends to whatever the list already holds, so reading into an object that
                 // already has times adds to them. The text is parsed as a decimal integer with no
                 // range check, and non-numeric text throws NumberFormatException.
                 apfiretimesofday.add(new Integer(child.getStringValue()));
             }
        }
    }

    public String toString()
    {
        // Prints the list in ArrayList form, for example TimesOfDay=[3600000, 7200000].
        return "TimesOfDay=" + apfiretimesofday;
    }
    
    public Configuration cloneConfig()
    {
      TimeOfDayScheduleDDConfig clone = (TimeOfDayScheduleDDConfig) super.cloneConfig();

      // super.cloneConfig makes a shallow copy that would share this list, so copying the list
      // keeps the clone's times separate. The Integer elements need no copy because Integer is
      // immutable.
      clone.apfiretimesofday= (ArrayList) this.apfiretimesofday.clone();

       return clone;
    }

}
