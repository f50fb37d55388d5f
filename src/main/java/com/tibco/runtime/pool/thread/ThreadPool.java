package com.tibco.runtime.pool.thread;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ObjectPool;
import com.tibco.runtime.pool.impl.CatcherDispatcher;
import com.tibco.runtime.pool.impl.ObjectPoolImpl;

import java.util.Date;
import java.util.Timer;

/**
 * @see ObjectPool
 */

public class ThreadPool extends ObjectPoolImpl implements ObjectPool {
	protected transient Timer        m_canceller;
	private CatcherDispatcher dispatcher;
	/**
	 * Upper bound on how long destroy(Object) joins a worker thread. The default is 2000 ms,
	 * overridable by the POOL_JOIN_MILLISECONDS system property; a non-numeric value fails class
	 * initialization.
	 */
	private static final long     joinMillis = Long.valueOf(System.getProperty("POOL_JOIN_MILLISECONDS", "2000"));
	
	/**
	 * Constructor
	 * 
	 * @param minSize Minimum number of available threads in the pool
	 * @param maxSize Maximum number of available threads in the pool
	 * @param ttlMilliSeconds Maximum amount of time a thread should live
	 * if it is not used.
	 */
	public ThreadPool(int minSize, int maxSize, long ttlMilliSeconds) {
		super(minSize, maxSize, ttlMilliSeconds);
		// Daemon timer, so pending timeouts do not keep the JVM alive.
		m_canceller = new Timer(true);
		dispatcher = new CatcherDispatcher(this);
		// Starts the expiry timer, so idle workers are let go after their time to live.
		init();
	}

	/**
	 * Submits a Runnable task to be executed by one of this pool's worker threads.
	 * @param runnable
	 */
	public void invoke(Runnable runnable) {
		// Waiter(0) has no expiration date, so no timeout is scheduled for this task.
		invoke(runnable, new Waiter(0));
	}
	
	/**
	 * Submits a Runnable task to be executed by one of this pool's worker threads.
	 * This method throw non-blocking in the sense that it will not block even when 
	 * the pool's worker threads are all busy. The task will be queued up to be executed
	 * later.
	 * @param runnable
	 * @param waiter used to indicate expiration period and action when expired
	 */
	public void invoke(Runnable runnable, Waiter waiter) {
		if (runnable == null) {
			throw new IllegalArgumentException("runnable must be specified.");
		}
		if (waiter == null) {
			throw new IllegalArgumentException("waiter must be specified.");
		}
		try {
			// The catcher registers itself with the waiter in its constructor, before it is
			// queued.
			ThreadCatcher catcher = new ThreadCatcher(runnable, waiter, this);
			Date expire = catcher.getExpireTime();
			if (expire != null) {
				// Scheduled before the push: a task that completes at once cancels its timeout, and
				// a cancelled timer task cannot be scheduled. The timeout can fire while the task is
				// still queued as well as while it runs.
				m_canceller.schedule(catcher, expire);
			}
			dispatcher.push(catcher);
		}
		catch(AllocationException ex) {
			// ignore
		}
	}

	public void returnObject(Object obj) {
		super.returnObject(obj);
		// notify dispatcher of returned value
		synchronized(dispatcher) {
			// Wake the dispatcher so a queued catcher can be offered the freed or replaced worker.
			dispatcher.notify();
		}
	}

	public void removeObject(Object obj) {
		super.removeObject(obj);
		synchronized(dispatcher) {
			dispatcher.notify();
		}
	}

	public void removeObjectFromPool(Object obj) {
		super.removeObjectFromPool(obj);
		synchronized(dispatcher) {
			dispatcher.notify();
		}
	}
	
	public synchronized void destroy() {
		super.destroy();
		if (m_canceller != null) {
			// Cancelling the timer discards every pending timeout, so catchers of a destroyed pool
			// never fire.
			m_canceller.cancel();
			m_canceller = null;
		}
		dispatcher.destroy();
	}

	/**
	 * Allocate and start a thread
	 * @see com.tibco.runtime.pool.impl.ObjectPoolImpl#allocate()
	 */
	protected Object allocate() throws AllocationException {
		WrapperRunnable wrapper = new WrapperRunnable(this);
		// Daemon, so idle workers do not block JVM exit.
		wrapper.setDaemon(true);
		wrapper.start();
		return wrapper;
	}

	/* Destroys and joins the thread
	 * @see com.tibco.runtime.pool.impl.ObjectPoolImpl#destroy(java.lang.Object)
	 */
	protected void destroy(Object obj) {
		((WrapperRunnable)obj).destroy();
		// Waits at most joinMillis. An interrupt during the join is swallowed, and the thread may
		// still be alive afterwards.
		try {
			WrapperRunnable wrapper = (WrapperRunnable) obj;
			if (wrapper.isAlive()) {
				if (DEBUG) {
					debug(this, "OnDestroy: joining " + obj + " for " + 
					      joinMillis + "ms");
				}
				wrapper.join(joinMillis);
			}
		}
		catch(InterruptedException woops) {
			//ignore it.
		}
	}

}
