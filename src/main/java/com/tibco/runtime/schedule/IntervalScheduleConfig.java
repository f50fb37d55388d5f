package com.tibco.runtime.schedule;

/**
 * ISchedule based on a repeating interval between specified hours each day. 
 * This defines a specific scope, starting hour and ending hour,
 * for event-firing on each specified day (according to day-of-week and day-of-month).
 * <p> During the scope defined by this schedule, the event fires immediately for a missed
 * event and/or repeatedly at the specified interval. Outside this scope,
 * the schedule waits for the next scope to start.
 */

public interface IntervalScheduleConfig extends ScheduleConfig {
	/**
	 * Interval in seconds between scheduled events
	 */
	public int getInterval();
	
	/**
	 * Starting hour (0-23)
	 */
	public int getFromTime();
	
	/**
	 * Ending hour (0-23)
	 */
	public int getToTime();
}
