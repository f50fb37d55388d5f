package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ConnectionPool;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.TimeoutException;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.runtime.pool.ldap.LdapConnection;
import com.tibco.util.exception.LocalizedException;

import java.util.TimerTask;

/**
 * Basic implementation of a connection pool.
 */
public class ConnectionPoolImpl extends ObjectPoolImpl implements ConnectionPoolSetting
{
	/**
	 * 300000 ms is 5 minutes; 5000 ms is 5 seconds.
	 */
	protected long                 m_serverPingInterval            = 300000L;						//5 minutes default ping interval 
	protected long                 m_serverReconnectInterval       = 5000L;						// 5 seconds
	protected long                 m_defaultWaitTimeoutInterval    = 0L;
	protected transient ConnectionFactory m_connectionFactory = null;
	private boolean				isDormant = false;
	private Throwable dormantCause;
	
	synchronized boolean isDormant()
	{
		return isDormant; 
	}
	
	/**
	 * Marks the server as being down.
	 */
	synchronized void markDormant(Throwable cause)
	{
		// A null cause is replaced, so getAvailableObject never builds its exception from a null
		// dormantCause.
		isDormant = true;
		if(cause==null)
			cause = new Exception("Unknown");
		dormantCause = cause;
		if (DEBUG) debug(this, "Marked as dormant");
	}
	
	/**
	 * Marks the server as being up
	 */
	synchronized void markAwake()
	{
		isDormant = false;
		if (DEBUG) debug(this, "Marked as awake");
		// Wakes every thread waiting on this pool's monitor.
		notifyAll();
	}

	/**
	 * Creates an instance of ConnectionPoolImpl. It must be configured before being used.
	 */
	public ConnectionPoolImpl()
	{
	}

	/**
	 * @param minSize the minimum number of objects (connections) that are maintained in the pool.
	 * @param maxSize the maximum number of objects (connections) that can be maintained in the pool.
	 * @param timeout the timeout in milliseconds passed to the object pool.
	 * @param f The factory to be used to generate and destroy objects (connections)
	 * @throws ServerNotAvailableException 
	 */
	public ConnectionPoolImpl(int minSize, int maxSize, long timeout, ConnectionFactory f) throws ServerNotAvailableException
	{
		super(minSize, maxSize, timeout);
		this.m_connectionFactory = f;
	}

	protected boolean isSchedulerThreadEnabled()
	{
		// The scheduler is needed if either the ping or the reconnect interval is positive.
		return super.isSchedulerThreadEnabled() || getServerPingInterval()>0 || getServerReconnectInterval()>0; 
	}
	
	protected void init() throws AllocationException
	{
		boolean needsPing = false;
		synchronized(this)
		{
			// Only the call that performs initialization sets needsPing. The test connection is
			// taken after this block is left.
			// A destroyed pool is not initialized: it has no timer left to schedule on.
			if(!m_isInitialized && isValid())
			{
				super.init();
				needsPing=true;
				if(getServerPingInterval()>0)
				{
					m_scheduler.schedule(new PingEventHandler(), getServerPingInterval(), getServerPingInterval());
				}
				if(getServerReconnectInterval()>0)
				{
					m_scheduler.schedule(new ReconnectEventHandler(), getServerReconnectInterval(), getServerReconnectInterval());
				}
			}
		}
		if(needsPing)
		{
			Connection connection = null;
			try
			{
				// Waits as long as the ping interval, or 60000 ms when pinging is disabled.
				connection = getConnection(m_serverPingInterval!=0?m_serverPingInterval:60000);
				connection.test();
			} catch(TimeoutException e)
			{
				// A timeout means the pool is busy, not that the server is down, so the pool stays
				// awake.
				return;
			}
			catch (Throwable e) 
			{
				// Any other failure marks the pool dormant and clears it. The finally then returns
				// the connection, which returnObject ignores while dormant.
				markDormant(e);
				removeAllObjects();
				return;
			} finally
			{
				if(connection!=null)
					returnObject(connection);
			}
		}
	}
	
	public boolean getIsServerUp()
	{
		return !isDormant();
	}
	
	/**
	 * Marks the server as being down and removes all the objects from the pool
	 * if it was not already marked as down.
	 * @param cause the exception that indicates that the server is down
	 * @throws ServerNotAvailableException in all cases, to indicate the server is not available
	 */
	public synchronized void markServerDown(Throwable cause)
		throws ServerNotAvailableException
	{
		// Only the first call clears the pool; every call throws.
		if(!isDormant())
		{
			markDormant(cause);
			removeAllObjects();
		}
		throw new ServerNotAvailableException(this, cause);
	}

	/**
	 * Checks whether the given failure means the server is down. If the connection
	 * still works nothing happens; otherwise the connection is removed and a new one
	 * is tested to decide whether the whole pool must be marked as dormant.
	 * @param cause the failure that occurred
	 * @param connection the connection on which the failure occurred, may be null
	 * @exception ServerNotAvailableException the server is not available
	 */
	public synchronized void markServerDownIfRequired(Throwable cause, Connection connection)
		throws ServerNotAvailableException
	{
		// An IllegalArgumentException whose message starts with InterruptedException's class name
		// counts as an interruption, not a server failure.
		if( cause instanceof IllegalArgumentException && cause.getMessage() != null &&
			 cause.getMessage().startsWith(InterruptedException.class.getName())) 
				return;
			 
		if(isDormant())
		{
			throw new ServerNotAvailableException(this, cause);
		}
		
		if(getLogger()!=null)
			getLogger().debug("errorRole", "Pool", LocalizedException.getExceptionStackTrace(cause), null);
		
		try
		{
			// A null connection skips the test and counts as still working.
			if(null!=connection)
				connection.test();
			return;
		} catch(Throwable th)
		{
			// Probes with a fresh factory connection that never enters the pool. On success only
			// idle objects are dropped; on failure the pool goes dormant and everything is
			// removed. Both paths throw.
			removeConnection(connection);
			Connection c = null;
			try
			{
				c = m_connectionFactory.allocate();
				c.test();
				this.removeAllAvailableObjects();
			} catch(Throwable t)
			{
				markDormant(cause);
				removeAllObjects();
			} finally
			{
				if(c!=null)
					m_connectionFactory.destroy(c);
			}
			throw new ServerNotAvailableException(this, cause);
			
		}
	}

	public ConnectionFactory getConnectionFactory()
	{
		return m_connectionFactory;
	}
	public void setConnectionFactory(ConnectionFactory f)
	{
		this.m_connectionFactory = f;
	}

	public Connection getConnection()
		throws AllocationException, ServerNotAvailableException
	{
		try {
			return getConnection(m_defaultWaitTimeoutInterval);
		} catch (TimeoutException e) {
			// The no-argument form turns a timeout into AllocationException.
			throw new AllocationException((ConnectionPool) this, (Exception) e);
		}
	}

	public synchronized Object getObject(long timeOutInterval)
		throws AllocationException, TimeoutException, ServerNotAvailableException, IllegalArgumentException
	{
		try
		{
			return super.getObject(timeOutInterval);
		} catch(ServerNotAvailableException e)
		{
			// A server failure seen while allocating marks the pool dormant before rethrowing.
			markDormant(e.getCause());
			throw e;
		}
	}
	
	protected synchronized Object getAvailableObject()
		throws ServerNotAvailableException,
			   AllocationException
	{
		if(isDormant())
		{
			if (DEBUG) debug(this, " no available object - dormant");
			throw new ServerNotAvailableException(this, dormantCause);
		}
		return super.getAvailableObject();
	}
	
	/**
	 * Returns a connection to the pool. 
	 */
	public synchronized void returnObject(Object object)
	{
		// While dormant, returned objects are not put back into the pool.
		if(isDormant()) return;
		super.returnObject(object);
	}
	
	protected synchronized boolean isObjectAvailable()
	{
		if(isDormant()) return false;
		return super.isObjectAvailable();
	}
	
	/**
	 * Retrieves a connection to the database.
	 * @param millis time in milliseconds to wait for connection
	 * @return a connection object
	 * @exception AllocationException connection could not be allocated
	 */
	public Connection getConnection(long millis)
		throws AllocationException, ServerNotAvailableException, TimeoutException
	{
		return (Connection)getObject(millis);
	}

	/**
	 * Sets the timeout for getting a connection.
	 * @param millis timeout in ms within db will attempts to get a connection
	 */
	public void setDefaultWaitTimeoutInterval(long millis)
	{
		m_defaultWaitTimeoutInterval = millis;
	}

	/**
	 * Gets the timeout for getting a connection.
	 * @return default timeout in ms for getConnection()
	 */
	public long getDefaultWaitTimeoutInterval()
	{
		return this.m_defaultWaitTimeoutInterval;
	}

	/**
	 * Returns a connection to the pool. 
	 */
	public void returnObject(Connection connection)
	{
		// Callers holding a Connection-typed reference land here. JDBC or LDAP connections that
		// fail checkIsValid are removed from the pool instead of being returned to it; the others
		// go through returnObject(Object), which keeps them out while the pool is dormant.
		if ((connection instanceof JdbcConnection) && (!((JdbcConnection) connection).checkIsValid()))
		{
			removeConnection(connection);
			return;
		}
		if ((connection instanceof LdapConnection) && (!((LdapConnection) connection).checkIsValid()))
		{
			removeConnection(connection);
			return;
		}
		returnObject((Object) connection);
	}
	
	/**
	 * Removes a connection from the pool. 
	 */
	public void removeConnection(Connection connection)
	{
		if(connection==null)
			return;
		super.removeObject(connection);
	}
	
	/**
	 * Gets the value of the serverPingInterval property
	 */
	public long getServerPingInterval()
	{
		return m_serverPingInterval;
	}
	
	/**
	 * Sets the value of the serverPingInterval property.
	 * If 0 the server will not be regularly pinged to see if it is up.
	 * <br>The default value is five minutes.
	 * @param serverPingInterval the interval for this operation in milliseconds
	 */
	public void setServerPingInterval(long serverPingInterval)
	{
		m_serverPingInterval = serverPingInterval;
	}
	/**
	 * Gets the server reconnect interval. If a server is considered down it will attempt
	 * reconnecting with this frequency.
	 * If 0, no automatic attempt to reconnect will be made.
	 * @return the current setting in milliseconds.
	 */
	public long getServerReconnectInterval()
	{
		return m_serverReconnectInterval;
	}
	
	/**
	 * Sets the server reconnect interval. If a server is considered down it will attempt
	 * reconnecting with this frequency.
	 * If 0, no automatic attempt to reconnect will be made.
	 */
	public void setServerReconnectInterval(long reconnectInterval)
	{
		m_serverReconnectInterval = reconnectInterval;
	}
	
	/**
	 * If a server is down attempt to reconnect every period
	 */
	class ReconnectEventHandler extends TimerTask
	{
		/**
		 * The dormant info message is logged once per dormant period and re-armed after a
		 * successful reconnect.
		 */
		protected boolean mLogDormantMessage = true;
		ReconnectEventHandler()
		{
		}
		public void run()
		{
			if(!isDormant()) 
			{
				return;
			}
			if (DEBUG) debug(this, "reconnect: attempting");
			if((getLogger()!=null) && getLogger().isRoleActive("debugRole"))
				getLogger().debug("debugRole", "Pool", "Firing reconnect event handler ("+getName()+")", null);
			if(mLogDormantMessage)
			{
				if(getLogger()!=null)
					getLogger().debug("infoRole", "Pool", "Connection Pool found dormant ("+getName()+"). Will attemp reconnecting every "+getServerReconnectInterval()/1000+" seconds.", null);
				mLogDormantMessage=false;
			}
			Connection connection = null;
			try
			{
				// Uses the factory directly, because the pool itself refuses objects while
				// dormant. The probe is always destroyed in the finally and never pooled.
				connection = m_connectionFactory.allocate();
				connection.test();
				if (DEBUG) debug(this, "reconnect: success");
				if((getLogger()!=null) && getLogger().isRoleActive("debugRole"))
					getLogger().debug("debugRole", "Pool", "Connection pool established ("+getName()+")", null);
				if(getLogger()!=null)
					getLogger().debug("infoRole", "Pool", "Connection pool established ("+getName()+")", null);
				mLogDormantMessage = true;
				// The pool wakes only after the probe connection passes test.
				markAwake();				
			} catch(ServerNotAvailableException e)
			{
				// Ignore. Retry on next schedule
			} catch (AllocationException e)
			{
				// Ignore. Retry on next schedule
				if(getLogger()!=null)
					getLogger().debug("errorRole", "Pool", getExceptionStackTrace(e), null);
				
			} finally
			{
				if(connection!=null)
					m_connectionFactory.destroy(connection);
			}
		
		}
	}
	
	/**
	 * If a server is up ping periodically to reduce the probability that a connection
	 * is not available the next time a connection is requested.
	 */
	class PingEventHandler extends TimerTask
	{
		PingEventHandler()
		{
		}
		public void run()
		{
			if(isDormant()) 
			{
				return;
			}
			if((getLogger()!=null) && getLogger().isRoleActive("debugRole"))
				getLogger().debug("debugRole", "Pool", "Firing ping event handler", null);
			if(DEBUG) debug(this, "Ping");
			Connection connection = null;
			try
			{
				// A 100 ms wait keeps the ping from blocking the timer when the pool is busy. A
				// timeout just skips this ping.
				connection = getConnection(100);
				connection.test();
			} catch(Throwable e)
			{
				// Ping did not succeed so kill the 
				// connection
				if(null!=connection)
				{
					// A failed connection is taken out of the in-use set and destroyed. Nulling it
					// keeps the finally from returning it.
					m_inUseObjects.remove(connection);
					destroy(connection);
					connection = null;
				}
			} finally
			{
				if(connection!=null)
					returnObject(connection);
			}
		}
	}




	public Object allocate() throws AllocationException, ServerNotAvailableException
	{
		return getConnectionFactory().allocate();
	}
	
	public void destroy(Object object)
	{
		getConnectionFactory().destroy((Connection)object);
	}
	
	/**
	 * Destroys the pool when it is finalized.
	 */
	public void finalize()
	{
		destroy();
	}

	
	
	/**
	 * The first ServerNotAvailableException is kept and timeouts only count as tries. If every try
	 * timed out, or maxTries is 0 or less, the exception thrown has a null cause.
	 */
	public Connection getConnectionWithRetry(int maxTries, long retryDelay, long waitTimeout)
	{
		ServerNotAvailableException lastException = null;
		int tries = 0;
		while(tries < maxTries)
		{
			try
			{
				return getConnection(waitTimeout);
			} catch(ServerNotAvailableException e)
			{
				if (lastException == null) lastException = e;
			} catch(TimeoutException e)
			{
			}
			tries++;
			if (tries < maxTries) {
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (lastException == null)
		{
			lastException=new ServerNotAvailableException(this, null);
		}
		throw lastException;
	}
}
