package com.tibco.dd.schedule;

import com.tibco.archive.helpers.Configuration;
import com.tibco.util.timezone.Timezone;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.data.primitive.values.XsBoolean;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.nodes.Element;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * This class provides the helper functions that are required by the 
 * TimeOfDayScheduleDDConfig and IntervalScheduleDDConfig classes.
 */
public abstract class AbstractScheduleDDConfig implements ScheduleDDConfig, Cloneable
{
  /**
   * Element names for the shared fields, all in the schedule descriptor namespace. toXiNode and
   * fromXiNode must use the same names for a value to round-trip.
   */
  static final ExpandedName ELEMENT_NAME =
      ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                          "configName");

  static final ExpandedName ELEMENT_DESCRIPTION =
      ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                          "configDescription");

    static ExpandedName ELEMENT_DAYS_OF_WEEK =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "daysOfWeek");
    
    static ExpandedName ELEMENT_DAYS_OF_MONTH =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "daysOfMonth");
    
    static ExpandedName ELEMENT_TIME_ZONE =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                              "timeZone");
    
    static ExpandedName ELEMENT_DST_ENABLED =
        ExpandedName.makeName(ScheduleDD.DEPLOYMENT_DESCRIPTOR_NAMESPACE,
                                          "dstEnabled");

    protected String mName;

    protected String mDescription=null;

    /**
     * Holds the day letters listed at setIncludeDayOfWeek. Null means every day is included, while
     * an empty string includes none.
     */
    protected String apdaysofweek="";

    protected String apdaysofmonth="";

    /**
     * Null means the system default zone is used, and the zone is then left out of the XML.
     */
    protected String apusertimezone=null;

    protected boolean apdstenabled=false;

  public String getName()
  {
    return mName;
  }
    
    public void setName(String name)
  {
    mName = name;
  }


    /* (non-Javadoc)
     * @see com.tibco.dd.schedule.ScheduleDDConfig#getDescription()
     */
    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Sets the description of the schedule.
     *
     * @param description the description
     */
    public void setDescription(String description)
    {
        mDescription=description;
    }

    /**
     * Retrieves the setting to use daylight saving time.
     *
     *
     * @return  If the flag is true, the time of day will be adjusted for
     *          daylight saving time.
     */
    public boolean getDSTEnabled()
    {
        return apdstenabled;
    }

    /**
     * Changes the flag indicating whether to adjust the time of day
     * for daylight saving time.
     *
     *
     * @param value  If the flag is true, the time of day will be
     * adjusted for daylight saving time.
     *
     */
    public void setDSTEnabled(boolean value)
    {
        apdstenabled=value;
    }


    /**
     * Change whether the schedule is active on a given day of the week
     * , defined as follows:<ul>
     * <li>U == Sunday
     * <li>M == Monday
     * <li>T == Tuesday
     * <li>W == Wednesday
     * <li>R == Thursday
     * <li>F == Friday
     * <li>S == Saturday
     * </ul>
     *
     * @param canonicalName the specific day of the week being addressed.
     * @param include true to include this day of the week, false otherwise.
     */
    public void setIncludeDayOfWeek(char canonicalName, boolean include)
    {
        String temp = apdaysofweek;
        // A null day string is reset to empty here, so adding a day after null leaves only that
        // day rather than all days.
        if (temp == null)
        {
            temp = "";
            apdaysofweek="";
        }

        if (include)
        {
            // Only absent letters are appended, so days set through this method stay unique and
            // keep the order they were added in.
            if (temp.indexOf(canonicalName) == -1)
            {
                apdaysofweek = temp + canonicalName;
            }
        }
        else
        {
            // Removes the first occurrence only, so a string read from XML with a repeated letter
            // keeps the later copies.
            int where = temp.indexOf(canonicalName);
            if (where != -1)
            {
                apdaysofweek = temp.substring(0, where) +
                    temp.substring(where + 1);
            }
        }
    }

    /**
     * Find out whether the schedule is active on a given day of the week
     *
     * @param canonicalName the specific day of the week being addressed.
     * @return true if this day of the week is included, false otherwise.
     *
     * @see #setIncludeDayOfWeek(char, boolean)
     */
    public boolean getIncludeDayOfWeek(char canonicalName)
    {
        String temp = apdaysofweek;

        // Null counts as every day, while an empty string matches none.
        return temp == null || ( temp.indexOf(canonicalName) != -1 );
    }
    
    /**
     * Changes the text used to denote the days of month on which
     * the timer should be fired. A null value is stored as an empty string.
     *
     * @param daysOfMonth the textual representation of the daysOfMonth.
     */
    public void setDaysOfMonth(String daysOfMonth)
                throws IllegalArgumentException
{
    if (daysOfMonth == null)
        daysOfMonth="";

        apdaysofmonth=daysOfMonth;
    }

    /**
     * Retrieves the text used to denote the days of month on which
     * the timer should be fired.
     *
     * @return the daysOfMonth, represented as text.
     *
     */
    public String getDaysOfMonth()
    {
      // Null is normalised to empty in the field itself, so callers never receive null.
      if (apdaysofmonth== null)
        apdaysofmonth= "";
      return apdaysofmonth;
    }

    /**
     * Changes the name of the time zone to use in determining
     * the current Time Of Day for the purposes of firing. If this is null,
     * this is interpreted as "use the system default time zone".
     *
     * @param timezoneId time zone addressed by Java timezone id
     */
     public void setTimezoneId(String timezoneId)
    {
         apusertimezone=timezoneId;
    }

    /**
      * Retrieves the name of the time zone in use.
      *
      * @return      The time zone (java.util.TimeZone) ID in use.
      */
    public String getTimezoneId()
    {
        String apusertimezone;
        apusertimezone=this.apusertimezone;
         // Resolved at each call. An unset zone follows the current system zone, and GMT is the
         // last resort if none is reported.
         if (apusertimezone == null)
             apusertimezone = Timezone.getSystemTimezoneId();
         return apusertimezone != null ? apusertimezone : "GMT";
    }

    /**
     * Converts a time in the configured timezone into a GMT relative
     * value, taking into account daylight savings.
     *
     * @param localTime the local time
     *
     * @return the GMT relative time; i.e. a time in milliseconds since
     * January 1, 1970 00:00:00.000 GMT.
     */
    long local2GMT(long localTime)
    {
         // Subtracts the offset that GMT2Local adds at the GMT time found, so the two are inverses.
         // With an offset of 3,600,000 ms, local 10,000,000 becomes 6,400,000.
         return localTime - zoneOffset(localTime - zoneOffset(localTime));
    }


    /**
     * Converts a time in GMT to a time local to the current timezone.
     *
     * @param gmtTime the GMT relative time; i.e. a time in milliseconds
     * since January 1, 1970 00:00:00.000 GMT.
     *
     * @return the local time
     *
     */
    long GMT2Local(long gmtTime)
    {
         return gmtTime + zoneOffset(gmtTime);
    }

    /**
     * Returns the next UTC day boundary after time. For 90,000,000 this is 90,000,000 - 3,600,000
     * + 86,400,000 = 172,800,000. A time exactly on a boundary yields the following boundary, a
     * full day later.
     */
    static long midnight(long time)
  {
    return time - (time % MILLISECONDS_PER_DAY) + MILLISECONDS_PER_DAY;
  }


  /**
     * Returns the day of the month for a given time.
     *
     * @param time  The time.
     *
     * @return      The day of the month in the range 1-31.
     */
    static int getDayOfMonth(long time)
    {
        // Uses the JVM default zone, not the configured one, so the day can differ from the one in
        // getTimezoneId.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        return cal.get(Calendar.DATE);
    }

    /**
     * Returns the english name for the day of the week for a given time.
     *
     * @param time  The time.
     *
     * @return      One of the strings "Sunday", "Monday", "Tuesday",
     *              "Wednesday", "Thursday", "Friday", or "Saturday".
     */
    static String getDayName(long time)
    {
        String s = "";

        // Also uses the default zone. The English names returned here are exactly what
        // dayName2CanonicalName expects.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        switch(cal.get(Calendar.DAY_OF_WEEK))
        {
        case Calendar.SUNDAY:
            s = "Sunday";
            break;
        case Calendar.MONDAY:
            s = "Monday";
            break;
        case Calendar.TUESDAY:
            s = "Tuesday";
            break;
        case Calendar.WEDNESDAY:
            s = "Wednesday";
            break;
        case Calendar.THURSDAY:
            s = "Thursday";
            break;
        case Calendar.FRIDAY:
            s = "Friday";
            break;
        case Calendar.SATURDAY:
            s = "Saturday";
            break;
        }

        return s;
    }

    public XiNode toXiNode(XiFactory factory)
    {
        XiNode element = factory.createElement(getType());

        // Name, description and day fields are omitted when null or empty, so on reading they keep
        // their defaults. dstEnabled is always written.
        if (mName != null) {
            element.appendChild(new Element(ELEMENT_NAME,
                                            mName));
        }

        if ( (mDescription!= null)&& (mDescription.length()>0) )
          element.appendChild(new Element(ELEMENT_DESCRIPTION,
                                          mDescription));

      if ((apdaysofweek != null) && (apdaysofweek.length() > 0))
        {
            element.appendChild(new Element(ELEMENT_DAYS_OF_WEEK,
                                            apdaysofweek));
        }
        
        if ((apdaysofmonth != null) && (apdaysofmonth.length() > 0))
        {
            element.appendChild(new Element(ELEMENT_DAYS_OF_MONTH,
                    apdaysofmonth));
        }
        

        // Only an explicitly set zone is written. An unset zone reloads as null and keeps
        // following the system default.
        if ( (apusertimezone) != null )
            element.appendChild(new Element(ELEMENT_TIME_ZONE,
                                            apusertimezone));
        
        element.appendChild(new Element(ELEMENT_DST_ENABLED,
                                        new XsBoolean(apdstenabled)));
        
        return element;
    }

    public void fromXiNode(XiNode xmlNode) throws XmlAtomicValueCastException
    {
        XiNode child;

        // Every child is tested against every name. Missing elements leave fields unchanged, a
        // repeated element keeps its last value, and unknown children are ignored here.
        final Iterator iterator = xmlNode.getChildren();
        while (iterator.hasNext()) {
            child = (XiNode) iterator.next();

            if (!(child.getName() == null) &&
              (child.getName().equals(ELEMENT_NAME))) {
                mName = child.getStringValue();
            }


            if (!(child.getName() == null) &&
               (child.getName().equals(ELEMENT_DESCRIPTION) ) ) {
                mDescription = child.getStringValue();
            }


          if (!(child.getName() == null) &&
              (child.getName().equals(ELEMENT_DAYS_OF_WEEK) ) ) {
            apdaysofweek = child.getStringValue();
            }


          if (!(child.getName() == null) &&
              (child.getName().equals(ELEMENT_DAYS_OF_MONTH) ) ) {
            apdaysofmonth = child.getStringValue();
            }

            if (!(child.getName() == null) &&
               (child.getName().equals(ELEMENT_TIME_ZONE) ) ) {
                /* TBD should we get an ExpandedName for the child
                 * & retrieve the local name?
                 */
                setTimezoneId(child.getStringValue());
            }


          if (!(child.getName() == null) &&
              (child.getName().equals(ELEMENT_DST_ENABLED) ) ) {
            // The first atom must cast to boolean, or XmlAtomicValueCastException propagates with
            // earlier fields already set.
            setDSTEnabled(child.getTypedValue().getAtom(0).castAsBoolean());
            }
        }
    }

    /**
     * Inverse of canonicalName2dayName. Thursday is R and Sunday is U because T and S are taken.
     * Matching is case-sensitive on the English names, and anything else throws.
     */
    static char dayName2CanonicalName(String dayName)
    {
        if (dayName.equals("Sunday"))
            return 'U';
        else if (dayName.equals("Monday"))
            return 'M';
        else if (dayName.equals("Tuesday"))
            return 'T';
        else if (dayName.equals("Wednesday"))
            return 'W';
        else if (dayName.equals("Thursday"))
            return 'R';
        else if (dayName.equals("Friday"))
            return 'F';
        else if (dayName.equals("Saturday"))
            return 'S';
        else
            throw new RuntimeException("Unexpected dayName \"" + dayName + "\"");
    }

    /**
     * Accepts only the uppercase letters U, M, T, W, R, F and S. Any other character throws.
     */
    static String canonicalName2dayName(char canonicalName)
    {
      String dayName = "";
      if (canonicalName  == 'U')
          dayName =  "Sunday";
      else if (canonicalName  == 'M')
          dayName =  "Monday";
      else if (canonicalName  == 'T')
          dayName =  "Tuesday";
      else if (canonicalName  == 'W')
          dayName =  "Wednesday";
      else if (canonicalName  == 'R')
          dayName =  "Thursday";
      else if (canonicalName  == 'F')
          dayName =  "Friday";
      else if (canonicalName  == 'S')
          dayName =  "Saturday";
      else
      {
          throw new RuntimeException("Unexpected dayName \"" + dayName + "\"");
        }

        return dayName;
    }

    /**
     * Returns the base offset of the zone plus, when DST is enabled, the DST offset, both in
     * effect at the GMT time being converted.
     */
    private long zoneOffset(long time)
    {

      Calendar myCalender = GregorianCalendar.getInstance(TimeZone.getTimeZone( getTimezoneId() ) );
      myCalender.setTimeInMillis(time);

      // offset of the zone at that time
      int zoneOffset = myCalender.get(Calendar.ZONE_OFFSET);
      if ( getDSTEnabled() == true )
      {
          zoneOffset = zoneOffset + myCalender.get(Calendar.DST_OFFSET);
      }

      return zoneOffset;
    }

    /**
     * Makes a shallow copy. Subclasses holding mutable collections must copy them themselves, as
     * TimeOfDayScheduleDDConfig does.
     */
    public Configuration cloneConfig()
    {
        try
        {
            return (ScheduleDDConfig) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public boolean diff(Configuration config)
    {
        return false;
    }

    public boolean isDisableConfigureAtDeployment()
    {
        return false;
    }
}
