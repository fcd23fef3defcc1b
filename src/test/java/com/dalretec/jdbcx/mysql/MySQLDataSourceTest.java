/*
 * Runs MySQLDataSource against a live server named by system properties. It covers plain
 * connections, a pooled connection's handle and close events, and XA branches that are committed,
 * rolled back or recovered. It also checks that server XA errors become XAException codes.
 * dataSource(), one() and xid() are shared helpers; each test opens its own connections and closes
 * them before it ends.
 */
package com.dalretec.jdbcx.mysql;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

public class MySQLDataSourceTest
{
    /** The server of system properties mysql.host, mysql.port (loopback 3306), user and database test. */
    static MySQLDataSource dataSource()
    {
        // Every value can be overridden by a mysql.* system property.
        MySQLDataSource ds = new MySQLDataSource();
        ds.setServerName(System.getProperty("mysql.host", "127.0.0.1"));
        ds.setPortNumber(Integer.parseInt(System.getProperty("mysql.port", "3306")));
        ds.setDatabaseName(System.getProperty("mysql.database", "test"));
        ds.setUser(System.getProperty("mysql.user", "test"));
        ds.setPassword(System.getProperty("mysql.password", "test"));
        return ds;
    }

    static Object one(Connection c, String sql) throws SQLException
    {
        // Returns the first column of the first row. Statement and result set are closed even when
        // the row assertion fails.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
        {
            assertTrue(rs.next());
            return rs.getObject(1);
        }
    }

    static Xid xid(final int format, final String gtrid, final String bqual)
    {
        // A fresh Xid whose two ids are encoded with the platform default charset, giving a new
        // array on each call.
        return new Xid()
        {
            public int getFormatId() { return format; }
            public byte[] getGlobalTransactionId() { return gtrid.getBytes(); }
            public byte[] getBranchQualifier() { return bqual.getBytes(); }
        };
    }

    @Test
    public void givesAConnectionToTheNamedDatabase() throws SQLException
    {
        MySQLDataSource ds = dataSource();
        try (Connection c = ds.getConnection())
        {
            assertEquals(ds.getDatabaseName(), one(c, "SELECT DATABASE()"));
        }
    }

    @Test
    public void aWrongPortGivesAnSQLException() throws Exception
    {
        MySQLDataSource ds = dataSource();
        // Port 0 takes a free port, and closing the socket right away leaves nothing listening on
        // it.
        try (ServerSocket free = new ServerSocket(0))
        {
            ds.setPortNumber(free.getLocalPort());
        }
        try
        {
            ds.getConnection().close();
            fail("connected to a port where no server listens");
        }
        catch (SQLException expected)
        {
        }
    }

    @Test
    public void aPooledConnectionTellsWhenItsHandleClosesAndGivesAnother() throws SQLException
    {
        PooledConnection pc = dataSource().getPooledConnection();
        final List<ConnectionEvent> closed = new ArrayList<ConnectionEvent>();
        pc.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event) { closed.add(event); }
            public void connectionErrorOccurred(ConnectionEvent event) { fail("error event"); }
        });
        try
        {
            Connection first = pc.getConnection();
            Statement s = first.createStatement();
            assertSame(first, s.getConnection());
            // Closing the handle must raise exactly one connectionClosed event, and its source
            // must be the pooled connection.
            first.close();
            assertEquals(1, closed.size());
            assertSame(pc, closed.get(0).getSource());
            try
            {
                // A statement made from a closed handle must no longer run.
                s.executeQuery("SELECT 1");
                fail("a statement of a closed handle ran");
            }
            catch (SQLException expected)
            {
            }
            // The pooled connection hands out a new handle after the first one is closed.
            Connection second = pc.getConnection();
            // Read through Number, since the integer type of the column is not fixed.
            assertEquals(2L, ((Number) one(second, "SELECT 2")).longValue());
            second.close();
            assertEquals(2, closed.size());
        }
        finally
        {
            // Closing the pooled connection in finally closes its physical connection even when a
            // check fails.
            pc.close();
        }
    }

    @Test
    public void xaCommitsAPreparedBranchAndRollsBackAnother() throws Exception
    {
        MySQLDataSource ds = dataSource();
        try (Connection c = ds.getConnection(); Statement s = c.createStatement())
        {
            // Recreated on each run; InnoDB is the transactional engine that MySQL XA branches
            // need.
            s.executeUpdate("DROP TABLE IF EXISTS jdbcx_xa");
            s.executeUpdate("CREATE TABLE jdbcx_xa (id INT) ENGINE=InnoDB");
        }
        XAConnection xa = ds.getXAConnection();
        try
        {
            XAResource res = xa.getXAResource();
            Connection c = xa.getConnection();
            // The two ids share format 7 and branch qualifier "b1" and differ only in the global
            // id.
            Xid kept = xid(7, "jdbcx-kept", "b1"), dropped = xid(7, "jdbcx-dropped", "b1");
            // Two-phase path: start, work, end, prepare, then commit with onePhase false.
            res.start(kept, XAResource.TMNOFLAGS);
            c.createStatement().executeUpdate("INSERT INTO jdbcx_xa VALUES (1)");
            res.end(kept, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, res.prepare(kept));
            res.commit(kept, false);
            // This branch is ended and rolled back without a prepare, so its row must vanish.
            res.start(dropped, XAResource.TMNOFLAGS);
            c.createStatement().executeUpdate("INSERT INTO jdbcx_xa VALUES (2)");
            res.end(dropped, XAResource.TMSUCCESS);
            res.rollback(dropped);
            try (Connection other = ds.getConnection())
            {
                // A separate connection sees only the committed row, so GROUP_CONCAT yields "1".
                assertEquals("1", String.valueOf(one(other, "SELECT GROUP_CONCAT(id) FROM jdbcx_xa")));
            }
        }
        finally
        {
            xa.close();
        }
    }

    @Test
    public void recoverListsAPreparedBranch() throws Exception
    {
        // The branch is prepared on one XA connection and looked up through the other, so recover
        // must reach beyond the session that prepared it.
        XAConnection xa = dataSource().getXAConnection(), other = dataSource().getXAConnection();
        Xid prepared = xid(42, "jdbcx-recover", "branch-2");
        try
        {
            XAResource res = xa.getXAResource();
            res.start(prepared, XAResource.TMNOFLAGS);
            res.end(prepared, XAResource.TMSUCCESS);
            res.prepare(prepared);
            boolean found = false;
            // Both flags together ask for the whole scan in one call.
            for (Xid x : other.getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
                found |= x.getFormatId() == 42
                    && Arrays.equals(x.getGlobalTransactionId(), prepared.getGlobalTransactionId())
                    && Arrays.equals(x.getBranchQualifier(), prepared.getBranchQualifier());
            assertTrue(found);
            // Rolls the prepared branch back so that none is left on the server.
            res.rollback(prepared);
        }
        finally
        {
            xa.close();
            other.close();
        }
    }

    @Test
    public void theServersXaErrorBecomesItsXaCode() throws Exception
    {
        XAConnection xa = dataSource().getXAConnection();
        try
        {
            // Commits a branch that was never started, with an empty branch qualifier.
            xa.getXAResource().commit(xid(1, "jdbcx-unknown", ""), false);
            fail("committed a branch that does not exist");
        }
        catch (XAException e)
        {
            // The server's error must reach the caller as XAER_NOTA in errorCode.
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        finally
        {
            xa.close();
        }
    }
}
