/*
 * Holds one request for a pool object, which a handler fills in or marks as terminated, dormant or
 * timed out while a waiting thread reads the result. onAvailableObject, onTerminate, onDormant and
 * run each set state under the catcher's lock and then notify, which wakes waitForCompletion.
 * checkForResults reports in a fixed order of precedence: termination, then dormancy, then
 * timeout, then the object.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ObjectCatcher;
import com.tibco.runtime.pool.ObjectPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.TimeoutException;

import java.util.Date;

class ObjectCatcherImpl extends ObjectCatcher
{
	private Object					object = null;
	private boolean					terminated = false;
	private Throwable				dormantCause = null;
	private ObjectPool 	pool;
	private Date expireTime		= null;
	private boolean				timedOut	= false;
	
	private final static boolean    debug = false;
	ObjectCatcherImpl(ObjectPool pool, long timeout)
	{ 
		this.pool = pool;
		if(timeout>0)
		{
			// Only a positive timeout sets a deadline; for example, 5000 gives the current time
			// plus five seconds. Otherwise expireTime stays null.
			expireTime = new Date(System.currentTimeMillis()+timeout);
		}
	}
	
	public synchronized boolean onAvailableObject(Object object)
	{
		try
		{
			// Returning false makes the dispatcher offer the object to the next catcher; returning
			// true stops its loop.
			if (terminated)
			{
				return false;
			}
	
			
			if (timedOut)
			{
				/**
				 * There's nobody left to retrieve
				 * this object
				 **/ 
				return false;
			}
			
			cancel();
			
			this.object = object;
			return true;
		} finally
		{
			notify();
		}
	}
	
	public synchronized void run()
	{
		// An object already delivered wins over a timeout that fires afterwards.
		if(object!=null)
			return;
		timedOut = true;
		notify();
	}
	
	public synchronized void onTerminate()
	{
		terminated = true;
		notify();
	}
	
	public synchronized void onDormant(Throwable cause)
	{
		this.dormantCause = cause;
		notify();
	}
	
	Object checkForResults()
		throws TimeoutException, IllegalStateException, ServerNotAvailableException
	{
		if (terminated)
		{
			throw new IllegalStateException("Pool "+pool+" has been terminated.");
		}
		
		
		if (dormantCause != null)
		{
			throw new ServerNotAvailableException((ConnectionPool)pool, dormantCause);
		}
		
		if(timedOut)
		{
			throw new TimeoutException(pool);
		}
		
		if (object != null)
			return object;
		return null;
	}
	
	public Date getExpireTime()
	{
		return expireTime;
	}
	
	synchronized Object waitForCompletion()
		throws TimeoutException, InterruptedException, ServerNotAvailableException
	{
		Object result = checkForResults();
		if(result!=null) 
			return result;
		// Each handler sets its state before notifying, so a wakeup that finds no result yet is
		// spurious and waits again.
		while (checkForResults() == null)
			wait();
		result = checkForResults();
		if(result!=null) 
			return result;
		throw new IllegalStateException("One of the handler methods should have been called.");
	}
}
