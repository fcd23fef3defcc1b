package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XA connection: the parameters it was opened with and its physical connection. It is its own
 * XAResource and runs each call as the server's XA statement on the physical connection, naming
 * the branch by the Xid's values (X'gtrid',X'bqual',formatID). A server error becomes the
 * XAException of the matching XA error code.
 */
public class XADriverConnection extends PooledConnectionHolder implements javax.sql.XAConnection, XAResource
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ConnectionParams connectionParams;

    public XADriverConnection()
    {
    }

    public XADriverConnection(ConnectionParams connectionParams, BaseConnection connection) throws SQLException
    {
        init(connectionParams, connection);
    }

    public void init(ConnectionParams connectionParams, BaseConnection connection) throws SQLException
    {
        this.connectionParams = connectionParams;
        init(connection);
    }

    public XAResource getXAResource() throws SQLException
    {
        if (connection.isClosed())
            throw connection.getExceptions().createException(6166, "08003");
        // The XA calls run on the same physical connection that the handles use.
        return this;
    }

    public void start(Xid xid, int flags) throws XAException
    {
        // Only an exact TMJOIN or TMRESUME adds a keyword; TMNOFLAGS, or a combination of flags,
        // starts a plain branch.
        run("XA START " + branch(xid) + (flags == TMJOIN ? " JOIN" : flags == TMRESUME ? " RESUME" : ""));
    }

    public void end(Xid xid, int flags) throws XAException
    {
        // TMSUCCESS and TMFAIL both end the branch plainly; only TMSUSPEND adds SUSPEND.
        run("XA END " + branch(xid) + (flags == TMSUSPEND ? " SUSPEND" : ""));
    }

    /** The server does not tell a read-only branch, so a prepared branch is always XA_OK. */
    public int prepare(Xid xid) throws XAException
    {
        run("XA PREPARE " + branch(xid));
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        run("XA COMMIT " + branch(xid) + (onePhase ? " ONE PHASE" : ""));
    }

    public void rollback(Xid xid) throws XAException
    {
        run("XA ROLLBACK " + branch(xid));
    }

    /** The server makes no heuristic decisions, so there is nothing to forget. */
    public void forget(Xid xid) throws XAException
    {
        // Only checks the Xid: a null one fails with XAER_INVAL, and nothing is sent to the
        // server.
        branch(xid);
    }

    /**
     * The prepared branches, all at the start of a scan (TMSTARTRSCAN); a scan that goes on gets
     * none more.
     */
    public Xid[] recover(int flag) throws XAException
    {
        // TMNOFLAGS, or TMENDRSCAN alone, returns an empty array; TMSTARTRSCAN|TMENDRSCAN reads
        // the whole list.
        if ((flag & TMSTARTRSCAN) == 0)
            return new Xid[0];
        List<Xid> found = new ArrayList<Xid>();
        try
        {
            Statement s = connection.createStatement();
            try
            {
                ResultSet rs = s.executeQuery("XA RECOVER");
                while (rs.next())
                {
                    // Column 4 holds gtrid and bqual back to back. With lengths 3 and 2, bytes 0
                    // to 2 are the gtrid and bytes 3 to 4 are the bqual.
                    int gtridLength = rs.getInt(2);
                    int bqualLength = rs.getInt(3);
                    byte[] data = rs.getBytes(4);
                    found.add(new BranchId(rs.getInt(1), Arrays.copyOfRange(data, 0, gtridLength),
                        Arrays.copyOfRange(data, gtridLength, gtridLength + bqualLength)));
                }
            }
            finally
            {
                s.close();
            }
        }
        catch (SQLException e)
        {
            throw xaException(e);
        }
        return found.toArray(new Xid[found.size()]);
    }

    /** One server is one resource manager. */
    public boolean isSameRM(XAResource other) throws XAException
    {
        if (!(other instanceof XADriverConnection))
            return false;
        java.util.Properties mine = connectionParams.properties;
        java.util.Properties theirs = ((XADriverConnection) other).connectionParams.properties;
        // String.valueOf turns a missing property into "null", so two connections that both lack
        // ServerName match on it. The host is compared ignoring case, the port exactly.
        return String.valueOf(mine.getProperty("ServerName")).equalsIgnoreCase(String.valueOf(theirs.getProperty("ServerName")))
            && String.valueOf(mine.getProperty("PortNumber")).equals(String.valueOf(theirs.getProperty("PortNumber")));
    }

    /** The server has no timeout of its own for a branch. */
    public int getTransactionTimeout() throws XAException
    {
        return 0;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        // false tells the transaction manager that the timeout was not set.
        return false;
    }

    private void run(String sql) throws XAException
    {
        try
        {
            // A new Statement for each XA call, closed in finally, so a failed statement is not
            // left open on the connection.
            Statement s = connection.createStatement();
            try
            {
                s.execute(sql);
            }
            finally
            {
                s.close();
            }
        }
        catch (SQLException e)
        {
            throw xaException(e);
        }
    }

    /** The branch as the XA statements name it, each value in hexadecimal. */
    private static String branch(Xid xid) throws XAException
    {
        if (xid == null)
            throw new XAException(XAException.XAER_INVAL);
        // gtrid {1,2}, bqual {10} and formatId 7 give X'0102',X'0a',7.
        return "X'" + hex(xid.getGlobalTransactionId()) + "',X'" + hex(xid.getBranchQualifier()) + "',"
            + xid.getFormatId();
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return text.toString();
    }

    /** The server's XA error numbers as XA error codes; a broken connection is XAER_RMFAIL. */
    static XAException xaException(SQLException e)
    {
        int code;
        switch (e.getErrorCode())
        {
            case 1397: code = XAException.XAER_NOTA; break;
            case 1398: code = XAException.XAER_INVAL; break;
            case 1399: code = XAException.XAER_RMFAIL; break;
            case 1400: code = XAException.XAER_OUTSIDE; break;
            case 1402: code = XAException.XA_RBROLLBACK; break;
            case 1440: code = XAException.XAER_DUPID; break;
            case 1613: code = XAException.XA_RBTIMEOUT; break;
            case 1614: code = XAException.XA_RBDEADLOCK; break;
            default:
                // An error number not listed here becomes XAER_RMFAIL for SQLState class 08 and
                // XAER_RMERR otherwise.
                code = e.getSQLState() != null && e.getSQLState().startsWith("08")
                    ? XAException.XAER_RMFAIL : XAException.XAER_RMERR;
        }
        XAException result = new XAException(code);
        // The SQLException stays reachable as the cause.
        result.initCause(e);
        return result;
    }

    /** A branch found by recover. */
    static final class BranchId implements Xid
    {
        private final int formatId;
        private final byte[] gtrid, bqual;

        BranchId(int formatId, byte[] gtrid, byte[] bqual)
        {
            this.formatId = formatId;
            this.gtrid = gtrid;
            this.bqual = bqual;
        }

        public int getFormatId() { return formatId; }
        /**
         * Clones are returned, so a caller cannot change the branch's bytes.
         */
        public byte[] getGlobalTransactionId() { return gtrid.clone(); }
        public byte[] getBranchQualifier() { return bqual.clone(); }
    }
}
