package com.tibco.runtime.schedule;

/**
 * An EventHandler is an agent to receive timer events at, normally
 * recorded in a Scheduler's configuration.
 * Whenever the time has come for this instance to be notified,
 * onFire() gets called.
 * @see Scheduler
 */

public interface EventHandler extends ScheduleProvider {
	/**
	 * Called each time the handler's next time arrives; the scheduler passes itself in.
	 */
	public void onFire(Scheduler scheduler);
}
