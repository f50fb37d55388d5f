package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.TimeOfDayScheduleConfig;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An implementation of a time of day schedule.
 * This class is the runtime class. It owns a reference to an instance of a
 * TimeOfDayScheduleConfig.
 */
public class
        TimeOfDaySchedule
    extends AbstractSchedule
{
    /**
     * The time of day schedule configuration.
     */
    TimeOfDayScheduleConfig mTimeSchedule;
    
    
    /**
     * Create a new instance of a TimeOfDaySchedule.
     * @param anTimeSchedule The time of day schedule configuration.
     */
    public TimeOfDaySchedule(TimeOfDayScheduleConfig anTimeSchedule)
    {
        super(anTimeSchedule);
        
        // There is no null check here; a null config fails at the first getter call.
        mTimeSchedule = anTimeSchedule;
    }
    
    
    /**
     * This method can be used to obtain the next time this event will occur in the GMT timezone.
     * @param date A time in GMT as the reference point.
     * @return The next date in GMT this event will be generated from the GMT date.
     * Returns 0 if it will never happen again.
     */
    public long getNextTime(long date)
    {
        // Like IntervalSchedule, the time given is strictly after date.
        long nextTime = GMT2Local(date) + 1;
        int daysAroundNextTime = 0;
        int weeksAroundNextTime = 0;
        
        // Parse the days of month filter into a list of the specified day numbers.
        String daysOfMonthData = getDaysOfMonth();
        ArrayList daysOfMonth = null;
        if (daysOfMonthData != null)
        {
            daysOfMonth = new ArrayList(11);
            // Tokens separated by commas or whitespace are compared as strings; null or blank
            // means no day-of-month filter.
            StringTokenizer st = new StringTokenizer(daysOfMonthData, ", \t\r\n");
            while (st.hasMoreTokens())
                daysOfMonth.add(st.nextToken());
        }

        // Sorted once, on a copy: the configuration keeps the caller's order.
        int[] firingTimes = mTimeSchedule.getFireTimesOfDay().clone();
        java.util.Arrays.sort(firingTimes);

        long fireTime;
        while (true)
        {
            // The GMT instant used for the calendar lookups.
            long gmtNextTime = local2GMT(nextTime);
            
            // Make note of the day boundaries so we can find the next day if this one doesn't work.
            long nextMidnightTime = midnight(nextTime);
            long midnightLocalTime = nextMidnightTime - MILLISECONDS_PER_DAY;  // nextMidnight - 24 hours
            String dom = String.valueOf(getDayOfMonth(gmtNextTime));
            
            // Give up after 62 rejected days of month: a day of month that exists comes round
            // again within two months.
            if (daysAroundNextTime == 62)
                return 0L;

            // Check month to see if this event should occur today.
            if (daysOfMonthData != null)
                if (daysOfMonth.indexOf(dom) == -1)
                {
                    // bad date - continue looking at the next day
                    nextTime = nextMidnightTime;
                    // The counters are never reset, so each limit counts rejected days over the
                    // whole search.
                    ++daysAroundNextTime;
                    continue;
                }
                    
            char dayOfWeek = dayName2CanonicalName(getDayName(gmtNextTime));

            // Give up after 8 rejected days of week.
            if (weeksAroundNextTime == 8)
                return 0L;

            if (!getIncludeDayOfWeek(dayOfWeek))
            {
                // bad weekday - continue looking at the next day
                nextTime = nextMidnightTime;
                ++weeksAroundNextTime;
                continue;
            }

            // At this point, this event should happen on this date.
            
            // Check each firing time to see if the event is supposed to happen today.
            // Checked only on a day that passes both filters. An empty array throws rather than
            // returning 0.
            if (firingTimes.length <= 0)
                throw new IllegalArgumentException("At least one time of day must be specified");
        	
            fireTime = 0L;
            // Times are milliseconds after local midnight, taken in ascending order, and the first
            // one not before nextTime wins. With {61,200,000, 32,400,000} and a start of 08:00, the
            // result is 09:00. An entry equal to 0 is midnight.
            for (int index = 0; index < firingTimes.length; ++index)
            {
                long candidateTime = midnightLocalTime + firingTimes[index]; // relative to midnight

                // If this is in the past for today then continue looking.
                if (candidateTime < nextTime)
                    continue;

                fireTime = candidateTime;
                break;
            }

            // Check if any matched for today.
            if (fireTime >= 1)
                break;

            // try the next day
            nextTime = nextMidnightTime;
        }

        // Converted back with the offset in force at the fire time.
        return local2GMT(fireTime);
    }
}
