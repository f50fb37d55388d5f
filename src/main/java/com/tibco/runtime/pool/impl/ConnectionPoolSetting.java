/*
 * Adds the connection factory, the server ping interval and removal of a single connection to the
 * object pool settings and the ConnectionPool contract.
 */
package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionPool;

public interface ConnectionPoolSetting extends ObjectPoolSetting, ConnectionPool
{
	ConnectionFactory getConnectionFactory();
	void setConnectionFactory(ConnectionFactory factory);
	long getServerPingInterval();
	void setServerPingInterval(long timeout);
	public void removeConnection(Connection c);
}
