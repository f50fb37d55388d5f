package com.tibco.runtime.pool;

/**
 * ObjectPool maintains an internal cache of user supplied objects. Objects can be
 * obtained from the pool and returned to it when they are no longer required.
 */
public interface ObjectPool {
	/**
	 * Get an object from this pool.
	 * 
	 * @return object from the pool. This is expected to be non null.
	 * @throws AllocationException if it was not able to allocate a new object, or other problems.
	 */
	public Object getObject()
		throws AllocationException;
	
	/**
	 * Get an object from this pool, waiting for the given number of millis if nothing is available.
	 * 
	 * @param timeout how many ms to wait for the next object to arrive. If values &le;0 are specified, then
	 * the effect is the same as that for the getObject() method. If no object is available by the end of the
	 * specified timeout and if no errors occur, the TimeoutException is thrown.
	 * 
	 * @return object from the pool. This is expected to be non null.
	 * @throws AllocationException if it was not able to allocate a new object, or other problems.
	 * @throws TimeoutException if the timeout expired.
	 */
	public Object getObject(long timeout)
		throws AllocationException, TimeoutException;

	/**
	 * Return an object to the pool.
	 * 
	 * The given object must have been allocated by this pool.  
	 * 
	 * @param o object to return to this pool.
	 */
	public void returnObject(Object o);

	/**
	 * Scavenge the objects in this cache and destroy all resources associated with this cache.
	 */
	public void destroy();
}
