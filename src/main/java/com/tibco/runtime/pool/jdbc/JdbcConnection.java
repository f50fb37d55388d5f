package com.tibco.runtime.pool.jdbc;

import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.Connection;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.Vendor;
import com.tibco.sdk.tools.MTrace;

import java.lang.reflect.InvocationTargetException;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Concrete class to represent a JDBC database connection.
 *
 */
public class JdbcConnection implements Connection {
	/**
	* The connection to the JDBC server.
	*/
	private transient java.sql.Connection m_connection = null;

	/**
	* Cached vendor string.
	*/
	private String m_vendor;

	/**
	* SQL statements used to test connections for valid responsiveness,
   * one for each supported db vendor.
	*/
	static final transient String MICROSOFT_TEST_QUERY  = "select CURRENT_TIMESTAMP";
   static final transient String ORACLE_TEST_QUERY     = "select sysdate from dual";
	static final transient String SYBASE_TEST_QUERY     = "select getdate()";
   static final transient String DB2_TEST_QUERY        = "select CURRENT TIMESTAMP FROM sysibm.sysdummy1";
   static final transient String MYSQL_TEST_QUERY      = "SELECT COUNT(*)  FROM dual";
   static final transient String POSTGRES_TEST_QUERY   = "select CURRENT_TIMESTAMP";

	/**
	* Maximum idle time of a connection.
	*/
	static final transient int MAX_IDEL_TIME = 30000;

   /**
    * Interval for checking the idle time of a connection.
    */
   static final transient int IDEL_TIME_CHECK_INTERVAL = 30000;

    /**
    * Connection factory used to create this connection and to get its properties.
    */
   private transient ConnectionFactory mConnectionFactory;

	/**
   * Allocate a new JDBC connection.
   */
	JdbcConnection(JdbcConnectionFactory connector) throws AllocationException, ServerNotAvailableException  {
		super();
		try {
			mConnectionFactory = connector;
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection looks up a driver for the URL. A missing class surfaces as
			// AllocationException.
			Class.forName(connector.getDriver());
			Properties props = connector.getProperties();
			if (props == null)
				props = new Properties();
			// The factory's Properties object is written to directly when it has one, not a copy.
			// Login and password must be non-null, because Properties rejects null values.
			props.setProperty("user", connector.getLogin());
			props.setProperty("password", connector.getPassword());
			// The new connection is then handed to unlockMerantConnection with a null key, so the
			// prefix check there always passes. Driver classes other than the extension type are
			// left untouched.
			m_connection = DriverManager.getConnection(connector.getSourceURL(), props);
         // Unlock the connection if it comes from a Merant driver.
         unlockMerantConnection(m_connection, null);
			// The isolation level is read only while debug tracing is active, so normal allocation
			// makes no extra driver call for it.
			if (getLogger() != null && getLogger().isRoleActive("debugRole")){
				int isolation = m_connection.getTransactionIsolation();
				getLogger().debug("debugRole","Pool","Database TransactionIsolation : " + getTransactionIsolationName(isolation), null);
			}

		}
		catch (ClassNotFoundException e1) {
			// A missing driver class is reported as AllocationException, unlike connection
			// failures below.
			throw new AllocationException(getConnectionFactory(), e1);
		}
		catch (SQLException e2) {
			// Any SQL failure is reported as ServerNotAvailableException, whether it comes from
			// connecting or from reading the isolation level. A connection already opened is
			// closed first.
			try {
				destroy();
			} catch (ServerNotAvailableException e) {
				// the original failure is the one reported
			}
			throw new ServerNotAvailableException(getConnectionFactory(), e2);
		}
	}

	/**
	* Destroy this connection by closing the internal connection.
	*/
	void destroy() throws ServerNotAvailableException {
		// A second destroy finds the handle null and does nothing.
		if(m_connection != null) {
			try {
				// first roll back transactions for open connections
				// then close the connection
				// and last set the internal m_connection to null
				try{
					// Rollback runs before close so that open work is discarded explicitly rather
					// than left to the driver's close behaviour. A failed rollback must not
					// prevent the close.
					m_connection.rollback();
				}catch(Exception e){
					// rollback failures are ignored
				}
				m_connection.close();
				m_connection = null;
			}
			catch (SQLException e) {
				// just set to null and propagate exception
				m_connection = null;
				throw new ServerNotAvailableException(getConnectionFactory(), e);
			}
		}
	}

	/**
	* @return true if connection is valid, false otherwise.
	*/
	public boolean checkIsValid() {
		// This only means "not destroyed" and makes no database call; test() checks liveness.
		return (m_connection != null);
	}

	/**
	* Return the underlying JDBC connection dependent handle for this connection.
	*/
	@Override
	public Object getHandle() {
		// After destroy, every pass-through method fails here with IllegalArgumentException
		// instead of a NullPointerException.
		if (checkIsValid() == false)
			throw new IllegalArgumentException("+" + System.currentTimeMillis() + "Connection is no longer valid: " + this);
		return m_connection;
	}

	/**
	* Test this connection to verify it is alive and in a ready state.
	*/
	@Override
	public void test() throws ServerNotAvailableException {
		Statement stmt = null;
		ResultSet rs = null;
		if (checkIsValid() == false)
			throw new IllegalArgumentException("Connection is no longer valid: " + this);
		try {
			stmt = m_connection.createStatement();
			// Vendors are matched by substring in this order, and the first hit wins. Any other
			// product name, including the "unknown:" fallback, gets the generic query.
			String vendor = getVendor();
			if (vendor.indexOf("Microsoft") != -1)
				rs = stmt.executeQuery(MICROSOFT_TEST_QUERY);
			else if (vendor.indexOf("Oracle") != -1)
				rs = stmt.executeQuery(ORACLE_TEST_QUERY);
			else if (vendor.indexOf("SQL Server") != -1)
				rs = stmt.executeQuery(SYBASE_TEST_QUERY);
			else if (vendor.indexOf("DB2") != -1)
				rs = stmt.executeQuery(DB2_TEST_QUERY);
         else if (vendor.indexOf("MySQL") != -1)
            rs = stmt.executeQuery(MYSQL_TEST_QUERY);
         else if (vendor.indexOf("PostgreSQL") != -1)
            rs = stmt.executeQuery(POSTGRES_TEST_QUERY);
			else {
				// generic query for other types of databases
				rs = stmt.executeQuery("select count(*) from SYSUSERS");
			}
		}
		catch (SQLException e1) {
			throw new ServerNotAvailableException(getConnectionFactory(), e1);
		}
		finally {
			// Both resources are closed even if the first close fails, and the first close error
			// is the one reported. An exception thrown from this finally block replaces one raised
			// by the query.
			SQLException ex = null;
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				ex = e;
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				ex = (ex != null) ? ex : e;
			}
			if (ex != null) {
				throw new ServerNotAvailableException(getConnectionFactory(), ex);
			}
		}
	}

	/**
	* Return String representing the database vendor name.
	*/
	@Override
	public String getVendor() {
		if (checkIsValid() == false)
			throw new IllegalArgumentException("Connection is no longer valid: " + this);
		if (m_vendor == null) {
			try {
				// The name is cached after the first lookup. A failed lookup is cached too, as
				// "unknown:" plus the exception, and is not retried.
				m_vendor = m_connection.getMetaData().getDatabaseProductName();
			} catch (SQLException e) {
				m_vendor = "unknown:" + e;
			}
		}
		return m_vendor;
	}

	/**
	* Return first class object representing the database vendor.
	*/
	@Override
	public Vendor getVendorObject() throws AllocationException, ServerNotAvailableException {
		// JDBC databases have no vendor object; use getVendor() instead
		return null;
	}

	/**
	* Get connector used to create this connection.
	*/
	public ConnectionFactory getConnectionFactory() {
		return mConnectionFactory;
	}

	/**
	* Pass-through method to underlying JDBC connection.
	*/
	public Statement createStatement() throws SQLException {
		return ((java.sql.Connection)getHandle()).createStatement();
	}

	/**
    * Pass-through method to underlying JDBC connection.
    * On MySQL a failing commit is ignored when auto-commit is on.
    */
	public void commit() throws SQLException {
		// skip the commit for Oracle 12 or later and for PostgreSQL when auto-commit is on
      DatabaseMetaData metaData = ((java.sql.Connection)getHandle()).getMetaData();
		// Vendor names are compared exactly here, unlike the substring matching in test().
		if ((getVendor().equals("Oracle")) &&
       (metaData.getDatabaseMajorVersion() >= 12) &&
       (getAutoCommit())){
			return;
		}
      if ((getVendor().equals("PostgreSQL")) &&
        (getAutoCommit())) {
         return;
      }
		// For MySQL, a failed commit is ignored only under auto-commit. Otherwise control falls
		// through, the commit below is issued again, and its exception propagates.
		if (getVendor().equals("MySQL")){
			try {
            ((java.sql.Connection)getHandle()).commit();
            return;
         } catch (Exception ex) {
            if (getAutoCommit()) {
               return;
            }
         }
		}
		((java.sql.Connection)getHandle()).commit();
	}

	/**
	* Pass-through method to underlying JDBC connection.
	*/
	public boolean getAutoCommit() throws SQLException {
		return ((java.sql.Connection)getHandle()).getAutoCommit();
	}

	/**
	* Pass-through method to underlying JDBC connection.
	*/
	public void setAutoCommit(boolean state) throws SQLException {
		((java.sql.Connection)getHandle()).setAutoCommit(state);
		return;
	}

	/**
	 * Pass-through method to underlying JDBC connection.
	 */
	public void close() throws SQLException {
		((java.sql.Connection)getHandle()).close();
	}

	/**
	 * Pass-through method to underlying JDBC connection.
	 */
	public PreparedStatement prepareStatement(String query) throws SQLException {
		return ((java.sql.Connection)getHandle()).prepareStatement(query);
	}

   /**
    * Unlocks the connection if it comes from a Merant DataDirect driver.
    * @param aLicenseKey License key; the connection is only unlocked if it is null or has the expected prefix.
    * @throws SQLException
    */
	public static void unlockMerantConnection(java.sql.Connection conn, String aLicenseKey)
	      throws SQLException {
	   // Any other non-null key returns without touching the connection. When the check passes,
	   // conn must be non-null.
	   if (aLicenseKey == null || aLicenseKey.startsWith("tibcosoftwareinc")) {
			try {
            // Looking the class up by name keeps the extension optional: when it is absent, the
            // exception is swallowed and nothing happens.
            Class extConnx =
				Class.forName("com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection");
	         // The unlock method is invoked reflectively only on instances of the extension type.
	         if (extConnx.isAssignableFrom(conn.getClass())) {
				   extConnx.getDeclaredMethod("unlock", String.class).invoke(conn, "MERANT_UNLOCK_KEY");
	         }
			} catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException ex) {
				// not a Merant driver or it cannot be unlocked
			}
	   }
	}

	/**
	 * Returns the name of the given JDBC transaction isolation level.
	 */
	private String getTransactionIsolationName(int isolation){
		String retValue=null;
		// Any other value, including 0, is reported as TRANSACTION_NONE.
		switch(isolation){
		case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:retValue="TRANSACTION_READ_UNCOMMITTED";break;
		case java.sql.Connection.TRANSACTION_READ_COMMITTED:retValue="TRANSACTION_READ_COMMITTED";break;
		case java.sql.Connection.TRANSACTION_REPEATABLE_READ:retValue="TRANSACTION_REPEATABLE_READ";break;
		case java.sql.Connection.TRANSACTION_SERIALIZABLE:retValue="TRANSACTION_SERIALIZABLE";break;
		default:retValue="TRANSACTION_NONE";break;
		}
		return retValue;
	}

    /**
     * Returns the logger.
     * @return MTrace
     */
    public MTrace getLogger() {
    	// The constructor treats a null result as tracing being off.
    	return Logger.getLogger();
    }
}
