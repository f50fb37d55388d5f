package com.tibco.runtime.pool;

/**
 * Used to create and destroy connection objects.
 */
public interface ConnectionFactory {
	/** 
	 * Allocate a new connection. 
	 * 
	 * @return the new connection or null this method was unable to obtain one. 
	 * @throws AllocationException if the factory encountered an un-recoverable error.
	 * @throws ServerNotAvailableException if the server that this factory is connecting to
	 * is not available.
	 */
	public Connection allocate() throws AllocationException, ServerNotAvailableException;
	
	/**
	 * Deregister a connection and destroy it.
	 * 
	 * @param connection connection to be destroyed.
	 * @throws ServerNotAvailableException If something went wrong while trying
	 * to disconnect this connection.
	 */
	public void destroy(Connection connection) throws ServerNotAvailableException;
}
