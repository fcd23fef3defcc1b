/*
 * Implements the XAResource calls of a pooled Oracle connection by forwarding each one to the
 * underlying session's XA calls. Every branch call first rejects a null Xid, then passes the Xid,
 * its flags and the current timeout to the session. Prepare, commit, rollback and forget share one
 * state-change call that differs only in its state code. Any SQLException becomes an XAException
 * through error. The timeout field is the only state kept here and is read by every branch call.
 */
package com.dalretec.jdbcx.oracle;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbcx.mysqlbase.ConnectionParams;
import com.dalretec.jdbcx.mysqlbase.XADriverConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * An Oracle XA connection: its XAResource runs each call as the session's XA call, start and end
 * (function 103), prepare, commit, rollback and forget (function 104); recover reads the
 * dictionary's pending transactions. ORA-24756 (no such branch) is XAER_NOTA.
 */
public class OracleXAConnection extends XADriverConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Seconds handed to the session with each start, end and state change; setTransactionTimeout
     * falls back to this same 60.
     */
    private int timeout = 60;

    public OracleXAConnection(ConnectionParams connectionParams, BaseConnection connection) throws SQLException
    {
        super(connectionParams, connection);
    }

    private OracleImplConnection session()
    {
        return (OracleImplConnection) connection.implConnection;
    }

    private static XAException error(SQLException e)
    {
        // 24756 maps to XAER_NOTA; an SQLState in class 08 (connection exception) maps to
        // XAER_RMFAIL, and any other error to XAER_RMERR. The SQLException is kept as the cause.
        XAException x = new XAException(e.getErrorCode() == 24756 ? XAException.XAER_NOTA
            : e.getSQLState() != null && e.getSQLState().startsWith("08") ? XAException.XAER_RMFAIL : XAException.XAER_RMERR);
        x.initCause(e);
        return x;
    }

    private static void check(Xid xid) throws XAException
    {
        if (xid == null)
            throw new XAException(XAException.XAER_INVAL);
    }

    public void start(Xid xid, int flags) throws XAException
    {
        check(xid);
        try { session().xaStart(xid, flags, timeout); } catch (SQLException e) { throw error(e); }
    }

    public void end(Xid xid, int flags) throws XAException
    {
        check(xid);
        try { session().xaEnd(xid, flags, timeout); } catch (SQLException e) { throw error(e); }
    }

    /** A branch the server reports read-only (state 4) is XA_RDONLY. */
    public int prepare(Xid xid) throws XAException
    {
        check(xid);
        // State code 3 requests a prepare; a reply of 4 means the branch is read-only, and any
        // other reply gives XA_OK.
        try { return session().xaChangeState(3, xid, 0, timeout) == 4 ? XA_RDONLY : XA_OK; } catch (SQLException e) { throw error(e); }
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        check(xid);
        // State code 1 commits; a one-phase commit adds the TMONEPHASE flag, otherwise the flags
        // are 0.
        try { session().xaChangeState(1, xid, onePhase ? TMONEPHASE : 0, timeout); } catch (SQLException e) { throw error(e); }
    }

    public void rollback(Xid xid) throws XAException
    {
        check(xid);
        try { session().xaChangeState(2, xid, 0, timeout); } catch (SQLException e) { throw error(e); }
    }

    public void forget(Xid xid) throws XAException
    {
        check(xid);
        try { session().xaChangeState(4, xid, 0, timeout); } catch (SQLException e) { throw error(e); }
    }

    /** The prepared branches, all at the start of a scan (TMSTARTRSCAN). */
    public Xid[] recover(int flag) throws XAException
    {
        // Only a call that starts a scan reads the list; any later call in the scan, and
        // TMENDRSCAN alone, gets an empty array.
        if ((flag & TMSTARTRSCAN) == 0)
            return new Xid[0];
        try { return session().xaRecover(); } catch (SQLException e) { throw error(e); }
    }

    public int getTransactionTimeout() throws XAException
    {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        // Zero or negative restores the 60-second default; the call always reports success.
        timeout = seconds > 0 ? seconds : 60;
        return true;
    }
}
