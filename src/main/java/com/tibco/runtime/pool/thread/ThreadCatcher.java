/*
 * Binds one submitted task to its Waiter and pool. The pool's timer calls run when the deadline
 * passes, the dispatcher offers a worker through onAvailableObject, and the worker calls
 * onCompletion. The expired and dispatched flags are read and set under this object's lock, and
 * they decide which of these paths wins.
 */
package com.tibco.runtime.pool.thread;

import com.tibco.runtime.pool.ObjectCatcher;
import com.tibco.runtime.pool.impl.ObjectPoolImpl;

import java.util.Date;

//package level access:
class ThreadCatcher extends ObjectCatcher {
    private Waiter   waiter;
	private Runnable runnable;
	private Date     expireTime;
	private boolean  expired     = false;
	private boolean  dispatched  = false;
	private WrapperRunnable wrapper     = null;
	private ThreadPool pool;
	
	ThreadCatcher(Runnable runnable, Waiter waiter, ThreadPool pool) {
		this.expireTime = waiter.getExpirationDate();
		this.waiter = waiter;
		this.runnable = runnable;
		// Registered at once, so waitForCompletion counts the task while it is still queued.
		this.waiter.register(this);
		this.pool = pool;
	}

	//timeout signal
	public synchronized void run() {
		expired = true;
		// Not dispatched yet, so the Waiter records the timeout and drops this catcher, and
		// onAvailableObject will then refuse every worker.
		if (!dispatched) {
			waiter.timeout(this);
			return;
		}
		// Null once onCompletion has already returned the worker.
		if (wrapper == null) {
			return;
		}
		int mode = waiter.mOnTimeout;
		if (mode == Waiter.ON_TIMEOUT_LEAVING_RUNNING) {
			pool.removeObjectFromPool(wrapper);
		}
		else if (mode == Waiter.ON_TIMEOUT_DESTROY) {
			pool.removeObject(wrapper);
		}
		else if (mode == Waiter.ON_TIMEOUT_RETURN_TO_POOL) {
			wrapper.interrupt();
			pool.returnObject(wrapper);
		}
	}
	
	//completion signal
	synchronized void onCompletion() {
		// After a timeout, run has already handled the worker, so it is not returned a second
		// time.
		if (!expired) {
			if (ObjectPoolImpl.DEBUG) {
				ObjectPoolImpl.debug(this, "Calling onCompletion");
			}
			cancel();
			pool.returnObject(wrapper);
			waiter.unregister(this);
			wrapper = null;
			if (ObjectPoolImpl.DEBUG) {
				ObjectPoolImpl.debug(this, "Done onCompletion");
			}
		}
		else {
			if (ObjectPoolImpl.DEBUG) {
				ObjectPoolImpl.debug(this, "Timed out before completion");
			}
		}
	}

	public void onDormant(Throwable ex) {
		throw new IllegalStateException("Thread pools cannot be marked Dormant.");
	}
	
	public Date getExpireTime() {
		return expireTime;
	}
	
	public synchronized boolean onAvailableObject(Object obj) {
		if (!dispatched && !expired && 
		     (expireTime == null || System.currentTimeMillis() < expireTime.getTime())) {
			dispatched = true;
			wrapper = (WrapperRunnable) obj;
			wrapper.run(runnable, this);
			return true;
		}
		return false;
	}

	public synchronized void onTerminate() {
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("ThreadCatcher:");
		buf.append(this.hashCode());
		if (wrapper != null) {
			buf.append(':');
			buf.append(wrapper);
		}
		return buf.toString();
	}
}
