package com.dalretec.jdbcx.db2;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.XaRequest;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbcx.mysqlbase.ConnectionParams;
import com.dalretec.jdbcx.mysqlbase.XADriverConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A DB2 XA connection: its XAResource sends each call as a SYNCCTL request (XaRequest) and reads
 * the server's SYNCCRD; a return value (XARETVAL) other than XA_OK or XA_RDONLY is the
 * XAException of that code. While a branch is attached no statement is committed by autocommit.
 */
public class DB2XAConnection extends XADriverConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The autocommit setting to go back to when the branch is detached. */
    private boolean autoCommitOutsideBranch;

    public DB2XAConnection(ConnectionParams connectionParams, BaseConnection connection) throws SQLException {
        super(connectionParams, connection);
    }

    private interface Call {
        void write(XaRequest request) throws XAException;
    }

    /** Writes the request, sends it and reads its replies; gives the request with what it read. */
    private XaRequest run(Call call) throws XAException {
        DB2ImplConnection session = session();
        // The cached reader is given back in the finally block, whatever the request did.
        DrdaPacketReader reader = session.drda.getCachedSession();
        try {
            XaRequest request = new XaRequest(session, session.drda, reader, session.writer);
            call.write(request);
            request.finishRequest();
            request.processReplies(session.readContext);
            // After processReplies, expectedCount holds the reply's XARETVAL; the XAException
            // thrown here is not an SQLException, so it passes the catch unchanged.
            if (request.expectedCount != XA_OK && request.expectedCount != XA_RDONLY)
                throw new XAException(request.expectedCount);
            return request;
        } catch (SQLException e) {
            // SQLSTATE class 08 is a connection failure and is reported as XAER_RMFAIL; any other
            // SQL error is XAER_RMERR. The SQLException stays as the cause.
            XAException x = new XAException(e.getSQLState() != null && e.getSQLState().startsWith("08")
                ? XAException.XAER_RMFAIL : XAException.XAER_RMERR);
            x.initCause(e);
            throw x;
        } finally {
            session.drda.releaseSession(reader);
        }
    }

    private static DB2Xid branch(Xid xid) throws XAException {
        if (xid == null)
            throw new XAException(XAException.XAER_INVAL);
        // Any Xid is copied into a DB2Xid, so its bytes are formatted once for the request.
        return new DB2Xid(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    private DB2ImplConnection session() {
        return (DB2ImplConnection) connection.implConnection;
    }

    public void start(Xid xid, int flags) throws XAException {
        DB2Xid branch = branch(xid);
        run(r -> r.start(branch, flags));
        // Autocommit is saved and turned off only once the server has accepted the start; a failed
        // start leaves it as it was.
        autoCommitOutsideBranch = session().autoCommit;
        session().autoCommit = false;
    }

    public void end(Xid xid, int flags) throws XAException {
        DB2Xid branch = branch(xid);
        // Autocommit is restored before end is sent, so it comes back even when end fails.
        session().autoCommit = autoCommitOutsideBranch;
        run(r -> r.end(branch, flags));
    }

    /** XA_OK, or XA_RDONLY for a branch the server reports read-only. */
    public int prepare(Xid xid) throws XAException {
        DB2Xid branch = branch(xid);
        return run(r -> r.prepare(branch)).expectedCount;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        DB2Xid branch = branch(xid);
        run(r -> r.commit(branch, onePhase));
    }

    public void rollback(Xid xid) throws XAException {
        DB2Xid branch = branch(xid);
        run(r -> r.rollback(branch));
    }

    /** The prepared branches, all at the start of a scan (TMSTARTRSCAN). */
    public Xid[] recover(int flag) throws XAException {
        // Only the start of a scan returns branches; later calls return none, so one call gives
        // the whole list.
        if ((flag & TMSTARTRSCAN) == 0)
            return new Xid[0];
        XaRequest request = run(r -> r.recover());
        return request.xids == null ? new Xid[0] : request.xids;
    }
}
