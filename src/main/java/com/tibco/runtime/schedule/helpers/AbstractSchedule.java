package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.ScheduleConfig;
import com.tibco.runtime.schedule.ScheduleProvider;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.schema.helpers.NoNamespace;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A generic abstract schedule. Defines general schedule utility methods and a
 * concrete way to retrieve the schedule type.
 */
public abstract class
        AbstractSchedule
    implements ScheduleConfig, ScheduleProvider
{
    /**
     * The schedule config
     */
    private ScheduleConfig config;

    
    /**
     * Creates a new instance of an AbstractSchedule.
     * @param config The schedule config.
     */
    protected AbstractSchedule(ScheduleConfig config)
    {
        // Every ScheduleConfig getter below hands off to this config. A null config is accepted
        // here and fails only on first use.
        this.config = config;
    }

    /**
     * Simple method to return a Local time as a GMT time.
     * @param date Local time.
     * @return GMT time.
     */
    long local2GMT(long date)
    {
        // Inverse of GMT2Local: the offset is the one in force at the GMT time found. For an offset
        // of +18,000,000 ms (5 hours), local 12:00 becomes 07:00 GMT.
        return date - getUtcOffset(date - getUtcOffset(date));
    }


    /**
     * Simple method to return a GMT time as a Local time.
     * @param date GMT time.
     * @return Local time.
     */
    long GMT2Local(long date)
    {
        return date + getUtcOffset(date);
    }
    
    
    /**
     * Simple method to return a time reference for midnight.
     * @param date A time.
     * @return Midnight of the next day.
     */
    static long midnight(long date)
    {
        // Rounds down to a multiple of one day, counted from the epoch, then adds a day. A date of
        // 90,000,000 gives 86,400,000 + 86,400,000 = 172,800,000. A date already on a boundary
        // gives the next boundary, never itself.
        return date - (date % MILLISECONDS_PER_DAY) + MILLISECONDS_PER_DAY;
    }

    
    /**
     * Simple method to return a day of month from time.
     * @param date Some time.
     * @return 1 though 31.
     */
    int getDayOfMonth(long date)
    {
        // The day is taken in the schedule's zone: the local time is read on a GMT calendar.
        Calendar aCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        aCalendar.setTime(new Date(GMT2Local(date)));
        return aCalendar.get(Calendar.DAY_OF_MONTH);
    }
    

    /**
     * Simple method to return a day of week from time.
     * @param date Some time.
     * @return Monday through Sunday (from Calendar constants).
     */
    String getDayName(long date)
    {
        // Stays empty only if DAY_OF_WEEK falls outside SUNDAY..SATURDAY.
        String dayName = "";
    
        // Taken in the schedule's zone, as getDayOfMonth is.
        Calendar aCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        aCalendar.setTime(new Date(GMT2Local(date)));
                    
        switch(aCalendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY:   dayName = "Sunday";    break;
            case Calendar.MONDAY:   dayName = "Monday";    break;
            case Calendar.TUESDAY:  dayName = "Tuesday";   break;
            case Calendar.WEDNESDAY:dayName = "Wednesday"; break;
            case Calendar.THURSDAY: dayName = "Thursday";  break;
            case Calendar.FRIDAY:   dayName = "Friday";    break;
            case Calendar.SATURDAY: dayName = "Saturday";  break;
        }
        
        return dayName;
    }
    
    
    /**
     * Simple method to map a dayName to a canonical day name.
     * @param dayName
     * @return The canonical day name:
     *         (UMTWRFS for Sunday-Saturday).
     */
    static char dayName2CanonicalName(String dayName)
    {
        char canonicalName;

        // Sunday maps to 'U' and Thursday to 'R' so that all seven letters are distinct. These
        // letters are what getIncludeDayOfWeek receives. Matching is case-sensitive, and any other
        // name throws.
        if (dayName.equals("Sunday"))
            canonicalName = 'U';
        else if (dayName.equals("Monday"))
            canonicalName = 'M';
        else if (dayName.equals("Tuesday"))
            canonicalName = 'T';
        else if (dayName.equals("Wednesday"))
            canonicalName = 'W';
        else if (dayName.equals("Thursday"))
            canonicalName = 'R';
        else if (dayName.equals("Friday"))
            canonicalName = 'F';
        else if (dayName.equals("Saturday"))
            canonicalName = 'S';
        else
            throw new RuntimeException("Unexpected dayName \""+dayName+"\"");

        return canonicalName;
    }


    /**
     * Simple method to map a canonical day name to a dayName.
     * @param canonicalName The canonical day name:
     *                      (UMTWRFS for Sunday-Saturday).
     * @return The day name.
     */
    static String canonicalName2dayName(char canonicalName)
    {
        String dayName = "";

        // Inverse of dayName2CanonicalName. Only the seven upper-case letters are accepted;
        // anything else throws.
        if (canonicalName == 'U')
            dayName = "Sunday";
        else if (canonicalName == 'M')
            dayName = "Monday";
        else if (canonicalName == 'T')
            dayName = "Tuesday";
        else if (canonicalName == 'W')
            dayName = "Wednesday";
        else if (canonicalName == 'R')
            dayName = "Thursday";
        else if (canonicalName == 'F')
            dayName = "Friday";
        else if (canonicalName == 'S')
            dayName = "Saturday";
        else
            throw new RuntimeException("Unexpected dayName \""+dayName+"\"");

        return dayName;
    }



    /**
     * Simple method to return a timezone offset from GMT. Checks for daylight
     * savings time. Returns the correct utcOffset (the adjustment).
     * @param date The GMT time whose offset is wanted.
     * @return The utcOffset.
     */
    private long getUtcOffset(long date)
    {
        // Base utcOffset for the timezone itself, at the date being converted.
        TimeZone aTimeZone = TimeZone.getTimeZone(getTimezoneId());
        Calendar aGregorianCalendar = GregorianCalendar.getInstance(aTimeZone);
        aGregorianCalendar.setTimeInMillis(date);
        int utcOffset = aGregorianCalendar.get(Calendar.ZONE_OFFSET);
         // DST_OFFSET is taken for the same date, and it is added only when DST is enabled.
         if (getDSTEnabled())
         {
             utcOffset += aGregorianCalendar.get(Calendar.DST_OFFSET);
         }

        // return the difference
        return utcOffset;
    }


    /**
     * Returns the schedule type, named after the unqualified class name.
     */
    public ExpandedName getType()
    {
        // "com.tibco.runtime.schedule.helpers.IntervalSchedule" yields "IntervalSchedule" in no
        // namespace. A class without a package keeps its whole name, and a nested class keeps its
        // "$" part.
        String shortClassName = getClass().getName();
        int dotIndex = shortClassName.lastIndexOf(".");
        if (dotIndex != -1)
            shortClassName = shortClassName.substring(dotIndex + 1);
        return ExpandedName.makeName(NoNamespace.URI, shortClassName);
    }

    
    ///////////////////////////////////////////////////////////////////////////
    //
    // ScheduleConfig interface implementation
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    public boolean getDSTEnabled()
    {
        return config.getDSTEnabled();
    }

    public boolean getIncludeDayOfWeek(char dayOfWeek)
    {
        return config.getIncludeDayOfWeek(dayOfWeek);
    }
    
    /**
     * A blank list (descriptor configurations give "" when unset) is no filter, as null is.
     */
    public String getDaysOfMonth()
    {
        String daysOfMonth = config.getDaysOfMonth();
        return daysOfMonth == null || daysOfMonth.trim().length() == 0 ? null : daysOfMonth;
    }

    public String getTimezoneId()
    {
        return config.getTimezoneId();
    }
}
