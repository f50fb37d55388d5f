package com.tibco.runtime.schedule;

/**
 * A collection of scheduling parameters shared across all types
 * of calendar-based ISchedules.
 *
 */

public interface ScheduleConfig {
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	public static final int MILLISECONDS_PER_HOUR = 60 * 60 * 1000;
	
	/**
	 * 24 * 3,600,000 = 86,400,000 ms, well within int range. This is a fixed 24-hour day; days
	 * lengthened or shortened by a daylight-saving change are not represented by this constant.
	 */
	public static final int MILLISECONDS_PER_DAY  = 24 * MILLISECONDS_PER_HOUR;
	
	/**
	 * String constant for specifying Sunday
	 */
	public static final char SUNDAY    = 'U';
	/**
	 * String constant for specifying Monday
	 */
	public static final char MONDAY    = 'M';
	/**
	 * String constant for specifying Tuesday
	 */
	public static final char TUESDAY   = 'T';
	/**
	 * String constant for specifying Wednesday
	 */
	public static final char WEDNESDAY = 'W';
	/**
	 * String constant for specifying Thursday
	 */
	public static final char THURSDAY  = 'R';
	/**
	 * String constant for specifying Friday
	 */
	public static final char FRIDAY    = 'F';
	/**
	 * String constant for specifying Saturday
	 */
	public static final char SATURDAY  = 'S';
	
	/**
	 * Get flag for whether Daylight Savings Time is in effect
	 */
	public boolean getDSTEnabled();
	/**
	 * Get flag for whether the given day-of-week is on the schedule
	 */
	public boolean getIncludeDayOfWeek(char day);
	/**
	 * Get days-of-month that ISchedule applies to.
	 * @return Commma-seperated list of days 1-31 or string containing only 'l'.
	 * The latter case specifies the last day of the month.
	 */
	public String getDaysOfMonth();
	
	/**
	 * Indicates the timezone used for the schedule.
	 * If null or empty, it indicates the default Scheduler
	 * timezone.
	 * @return timezone or null if none indicated.
	 */
	public String getTimezoneId();
}
