/*
 * Keeps waiting ObjectCatcher instances in first-in, first-out order, with every method
 * synchronized on the queue. After destroy sets mTerminated, peek and pop return null, and push
 * terminates each new catcher at once instead of queuing it.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.ObjectCatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CatcherQueue
{
	protected boolean	mTerminated = false;
	/**
	 * The catchers queue
	 */
	private List catchers = new ArrayList();
	
	/**
	 * Pushes a catcher at the end of the queue.
	 */
	synchronized void push(ObjectCatcher catcher)
	{
		if(catcher==null)
			throw new IllegalArgumentException("ObjectCatcher must be specified.");
		if (mTerminated)
		{
			catcher.onTerminate();
		} else
			catchers.add(catcher);
	}
	
	synchronized ObjectCatcher peek()
	{
		
		if (mTerminated)
		{
			return null;
		}
		
		
		if(!catchers.isEmpty())
			return (ObjectCatcher)catchers.get(0);
		return null;
	}

	synchronized ObjectCatcher pop()
	{
			
		if (mTerminated)
		{
			return null;
		}
		
		
		if(!catchers.isEmpty())
			return (ObjectCatcher)catchers.remove(0);
		return null;
	}
	
	synchronized void remove(ObjectCatcher catcher)
	{
		// Removes the first catcher equal to the argument; nothing happens if it is not queued.
		catchers.remove(catcher);
	}

	/**
	 * Marks the queue as terminated and notifies all queued catchers.
	 */
	synchronized void destroy()
	{
		mTerminated = true;
		// Queued catchers are told but not removed from the list; peek and pop already hide them.
		Iterator i = catchers.iterator();
		while(i.hasNext())
		{
			ObjectCatcher catcher = (ObjectCatcher)i.next();
			catcher.onTerminate();
		}
	}

}
