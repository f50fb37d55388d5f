package com.tibco.runtime.pool;

/**
 * A connection to a backend server.
 *
 */
public interface Connection {
	/**
	 * Get the backend specific handle for this connection in a form meaningful for the
	 * user/developer of the pool.  
	 * 
	 * @throws AllocationException getting a Connection was unsuccessful.
	 * @throws ServerNotAvailableException backend server might be down.
	 * @return the handle 
	 */
	public Object getHandle() throws AllocationException, ServerNotAvailableException;
	
	/**
	 * Test this connection to see if it can communicate with the backend server.
	 * 
	 * @throws ServerNotAvailableException backend server is down, or communication
	 * is not possible with the server because of network or other problems.
	 */
	public void test() throws ServerNotAvailableException;
	
	/**
	 * Get the name identifying the vendor used for this connection. 
	 * Note that only one vendor can be associated with a connection.
	 * 
	 * @see com.tibco.runtime.pool.Vendor
	 * 
	 * @throws AllocationException getting a Connection was unsuccessful.
	 * @throws ServerNotAvailableException Backend server might be down.
	 * 
	 * @return vendor key (in a vendor specific way). The value returned by this
	 * method can be used to look up the instance of Vendor for this connection
	 * from a registry of Vendor objects.
	 */
	public String getVendor() throws AllocationException, ServerNotAvailableException;
	
	/**
	 * Get the Vendor object recognized by this connection.
	 * 
	 * @return the vendor object.
	 * @throws AllocationException if it is not possible to look up a vendor object
	 * for this connection.
	 * @see com.tibco.runtime.pool.Vendor
	 * @throws ServerNotAvailableException backend server might be down.
	 */
	public Vendor getVendorObject() throws AllocationException, ServerNotAvailableException;
}
