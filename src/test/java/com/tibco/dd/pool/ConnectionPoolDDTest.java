/*
 * Reads a connection pool descriptor with one JDBC factory configuration, sets a password, writes
 * the descriptor and reads it back. It then builds a real pool from the re-read values and runs a
 * query through it against an in-memory H2 database. The written password must carry a #! prefix
 * and read back as the plain value. Driver defaults are kept per available driver name, and an
 * unnamed factory configuration does not disturb resolving the selection by name.
 */
package com.tibco.dd.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.archive.helpers.NameValuePairTest;
import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.xml.datamodel.XiFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserTest;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class ConnectionPoolDDTest {

    static final String POOL = "http://www.tibco.com/xmlns/pool";

    /**
     * Each availableDriverName is followed by its own defaults, and the second has a driver but no
     * DSN, so its default DSN reads back as null. The DSN's INIT clause creates SYSUSERS when a
     * connection opens, and DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections
     * close.
     */
    static final String XML = "<pool:ConnectionPoolDD xmlns:pool='" + POOL + "'><n:name xmlns:n='http://www.tibco.com/xmlns/dd'>Orders DB</n:name>"
            + "<pool:JdbcConnectionFactoryConfiguration><pool:configName>h2</pool:configName>"
            + "<pool:availableDriverName>H2</pool:availableDriverName><pool:defaultDriver>org.h2.Driver</pool:defaultDriver>"
            + "<pool:defaultDsn>jdbc:h2:mem:</pool:defaultDsn>"
            + "<pool:availableDriverName>Other</pool:availableDriverName><pool:defaultDriver>x.Driver</pool:defaultDriver>"
            + "<pool:driver>org.h2.Driver</pool:driver><pool:dsn>jdbc:h2:mem:pooldd;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS SYSUSERS(ID INT)</pool:dsn>"
            + "<pool:account>sa</pool:account></pool:JdbcConnectionFactoryConfiguration>"
            + "<pool:serverPingInterval>60000</pool:serverPingInterval><pool:serverRetryInterval>5000</pool:serverRetryInterval>"
            + "<pool:expiryInterval>30000</pool:expiryInterval><pool:minSize>1</pool:minSize><pool:maxSize>2</pool:maxSize>"
            + "<pool:selectedConnectionFactoryConfigurationName>h2</pool:selectedConnectionFactoryConfigurationName></pool:ConnectionPoolDD>";

    @Test
    public void readsWritesAndOpensARealConnectionThroughThePool() throws Exception {
        ConnectionPoolDD dd = new ConnectionPoolDD();
        dd.fromXiNode(XiParserTest.parse(XML).getFirstChild());
        JdbcConnectionFactoryConfiguration jdbc = (JdbcConnectionFactoryConfiguration) dd.getSelectedConnectionFactoryConfiguration();
        // The password is set after parsing, so what the later assertions check is its written
        // form and its read-back.
        jdbc.setPassword("s3cret".toCharArray());

        XiNode written = dd.toXiNode(new XiFactory());
        XiNode jdbcNode = null;
        for (Iterator i = written.getChildren(); i.hasNext();) {
            XiNode c = (XiNode) i.next();
            // Text and other non-element children have no name, hence the null check; if several
            // children match, the last one is kept.
            if (c.getName() != null && c.getName().getLocalPart().equals("JdbcConnectionFactoryConfiguration")) jdbcNode = c;
        }
        assertTrue(NameValuePairTest.child(jdbcNode, POOL, "password").startsWith("#!"));
        ConnectionPoolDD copy = new ConnectionPoolDD();
        copy.fromXiNode(written);
        assertEquals("Orders DB", copy.getName());
        assertEquals(2, copy.getMaxSize());
        assertEquals(60000, copy.getServerPingInterval());
        JdbcConnectionFactoryConfiguration read = (JdbcConnectionFactoryConfiguration) copy.getSelectedConnectionFactoryConfiguration();
        List defaults = read.getAvailableDriverDefaults();
        assertEquals(2, defaults.size());
        assertEquals("jdbc:h2:mem:", ((AvailableDriverDefault) defaults.get(0)).getDefaultDsn());
        assertNull(((AvailableDriverDefault) defaults.get(1)).getDefaultDsn());
        assertEquals("s3cret", new String(read.getPassword()));

        // Pool bounds and expiry come from the re-read descriptor, here a minimum of 1 and a
        // maximum of 2, and connections come from the selected configuration's factory.
        ConnectionPoolImpl pool = new ConnectionPoolImpl(copy.getMinSize(), copy.getMaxSize(), copy.getExpiryInterval(), read.getConnectionFactory());
        try {
            JdbcConnection connection = (JdbcConnection) pool.getConnection();
            try (ResultSet rs = connection.createStatement().executeQuery("select count(*) from SYSUSERS")) {
                assertTrue(rs.next());
                // The table was just created by INIT, so the count is 0.
                assertEquals(0, rs.getInt(1));
            }
            // The connection goes back to the pool before destroy, and destroy runs even if the
            // query throws.
            pool.returnObject(connection);
        } finally {
            pool.destroy();
        }

        ConnectionPoolDD nameless = new ConnectionPoolDD();
        // An empty factory configuration inserted ahead of the named one still lets the selection
        // resolve to h2.
        nameless.fromXiNode(XiParserTest.parse(XML.replace("<pool:JdbcConnectionFactoryConfiguration>",
                "<pool:JdbcConnectionFactoryConfiguration/><pool:JdbcConnectionFactoryConfiguration>")).getFirstChild());
        assertEquals("h2", nameless.getSelectedConnectionFactoryConfiguration().getName());
    }
}
