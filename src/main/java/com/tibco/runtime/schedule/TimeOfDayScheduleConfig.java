package com.tibco.runtime.schedule;

/**
 * ISchedule based on a timeOfDay basis, allowing an arbitrary number of different times of day
 * to be specified. When the next event fires, an ScheduleProvider method returns the next event
 * immediately after it.
 *
 */

public interface TimeOfDayScheduleConfig extends ScheduleConfig {
	/**
	 * Get times of day at which the event is to fire. 
	 * @return Times, expressed in milliseconds after midnight.
	 */
	public int[] getFireTimesOfDay();
}
