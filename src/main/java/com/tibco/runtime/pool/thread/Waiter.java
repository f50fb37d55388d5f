package com.tibco.runtime.pool.thread;

import com.tibco.runtime.pool.impl.ObjectPoolImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Used to specify a timeout period, and behavior that
 * applies to a set of threads executed in a thread pool.
 * This constrains both the total amount of time allotted
 * to run the threads in the set, and how to respond
 * when they time out.
 * The total amount of time allotted to running the threads
 * in the set refers to the amount of time help between
 * this object's waitForCompletion() call to unsuccessful
 * termination, and does not include queuing time or the time
 * between a threads successful termination and this 
 * object's waitForCompletion() call.
 * @see ObjectCatcher
 */

public class Waiter {
	/**
	 * The thread timeouts have no affect on the thread - 
	 * it is left running, but is removed from the pool.
	 */
	public static final int ON_TIMEOUT_LEAVING_RUNNING = 1;
	/**
	 * The thread is removed from the pool and destroyed.
	 */
	public static final int ON_TIMEOUT_DESTROY = 2;
	/**
	 * The thread is interrupted and the thread pool
	 * returns the thread to the pool so that a subsequent
	 * thread task can be scheduled.
	 */
	public static final int ON_TIMEOUT_RETURN_TO_POOL = 3;
	/**
	 * The thread is moved into the termination path
	 */
	public static final int ON_SUCCESSFUL_TERMINATION = 4;
	
	private boolean    timedOut = false;
	private Set<ThreadCatcher> catchers = new HashSet<ThreadCatcher>();
	private boolean    waitCalled = false;
	/**
	 * Package-visible so ThreadCatcher reads the timeout action directly. Stays LEAVING_RUNNING
	 * unless set by the two-argument constructor.
	 */
	int     mOnTimeout = ON_TIMEOUT_LEAVING_RUNNING;
	private Date       expirationDate = null;
	
	/**
	 * Creates a new Waiter object, this is equivalent to creating a new 
	 * Waiter that does not cause any action specific action to be taken
	 * when it occurs.
	 * 
	 * @param waitMillis indicates amount of time to wait before timing out.
	 * If this amount is less than or equal to 0, indicates no timeout. 
	 */
	public Waiter(long waitMillis) {
		// The deadline is fixed here, so time spent before waitForCompletion counts against it.
		// Example: new Waiter(5000) created at time T expires at T+5000.
		if (waitMillis > 0) {
			expirationDate = new Date(System.currentTimeMillis() + waitMillis);	
		}
	}
	
	/**
	 * Creates a new Waiter object.
	 * 
	 * @param waitMillis indicates amount of time to wait before timing out.
	 * If this amount is less than or equal to 0, indicates no timeout. 
	 * @param onTimeout specifies the action to take if the thread(s) time out. This
	 * is ignored if the waitMillis parameter is &lt;= 0.
	 * Choices are ON_TIMEOUT_DESTROY, ON_TIMEOUT_RETURN_TO_POOL, and 
	 * ON_TIMEOUT_LEAVING_RUNNING.
	 */
	public Waiter(long waitMillis, int onTimeout) {
		this(waitMillis);
		// ON_SUCCESSFUL_TERMINATION is rejected here like any other unknown value.
		if (onTimeout == ON_TIMEOUT_LEAVING_RUNNING   ||
			onTimeout == ON_TIMEOUT_DESTROY      ||
		    onTimeout == ON_TIMEOUT_RETURN_TO_POOL) {
			mOnTimeout = onTimeout;
		}
		else {
			throw new IllegalArgumentException("Unrecognized onTimeout constant: " + onTimeout);
		}
	}
	
	Date getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Signals the Waiter to terminate any pending waitForCompletion call.
	 * This is used only in exceptional circumstances so that the 
	 * Waiter can be garbage collected or if the application is attempting
	 * to shutdown in an orderly fashion.
	 */
	public synchronized void destroy() {
		if (ObjectPoolImpl.DEBUG) {
			ObjectPoolImpl.debug(this, "Destroying " + this);
		}
		// Wakes a thread blocked in waitForCompletion; that call then returns false if any catcher
		// is still registered.
		notify();
	}
	
	synchronized void register(ThreadCatcher catcher) {
		// Registering after the wait only prints a stack trace; the catcher is still added.
		if (waitCalled) {
			(new IllegalStateException("IGNORING ERROR: " +
					"Should not be registering a catcher after waitForCompletion is called. " + this)).printStackTrace();
		}
		if (ObjectPoolImpl.DEBUG) {
			ObjectPoolImpl.debug(this, "Registering catcher " + catcher);
		}
		catchers.add(catcher);
	}
	
	synchronized void timeout(ThreadCatcher catcher) {
		if (ObjectPoolImpl.DEBUG) {
			ObjectPoolImpl.debug(this, "Timing out catcher " + catcher);
		}
		// A single timed-out catcher marks the whole set as failed.
		timedOut = true;
		unregister(catcher);
	}
	
	synchronized void unregister(ThreadCatcher catcher) {
		if (ObjectPoolImpl.DEBUG) {
			ObjectPoolImpl.debug(this, "Unregistering catcher " + catcher);
		}
		catchers.remove(catcher);
		// Wakes waitForCompletion only when the last catcher leaves.
		if (catchers.size() == 0) {
			notify();
		}
	}

	/**
	 * Waits for the associated task(s) to complete or time out depending
	 * on the specified expiration date for all threads that are pending or
	 * may be queued up to be executed. 
	 * If one of the associated tasks timed out, then this method returns false.
	 * For example, if there are threads queued up in the ThreadPool that were 
	 * submitted with the same Waiter, then they will be dequeued but
	 * will terminate without ever executing the threads, and will not
	 * affect other threads in the pool.
	 * Different than Thread.join.
	 * @return true if all threads in the set completed successfully, 
	 * or false if some of the threads timed out before this method
	 * returns.
	 */
	public synchronized boolean waitForCompletion() {
		if (waitCalled) {
			(new IllegalStateException("IGNORING ERROR: " +
					"Should not call waitForCompletion more than once " + this)).printStackTrace();
		}
		waitCalled = true;
		long waitMillis = 0;
		// With no expiration date, waitMillis stays 0, which makes wait() block without limit.
		if (getExpirationDate() != null) {
			waitMillis = getExpirationDate().getTime() - System.currentTimeMillis();
			// Clamped to 1 because wait(0) would block indefinitely even though the deadline has
			// already passed.
			if (waitMillis <= 0) {
				waitMillis = 1;
			}
		}
		// The check and the wait happen under the same lock as unregister(), so a completion that
		// comes first is not missed.
		if (!catchers.isEmpty() && !timedOut) {
			try {
				if (ObjectPoolImpl.DEBUG) {
					ObjectPoolImpl.debug(this, "Waiting " + waitMillis + "ms for completion");
				}
				wait(waitMillis);
			}
			catch(InterruptedException not_expected) {
				//ignore
			}
			// Any catcher still registered after waking counts as a timeout, whether the wake came
			// from the deadline, destroy() or a spurious wakeup.
			if (!catchers.isEmpty()) {
				timedOut = true;
			}
		}
		if (ObjectPoolImpl.DEBUG) {
			ObjectPoolImpl.debug(this, "WaitForCompletion returning " + !timedOut);
		}
		return !timedOut;
	}
	
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Waiter:");
		buf.append(this.hashCode());
		buf.append(" #catchers:");
		buf.append(catchers.size());
		return buf.toString();
	}
}
