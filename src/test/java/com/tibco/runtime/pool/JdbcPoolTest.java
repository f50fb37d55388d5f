/*
 * Tests a pool of JDBC connections to in-memory H2 databases, reached in-process or through an H2
 * TCP server that the tests start and stop. Each test keeps its pool in the field pool and, when
 * used, the server in server; the After method destroys and stops both, so a test that fails
 * halfway still releases them. The tests check that committed data is shared between pooled
 * connections, that a missing driver class surfaces as an AllocationException, and that broken
 * connections are not counted back in. They also check that the pool reports a stopped server,
 * comes back on its reconnect timer, and drops a dead idle connection when it pings.
 */
package com.tibco.runtime.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.runtime.pool.impl.ConnectionPoolImpl;
import com.tibco.runtime.pool.jdbc.JdbcConnection;
import com.tibco.runtime.pool.jdbc.JdbcConnectionFactory;

import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.Statement;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Test;

public class JdbcPoolTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps a named in-memory database alive after its last connection closes,
     * and INIT runs its statement on every connect, so SYSUSERS exists in each database.
     */
    static final String INIT = ";DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS SYSUSERS(ID INT)";

    Server server;
    int port;
    ConnectionPoolImpl pool;

    @After
    public void stop() {
        if (pool != null) pool.destroy();
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        // The free port is picked once and kept, so a restarted server listens on the same port
        // that an existing pool's URL names; the probe socket is closed before H2 binds it.
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        // -ifNotExists lets a remote client create the mem: database on first connect.
        server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
    }

    JdbcConnectionFactory tcpFactory(String db) {
        return new JdbcConnectionFactory("org.h2.Driver", "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:" + db + INIT, "sa", "");
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row.
     */
    static int count(JdbcConnection c, String sql) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void pooledJdbcConnectionsRunSqlCommitAndTest() throws Exception {
        pool = new ConnectionPoolImpl(1, 2, 0, new JdbcConnectionFactory("org.h2.Driver", "jdbc:h2:mem:jdbcpool" + INIT, "sa", ""));
        JdbcConnection writer = (JdbcConnection) pool.getConnection();
        JdbcConnection reader = (JdbcConnection) pool.getConnection();
        writer.setAutoCommit(false);
        try (Statement s = writer.createStatement()) {
            s.execute("create table orders(id int)");
            s.execute("insert into orders values (1)");
        }
        writer.commit();
        // The reader is a separate pooled connection, so seeing the row shows the writer's commit
        // reached the shared database.
        assertEquals(1, count(reader, "select count(*) from orders"));
        writer.test();
        assertEquals("H2", writer.getVendor());
        pool.returnObject(writer);
        pool.returnObject(reader);

        JdbcConnectionFactory missing = new JdbcConnectionFactory("no.such.Driver", "jdbc:none", "sa", "");
        try {
            missing.allocate();
            fail();
        } catch (AllocationException e) {
            // The message must carry both the cause's class and the missing driver name.
            assertTrue(e.getMessage(), e.getMessage().contains("ClassNotFoundException: no.such.Driver"));
        }
    }

    @Test
    public void brokenConnectionsDoNotGoBackToThePool() throws Exception {
        pool = new ConnectionPoolImpl(1, 1, 0, new JdbcConnectionFactory("org.h2.Driver", "jdbc:h2:mem:broken" + INIT, "sa", ""));
        JdbcConnection closed = (JdbcConnection) pool.getConnection();
        // The connection is destroyed before it goes back, and the in-use count must still drop to
        // 0.
        pool.getConnectionFactory().destroy(closed);
        pool.returnObject(closed);
        assertEquals(0, pool.getCurrentInUseObjects());
        pool.destroy();

        // Every connection from this factory fails test, so getConnection must fail and leave
        // nothing idle.
        pool = new ConnectionPoolImpl(1, 1, 0, new ConnectionFactory() {
            public Connection allocate() {
                return new Connection() {
                    public Object getHandle() { return this; }
                    public void test() { throw new IllegalStateException("the first test fails"); }
                    public String getVendor() { return "none"; }
                    public Vendor getVendorObject() { return null; }
                };
            }
            public void destroy(Connection connection) {}
        });
        try {
            pool.getConnection();
            fail();
        } catch (ServerNotAvailableException expected) {
        }
        assertEquals(0, pool.getCurrentUnusedObjects());
    }

    @Test
    public void poolGoesDormantWhileTheServerIsDownAndReconnects() throws Exception {
        startServer();
        // Stopping at once fixes the port while nothing listens on it.
        server.stop();
        pool = new ConnectionPoolImpl(1, 2, 0, tcpFactory("dormant"));
        pool.setServerReconnectInterval(200);
        try {
            pool.getConnection();
            fail();
        } catch (ServerNotAvailableException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The server is not available for"));
        }
        assertEquals(false, pool.getIsServerUp());
        long start = System.currentTimeMillis();
        try {
            pool.getConnectionWithRetry(3, 400, 100);
            fail();
        } catch (ServerNotAvailableException expected) {
        }
        // The elapsed time must reach 800 ms, so the retry call has to wait between tries rather
        // than fail at once.
        assertTrue(System.currentTimeMillis() - start >= 800);

        startServer();
        // Polls until the 200 ms reconnect timer marks the server up again.
        ObjectAndThreadPoolTest.waitUntil("the reconnect timer wakes the pool", pool::getIsServerUp);
        JdbcConnection c = (JdbcConnection) pool.getConnectionWithRetry(3, 100, 1000);
        c.test();
        pool.returnObject(c);
    }

    @Test
    public void pingDropsADeadIdleConnection() throws Exception {
        startServer();
        pool = new ConnectionPoolImpl(1, 1, 0, tcpFactory("ping"));
        pool.setServerPingInterval(200);
        pool.setServerReconnectInterval(0);
        JdbcConnection first = (JdbcConnection) pool.getConnection();
        pool.returnObject(first);
        server.stop();
        // After the restart the idle connection's socket is dead even though the server answers,
        // so only the 200 ms ping can find it.
        startServer();
        ObjectAndThreadPoolTest.waitUntil("the ping drops the dead connection", () -> !first.checkIsValid());
        JdbcConnection second = (JdbcConnection) pool.getConnection();
        // The pool must build a fresh connection instead of handing back the dropped one.
        assertNotSame(first, second);
        second.test();
        pool.returnObject(second);
    }
}
