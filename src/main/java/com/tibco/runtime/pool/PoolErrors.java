package com.tibco.runtime.pool;

/**
 * Error messages used by classes in this package. Error messages are
 * stored in the message bundle named PoolErrors.
 * Both error and warning messages use the role named '.Application.'.
 * 
 */

public interface PoolErrors {
    /**
     * Used for an exception thrown in failing to allocate a connection in the pool.
     */
    public final static String CONNECTION = "errorRole.Application.POOL-12100";
	
    /**
     * Used for an exception thrown in connecting to server.
     */
    public final static String SERVER_NOT_AVAILABLE = "errorRole.Application.POOL-12101";
    
    /**
     * Used for an exception thrown in timing out while waiting for a connection in the pool.
     */
    public final static String CONNECTION_TIMEOUT = "errorRole.Application.POOL-12102";
    
    /**
     * Used for a warning message indicating that there are search parameters that might be a problem.
     */
    public final static String CONNTEST_POTENTIAL_PROBLEMS_SEARCH_PARAMS = "warnRole.Application.POOL-12103";
    
    /**
     * Used for a warning message indicating that the configured search parameters result in
     * no matching entries.
     */
    public final static String CONNTEST_NO_MATCHING_ENTRIES = "warnRole.Application.POOL-12104";
    
    /**
     * Used when the the connection test is unable to find an attribute specified in the search params.
     */
    public final static String CONNTEST_ATTRIBUTES_NOT_FOUND = "warnRole.Application.POOL-12105";
    
    /**
     * Used when the value of the user search pattern has not been specified in the connection configuration.
     */
    public final static String CONNTEST_USER_SEARCH_NOT_SPECIFIED = "warnRole.Application.POOL-12106";
    
    /**
     * Used when the search parameters contain duplicates.
     */
    public final static String CONNTEST_DUPLICATE_SEARCH_PARAMETERS = "warnRole.Application.POOL-12107";
    
    /**
     * Used when an exception occurs while testing a search parameter.
     */
    public final static String CONNTEST_EXCEPTION_TESTING_SEARCH_PARAM = "warnRole.Application.POOL-12108";
    
    /**
     * Used for an exception thrown when a critical pool extension is unavailable.
     */
    public final static String CRITICAL_EXTENSION_UNAVAILABLE = "errorRole.Application.POOL-12109";
}
