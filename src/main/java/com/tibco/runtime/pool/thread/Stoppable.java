package com.tibco.runtime.pool.thread;

/*
* If the user-specified runnable implements Stoppable,
* then the stop() method is called rather than
* interrupting the thread's current activity.
*/
public interface Stoppable extends Runnable {
	/**
	 * Called by WrapperRunnable.interrupt() instead of Thread.interrupt() when the worker's
	 * current task implements this interface.
	 */
	void stop();
}
