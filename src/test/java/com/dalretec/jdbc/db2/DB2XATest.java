/*
 * Runs XA branches through a DB2DataSource XAConnection against the shared Derby server, and
 * checks each branch's outcome from a second, ordinary connection. open() builds the data source
 * from the port in DB2ConnectionTest.url. Each test creates its table over the other connection,
 * does its work through the XA connection's statement, and drives each branch through its
 * XAResource: start, end, then prepare and commit or rollback. The XA connection is closed in a
 * finally block even when an assert fails.
 */
package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.dalretec.jdbcx.db2.DB2DataSource;
import com.dalretec.jdbcx.db2.DB2Xid;

/**
 * XA through DB2DataSource against Derby's network server (started here as DB2ConnectionTest starts it): branches
 * started, ended, prepared, recovered, committed and rolled back by SYNCCTL, their changes seen or
 * not from another connection.
 */
public class DB2XATest
{
    /**
     * JUnit runs this shared rule once around the whole class, so the server is up before open()
     * connects.
     */
    @ClassRule
    public static final ExternalResource server = DB2ConnectionTest.SERVER;

    static XAConnection open() throws Exception
    {
        DB2DataSource ds = new DB2DataSource();
        ds.setServerName("127.0.0.1");
        // The greedy regex keeps only the digits between the last colon and a following semicolon,
        // e.g. "...:1527;create=true" gives 1527; without a semicolon after the port nothing
        // matches and parseInt fails on the whole string.
        ds.setPortNumber(Integer.parseInt(DB2ConnectionTest.url.replaceAll(".*:(\\d+);.*", "$1")));
        ds.setDatabaseName("db2t");
        ds.setProductId("DNC10030");
        return ds.getXAConnection("app", "app");
    }

    @Test
    public void branchesCommittedAndRolledBack() throws Exception
    {
        XAConnection xa = open();
        try (Connection c = xa.getConnection(); Statement s = c.createStatement();
             Connection other = DB2ConnectionTest.connect();
             Statement o = other.createStatement()) {
            XAResource res = xa.getXAResource();
            o.execute("CREATE TABLE xa1 (id INTEGER)");
            DB2Xid a = new DB2Xid(7, new byte[] {1, 2}, new byte[] {3});
            res.start(a, XAResource.TMNOFLAGS);
            s.executeUpdate("INSERT INTO xa1 VALUES (1)");
            res.end(a, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, res.prepare(a));
            // After prepare the branch is in doubt, so recover lists it; the first Xid returned
            // must carry a's global id.
            assertArrayEquals(a.gtrid, res.recover(XAResource.TMSTARTRSCAN)[0].getGlobalTransactionId());
            // onePhase is false because the branch has already been prepared.
            res.commit(a, false);
            DB2Xid b = new DB2Xid(7, new byte[] {4}, new byte[] {5});
            res.start(b, XAResource.TMNOFLAGS);
            s.executeUpdate("INSERT INTO xa1 VALUES (2)");
            res.end(b, XAResource.TMSUCCESS);
            // Branch b is rolled back without a prepare.
            res.rollback(b);
            // With both branches finished, recover lists no in-doubt branch.
            assertEquals(0, res.recover(XAResource.TMSTARTRSCAN).length);
            // only the committed branch's row is there for the other connection
            assertEquals(1, o.executeUpdate("DELETE FROM xa1 WHERE id = 1"));
            // Row 2 from the rolled-back branch must be absent, so nothing is left to delete.
            assertEquals(0, o.executeUpdate("DELETE FROM xa1"));
        } finally {
            xa.close();
        }
    }

    /** A branch ended with TMFAIL is rolled back only; a branch the server doesn't know is XAER_NOTA. */
    @Test
    public void failedAndUnknownBranches() throws Exception
    {
        XAConnection xa = open();
        try (Connection c = xa.getConnection(); Statement s = c.createStatement();
             Connection other = DB2ConnectionTest.connect(); Statement o = other.createStatement()) {
            XAResource res = xa.getXAResource();
            o.execute("CREATE TABLE xa2 (id INTEGER)");
            DB2Xid a = new DB2Xid(7, new byte[] {6}, new byte[] {6});
            res.start(a, XAResource.TMNOFLAGS);
            s.executeUpdate("INSERT INTO xa2 VALUES (1)");
            try {
                // Ending with TMFAIL is expected to throw XA_RBROLLBACK rather than return.
                res.end(a, XAResource.TMFAIL);
                fail("no error");
            } catch (XAException e) {
                assertEquals(XAException.XA_RBROLLBACK, e.errorCode);
            }
            // The failed branch is still rolled back, after which its inserted row is gone for the
            // other connection.
            res.rollback(a);
            assertEquals(0, o.executeUpdate("DELETE FROM xa2"));
            try {
                // This Xid was never started, so a one-phase commit on it must fail with
                // XAER_NOTA.
                res.commit(new DB2Xid(7, new byte[] {9}, new byte[] {9}), true);
                fail("no error");
            } catch (XAException e) {
                assertEquals(XAException.XAER_NOTA, e.errorCode);
            }
        } finally {
            xa.close();
        }
    }
}
