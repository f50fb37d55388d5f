package com.tibco.runtime.pool;

/**
 * The CriticalExtensionUnavailableException should be returned when it is not
 * possible to instantiate a ConnectionPool and all attempts to instantiate a
 * critical extensions of the pool failed.
 */
public class CriticalExtensionUnavailableException extends AllocationException {

	/**
	 * Create a new instance of CriticalExtensionUnavailableException for the given 
	 * object pool and exception that caused this exception.
	 */
	public CriticalExtensionUnavailableException(ObjectPool pool, Exception e) {
		// Reuses AllocationException formatting with its own message id. A catch of
		// AllocationException also catches this.
		super(pool, e, PoolErrors.CRITICAL_EXTENSION_UNAVAILABLE);
	}
	
	/**
	 * Create a new instance of CriticalExtensionUnavailableException for the given 
	 * connection-pool and exception that caused this exception.
	 */
	public CriticalExtensionUnavailableException(ConnectionPool pool, Exception e) {
		super(pool, e, PoolErrors.CRITICAL_EXTENSION_UNAVAILABLE);
	}
	
	/**
	 * Create a new instance of CriticalExtensionUnavailableException for the given 
	 * connection-factory and exception that caused this exception.
	 */
	public CriticalExtensionUnavailableException(ConnectionFactory factory, Exception e) {
		super(factory, e, PoolErrors.CRITICAL_EXTENSION_UNAVAILABLE);
	}
	
	/**
	 * Create a new instance of CriticalExtensionUnavailableException for the given 
	 * connection and exception that caused this exception.
	 */
	public CriticalExtensionUnavailableException(Connection connection, Exception e) {
		super(connection, e, PoolErrors.CRITICAL_EXTENSION_UNAVAILABLE);
	}
}
