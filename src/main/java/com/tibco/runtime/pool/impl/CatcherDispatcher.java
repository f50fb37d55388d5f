package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ObjectCatcher;

/**
 * Background dispatcher: a daemon thread that hands free pool objects to queued catchers. It waits
 * on this queue's monitor, so push and destroy wake it with notify.
 */
public class CatcherDispatcher extends CatcherQueue implements Runnable
{
	private Thread         thread;
	private ObjectPoolImpl pool;

	public CatcherDispatcher(ObjectPoolImpl pool)
	{
		this.pool = pool;
		// The thread starts in the constructor and is a daemon, so it never keeps the JVM alive.
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("CatcherDispatcher");
		thread.start();
	}

	/**
	 * Pushes a catcher at the end of the queue. Also notifies the thread.
	 */
	public synchronized void push(ObjectCatcher catcher)
	{
		super.push(catcher);
		// Wakes the dispatcher, which waits on this same monitor in run.
		notify();
	}

	public synchronized void remove(ObjectCatcher catcher)
	{
		super.remove(catcher);
	}

	/**
	 * Terminates the object dispatcher thread.
	 */
	public synchronized void destroy()
	{
		super.destroy();
		// Wakes the dispatcher so it sees mTerminated and leaves its loop.
		notify();
	}

	/**
	 * Hands available pool objects to the waiting catchers until the queue is terminated.
	 */
	public synchronized void run()
	{
		// True when the last pass found no object or handed it back to the pool. The loop then
		// waits for the next notify instead of spinning while catchers are still queued.
		boolean returnedObject = false;
		try
		{
			 while(!mTerminated)
			{
				
				synchronized (this)
				{
					/** Don't wait if we have pending catchers, just go immediately */
					if(returnedObject || peek()==null)
					{
						if (ObjectPoolImpl.DEBUG)
							ObjectPoolImpl.debug(this, "Begin waiting because no available object and no catcher.");
						// wait releases the monitor, so push, remove and destroy can run
						// meanwhile.
						wait();
						if (ObjectPoolImpl.DEBUG) ObjectPoolImpl.debug(this, "End waiting - was notified.");
					}
					
					if (mTerminated)
						break;
	
					// Do we have a request waiting?
					ObjectCatcher catcher;
					if (peek() != null)
					{
						Object availableObject = null;
						try
						{
							availableObject = pool.getAvailableObject();
						} catch (AllocationException e1) {
							pool.logError(e1);
							// Rethrowing ends the dispatcher thread, since only
							// InterruptedException is caught below.
							throw e1;
						}
						if (availableObject != null)
						{
							// Catchers that refuse the object (terminated or timed out) are popped
							// and dropped. The first one that accepts keeps it.
							while ((catcher = pop()) != null)
							{
								if (ObjectPoolImpl.DEBUG) ObjectPoolImpl.debug(this, "Notified catcher " + catcher + " with pool object " + availableObject);
								if(catcher.onAvailableObject(availableObject))
									break;
							}
							// No catcher accepted, so the object goes back to the pool and the
							// dispatcher waits.
							if(catcher==null)
							{
								pool.returnObject(availableObject);
								returnedObject = true;
							} else
							{
								returnedObject = false;
							}
						} else
						{
							returnedObject = true;
						}
					}
					
				}
			}
		}
		catch (InterruptedException ie)
		{
			if (ObjectPoolImpl.DEBUG) ObjectPoolImpl.debug(this, "INTERRUPTED");
		}
		if (ObjectPoolImpl.DEBUG) ObjectPoolImpl.debug(this, "Terminating dispatcher");
	}
}
