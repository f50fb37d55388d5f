package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.IntervalScheduleConfig;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class
        IntervalSchedule
    extends AbstractSchedule
{
    /**
     * The interval schedule configuration.
     */
    IntervalScheduleConfig mIntervalSchedule;
    
    
    /**
     * Create a new instance of a IntervalSchedule.
     * @param anIntervalSchedule The interval schedule configuration.
     */
    public IntervalSchedule(IntervalScheduleConfig anIntervalSchedule)
    {
        super(anIntervalSchedule);
        
        // The check runs after super(), because the superclass stores the config without testing
        // it.
        if (anIntervalSchedule == null)
            throw new IllegalArgumentException("Missing IntervalSchedule");
        mIntervalSchedule = anIntervalSchedule;
    }
    
    
    /**
     * This method can be used to obtain the next time this event will occur in the GMT timezone.
     * @param fromGMT A time in GMT as the reference point.
     * @return The next date in GMT this event will be generated from the fromGMT date.
     *         Returns 0 if it will never happen again.
     */
    public long getNextTime(long fromGMT)
    {
        // The search starts one interval after fromGMT, so with a positive interval the result is
        // strictly later than fromGMT.
        long nextLocalTime = GMT2Local(fromGMT) + mIntervalSchedule.getInterval();
        int daysAroundNextTime = 0;
        int weeksAroundNextTime = 0;
        
        // Parse the days of month filter into a list of the specified day numbers.
        String daysOfMonthData = getDaysOfMonth();
        ArrayList daysOfMonth = null;
        if (daysOfMonthData != null)
        {
            // Tokens are split on commas and whitespace and compared as strings, so "05" never
            // matches day 5. A null or blank filter means every day matches. A filter with no
            // matching token rejects every day, and the search returns 0 after 62 tries.
            daysOfMonth = new ArrayList(11);
            StringTokenizer st = new StringTokenizer(daysOfMonthData, ", \t\r\n");
            while (st.hasMoreTokens())
                daysOfMonth.add(st.nextToken());
        }

        while (true)
        {
            // The day-of-month and weekday lookups below use this GMT instant.
            long gmtNextTime = local2GMT(nextLocalTime);
            
            // Make note of the day boundaries so we can find the next day if this one doesn't work.
            long nextMidnightTime = midnight(nextLocalTime);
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
                    nextLocalTime = nextMidnightTime;
                    // Neither counter is ever reset, so each limit counts rejected days over the
                    // whole search, not consecutive ones.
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
                nextLocalTime = nextMidnightTime;
                ++weeksAroundNextTime;
                continue;
            }

            // At this point, this event should happen on this date.
            
            // Check the firing range to see if the event is supposed to happen now.
            long fromTime = mIntervalSchedule.getFromTime();
            long toTime   = mIntervalSchedule.getToTime();
            // fromTime and toTime are milliseconds after local midnight. If both are non-positive,
            // there is no time window.
            if (fromTime <= 0L && toTime <= 0)
                return local2GMT(nextLocalTime);  // any time of day is fine

            // For fromTime 32,400,000 (09:00) and toTime 61,200,000 (17:00), candidates from 09:00
            // to 17:00 inclusive are in range.
            boolean outOfRange =
                    // out of fired time range
                    (fromTime > toTime && nextLocalTime < midnightLocalTime + fromTime && nextLocalTime > midnightLocalTime + toTime)
                    // before fired time range
                 || (fromTime < toTime && nextLocalTime < midnightLocalTime + fromTime)
                    // after fired time range (an overnight window, from later than to, has no end
                    // within the day)
                 || (fromTime < toTime && nextLocalTime > midnightLocalTime + toTime);

            // at this point, if the time is in range, fire
            if (!outOfRange)
                return local2GMT(nextLocalTime);

            // The step stays on the interval grid; it does not jump straight to fromTime.
            nextLocalTime += (long) mIntervalSchedule.getInterval();
        }
    }
}
