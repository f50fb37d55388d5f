package com.tibco.runtime.schedule;

/**
 * Timed event-firing service, intended to decouple timers from
 * those implementations of EventHandler desiring to fire at specific times.
 * The Scheduler itself is a Runnable, intended to wake up each time
 * the next event is due to fire.
 * <p> An EventHandler uses the Scheduler interface to register, and is expected
 * to return an ISchedule instance from which firing times are computed.
 */

public interface Scheduler extends Runnable {
	/**
	 * An interface field, so it is implicitly public static final. It names the category used for
	 * scheduler log output.
	 */
	public static String LOG_CATEGORY = "Scheduler";
	
	/**
	 * Register event interface.
	 * <p> The same event instance must call unregister(), to complete
	 * this registration.
	 * @param event EventHandler implementation awaiting firing events
	 * @see EventHandler#onFire
	 */
	public void register(EventHandler event);
	
	/**
	 * Unregister event interface.
	 * @param event Identity of EventHandler no longer wanting to listen.
	 */
	public void unregister(EventHandler event);
	
	/**
	 * Turn off scheduler
	 */
	public void terminate();
}
