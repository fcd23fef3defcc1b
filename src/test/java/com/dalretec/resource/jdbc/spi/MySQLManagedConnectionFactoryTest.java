/*
 * Checks the MySQL managed connection factory against a database server, with the test acting as
 * the application server. Each test builds a factory from system properties, then gets connections
 * and proves them usable by running a one-row query. The first test checks that factories with
 * equal settings compare equal and reuse each other's connections, while a changed setting does
 * not. The second checks that closing a handle sends a close event and leaves the managed
 * connection usable. The third uses the connection factory alone, as a DataSource.
 */
package com.dalretec.resource.jdbc.spi;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;
import javax.sql.DataSource;

import org.junit.Test;

/** The test plays the application server's part. */
public class MySQLManagedConnectionFactoryTest
{
    /** The server of system properties mysql.host, mysql.port (loopback 3306), user and database test. */
    static MySQLManagedConnectionFactory factory()
    {
        // Each call builds a new factory with the same settings, so two results compare equal; an
        // unset property falls back to its default, such as port "3306", passed as a string.
        MySQLManagedConnectionFactory f = new MySQLManagedConnectionFactory();
        f.setServerName(System.getProperty("mysql.host", "127.0.0.1"));
        f.setPortNumber(System.getProperty("mysql.port", "3306"));
        f.setDatabaseName(System.getProperty("mysql.database", "test"));
        f.setUser(System.getProperty("mysql.user", "test"));
        f.setPassword(System.getProperty("mysql.password", "test"));
        return f;
    }

    static int selectSeven(Connection c) throws Exception
    {
        // try-with-resources closes the result set before the statement; the query returns a
        // single row holding 7.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT 7"))
        {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    public void aManagedConnectionRunsAQueryAndIsMatchedByAnEqualFactory() throws Exception
    {
        MySQLManagedConnectionFactory f = factory();
        ManagedConnection mc = f.createManagedConnection(null, null);
        try
        {
            assertEquals(7, selectSeven((Connection) mc.getConnection(null, null)));
            MySQLManagedConnectionFactory equal = factory();
            assertEquals(f, equal);
            assertEquals(f.hashCode(), equal.hashCode());
            // A set holding only mc: a factory equal to f must return that same instance, not a
            // copy.
            assertSame(mc, equal.matchManagedConnections(Collections.singleton(mc), null, null));

            MySQLManagedConnectionFactory other = factory();
            // One changed setting makes the factory unequal to f, so it matches none of f's
            // connections and returns null.
            other.setTreatBinaryAsChar(Boolean.TRUE);
            assertFalse(f.equals(other));
            assertNull(other.matchManagedConnections(Collections.singleton(mc), null, null));
        }
        finally
        {
            // destroy runs in finally, so the physical connection is released even when an
            // assertion fails.
            mc.destroy();
        }
    }

    @Test
    public void closingTheHandleTellsTheApplicationServer() throws Exception
    {
        ManagedConnection mc = factory().createManagedConnection(null, null);
        final List<ConnectionEvent> closed = new ArrayList<ConnectionEvent>();
        mc.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event) { closed.add(event); }
            // Any error event fails the test at once, so a close that reports an error is caught.
            public void connectionErrorOccurred(ConnectionEvent event) { fail("error event"); }
            public void localTransactionStarted(ConnectionEvent event) { }
            public void localTransactionCommitted(ConnectionEvent event) { }
            public void localTransactionRolledback(ConnectionEvent event) { }
        });
        try
        {
            Connection handle = (Connection) mc.getConnection(null, null);
            handle.close();
            assertEquals(1, closed.size());
            // The event carries the exact handle that was closed; the next lines show that closing
            // ends only the handle, not the managed connection.
            assertSame(handle, closed.get(0).getConnectionHandle());
            assertEquals(7, selectSeven((Connection) mc.getConnection(null, null)));
        }
        finally
        {
            mc.destroy();
        }
    }

    @Test
    public void theConnectionFactoryGivesConnectionsWithoutAnApplicationServer() throws Exception
    {
        // No connection manager is passed, so the returned factory is used directly as a
        // DataSource.
        DataSource ds = (DataSource) factory().createConnectionFactory();
        try (Connection c = ds.getConnection())
        {
            assertEquals(7, selectSeven(c));
        }
    }
}
