package com.tibco.runtime.schedule;

/**
 * Interface returning UTC next event time, given a current UTC time.
 */

public interface ScheduleProvider {
	/**
	 * Get the time of the next event.
	 * @param currTime Current time in UTC milliseconds since the epoch.
	 * @return the time of the next event in UTC milliseconds since the epoch. 
	 */
	public long getNextTime(long currTime);
}
