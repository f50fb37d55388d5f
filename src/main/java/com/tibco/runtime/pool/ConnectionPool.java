package com.tibco.runtime.pool;

/**
 * A connection pool. User provided connection pools should implement this interface if they
 * wish to make sure that the connections they provide are usable by the subject services that
 * use them.
 */
public interface ConnectionPool {
	/**
	 * Returns a value that shows the current state of the backend server
	 * the pool is dealing with. If the backend server might have gone down (i.e. the
	 * server state is unknown), this method should preemptively return 'false' value,
	 * until it is able to determine the server state (again).
	 * 
	 * For further information about server state, please refer to the methods:
	 * markServerDownIfRequired(Throwable, Connection) and test() in Connection.
	 *  
	 * @return true if the server is considered up, false otherwise.
	 */
	public boolean getIsServerUp();
	
	/**
	 * This method should be called whenever users of the pool come across an exception
	 * or server problems otherwise. If the provided exception indicates that the backend
	 * server might not be available, the server state will be marked as unknown (if not
	 * already), and a corresponding exception will be thrown.
	 * 
	 * @param reportedProblem Throwable that was caught.
	 * @param connection the connection involved in the reported problem, may be null.
	 * 
	 * @throws ServerNotAvailableException an exception indicating that server is/was
	 * not available.
	 */
	public void markServerDownIfRequired(Throwable reportedProblem, 
			Connection connection) throws ServerNotAvailableException;
	
	/**
	 * Get a connection from this pool
	 * 
	 * @return object from the pool. This is expected to be non null.
	 * @throws ServerNotAvailableException if the backend server
	 * is not available (connections from this pool would not be usable).
	 * @throws AllocationException if it was not able to allocate a new object, or other problems.
	 */
	public Connection getConnection()
		throws AllocationException, ServerNotAvailableException;
	
	/**
	 * Get a connection from this pool, waiting for the given number of millis if nothing is available.
	 * 
	 * @param timeout how many ms to wait for the next object to arrive. If values &le;0 are specified, then
	 * the effect is the same as that for the getConnection() method. If no object is available by the end of the
	 * specified timeout and if no errors occur, the TimeoutException is thrown.
	 * 
	 * @return object from the pool. This is expected to be non null.
	 * @throws AllocationException if it was not able to allocate a new object, or other problems.
	 * @throws TimeoutException if the timeout expired.
	 * @throws ServerNotAvailableException if the backend server
	 * is not available (connections from this pool would not be usable).
	 */
	public Connection getConnection(long timeout)
		throws AllocationException, ServerNotAvailableException, TimeoutException;

	/**
	 * The given object must have been allocated by this pool.  
	 * 
	 * @param o object to return to this pool.
	 */
	public void returnObject(Connection o);

	/**
	 * Scavenge the objects in this cache and destroy all resources associated with this cache.
	 */
	public void destroy();
	
	/**
	 * Return the ConnectionFactory used by this ConnectionPool.
	 * 
	 * @return the factory associated with this pool. (should never be null).
	 */
	public ConnectionFactory getConnectionFactory();
	
	/**
	 * Set the default value for timeout interval that should be used when none is explicitly
	 * specified.
	 * @param value default timeout interval in milliseconds.
	 */
	public void setDefaultWaitTimeoutInterval(long value);
	
	/**
	 * Get the default value for timeout interval that will be used when none is explicitly
	 * specified.
	 * @return default timeout interval in milliseconds.
	 */
	public long getDefaultWaitTimeoutInterval();

	/**
	 * Allocate a Connection and if the allocation attempt fails make the given number of
	 * retry attempts with the given retry interval. When retrying, the given timeout is
	 * also used to set the maximum time that can be spent waiting.
	 */
	public Connection getConnectionWithRetry(int retryAttempts, long retryInterval, long timeout);
}
