/*
 * Keeps a bounded pool of objects that subclasses create and dispose of through allocate and
 * destroy(Object), handing them out to callers and taking them back. Each object sits in the
 * available list or the in-use list, and the methods that hand out, take back or remove objects
 * synchronize on the pool, so callers waiting in getObject are woken by returnObject,
 * removeObjectFromPool and destroy. The first getObject call runs init, which checks the maximum
 * size and, when an expiry interval is set, schedules a daemon timer task that shrinks the
 * available list back to the minimum. destroy marks the pool terminated, stops the timer and
 * disposes of every object held.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.TimeoutException;
import com.tibco.sdk.tools.MTrace;
import com.tibco.util.exception.LocalizedException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ObjectPoolImpl implements ObjectPoolSetting {

	protected long m_expiryInterval = 0;
	protected int m_minSize = 0;
	protected int m_maxSize = 0;
	protected String m_name = null;
	/**
	 * Daemon timer, so it does not keep the JVM running; destroy cancels it and sets it to null.
	 */
	protected transient Timer m_scheduler = new Timer(true);
	protected transient List m_availableObjects = new ArrayList();
	protected transient List m_inUseObjects = new ArrayList();
	protected transient MTrace mTrace = null;
	protected transient boolean m_isInitialized = false;
	/**
	 * Set only by destroy and never cleared, so a destroyed pool cannot be restarted.
	 */
	protected boolean mTerminated = false;
	
	/**
	 * Shrinks the pool back to its minimum size each time the expiry interval elapses.
	 */
	class ExpiryEventHandler extends TimerTask {

		/**
		 * Runs on the timer thread; reduceToMinimum is synchronized, so it cannot interleave with
		 * getObject or returnObject.
		 */
		public void run() {
			if (getLogger() != null
					&& getLogger().isRoleActive("debugRole")) {
				getLogger().debug("debugRole", "Pool", "Firing expiry event handler", null);

			}
			if (DEBUG) {
				debug(this, "Firing expiry event handler");
			}
			reduceToMinimum();
		}
	}

    /**
     * Lets a pool that is garbage collected without an explicit destroy still dispose of its
     * objects.
     */
    public void finalize() {
		destroy();
	}

	public ObjectPoolImpl() {
	}

	/**
	 * Create a pool with the given limits. No objects are created until the
	 * pool is first used.
	 * 
	 * @param min
	 *            Minimum number of objects that will be maintained in
	 *            the pool
	 * @param max
	 *            Maximum number of allocations in the pool. If this limit is
	 *            reached, application using this pool will need to wait for
	 *            objects to be released back into the pool.
	 * @param expiryInterval
	 *            interval in milliseconds at which the pool is shrunk back
	 *            to its minimum size
	 */
	public ObjectPoolImpl(int min, int max, long expiryInterval)
			throws ServerNotAvailableException {
		this();
		this.m_minSize = min;
		this.m_maxSize = max;
		this.m_expiryInterval = expiryInterval;
	}

	protected abstract Object allocate() throws AllocationException;
	protected abstract void destroy(Object m);

	protected boolean isSchedulerThreadEnabled() {
		return (getExpiryInterval() > 0);
	}

	protected synchronized void init() throws AllocationException {

		// A destroyed pool has no timer left and is not initialized; getObject then reports it
		// terminated.
		if (!this.m_isInitialized && !mTerminated) {
			// Checked at first use rather than in the constructor, since the limits may be set
			// later through the setters.
			if (m_maxSize < 1) {
				throw new IllegalArgumentException(
						"MaxSize must be set before using a pool.");
			}
			// The interval is both the first delay and the period, so 60000 fires after one minute
			// and then every minute. Changing it after init does not reschedule the task.
			if (getExpiryInterval() > 0) {
				m_scheduler.schedule(new ExpiryEventHandler(),
						getExpiryInterval(), getExpiryInterval());
			}
			this.m_isInitialized = true;
		}

	}

	public long getExpiryInterval() {
		return m_expiryInterval;
	}

	public void setExpiryInterval(long m_expiryInterval) {
		this.m_expiryInterval = m_expiryInterval;
	}

	public int getMinSize() {
		return m_minSize;
	}

	public void setMinSize(int m_minSize) {
		this.m_minSize = m_minSize;
	}

	public int getMaxSize() {
		return m_maxSize;
	}

	public void setMaxSize(int m_maxSize) {
		this.m_maxSize = m_maxSize;
	}

	public void setName(String m_name) {
		this.m_name = m_name;
	}

	public String getName() {
		return this.m_name;
	}

	public Object getObject() throws AllocationException,
			ServerNotAvailableException, IllegalArgumentException {
		try {
			// A zero timeout waits without limit, so TimeoutException can only come from a
			// terminated pool, which this method reports as null.
			return getObject(0L);
		} catch (TimeoutException e) {
			return null;
		}
	}

	public synchronized Object getObject(long timeoutMS)
			throws AllocationException, TimeoutException,
			ServerNotAvailableException, IllegalArgumentException {
		init();

		// The deadline is fixed once, so wakeups do not extend the total wait: with 500 ms, a
		// wakeup after 200 ms with nothing free waits only the remaining 300 ms.
		long deadline = System.currentTimeMillis() + timeoutMS;
		Object m = null;

		try {
			// Re-checked after every wakeup because a notify from removeObjectFromPool or a
			// spurious wakeup may still leave nothing to hand out.
			while ((m = getAvailableObject()) == null) {
				if (mTerminated) {
				    if (DEBUG) {
				        debug(this, "no available object - terminated");
				    }
				    throw new TimeoutException(this);
				}
				if (timeoutMS <= 0) {
					wait();
				} else {
					long now = System.currentTimeMillis();
					if (deadline - now <= 0) {
						throw new TimeoutException(this);
					}
					wait(deadline - now);
				}
			}
		} catch (InterruptedException e) {
			// Interruption is reported as IllegalArgumentException carrying the interrupt's text.
			throw new IllegalArgumentException(e.toString());
		}

		return m;
	}

	/**
	 * Reports true when an idle object exists or there is room to create one, without creating
	 * anything.
	 */
	protected synchronized boolean isObjectAvailable() {
		if (m_availableObjects.size() != 0) {
			return true;
		}
		if ((m_inUseObjects.size() + m_availableObjects.size()) < m_maxSize) {
			return true;
		}
		return false;
	}

	protected synchronized Object getAvailableObject()
			throws ServerNotAvailableException, AllocationException {
	    
        if (mTerminated) {
            if (DEBUG) {
                debug(this, "no available object - terminated");
            }
            return null;
        }
        
		
		// Works out how many objects to create. With min 5, max 10 and an empty pool, diff is 5,
		// so five are created and one handed out. Once the total reaches the minimum, diff becomes
		// 0 if an idle object exists, otherwise 1, so the pool then grows one object at a time.
		int diff = m_minSize - m_availableObjects.size();
		// Covers a minimum of zero or less with an empty idle list, so at least one object is
		// still created.
		if (diff <= 0 && m_availableObjects.isEmpty()) {
			diff = 1;
		}
		if ((m_availableObjects.size() + m_inUseObjects.size()) >= m_minSize) {
			diff = (m_availableObjects.size() > 0) ? 0 : 1;
		} 
		if (diff > 0
				&& (m_inUseObjects.size() + m_availableObjects.size()) < m_maxSize) {

			// Clamps growth to the maximum: with max 3, total 2 and diff 5, only 1 object is
			// created.
			if ((m_inUseObjects.size() + m_availableObjects.size() + diff) > m_maxSize) {
				diff = m_maxSize
						- (m_inUseObjects.size() + m_availableObjects.size());
			}

			if (diff > 0) {
				expandPool(diff);
			}
		}

		if (m_availableObjects.size() == 0) {
			if (DEBUG) {
				traceWithPool(this, "pool exhausted ");
			}
			return null;
		} else {
			// Takes from the end, where returnObject appends, so the most recently returned
			// objects are reused first and the oldest drift to the front, where reduceToMinimum
			// destroys them.
			Object m = m_availableObjects.remove(m_availableObjects.size() - 1);

			m_inUseObjects.add(m);
			if (DEBUG) {
                traceWithPool(this, "application now using object " + m);
            }
			return m;
		}

	}

	public synchronized int getCurrentInUseObjects() {
		return m_inUseObjects.size();
	}

	public synchronized int getCurrentUnusedObjects() {
		return m_availableObjects.size();
	}

	public synchronized void returnObject(Object m) {
		if (m == null) {
			return;
		}
		m_inUseObjects.remove(m);
		// If the total is still at or above the maximum after removal, for example after
		// setMaxSize lowered it from 10 to 4 with 6 in use, the returned object is destroyed
		// instead of kept. A maximum of 0 skips this check.
		if (m_maxSize != 0
				&& (getCurrentInUseObjects() + getCurrentUnusedObjects()) >= m_maxSize) {
			
			destroyObject(m);
		} else {
			m_availableObjects.add(m);
		}
		if (DEBUG) {
            traceWithPool(this, "released object: " + m);
        }
		// Either way a slot or an idle object has been freed, so one waiting caller is woken.
		notify();
	}

    /**
     * Shrinks the total, which frees capacity for a waiting caller to have a replacement
     * allocated.
     */
    public synchronized void removeObjectFromPool(Object m) {
        if (m == null) {
            return;
        }
        m_inUseObjects.remove(m);
        m_availableObjects.remove(m);
        if (DEBUG) {
            traceWithPool(this, "removed object: " + m);
        }
        notify();
    }

    /**
     * Destroys the object even if the pool did not know it; anything thrown by destroy is
     * discarded.
     */
    public synchronized void removeObject(Object object) {
    	removeObjectFromPool(object);
    	try {
			destroy(object);
		} catch (Throwable t) {
		}
    }
    
	/**
	 * Called only from getAvailableObject with the lock held. If allocate fails partway, the
	 * objects already created stay in the available list and the exception reaches the getObject
	 * caller.
	 */
	private void expandPool(int size) throws AllocationException,
			ServerNotAvailableException {
		if (size + m_inUseObjects.size() + m_availableObjects.size() > m_maxSize) {
			throw new IllegalArgumentException("Creating too many objects for pool.");
		}
		if (getLogger() != null) {
			if (getLogger().isRoleActive("debugRole")) {
				getLogger().debug(
					"debugRole",
					"Pool",
					"Expanding the Pool " + getName() + " by " + size + " (Available "
							+ m_availableObjects.size() + "; In Use: " + m_inUseObjects.size() + ")",
					null);
			}
		}

		if (DEBUG) {
			debug(this, "Expanding the Pool " + getName() + " by"
					+ size + " (Available " + m_availableObjects.size()
					+ "; In Use: " + m_inUseObjects.size() + ")");
		}


		for (int i = 0; i < size; i++) {
				m_availableObjects.add(allocate());
		}

		if (getLogger() != null) {
			if (getLogger().isRoleActive("debugRole")) {
				getLogger().debug(
					"debugRole",
					"Pool",
					"Expanded the Pool " + getName() + " (Available " + m_availableObjects.size()
							+ "; In Use: " + m_inUseObjects.size() + ")",
					null);
			}
		}

		if (DEBUG) {
			debug(this, "Expanded the Pool " + getName() + " (Available "
					+ m_availableObjects.size() + "; In Use: "
					+ m_inUseObjects.size() + ")");
		}
	}

	/**
	 * Destroys idle objects first, then in-use ones, including objects callers still hold.
	 */
	protected void removeAllObjects() {
		removeAllAvailableObjects();
		removeAllInUseObjects();
	}

	/**
	 * Counts and destroys idle objects only: with min 2 and 7 available, the 5 at the front of the
	 * list are destroyed and in-use objects are left alone.
	 */
	synchronized void reduceToMinimum() {
		int diff = m_availableObjects.size() - m_minSize;

		if (diff <= 0) {
			return;
		}
		if (getLogger() != null) {
			if (getLogger().isRoleActive("debugRole")) {
				getLogger().debug(
					"debugRole",
					"Pool",
					"Shrinking the Pool " + getName() + " by " + diff + " (Available "
							+ m_availableObjects.size() + "; In Use: " + m_inUseObjects.size() + ")",
					null);
			}
		}

		if (DEBUG) {
			debug(this, "Shrinking the Pool " + getName() + " by"
					+ diff + " (Available " + m_availableObjects.size()
					+ "; In Use: " + m_inUseObjects.size() + ")");
		}

		Iterator itr = m_availableObjects.iterator();
		for (int i = 0; itr.hasNext() && i < diff; i++) {
			destroyObject(itr.next());
			// Removing through the iterator keeps the list consistent while it is traversed.
			itr.remove();
		}

		if (getLogger() != null) {
			if (getLogger().isRoleActive("debugRole")) {
				getLogger().debug(
					"debugRole",
					"Pool",
					"Shrunk the Pool " + getName() + " (Available " + m_availableObjects.size()
							+ "; In Use: " + m_inUseObjects.size() + ")",
					null);
			}
		}

		if (DEBUG) {
			debug(this, "Shrunk the Pool " + getName() + " (Available "
					+ m_availableObjects.size() + "; In Use: "
					+ m_inUseObjects.size() + ")");
		}
	}

	/**
	 * Failures are logged to errorRole, or printed when there is no logger, so one failing object
	 * does not stop a bulk removal.
	 */
	private void destroyObject(Object m) {
		try {
			if (DEBUG) {
				debug(this, "destroying object: " + m);
			}
			destroy(m);
		} catch (Throwable t) {
			if (getLogger() != null) {
				getLogger().debug("errorRole", "Pool", LocalizedException.getExceptionStackTrace(t), null);

			} else {
				t.printStackTrace();
			}
		}
	}

	protected void removeAllAvailableObjects() {
		for (Iterator itr = m_availableObjects.iterator(); itr.hasNext();) {
			destroyObject(itr.next());
		}

		// Cleared after the loop rather than during it, so the iteration does not hit a concurrent
		// modification.
		m_availableObjects.clear();
	}

	protected void removeAllInUseObjects() {
		for (Iterator itr = m_inUseObjects.iterator(); itr.hasNext();) {
			destroyObject(itr.next());
		}

		m_inUseObjects.clear();
	}

	public boolean isValid() {
		return !mTerminated;
	}

	/**
	 * The pool will destroy all the objects in its stock.
	 */
	public synchronized void destroy() {
		// Set first, so getAvailableObject returns null and waiters woken by notifyAll throw
		// TimeoutException.
		mTerminated = true;

		if (m_scheduler != null) {
			m_scheduler.cancel();
			// Nulling the timer lets a second destroy, such as finalize after an explicit call,
			// skip the cancel.
			m_scheduler = null;
		}
		this.notifyAll();
		removeAllObjects();
	}
	
	public MTrace getLogger() {
		return mTrace;
	}

	public void setLogger(MTrace configFile) {
		this.mTrace = configFile;
	}

	public void logError(Exception e) {
	
		if (getLogger() != null) {
			getLogger().debug("errorRole", "Pool", getExceptionStackTrace(e), null);
		}
	}


	/**
	 * Prints a message prefixed with the thread name and the pool's full state.
	 */
	private static void traceWithPool(ObjectPoolImpl pool, String msg) {
        StringBuffer b = new StringBuffer();
        b.append(Thread.currentThread().getName());

        b.append(" [");
        b.append(pool.toFullString());
        b.append("] ");

        b.append(msg);

        System.out.println(b.toString());
	}
	/**
	 * Static initializers run in textual order, so the block below replaces this value with the
	 * ENABLE_POOL_WARN_LOG system property, which defaults to false.
	 */
	public static transient boolean DEBUG = true;

	static {
		DEBUG = Boolean.valueOf(System.getProperty("ENABLE_POOL_WARN_LOG", "false"))
		.booleanValue();
	}
	

	/**
	 * Writes the thread name, the object's toString and the message to standard output.
	 */
	public static void debug(Object o, String msg) {
		StringBuffer b = new StringBuffer();
		b.append(Thread.currentThread().getName());

		b.append(" [");
		b.append(o.toString());
		b.append("] ");

		b.append(msg);

		System.out.println(b.toString());
	}

    
   public static synchronized String getFormattedMessage(String messageKey, Object[] args) {
		return getFormattedMessage(Locale.getDefault(), messageKey, args);
	}

	public static synchronized String getFormattedMessage(Locale preferedLocale, String messageKey, Object[] args) {
		return LocalizedException.getAdapterSDKFormattedMessage("PoolErrors", preferedLocale, messageKey, args);
	}


	/**
	 * Renders the full stack trace to a string. If the named class loads and the exception's class
	 * is assignable to it, the exception class name is prefixed; a failure to load the class
	 * leaves the plain trace.
	 */
	public static String getExceptionStackTrace(Throwable ex) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ex.printStackTrace(new PrintWriter(byteStream, true));
		String exceptionDescription = byteStream.toString();
		
		try {
			if (Class.forName("com.tibco.infra.repository").isAssignableFrom(ex.getClass())) {
				exceptionDescription = ex.getClass().getName() + ": " + exceptionDescription;
			}
		} catch (Exception t) {
			//ignore
		}
	
		return exceptionDescription;
	}

	/**
	 * Reads only the name, hash code and maximum, so it takes no lock.
	 */
	public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Pool:");
        if (this.m_name != null) {
            b.append(this.m_name);
        }
        b.append('(');
        b.append(hashCode());
        b.append(')');
        b.append(";max=");
        b.append(this.m_maxSize);
        return b.toString();        
    }
	
	/**
	 * Synchronized so the two counts come from the same moment; a null list counts as 0.
	 */
	public synchronized String toFullString() {
        StringBuffer b = new StringBuffer();

        b.append(toString());
        b.append(";avail=");
        if (m_availableObjects == null) {
            b.append(0);
        } else {
            b.append(m_availableObjects.size());
        }
        b.append(";used=");

        if (m_inUseObjects == null) {
            b.append(0);
        } else {
            b.append(m_inUseObjects.size());
        }

        return b.toString();
    }

    
}
