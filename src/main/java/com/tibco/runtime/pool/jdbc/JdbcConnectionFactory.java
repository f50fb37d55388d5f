package com.tibco.runtime.pool.jdbc;

import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ConnectionFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;

/**
 * Concrete instance of ConnectionFactory to represent connections to JDBC databases. This factory interface is used
 * by a ConnectionPool for allocating and deallocating connections to the database when required.
 * You can also use JdbcConnectionFactory to construct a pool manually and allocate JdbcConnection objects from it.
 *
 */
public class JdbcConnectionFactory implements ConnectionFactory {

    /**
     * Microsoft vendor name.
     */
    public static final String VENDOR_MICROSOFT = "Microsoft";

    /**
     * Oracle vendor name.
     */
    public static final String VENDOR_ORACLE = "Oracle";

    /**
     * Sybase or Microsoft SQL vendor name, depends how driver responds.
     */
    public static final String VENDOR_SYBASE = "SQL Server";

    /**
     * DB2 vendor name.
     */
    public static final String VENDOR_DB2 = "DB2";

    /**
     * MySql vendor name.
     */
    public static final String VENDOR_MYSQL = "MySQL";

    /**
     * Postgres vendor name.
     */
    public static final String VENDOR_POSTGRES = "PostgreSQL";

    /**
     * Name of JDBC driver being used.
     */
    protected String m_dbDriver = null;

    /**
     * JDBC URL of the data source.
     */
    protected String m_dbSource = null;

    /**
     * Login ID to use for the database connection.
     */
    protected String m_dbLogin = null;

    /**
     * Password to use for the database connection.
     */
    protected String m_dbPassword = null;

    /**
     * Properties for the database connection.
     */
    protected Properties m_dbProps = null;

    /**
     * Name of the connector
     */
    protected String m_name = null;

    /**
     * SQL statements used to test connections for valid responsiveness, one for each vendor.
     */
    static final transient String MICROSOFT_TEST_QUERY = "select CURRENT_TIMESTAMP";

    static final transient String ORACLE_TEST_QUERY = "select sysdate from dual";

    static final transient String SYBASE_TEST_QUERY = "select getdate()";

    /**
     * Allocate new Jdbc JdbcConnectionFactory for specificed parameters.
     *
     * @param driver
     *            Name of JDBC driver representing the data source.
     * @param source
     *            JDBC URL of the data source.
     * @param login
     *            User login ID for connected to database.
     * @param password
     *            User password for connected to database.
     */
    public JdbcConnectionFactory(String driver, String source, String login, String password) throws IllegalArgumentException {
        // With no extra properties, each connection builds a fresh Properties holding just user
        // and password.
        this(driver, source, login, password, null);
    }

    /**
     * Allocate new Jdbc JdbcConnectionFactory for specificed parameters including additional driver properties.
     *
     * @param driver
     *            Name of JDBC driver representing the data source.
     * @param source
     *            JDBC URL of the data source.
     * @param login
     *            User login ID for connected to database.
     * @param password
     *            User password for connected to database.
     * @param props
     *            Additional driver properties, may be null.
     */
    public JdbcConnectionFactory(String driver, String source, String login, String password,
            Properties props) throws IllegalArgumentException {
        m_dbDriver = driver;
        m_dbSource = source;
        m_dbLogin = login;
        m_dbPassword = password;
        // The Properties object is kept by reference. Every allocation writes user and password
        // into it.
        m_dbProps = props;
        // for the Oracle driver, reject driver versions before 9
        if (m_dbDriver.equals("oracle.jdbc.driver.OracleDriver")) {
            JdbcConnection conn = null;
            try {
                // The probe goes through allocate(), so it uses the same driver loading and
                // property setup as pooled connections.
                conn = (JdbcConnection) allocate();
                // get database version information
                DatabaseMetaData meta = ((Connection) conn.getHandle()).getMetaData();
                // The check applies only when the product name is exactly "Oracle", and it
                // compares the driver's major version, not the database's.
                if (conn.getVendor().equals(VENDOR_ORACLE)) {
                    if (meta.getDriverMajorVersion() < 9) {
                        throw new IllegalArgumentException("Oracle thin driver not supported for versions before Oracle9. " +
                                "Please use the Merant Oracle driver for versions before Oracle9 or upgrade to Oracle9 or later.");
                    }
                }
            } catch (IllegalArgumentException ex1) {
                // The version rejection is rethrown to the caller. Every other failure, including
                // an unreachable server, is swallowed and the factory is still built.
                throw ex1;
            } catch (Throwable ex) {
                // only unsupported thin driver versions are reported,
                // all other problems are ignored here
                return;
            } finally {
                // This runs even after the early return. A failure here propagates from finally
                // and replaces any pending IllegalArgumentException.
                if (conn != null) {
					conn.destroy();
				}
            }
        }
    }

    /**
     * Return the name of the JDBC driver representing the data source.
     */
    public String getDriver() {
        return m_dbDriver;
    }

    /**
     * Get the fully qualified JDBC driver URL used for naming this data source.
     */
    public String getSourceURL() {
        return m_dbSource;
    }

    /**
     * The login ID used to access the data source.
     */
    public String getLogin() {
        return m_dbLogin;
    }

    /**
     * The password used to access the data source.
     */
    public String getPassword() {
        return m_dbPassword;
    }

    /**
     * Allocate a new JdbcConnection for use by a ConnectionPool.
     */
    @Override
    public com.tibco.runtime.pool.Connection allocate() throws AllocationException, ServerNotAvailableException {
        // Each call opens a new physical connection; nothing is reused at this level.
        return new JdbcConnection(this);
    }

    /**
     * Deallocate the underlying JdbcConnection.
     */
    @Override
    public void destroy(com.tibco.runtime.pool.Connection conn) {
        ((JdbcConnection) conn).destroy();
    }

    /**
     * The name of the connector to the server.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * The name of the connector to the server.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns a string representation for the connection factory.
     */
    @Override
    public String toString() {
        // The password is left out, so the output is URL, "@", login.
        return getSourceURL() + "@" + getLogin();
    }

    /**
     * @return Returns the properties for the database connection.
     */
    public Properties getProperties() {
        // The object is returned by reference, and JdbcConnection writes user and password into
        // it.
        return m_dbProps;
    }
}
