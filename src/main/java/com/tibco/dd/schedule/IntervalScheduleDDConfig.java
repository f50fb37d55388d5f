/*
 * Holds an interval schedule's settings on top of the shared name, day and time-zone settings: an
 * interval and a daily from/to window, all in milliseconds. It writes them to and reads them from
 * schedule deployment descriptor XML, and answers next-fire-time queries. The two setters together
 * keep the interval no longer than the window. setInterval checks the new interval against the
 * current window, and setFromToTime checks the current interval against the new window, so the
 * rule holds in either call order. The next-fire computation is handed to an IntervalSchedule
 * built from this object on first use.
 */
package com.tibco.dd.schedule;

import com.tibco.runtime.schedule.IntervalScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.runtime.schedule.helpers.IntervalSchedule;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsInt;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Iterator;

public class IntervalScheduleDDConfig  extends AbstractScheduleDDConfig
implements IntervalScheduleConfig
{
  static final ExpandedName ELEMENT_TYPE =
    ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                        "IntervalScheduleConfiguration");

    static ExpandedName ELEMENT_SCHEDULE_INTERVAL =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "scheduleInterval");
    
    static ExpandedName ELEMENT_FROM_TIME =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "fromTime");
    
    static ExpandedName ELEMENT_TO_TIME =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "toTime");
    
    static ExpandedName TYPE =
      ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                          "IntervalScheduleConfig");

    /**
     * Interval between fires in milliseconds. 0 is the default, and setInterval stores 0 without
     * comparing it to the window.
     */
    protected int apscheduleinterval=0;

    /**
     * Start and end of the daily window, as milliseconds after midnight. When either is 0,
     * durationBetween treats the window as a full day.
     */
    protected int apfromtime=0;

    protected int aptotime=0;

    /**
     * Created lazily by getNextTime. Being transient, Java serialization leaves it out, and it is
     * rebuilt on the next call.
     */
    private transient ScheduleProvider intervalSchedule=null;

    public ExpandedName getType()
  {
        return ELEMENT_TYPE;
    }

    /**
     * Synchronized so that concurrent first calls create only one IntervalSchedule; later calls
     * reuse it.
     */
    public synchronized long getNextTime(long currentTime)
  {
            if (intervalSchedule== null)
      {
                intervalSchedule= new IntervalSchedule(this);
            }

        return intervalSchedule.getNextTime(currentTime);
    }
    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.IntervalScheduleDDConfig#setInterval(int)
     */
    public void setInterval(int interval) throws IllegalArgumentException
    {
      // Zero skips the window check and is stored directly.
      if (interval == 0)
      {
        apscheduleinterval = interval;
        return;
      }
      else
      {
       // from time to time constitutes a day, so we just need
            // make sure IntervalMillis is less than the difference
            // between the to and from times

                int fromTime = getFromTime();
                int toTime = getToTime();

                // With no window set, this is a full day, so any interval up to
                // MILLISECONDS_PER_DAY is accepted.
                final long durationOfDayMillis= durationBetween(fromTime, toTime);
                final long intervalMillis = interval;

                // Only a strictly larger interval is rejected. For example, from 3,600,000 and to
                // 5,400,000 give 1,800,000, so 1,800,000 is stored but 2,000,000 throws and leaves
                // the old interval.
                if (intervalMillis > durationOfDayMillis)
                {
                    // An error! Not enough room for the interval
                    // between the from and to times.

                    throw new IllegalArgumentException(
                        "Invalid interval of " +
                            intervalMillis +
                            " requested. Interval must be less than the difference(" +
                            durationOfDayMillis +
                            ") of the current values of FROM_TIME(" +
                           fromTime + ") and TO_TIME(" +
                            toTime+")");
                }
                this.apscheduleinterval= interval;
      }
    }

    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.IntervalScheduleDDConfig#getInterval()
     */
    public int getInterval()
    {
        return apscheduleinterval;
    }
    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.IntervalScheduleDDConfig#setFromToTime(int, int)
     */
    public void setFromToTime(int fromTime, int toTime) throws IllegalArgumentException
    {
       // Both bounds may equal a full day, unlike fire times of day in TimeOfDayScheduleDDConfig,
       // which must be below it.
       final long maxTime = MILLISECONDS_PER_DAY;

       if (fromTime<0 || fromTime > maxTime)
        {
            throw new IllegalArgumentException("Invalid fromTime of " +
                                               fromTime +
                                               " requested. fromTime must " +
                                               "be between " +
                                               0 + " and " + maxTime);
        }

        if (toTime<0 || toTime > maxTime)
        {
            throw new IllegalArgumentException("Invalid toTime of " +
                                               toTime +
                                               " requested. fromTime must " +
                                               "be between " +
                                               0 + " and " + maxTime);
        }

        // from time to time constitutes a day, so we just need
                // make sure IntervalMillis is less than the difference
                // between the to and from times

                    final long durationOfDayMillis=durationBetween(fromTime, toTime);

                    final int intervalMillis = getInterval();

                    // The interval already stored must fit the new window. Both bounds are
                    // assigned only after this check, so a failure changes neither of them.
                    if (intervalMillis > (int) durationOfDayMillis)
                    {
                        // An error! Not enough room for trigger to fire
                        // with given interval.!!

                        throw new IllegalArgumentException(
                            "Invalid interval of " +
                                intervalMillis +
                                " requested. Interval must be less than the difference(" +
                                durationOfDayMillis+
                                ") of the current values of FROM_TIME(" +
                                 fromTime + ") and TO_TIME(" +
                                toTime+")");
                    }

                    this.apfromtime=fromTime;
                    this.aptotime=toTime;
    }

    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.IntervalScheduleDDConfig#getFromTime()
     */
    public int getFromTime()
    {
        return apfromtime;
    }

    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.IntervalScheduleDDConfig#getToTime()
     */
    public int getToTime()
    {
        return aptotime;
    }

  /**
   * Returns the gap between the two times regardless of their order, because the square root of
   * the squared difference drops the sign. For example, from 7,200,000 and to 3,600,000 give
   * 3,600,000. The square of a gap under one day still fits in a long.
   */
  private long durationBetween(int fromTime, int toTime)
  {
    final long duration24Hours=MILLISECONDS_PER_DAY;

          // A 0 in either bound counts as no window, so a window starting at midnight also gets
          // the full-day duration.
          if ((fromTime > 0) && (toTime > 0)) {
              long diff= toTime-fromTime;
              return (long) Math.sqrt(diff*diff);
          }
          else
          {
              // in the absence of daily times, put a very large
              // interval value here; namely, the maximum number
              // of milliseconds in a day.
            return duration24Hours;
          }
      }


    /**
     * The three fields are always appended after the elements written by the base class, even when
     * they are 0.
     */
    public XiNode toXiNode(XiFactory factory)
    {
        XiNode prolog = super.toXiNode(factory);
        prolog.appendChild(new Element(ELEMENT_SCHEDULE_INTERVAL,
                                       new XsInt(apscheduleinterval)));
        prolog.appendChild(new Element(ELEMENT_FROM_TIME,
                                       new XsInt(apfromtime)));

        prolog.appendChild(new Element(ELEMENT_TO_TIME,
                                       new XsInt(aptotime)));
        return prolog;
    }

    /**
     * The base reader runs first for the shared elements, then the same children are scanned again
     * here. A field keeps its current value if its element is absent. Values read here go straight
     * into the fields, without the range and interval checks that the setters make.
     */
    public void fromXiNode(XiNode xmlNode) throws XmlAtomicValueCastException
    {
        super.fromXiNode(xmlNode);
        
        XiNode child;

        final Iterator iterator = xmlNode.getChildren();
        while (iterator.hasNext())
        {
            child = (XiNode) iterator.next();

            if (!(child.getName() == null) &&
               (child.getName().equals(ELEMENT_SCHEDULE_INTERVAL) ) )
            {
                // Takes the first atom of the element's typed value as an int.
                apscheduleinterval = child.getTypedValue().getAtom(0).castAsInt();

            }

            if (!(child.getName() == null) && 
                (child.getName().equals(ELEMENT_FROM_TIME) ) ) {
                    apfromtime = child.getTypedValue().getAtom(0).castAsInt();
            }
            
            if (!(child.getName() == null) && 
                (child.getName().equals(ELEMENT_TO_TIME) ) ) {
                    aptotime = child.getTypedValue().getAtom(0).castAsInt();
            }
        }
    }

    /**
     * Shows only the interval; the window and the shared settings are left out.
     */
    public String toString()
    {
        return "Interval=" + apscheduleinterval;
    }
}
